/*
 * Binds the fragment's layout to its fields and is run through ButterKnife.inject and
 * ButterKnife.reset from PlacesListFragment. inject looks up each id in the source view, casts it
 * to the field's type and stores it, so a missing id or a wrong type fails at bind time rather
 * than at first use. It also sends clicks on the reset button to resetCity. reset clears the same
 * fields when the view is destroyed, which is how the fragment's delayed panel tasks can tell that
 * the view is gone.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PlacesListFragment$$ViewInjector<T extends kz.obrilia.app.fragments.PlacesListFragment>
        implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
        target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
        view = finder.findRequiredView(source, R.id.tag_cloud_categories, "field 'cloudCategories'");
        target.cloudCategories = finder.castView(view, R.id.tag_cloud_categories, "field 'cloudCategories'");
        view = finder.findRequiredView(source, R.id.tag_cloud_services, "field 'cloudServices'");
        target.cloudServices = finder.castView(view, R.id.tag_cloud_services, "field 'cloudServices'");
        view = finder.findRequiredView(source, R.id.sliding_layout, "field 'mLayout'");
        target.mLayout = finder.castView(view, R.id.sliding_layout, "field 'mLayout'");
        view = finder.findRequiredView(source, R.id.tv_city, "field 'tvCity'");
        target.tvCity = finder.castView(view, R.id.tv_city, "field 'tvCity'");
        view = finder.findRequiredView(source, android.R.id.empty, "field 'emptyView'");
        // The empty view is stored uncast because the field is typed as a plain View.
        target.emptyView = view;
        view = finder.findRequiredView(source, R.id.et_name, "field 'etTitle'");
        target.etTitle = finder.castView(view, R.id.et_name, "field 'etTitle'");
        view = finder.findRequiredView(source, R.id.btn_reset, "method 'resetCity'");
        // The debouncing listener drops a second click that arrives before the first has been
        // handled, so one tap runs resetCity once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            android.view.View view
                    ) {
                        target.resetCity();
                    }
                });
    }

    @Override
    public void reset(T target) {
        target.mListView = null;
        target.cloudCategories = null;
        target.cloudServices = null;
        target.mLayout = null;
        target.tvCity = null;
        target.emptyView = null;
        target.etTitle = null;
    }
}
