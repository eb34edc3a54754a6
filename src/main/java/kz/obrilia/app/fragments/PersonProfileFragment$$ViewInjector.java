/*
 * Binds views of a PersonProfileFragment layout to its fields and wires click handlers. inject
 * finds each required view by id through the Finder, casts it into the target field, and attaches
 * debounced click listeners that call newRecord and loadPersonAndFillData on the target. reset
 * nulls the four view fields.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

public class PersonProfileFragment$$ViewInjector<T extends kz.obrilia.app.fragments.PersonProfileFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
        target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
        view = finder.findRequiredView(source, kz.obrilia.app.R.id.progressBar, "field 'progressBar'");
        target.progressBar = finder.castView(view, kz.obrilia.app.R.id.progressBar, "field 'progressBar'");
        view = finder.findRequiredView(source, kz.obrilia.app.R.id.btn_new_record, "field 'btnNewRecord' and method 'newRecord'");
        target.btnNewRecord = finder.castView(view, kz.obrilia.app.R.id.btn_new_record, "field 'btnNewRecord'");
        // The listener goes on the view just cast into btnNewRecord, so taps on that button reach
        // newRecord.
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                target.newRecord();
              }
            });
        view = finder.findRequiredView(source, kz.obrilia.app.R.id.view_no_internet, "field 'viewNoInternet'");
        target.viewNoInternet = view;
        // btn_repeat gets only a click listener; no field keeps a reference to it.
        view = finder.findRequiredView(source, kz.obrilia.app.R.id.btn_repeat, "method 'loadPersonAndFillData'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                target.loadPersonAndFillData();
              }
            });
    }

    /**
     * reset leaves the click listeners in place; it clears only the four stored fields.
     */
    @Override public void reset(T target) {
        target.mListView = null;
        target.progressBar = null;
        target.btnNewRecord = null;
        target.viewNoInternet = null;
    }
}
