/*
 * Binds the wall footer's retry button and progress container onto a FooterViewHolder and sends
 * debounced retry clicks to repeatFetchWallItems, which asks the owning fragment for the wall page
 * again. reset clears both fields.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PlaceProfileFragment$FooterViewHolder$$ViewInjector<T extends kz.obrilia.app.fragments.PlaceProfileFragment.FooterViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_repeat_load, "field 'btnRepeatLoadWall' and method 'repeatFetchWallItems'");
    target.btnRepeatLoadWall = finder.castView(view, R.id.btn_repeat_load, "field 'btnRepeatLoadWall'");
    // The target parameter is final so the anonymous listener can call back into the same holder.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.repeatFetchWallItems();
        }
      });
    view = finder.findRequiredView(source, R.id.view_progress, "field 'viewFooterProgress'");
    target.viewFooterProgress = finder.castView(view, R.id.view_progress, "field 'viewFooterProgress'");
  }

  @Override public void reset(T target) {
    target.btnRepeatLoadWall = null;
    target.viewFooterProgress = null;
  }
}
