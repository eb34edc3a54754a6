/*
 * Binds the register-step-one screen's five views to their fields. inject first lets the parent
 * injector bind the shared fields, then looks up each view by id in source and casts it to the
 * field's type. reset clears the parent's fields first, then sets the same five to null.
 */
package kz.obrilia.app.activities;

import android.view.View;

import butterknife.ButterKnife;

import kz.obrilia.app.R;

public class RegisterStepOneActivity$$ViewInjector<T extends kz.obrilia.app.activities.RegisterStepOneActivity> extends kz.obrilia.app.activities.GenericActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    super.inject(finder, target, source);
    View view;
    // findRequiredView throws, naming the quoted field, when the id is missing from the layout, so
    // a view dropped from the layout fails here at injection time.
    view = finder.findRequiredView(source, R.id.img_avatar, "field 'imgAvatar'");
    target.imgAvatar = finder.castView(view, R.id.img_avatar, "field 'imgAvatar'");
    view = finder.findRequiredView(source, R.id.et_name, "field 'etName'");
    target.etName = finder.castView(view, R.id.et_name, "field 'etName'");
    view = finder.findRequiredView(source, R.id.et_surname, "field 'etSurname'");
    target.etSurname = finder.castView(view, R.id.et_surname, "field 'etSurname'");
    view = finder.findRequiredView(source, R.id.rg_gender, "field 'rgGender'");
    target.rgGender = finder.castView(view, R.id.rg_gender, "field 'rgGender'");
    view = finder.findRequiredView(source, R.id.spinner_birth_date, "field 'spinnerBirthDate'");
    target.spinnerBirthDate = finder.castView(view, R.id.spinner_birth_date, "field 'spinnerBirthDate'");
  }

  @Override public void reset(T target) {
    super.reset(target);
    target.imgAvatar = null;
    target.etName = null;
    target.etSurname = null;
    target.rgGender = null;
    target.spinnerBirthDate = null;
  }
}
