/*
 * Binds the footer holder's retry button and progress view from the footer layout and routes
 * button clicks to the holder's onClick; reset drops both view references.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PersonsListFragment$FooterViewHolder$$ViewInjector<T extends kz.obrilia.app.fragments.PersonsListFragment.FooterViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The same looked-up view is cast into the field and given the click listener before the
    // variable is reused for the progress view.
    view = finder.findRequiredView(source, R.id.btn_repeat_load, "field 'btnRepeatLoad' and method 'onClick'");
    target.btnRepeatLoad = finder.castView(view, R.id.btn_repeat_load, "field 'btnRepeatLoad'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick();
        }
      });
    view = finder.findRequiredView(source, R.id.view_progress, "field 'viewFooterProgress'");
    target.viewFooterProgress = view;
  }

  @Override public void reset(T target) {
    target.btnRepeatLoad = null;
    target.viewFooterProgress = null;
  }
}
