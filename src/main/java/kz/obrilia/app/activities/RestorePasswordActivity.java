/*
 * Password recovery screen. sendEmail reads the email field and checks that it is non-empty and
 * passes RegisterStepThreeActivity.isValidEmail; otherwise it shows a toast and focuses the field
 * with the keyboard. A valid address is posted as the single parameter "email" to the
 * reset-password endpoint through TotalStepRestClient. A progress dialog stays up until either
 * response callback dismisses it.
 */
package kz.obrilia.app.activities;

import android.os.Bundle;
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

public class RestorePasswordActivity extends GenericActivity {

    @InjectView(R.id.et_email)
    EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        setToolbarTitle(R.string.password_recovery);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_restore_password;
    }

    @OnClick(R.id.btn_send_email)
    public void sendEmail() {
        String email = etEmail.getText().toString();
        // Empty and malformed input get the same prompt text and both return focus to the field,
        // so no request is sent.
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.enter_email);
            showKeyboard(etEmail);
        } else if (!RegisterStepThreeActivity.isValidEmail(email)) {
            showToast(getString(R.string.enter_email));
            showKeyboard(etEmail);
        } else {
            RequestParams params = new RequestParams("email", email);
            showProgressDialog(R.string.loading);
            TotalStepRestClient.post(getString(R.string.api_reset_password), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    showToast(R.string.password_reset_email_sent);
                    dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only a 401 response gets a message, shown as "email not found". Any other
                    // failure just closes the dialog without a toast.
                    if (statusCode == 401) {
                        showToast(R.string.email_not_found);
                    }
                    dismissProgressDialog();
                }
            });
        }
    }
}
