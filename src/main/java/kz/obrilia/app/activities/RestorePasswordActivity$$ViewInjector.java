/*
 * Binds the views of RestorePasswordActivity after the parent class has done its own binding. The
 * email field is stored in etEmail, and a click on the send button calls sendEmail. reset clears
 * etEmail after the parent's reset.
 */
package kz.obrilia.app.activities;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

// Generated code from Butter Knife. Do not modify!
public class RestorePasswordActivity$$ViewInjector<T extends kz.obrilia.app.activities.RestorePasswordActivity> extends kz.obrilia.app.activities.GenericActivity$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.et_email, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.et_email, "field 'etEmail'");
    // The button's id must exist in the layout, but only its click is bound and no field keeps it.
    view = finder.findRequiredView(source, R.id.btn_send_email, "method 'sendEmail'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.sendEmail();
        }
      });
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.etEmail = null;
  }
}
