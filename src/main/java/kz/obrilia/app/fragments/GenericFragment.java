/*
 * Base class for support-library fragments hosted in a GenericActivity. It opens the shared
 * DBHelper in onCreate and releases it in onDestroy, and it keeps a typed reference to the host
 * between attach and detach. Shadow, toolbar, progress-dialog and toast requests are forwarded to
 * that host. onFragmentResume applies the subclass's isShadowEnabled and getToolbarType choices
 * when it is called. Subclasses stack further screens with addFragment.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import kz.obrilia.app.R;
import kz.obrilia.app.SFServiceHelper;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.interfaces.FragmentInterface;
import kz.obrilia.app.interfaces.ShadowInterface;
import kz.obrilia.app.utils.DBHelper;

/**
 * Базовый фрагмент
 */
public abstract class GenericFragment extends Fragment implements FragmentInterface, ShadowInterface {
	/**
	 * Taken from DBHelper after init; it belongs to this fragment from onCreate until the release
	 * in onDestroy.
	 */
	protected DBHelper mDbHelper;
	private GenericActivity mActivity;
	private Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before getHelper so that the helper exists; each onCreate is paired with
		// the DBHelper.release in onDestroy.
		DBHelper.init(getActivity());
		mDbHelper = DBHelper.getHelper();

		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is a GenericActivity, so this
		// fragment can only be attached to one. The progress and shadow helpers use this
		// reference.
		mActivity = (GenericActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that no calls reach an activity that is gone; every helper that uses
		// mActivity checks it for null first.
		mActivity = null;
	}

	@Override
	public void onDestroy() {
		// Released before super.onDestroy, matching the init in onCreate.
		DBHelper.release();
		super.onDestroy();
	}

	@Override
	public void onFragmentResume(boolean isRootFragment) {
		// The shadow is set before the toolbar; both steps are skipped when no host is attached.
		setShadowVisible(isShadowEnabled());
		restoreToolbar(isRootFragment);
	}

	private void setShadowVisible(boolean value) {
		// isDetached also covers a fragment that was detached from the UI while mActivity is still
		// set.
		if (mActivity != null && !isDetached()) {
			mActivity.setShadowVisible(value);
		}
	}

	private void restoreToolbar(boolean isRootFragment) {
		if (mActivity != null && !isDetached()) {
			mActivity.setToolbarType(getToolbarType(), isRootFragment);
		}
	}

	/**
	 * Default toolbar type; subclasses override it to change what restoreToolbar applies.
	 */
	public GenericActivity.ToolbarType getToolbarType() {
		return GenericActivity.ToolbarType.GENERIC;
	}

	/**
	 * Метод добавляет новый фрагмент поверх предыдущего и помещает их в обратный стек.
	 *
	 * @param fragment - фрагмент, который необходимо добавить
	 */
	protected void addFragment(Fragment fragment) {
		// getActivity must be non-null here. The new fragment is added on top rather than
		// replacing this one, and its simple class name is used as the tag.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(R.id.content_frame, fragment,
				fragment.getClass().getSimpleName());
		// With an unnamed back-stack entry, pressing Back pops the added fragment and shows this
		// one again.
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * The null check comes before getString, which needs an attached fragment.
	 */
	public void showProgressDialog(int resId) {
		if (mActivity != null) {
			showProgressDialog(getString(resId));
		}
	}

	public void showProgressDialog(String title) {
		if (mActivity != null) {
			mActivity.showProgressDialog(title);
		}
	}

	public void dismissProgressDialog() {
		if (mActivity != null) {
			mActivity.dismissProgressDialog();
		}
	}

	protected void setToolbarColor(int colorId) {
		// instanceof is false for null, so the call does nothing once the fragment is detached.
		if (getActivity() instanceof GenericActivity) {
			((GenericActivity) getActivity()).setToolbarColor(colorId);
		}
	}

	protected void setToolbarTitle(String title) {
		if (getActivity() instanceof GenericActivity) {
			((GenericActivity) getActivity()).setToolbarTitle(title);
		}
	}

	protected void setToolbarSubtitle(String title) {
		if (getActivity() instanceof GenericActivity) {
			((GenericActivity) getActivity()).setToolbarSubTitle(title);
		}
	}

	protected void showToast(int resId) {
		showToast(getString(resId));
	}

	protected void showToast(int resId, boolean showAboveKeyboard) {
		showToast(getString(resId), Toast.LENGTH_SHORT, showAboveKeyboard);
	}

	protected void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	protected void showToast(String text, int duration) {
		showToast(text, duration, false);
	}

	protected void showToast(String text, int duration, boolean showAboveKeyboard) {
		// Nothing is shown when the fragment is not added or the text is null or empty. A
		// GenericActivity host shows the toast itself; any other host gets a local toast that
		// replaces the previous one.
		if (isAdded() && !TextUtils.isEmpty(text)) {
			if (getActivity() instanceof GenericActivity) {
				((GenericActivity) getActivity()).showToast(text, duration, showAboveKeyboard);
			} else {
				if (toast != null) {
					// Cancelling the earlier toast keeps quick repeated calls from queueing up.
					toast.cancel();
				}
				toast = Toast.makeText(getActivity(), text, duration);
				if (showAboveKeyboard) {
					// Centred with zero offsets so that the message is not hidden behind the soft
					// keyboard.
					toast.setGravity(Gravity.CENTER, 0, 0);
				}
				toast.show();
			}
		}
	}

	/**
	 * Скрываем клавиатуру
	 */
	protected boolean hideKeyboard(View view) {
		boolean result = false;
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flags are 0; the result tells whether the keyboard was actually hidden.
			result = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return result;
	}

	/**
	 * Скрываем клавиатуру
	 */
	protected boolean hideKeyboard(Activity activity) {
		boolean result = false;
		// A focused view is needed for its window token; the method returns false when nothing has
		// focus.
		if (activity != null && activity.getCurrentFocus() != null) {
			// The service is taken from this fragment's own activity, not from the one passed in.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			result = imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		}
		return result;
	}

	/**
	 * Получение объекта для работы с сервисом.
	 */
	protected SFServiceHelper getServiceHelper() {
		// Returns null when the host is not a GenericActivity, including after detach, so callers
		// must check the result.
		return getActivity() instanceof GenericActivity ?
				((GenericActivity) getActivity()).getServiceHelper() : null;
	}
}
