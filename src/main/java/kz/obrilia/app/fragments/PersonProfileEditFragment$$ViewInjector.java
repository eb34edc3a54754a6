/*
 * Binds the views of the profile edit fragment's layout into its fields and hooks up two click
 * handlers, one for the avatar and one for the city row. inject runs when the fragment calls
 * ButterKnife.inject in onCreateView, and reset runs from ButterKnife.reset in onDestroyView.
 * Every lookup uses findRequiredView, whose description string names the field or method that
 * needed the view.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PersonProfileEditFragment$$ViewInjector<T extends kz.obrilia.app.fragments.PersonProfileEditFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_name, "field 'etName'");
    target.etName = finder.castView(view, R.id.et_name, "field 'etName'");
    view = finder.findRequiredView(source, R.id.et_surname, "field 'etSurname'");
    target.etSurname = finder.castView(view, R.id.et_surname, "field 'etSurname'");
    view = finder.findRequiredView(source, R.id.et_hobby, "field 'etHobby'");
    target.etHobby = finder.castView(view, R.id.et_hobby, "field 'etHobby'");
    view = finder.findRequiredView(source, R.id.et_about, "field 'etAboutSelf'");
    target.etAboutSelf = finder.castView(view, R.id.et_about, "field 'etAboutSelf'");
    view = finder.findRequiredView(source, R.id.rg_gender, "field 'rgGender'");
    target.rgGender = finder.castView(view, R.id.rg_gender, "field 'rgGender'");
    // One view serves two bindings here: it is stored in imgAvatar and also gets a click listener,
    // so the description names both.
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar' and method 'selectImage'");
    target.imgAvatar = finder.castView(view, R.id.img_avatar, "field 'imgAvatar'");
    // ButterKnife's debouncing listener filters rapid repeat clicks before calling the fragment's
    // selectImage.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.selectImage();
        }
      });
    view = finder.findRequiredView(source, R.id.spinner_birth_date, "field 'spinnerBirthDate'");
    target.spinnerBirthDate = finder.castView(view, R.id.spinner_birth_date, "field 'spinnerBirthDate'");
    view = finder.findRequiredView(source, R.id.spinner_marital, "field 'spinnerMaritalStatus'");
    target.spinnerMaritalStatus = finder.castView(view, R.id.spinner_marital, "field 'spinnerMaritalStatus'");
    view = finder.findRequiredView(source, R.id.tv_city, "field 'tvCity'");
    target.tvCity = finder.castView(view, R.id.tv_city, "field 'tvCity'");
    // city_view is looked up only to attach its click listener, so no field holds it and reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.city_view, "method 'selectCity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.selectCity();
        }
      });
  }

  /**
   * Clears exactly the nine fields set in inject, so the fragment holds no views once its view
   * hierarchy is gone; the click listeners stay on the views themselves.
   */
  @Override public void reset(T target) {
    target.etName = null;
    target.etSurname = null;
    target.etHobby = null;
    target.etAboutSelf = null;
    target.rgGender = null;
    target.imgAvatar = null;
    target.spinnerBirthDate = null;
    target.spinnerMaritalStatus = null;
    target.tvCity = null;
  }
}
