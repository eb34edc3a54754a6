/*
 * Binds the header holder's single text view from the header layout, and clears it on reset.
 * PlaceWallItemFragment.onCreateView injects it with the header view it inflated itself.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

import kz.obrilia.app.R;

public class PlaceWallItemFragment$HeaderViewHolder$$ViewInjector<T extends PlaceWallItemFragment.HeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_wall_item_text, "field 'tvWallItemText'");
    target.tvWallItemText = finder.castView(view, R.id.tv_wall_item_text, "field 'tvWallItemText'");
  }

  @Override public void reset(T target) {
    target.tvWallItemText = null;
  }
}
