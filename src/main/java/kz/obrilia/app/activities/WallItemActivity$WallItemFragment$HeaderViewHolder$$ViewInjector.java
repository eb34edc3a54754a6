/*
 * Assigns the wall post header's text view to its holder by id, and clears it again on reset.
 */
package kz.obrilia.app.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.obrilia.app.R;

public class WallItemActivity$WallItemFragment$HeaderViewHolder$$ViewInjector<T extends WallItemActivity.WallItemFragment.HeaderViewHolder> implements ButterKnife.Injector<T>{
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_wall_item_text, "field 'tvWallItemText'");
    target.tvWallItemText = finder.castView(view, R.id.tv_wall_item_text, "field 'tvWallItemText'");
  }

  /**
   * Nulls the holder's one view reference.
   */
  @Override public void reset(T target) {
    target.tvWallItemText = null;
  }
}
