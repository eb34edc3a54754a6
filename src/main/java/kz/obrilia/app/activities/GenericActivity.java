/*
 * Base for the app's activities: it inflates the layout a subclass names, binds the optional
 * toolbar views, opens the shared database helper and provides a reusable progress dialog and
 * toast. A subclass must call super.onCreate first, since it sets mDbHelper, the views and the
 * dialog that later calls use; onDestroy dismisses the dialog and releases the helper.
 * setToolbarType restyles the toolbar in one of four looks, the up button leads to onBackPressed,
 * and toolbar clicks go to the onToolbarClicked hook. Two public methods pass events from child
 * fragments to fragments found by their class-name tags.
 */
package kz.obrilia.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import kz.obrilia.app.R;
import kz.obrilia.app.SFBaseActivity;
import kz.obrilia.app.fragments.FriendsFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.utils.DBHelper;

public abstract class GenericActivity extends SFBaseActivity {
    public enum ToolbarType {GENERIC, CHAT, WHITE, TRANSPARENT}

    /**
     * Set in onCreate from DBHelper and released in onDestroy.
     */
    protected DBHelper mDbHelper;
    /**
     * Optional bindings stay null when the layout lacks the id.
     */
    @InjectView(R.id.toolbar) @Optional Toolbar mToolbar;
    @InjectView(R.id.tv_title) @Optional TextView tvTitle;
    @InjectView(R.id.tv_subtitle) @Optional TextView tvSubTitle;
    @InjectView(R.id.img_icon) @Optional ImageView imgToolbar;

    /**
     * One dialog per activity, reused by every showProgressDialog call; it cannot be cancelled
     * unless a caller asks.
     */
    protected ProgressDialog progressDialog;
    /**
     * The last toast shown, cancelled before a new one so messages don't queue up.
     */
    private Toast toast;
    ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come before getHelper.
        DBHelper.init(this);
        mDbHelper = DBHelper.getHelper();
        // Views exist only after setContentView, so binding comes next.
        setContentView(getLayoutResource());
        ButterKnife.inject(this);
        // setToolbarType uses the toolbar views and mActionBar without null checks, so subclasses
        // may call it only when the layout has them.
        if (mToolbar != null) {
            initToolbar(mToolbar);
            setToolbarType(ToolbarType.GENERIC);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    protected void resetToolbar() {
        // Binds again after the view tree changes and restyles as GENERIC with isReset set, which
        // keeps the current up icon.
        ButterKnife.inject(this);
        if (mToolbar != null) {
            initToolbar(mToolbar);
            setToolbarType(ToolbarType.GENERIC, true);
        }
    }

    private void initToolbar(Toolbar toolbar) {
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        // Any click on the toolbar reaches onToolbarClicked, which does nothing unless overridden.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarClicked();
            }
        });
    }

    public void setToolbarType(ToolbarType type) {
        setToolbarType(type, false);
    }

    public void setToolbarType(ToolbarType type, boolean isReset) {
        // White title is the default, and only WHITE overrides it.
        tvTitle.setTextColor(getResources().getColor(android.R.color.white));
        switch (type) {
            case GENERIC:
                imgToolbar.setVisibility(View.GONE);
                tvSubTitle.setVisibility(View.GONE);
                mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true);

                // при сбросе тулбара иконку "назад" не переустанавливаем
                if (!isReset) {
                    mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                }
                break;
            case CHAT:
                imgToolbar.setVisibility(View.VISIBLE);
                tvSubTitle.setVisibility(View.VISIBLE);
                mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true);
                break;
            case TRANSPARENT:
                mToolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                imgToolbar.setVisibility(View.GONE);
                tvSubTitle.setVisibility(View.GONE);
                mActionBar.setDefaultDisplayHomeAsUpEnabled(true);
                break;
            case WHITE:
                mToolbar.setBackgroundColor(getResources().getColor(android.R.color.white));
                tvTitle.setTextColor(getResources().getColor(R.color.profile_text_view_left_side));
                imgToolbar.setVisibility(View.GONE);
                tvSubTitle.setVisibility(View.GONE);
                // WHITE swaps the up icon for a close icon and doesn't call
                // setDefaultDisplayHomeAsUpEnabled.
                mActionBar.setHomeAsUpIndicator(R.drawable.ic_close);
                break;
        }
    }

    protected abstract int getLayoutResource();

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed, so it is not left on a
        // finished window.
        dismissProgressDialog();
        DBHelper.release();
        super.onDestroy();
    }

    protected void onToolbarClicked() {

    }

    public void showProgressDialog(int id, boolean cancelable) {
        // The cancelable flag stays on the shared dialog for later calls.
        progressDialog.setCancelable(cancelable);
        showProgressDialog(getString(id));
    }

    public void showProgressDialog(int id) {
        showProgressDialog(getString(id));
    }

    public void showProgressDialog(String text) {
        progressDialog.setTitle(text);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    public void hideToolBar() {
        mToolbar.setVisibility(View.GONE);
    }

    public void showToolBar() {
        mToolbar.setVisibility(View.VISIBLE);
    }

    public void setToolbarColor(int colorId) {
        mToolbar.setBackgroundColor(getResources().getColor(colorId));
    }

    public void setToolbarTitle(int id) {
        tvTitle.setText(id);
    }

    public void setToolbarTitle(String text) {
        tvTitle.setText(text);
    }

    public void setToolbarSubTitle(int id) {
        tvSubTitle.setText(id);
    }

    public void setToolbarSubTitle(String text) {
        tvSubTitle.setText(text);
    }

    public ImageView getToolbarImageView() {
        return imgToolbar;
    }

    public void showToast(int id) {
        showToast(getString(id));
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showToast(String text, int duration) {
        showToast(text, duration, false);
    }

    public void showToast(String text, int duration, boolean isNeedToCenter) {
        // Empty or null text shows nothing and leaves the previous toast alone.
        if (!TextUtils.isEmpty(text)) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, text, duration);
            if (isNeedToCenter) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
        }
    }

    protected void showDebugToast(String text) {
        if (!TextUtils.isEmpty(text)) {
        }
    }

    public void setShadowVisible(boolean isVisible) {
        // Does nothing when the layout has no shadow view.
        View shadow = findViewById(R.id.shadow);
        if (shadow != null) {
            shadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean showKeyboard(View focusedView) {
        focusedView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return imm.showSoftInput(focusedView, 0);
    }

    protected boolean hideKeyboard() {
        boolean result = false;
        // Without a focused view there is no window token, so the method returns false.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            result = imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                hideKeyboard();
                // Up acts as back, after the keyboard is hidden.
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * What a host of wall fragments does for OnWallItemChangedListener: the changed record goes to
     * the profile fragment tagged with the given class's name.
     */
    public void onWallItemChanged(Intent data, Class fragmentClass) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        // No fragment under that tag, or a fragment of another type, is ignored.
        if (fragment instanceof PersonProfileFragment) {
            ((PersonProfileFragment) fragment).wallItemChanged(data);
        } else if (fragment instanceof PlaceProfileFragment) {
            ((PlaceProfileFragment) fragment).wallItemChanged(data);
        }
    }

    /** What a host of FriendsInterface fragments does: the friends screen, if shown, reloads. */
    public void onAddedFriend() {
        FriendsFragment fragment = (FriendsFragment) getSupportFragmentManager()
                .findFragmentByTag(FriendsFragment.class.getSimpleName());
        // If the friends fragment isn't added, there is nothing to refresh.
        if (fragment != null) {
            fragment.updateChildren();
        }
    }
}
