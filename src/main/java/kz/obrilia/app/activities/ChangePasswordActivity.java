/*
 * Screen for changing the account password. savePassword checks the fields in a fixed order and
 * stops at the first problem with a toast. Only when every check passes does it post the old, new
 * and confirmation values to the change-password endpoint behind a progress dialog. The response
 * handler hides the dialog and reports success or a mapped error message.
 */
package kz.obrilia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kz.obrilia.app.R;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;

public class ChangePasswordActivity extends GenericActivity {

    @InjectView(R.id.et_old_password)
    EditText etOldPassword;
    @InjectView(R.id.et_new_password)
    EditText etNewPassword;
    @InjectView(R.id.et_new_password_confirm)
    EditText etNewPasswordConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the three EditText fields and the save button click through the generated
        // injector.
        ButterKnife.inject(this);

        setToolbarTitle(R.string.changing_password);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_change_password;
    }

    @OnClick(R.id.btn_save_password)
    public void savePassword() {
        String oldPass = etOldPassword.getText().toString();
        String newPass = etNewPassword.getText().toString();
        String newPassConfirm = etNewPasswordConfirm.getText().toString();

        // Order matters: empty old password, empty new password, new password under 6 characters,
        // then mismatch with the confirmation; e.g. a new password of 5 characters stops at the
        // length check even if the confirmation matches.
        if (TextUtils.isEmpty(oldPass)) {
            showToast(getString(R.string.enter_old_password));
            showKeyboard(etOldPassword);
        } else if (TextUtils.isEmpty(newPass)) {
            showToast(getString(R.string.enter_password));
            showKeyboard(etNewPassword);
        } else if (newPass.length() < 6) {
            // Unlike the empty-field checks, the length and mismatch cases show no keyboard.
            showToast(getString(R.string.wrong_password_length));
        } else if (!newPass.equals(newPassConfirm)) {
            showToast(getString(R.string.passwords_not_equals));
        } else {
            RequestParams params = new RequestParams();
            params.put("old_password", oldPass);
            params.put("new_password", newPass);
            // The confirmation is sent too, although it was already compared locally.
            params.put("new_password_confirm", newPassConfirm);

            showProgressDialog(R.string.loading);
            TotalStepRestClient.post(getString(R.string.api_change_password), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    showToast(R.string.password_changed);
                    dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The backend answers a wrong old password with 401.
                    String message = String.format("Status code: %s, %s", statusCode, error.getMessage());
                    // Status 0 means no HTTP response arrived and is shown as no connection; other
                    // codes except 401 keep the generic status text.
                    if (statusCode == 0) {
                        message = getString(R.string.no_internet_connection);
                    } else if (statusCode == 401) {
                        message = getString(R.string.wrong_old_password);
                    }
                    showToast(message);
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Opened from a fragment as a plain activity; no result comes back.
     */
    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ChangePasswordActivity.class);
        fragment.startActivity(intent);
    }
}
