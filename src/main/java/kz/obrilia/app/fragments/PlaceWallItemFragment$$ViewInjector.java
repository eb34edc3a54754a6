/*
 * Binds the five view fields of PlaceWallItemFragment from the view it inflated, and makes a tap
 * on the send button call sendComment. The fragment calls inject from onCreateView. The reset
 * method nulls the same fields again after onDestroyView.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PlaceWallItemFragment$$ViewInjector<T extends PlaceWallItemFragment> implements ButterKnife.Injector<T> {
  /**
   * Each id is looked up with findRequiredView, which fails with the quoted description if the id
   * is absent, and castView assigns the result to the matching field.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_send_comment, "field 'btnSendComment' and method 'sendComment'");
    target.btnSendComment = finder.castView(view, R.id.btn_send_comment, "field 'btnSendComment'");
    // The listener is attached while view still refers to the send button, before the variable is
    // reused for the next lookup; the debouncing listener ignores taps that follow too closely on
    // another.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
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
   * Clears every bound field, so the fragment holds no views once its view hierarchy is destroyed.
   */
  @Override public void reset(T target) {
    target.btnSendComment = null;
    target.etComment = null;
    target.progressBar = null;
    target.mListView = null;
    target.mSwipeRefreshLayout = null;
  }
}
