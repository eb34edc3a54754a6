/*
 * Binds the three views that MapGoogleFragment uses from an inflated source, looked up by id, and
 * routes clicks on the category button to expandSlidePanel through a debouncing listener.
 * findRequiredView throws when an id is absent, and its description string names the field in that
 * error. reset clears the same three fields after the view is gone.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import kz.obrilia.app.R;

public class MapGoogleFragment$$ViewInjector<T extends kz.obrilia.app.fragments.MapGoogleFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sliding_layout, "field 'mLayout'");
    target.mLayout = finder.castView(view, R.id.sliding_layout, "field 'mLayout'");
    view = finder.findRequiredView(source, R.id.btn_place_category, "field 'btnPlaceCategory' and method 'expandSlidePanel'");
    target.btnPlaceCategory = finder.castView(view, R.id.btn_place_category, "field 'btnPlaceCategory'");
    // The listener is attached to the view that was just found, before the list lookup replaces
    // the local variable.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.expandSlidePanel();
        }
      });
    view = finder.findRequiredView(source, R.id.lv_search, "field 'lvSearch'");
    target.lvSearch = finder.castView(view, R.id.lv_search, "field 'lvSearch'");
  }

  /**
   * Nulls only the view fields. The click listener stays on the old button view.
   */
  @Override public void reset(T target) {
    target.mLayout = null;
    target.btnPlaceCategory = null;
    target.lvSearch = null;
  }
}
