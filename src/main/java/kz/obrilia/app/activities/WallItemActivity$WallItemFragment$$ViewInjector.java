/*
 * Binds the comment fragment's views from its inflated layout and wires the send button, then
 * clears those bindings again. inject looks up each view by id, casts it to the field's type and
 * assigns it to the target. reset nulls the same five fields, so the fragment must call inject
 * before using them and reset once its view is gone.
 */
package kz.obrilia.app.activities;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class WallItemActivity$WallItemFragment$$ViewInjector<T extends WallItemActivity.WallItemFragment> implements ButterKnife.Injector<T>{
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the id is absent, so a layout without
    // these views stops injection early.
    view = finder.findRequiredView(source, R.id.btn_send_comment, "field 'btnSendComment' and method 'sendComment'");
    target.btnSendComment = finder.castView(view, R.id.btn_send_comment, "field 'btnSendComment'");
    // A debouncing listener ignores further clicks that arrive while one click is still being
    // handled, so a double tap sends one comment.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.sendComment();
        }
      });
    view = finder.findRequiredView(source, R.id.et_comment, "field 'etComment'");
    target.etComment = finder.castView(view, R.id.et_comment, "field 'etComment'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
  }

  /**
   * Mirrors inject field for field; any view added to inject must also be cleared here.
   */
  @Override public void reset(T target) {
    target.btnSendComment = null;
    target.etComment = null;
    target.progressBar = null;
    target.mListView = null;
    target.mSwipeRefreshLayout = null;
  }
}
