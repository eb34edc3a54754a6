/*
 * Binds the change-password screen's three text fields and its save button to the activity, after
 * running the parent injector's bindings first; reset clears the same fields after the parent
 * reset.
 */
package kz.obrilia.app.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class ChangePasswordActivity$$ViewInjector<T extends kz.obrilia.app.activities.ChangePasswordActivity>
		extends GenericActivity$$ViewInjector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		super.inject(finder, target, source);

		View view;
		// findRequiredView fails with the given description when the id is not in the inflated
		// layout, so a renamed view id breaks at inject time.
		view = finder.findRequiredView(source, R.id.et_old_password, "field 'etOldPassword'");
		target.etOldPassword = finder.castView(view, R.id.et_old_password, "field 'etOldPassword'");
		view = finder.findRequiredView(source, R.id.et_new_password, "field 'etNewPassword'");
		target.etNewPassword = finder.castView(view, R.id.et_new_password, "field 'etNewPassword'");
		view = finder.findRequiredView(source, R.id.et_new_password_confirm, "field 'etNewPasswordConfirm'");
		target.etNewPasswordConfirm = finder.castView(view, R.id.et_new_password_confirm, "field 'etNewPasswordConfirm'");
		view = finder.findRequiredView(source, R.id.btn_save_password, "method 'savePassword'");
		// The debouncing listener ignores clicks that follow another in quick succession, so a
		// double tap does not send two save requests.
		view.setOnClickListener(new DebouncingOnClickListener() {

			@Override
			public void doClick(View view) {
				target.savePassword();
			}
		});
	}

	@Override
	public void reset(T target) {
		super.reset(target);

		target.etOldPassword = null;
		target.etNewPassword = null;
		target.etNewPasswordConfirm = null;
	}
}
