/*
 * Binds the two annotated views of PersonCheckInListFragment. inject finds the list and the
 * progress bar in the source, fails if either is missing, and stores them in the target's fields.
 * reset sets both to null so the views are not held after the view is destroyed.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import kz.obrilia.app.R;

public class PersonCheckInListFragment$$ViewInjector<T extends PersonCheckInListFragment> implements ButterKnife.Injector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
		target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
		view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
		target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
	}

	@Override
	public void reset(T target) {
		target.mListView = null;
		target.progressBar = null;
	}
}
