/*
 * Binds the view with id list_view from the inflated layout into the fragment's mListView field,
 * failing if it is missing. reset clears that field again.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

import kz.obrilia.app.R;

public class SearchPersonsForChatFragment$$ViewInjector<T extends kz.obrilia.app.fragments.SearchPersonsForChatFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
  }

  /**
   * Called from the fragment's onDestroyView, so the destroyed view is not kept through mListView.
   */
  @Override public void reset(T target) {
    target.mListView = null;
  }
}
