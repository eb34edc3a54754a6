/*
 * Binds the views of RegisterStepTwoActivity after the parent class has done its own binding. It
 * finds the country and city text views and the confirm button by id, and stores the two text
 * views in the activity's fields. Clicks on the three views call showCountries, showCities and
 * nextStep. reset clears the two stored fields after the parent's reset.
 */
package kz.obrilia.app.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

// Generated code from Butter Knife. Do not modify!
public class RegisterStepTwoActivity$$ViewInjector<T extends kz.obrilia.app.activities.RegisterStepTwoActivity> extends kz.obrilia.app.activities.GenericActivity$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    // findRequiredView throws, using the quoted description, when the layout lacks the id, so the
    // layout must contain all three views.
    view = finder.findRequiredView(source, R.id.tv_country, "field 'tvCountry' and method 'showCountries'");
    target.tvCountry = finder.castView(view, R.id.tv_country, "field 'tvCountry'");
    // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so a
    // quick double tap runs the action once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showCountries();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_city, "field 'tvCity' and method 'showCities'");
    target.tvCity = finder.castView(view, R.id.tv_city, "field 'tvCity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showCities();
        }
      });
    // The confirm button only gets a click handler, and no field holds it.
    view = finder.findRequiredView(source, R.id.btn_confirm, "method 'nextStep'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.nextStep();
        }
      });
  }

  @Override public void reset(T target) {
    super.reset(target);

    // Only the two stored views are cleared, because the button was never kept.
    target.tvCountry = null;
    target.tvCity = null;
  }
}
