/*
 * Base class for list fragments with the same lifecycle as GenericFragment: a shared DBHelper from
 * onCreate to onDestroy, a typed host reference between attach and detach, and a shadow and
 * toolbar refresh in onFragmentResume. Unlike GenericFragment, it owns its own ProgressDialog
 * instead of asking the host. Its toast path also has no above-keyboard option. Subclasses stack
 * further screens with addFragment.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.interfaces.FragmentInterface;
import kz.obrilia.app.interfaces.ShadowInterface;
import kz.obrilia.app.utils.DBHelper;

/**
 * Базовый класс для списков
 */
public abstract class GenericListFragment extends ListFragment implements
		FragmentInterface, ShadowInterface {
	protected DBHelper mDbHelper;
	private Toast toast;
	private GenericActivity mActivity;
	/**
	 * Created in onCreate, so the progress methods must not be called before then.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBHelper.init(getActivity());
		mDbHelper = DBHelper.getHelper();
		progressDialog = new ProgressDialog(getActivity());
		// Not cancellable, so the user cannot close it with Back; only dismissProgressDialog
		// closes it.
		progressDialog.setCancelable(false);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a GenericActivity.
		mActivity = (GenericActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Override
	public void onDestroy() {
		DBHelper.release();
		super.onDestroy();
	}

	@Override
	public void onFragmentResume(boolean isRootFragment) {
		setShadowVisible(isShadowEnabled());
		restoreToolbar(isRootFragment);
	}

	private void setShadowVisible(boolean value) {
		if (mActivity != null && !isDetached()) {
			mActivity.setShadowVisible(value);
		}
	}

	private void restoreToolbar(boolean isRootFragment) {
		if (mActivity != null && !isDetached()) {
			mActivity.setToolbarType(getToolbarType(), isRootFragment);
		}
	}

	public GenericActivity.ToolbarType getToolbarType() {
		return GenericActivity.ToolbarType.GENERIC;
	}

	/**
	 * Метод добавляет новый фрагмент поверх предыдущего и помещает их в обратный стек.
	 *
	 * @param fragment - фрагмент, который необходимо добавить
	 */
	protected void addFragment(Fragment fragment) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}

	public void showProgressDialog(int resId) {
		// Must be called while attached, since getString needs the fragment's resources.
		showProgressDialog(getString(resId));
	}

	public void showProgressDialog(String title) {
		progressDialog.setTitle(title);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		// Does nothing when the dialog was never created or is not showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected void setToolbarTitle(String title) {
		if (getActivity() instanceof GenericActivity) {
			((GenericActivity) getActivity()).setToolbarTitle(title);
		}
	}

	protected void setToolbarSubTitle(String title) {
		if (getActivity() instanceof GenericActivity) {
			((GenericActivity) getActivity()).setToolbarSubTitle(title);
		}
	}

	protected ImageView getToolbarImageView() {
		// Returns null when the host is not a GenericActivity.
		return getActivity() instanceof GenericActivity ?
				(((GenericActivity) getActivity())).getToolbarImageView() : null;
	}

	protected void showToast(int resId) {
		// Checked before getString, which needs an attached fragment.
		if (isAdded()) {
			showToast(getString(resId));
		}
	}

	protected void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	protected void showToast(String text, int duration) {
		// Skipped when the fragment is not added or the text is empty. Otherwise the host shows
		// the toast, or a local toast replaces the previous one.
		if (isAdded() && !TextUtils.isEmpty(text)) {
			if (getActivity() instanceof GenericActivity) {
				((GenericActivity) getActivity()).showToast(text, duration);
			} else {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(getActivity(), text, duration);
				toast.show();
			}
		}
	}

	protected boolean hideKeyboard(EditText edittext) {
		// Returns false for a null field, and otherwise whether the keyboard was hidden.
		boolean result = false;
		if (edittext != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			result = imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		}
		return result;
	}
}
