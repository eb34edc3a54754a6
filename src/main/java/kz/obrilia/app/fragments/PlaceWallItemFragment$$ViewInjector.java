package kz.obrilia.app.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

/**
 * Binds the fragment's views and send click. findRequiredView throws when an id is absent, so the
 * layout must contain all five ids.
 */
public class PlaceWallItemFragment$$ViewInjector<T extends PlaceWallItemFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.btn_send_comment, "field 'btnSendComment' and method 'sendComment'");
    target.btnSendComment = (ImageButton) finder.castView(view, R.id.btn_send_comment, "field 'btnSendComment'");
    // The debouncing listener ignores rapid repeated taps, so a double tap triggers sendComment
    // once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.sendComment();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.et_comment, "field 'etComment'");
    target.etComment = (EditText) finder.castView(view, R.id.et_comment, "field 'etComment'");
    view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = (View) finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = (ListView) finder.castView(view, android.R.id.list, "field 'mListView'");
    view = (View) finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
  }

  /**
   * Drops the view references when the fragment's view is destroyed, so the old view tree is not
   * retained.
   */
  @Override public void reset(T target) {
    target.btnSendComment = null;
    target.etComment = null;
    target.progressBar = null;
    target.mListView = null;
    target.mSwipeRefreshLayout = null;
  }
}
