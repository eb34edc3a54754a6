/*
 * Binds the people-search screen's views and click handlers onto a SearchPeopleFragment. inject
 * looks up each required view in the given source by id, casts it to the field's type and stores
 * it on the target. It then attaches debounced click listeners that call the fragment's
 * filter-panel, search and city methods. reset clears the stored view references so the fragment
 * keeps none after its layout is torn down. The fragment calls inject from onCreateView and reset
 * from onDestroyView, in that order.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melnykov.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import kz.obrilia.app.R;

public class SearchPeopleFragment$$ViewInjector<T extends SearchPeopleFragment> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required: if an id is absent from the inflated layout the finder fails, and
   * the quoted text names the field or method that needed it, so a layout change shows up here
   * rather than as a later null.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.sliding_layout, "field 'mLayout'");
    target.mLayout = finder.castView(view, R.id.sliding_layout, "field 'mLayout'");
    view = finder.findRequiredView(source, R.id.et_name, "field 'etName'");
    target.etName = finder.castView(view, R.id.et_name, "field 'etName'");
    view = finder.findRequiredView(source, R.id.et_age_from, "field 'etAgeFrom'");
    target.etAgeFrom = finder.castView(view, R.id.et_age_from, "field 'etAgeFrom'");
    view = finder.findRequiredView(source, R.id.et_age_to, "field 'etAgeTo'");
    target.etAgeTo = finder.castView(view, R.id.et_age_to, "field 'etAgeTo'");
    view = finder.findRequiredView(source, R.id.spinnerGender, "field 'spinnerGender'");
    target.spinnerGender = finder.castView(view, R.id.spinnerGender, "field 'spinnerGender'");
    view = finder.findRequiredView(source, R.id.tv_city, "field 'tvCity'");
    target.tvCity = finder.castView(view, R.id.tv_city, "field 'tvCity'");
    // The empty view is stored as a plain View with no cast, so any view type may carry this id;
    // the fragment's setEmptyText only writes text into it when it is a TextView.
    view = finder.findRequiredView(source, android.R.id.empty, "field 'emptyView'");
    target.emptyView = view;
    // The floating button is both stored and given a click listener, so its description names the
    // field and the method together.
    view = finder.findRequiredView(source, R.id.fab, "field 'btnFilter' and method 'showFilterPanel'");
    target.btnFilter = finder.castView(view, R.id.fab, "field 'btnFilter'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showFilterPanel();
        }
      });
    // Cancel, apply, reset and the city row are only wired for clicks and never stored as fields,
    // which is why reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.btn_cancel, "method 'hideFilterPanel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.hideFilterPanel();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_apply, "method 'runNewSearch'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.runNewSearch();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_reset, "method 'resetCity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.resetCity();
        }
      });
    view = finder.findRequiredView(source, R.id.city_view, "method 'runCitySelectActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.runCitySelectActivity();
        }
      });
  }

  /**
   * Nulls the same nine fields inject assigns; the click listeners are not removed and stay on the
   * old views.
   */
  @Override public void reset(T target) {
    target.mListView = null;
    target.mLayout = null;
    target.etName = null;
    target.etAgeFrom = null;
    target.etAgeTo = null;
    target.spinnerGender = null;
    target.tvCity = null;
    target.emptyView = null;
    target.btnFilter = null;
  }
}
