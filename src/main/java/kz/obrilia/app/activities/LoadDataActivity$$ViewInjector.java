/*
 * Binds LoadDataActivity's progress view and restart button found in source onto the target's
 * fields, and routes the button's clicks to startLoadData through a debouncing listener; reset
 * later nulls both fields.
 */
package kz.obrilia.app.activities;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class LoadDataActivity$$ViewInjector<T extends LoadDataActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.view_progress, "field 'viewProgress'");
        target.viewProgress = view;
        // One lookup serves both the btnRestart field and the click binding, so its error text
        // names both.
        view = finder.findRequiredView(source, R.id.btn_restart, "field 'btnRestart' and method 'startLoadData'");
        target.btnRestart = finder.castView(view, R.id.btn_restart, "field 'btnRestart'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.startLoadData(
                        );
                    }
                });
    }

    /**
     * Only the fields are cleared; the listener set in inject stays on the button view.
     */
    @Override public void reset(T target) {
        target.viewProgress = null;
        target.btnRestart = null;
    }
}
