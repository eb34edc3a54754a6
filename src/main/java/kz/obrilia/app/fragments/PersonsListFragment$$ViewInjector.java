/*
 * Binds the list fragment's views from its inflated layout and wires its retry button. It uses the
 * ButterKnife finder to look up each required view by id and store it in a field of the target.
 * reset clears those fields again.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PersonsListFragment$$ViewInjector<T extends kz.obrilia.app.fragments.PersonsListFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup fails with an error that names the field when the id is missing from the layout or
   * the view has the wrong class. The quoted text only feeds that error message.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.view_connection_error, "field 'viewConnectionError'");
    // The connection-error field is typed as a plain View, so it is stored without castView.
    target.viewConnectionError = view;
    // The retry button gets no field, only a listener. The debouncing listener ignores further
    // clicks that come in quick succession after one is handled.
    view = finder.findRequiredView(source, R.id.btn_repeat_load, "method 'onRepeatLoadClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRepeatLoadClick();
        }
      });
  }

  /**
   * Only the four view fields are cleared; the click listener stays on the button view.
   */
  @Override public void reset(T target) {
    target.mSwipeRefreshLayout = null;
    target.mListView = null;
    target.progressBar = null;
    target.viewConnectionError = null;
  }
}
