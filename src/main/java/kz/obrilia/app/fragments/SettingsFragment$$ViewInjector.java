/*
 * Wires the share button in a SettingsFragment's layout to its share method, so a tap on that
 * button calls target.share().
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class SettingsFragment$$ViewInjector<T extends SettingsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout has no btn_share, and the text names the bound method
    // for that error.
    view = finder.findRequiredView(source, R.id.btn_share, "method 'share'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.share();
        }
      });
  }

  @Override public void reset(T target) {
  }
}
