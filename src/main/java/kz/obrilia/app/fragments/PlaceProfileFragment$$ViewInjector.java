/*
 * Binds the fragment's list view, progress bar and new-record button from a view hierarchy onto
 * the fragment's fields, and wires a debounced click on the button to newRecord. Each lookup is
 * required, so the layout must contain every id. inject must run before these fields are read, and
 * reset nulls them again so the fragment keeps no view references once its views are gone.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PlaceProfileFragment$$ViewInjector<T extends kz.obrilia.app.fragments.PlaceProfileFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.btn_new_record, "field 'btnNewRecord' and method 'newRecord'");
    target.btnNewRecord = finder.castView(view, R.id.btn_new_record, "field 'btnNewRecord'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.newRecord();
        }
      });
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.progressBar = null;
    target.btnNewRecord = null;
  }
}
