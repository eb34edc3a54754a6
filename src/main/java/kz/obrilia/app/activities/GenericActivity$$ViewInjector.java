/*
 * Binds GenericActivity's four toolbar view fields to the views found by id in the given source,
 * and clears them again in reset. Each lookup is optional, so a layout without an id leaves the
 * matching field null instead of failing. castView converts the found view to the field's type and
 * uses the quoted field name in its error message.
 */
package kz.obrilia.app.activities;

import android.view.View;

import butterknife.ButterKnife;

public class GenericActivity$$ViewInjector<T extends kz.obrilia.app.activities.GenericActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findOptionalView(source, kz.obrilia.app.R.id.toolbar, null);
        target.mToolbar = finder.castView(view, kz.obrilia.app.R.id.toolbar, "field 'mToolbar'");
        view = finder.findOptionalView(source, kz.obrilia.app.R.id.tv_title, null);
        target.tvTitle = finder.castView(view, kz.obrilia.app.R.id.tv_title, "field 'tvTitle'");
        view = finder.findOptionalView(source, kz.obrilia.app.R.id.tv_subtitle, null);
        target.tvSubTitle = finder.castView(view, kz.obrilia.app.R.id.tv_subtitle, "field 'tvSubTitle'");
        view = finder.findOptionalView(source, kz.obrilia.app.R.id.img_icon, null);
        target.imgToolbar = finder.castView(view, kz.obrilia.app.R.id.img_icon, "field 'imgToolbar'");
    }

    /**
     * Drops the activity's references to the bound views.
     */
    @Override public void reset(T target) {
        target.mToolbar = null;
        target.tvTitle = null;
        target.tvSubTitle = null;
        target.imgToolbar = null;
    }
}
