/*
 * Binds the activity's list view and retry button after the parent injector, wiring the button so
 * a click calls fetchCountries; reset nulls both fields after the parent reset.
 */
package kz.obrilia.app.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class CountriesListActivity$$ViewInjector<T extends kz.obrilia.app.activities.CountriesListActivity>
		extends GenericActivity$$ViewInjector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		super.inject(finder, target, source);

		View view;
		view = (View) finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
		target.mListView = (ListView) finder.castView(view, R.id.list_view, "field 'mListView'");
		view = (View) finder.findRequiredView(source, R.id.btn_repeat_load, "field 'btnRepeatLoading' and method 'fetchCountries'");
		target.btnRepeatLoading = (Button) finder.castView(view, R.id.btn_repeat_load, "field 'btnRepeatLoading'");
		// The listener goes on the same view bound to btnRepeatLoading, so the retry button is
		// also the fetchCountries trigger.
		view.setOnClickListener(new DebouncingOnClickListener() {

			@Override
			public void doClick(View view) {
				target.fetchCountries();
			}
		});
	}

	@Override
	public void reset(T target) {
		super.reset(target);

		target.mListView = null;
		target.btnRepeatLoading = null;
	}
}
