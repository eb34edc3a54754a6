/*
 * Runs the last registration step: it validates email and password, then posts them with the
 * profile data carried in the launching intent to the register API. The request is signed with a
 * two-round MD5 hash over the password, screen size, OS version and email. A progress dialog
 * covers the call. A response that echoes the same email with an id shows a non-cancellable
 * success dialog leading to login; a failure becomes a toast, and a 422 body is mapped to a
 * localized server error.
 */
package kz.obrilia.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileNotFoundException;

import kz.obrilia.app.R;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.ServerError;
import kz.obrilia.app.utils.MD5;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStepThreeActivity extends GenericActivity implements
        View.OnClickListener {

    /**
     * Response keys: success requires an id and an email equal to the one submitted.
     */
    private static final String KEY_EMAIL = "email";
    EditText etEmail;
    EditText etPassword;
    EditText etPasswordRepeat;

    private static final String KEY_ID = "id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etPasswordRepeat = (EditText) findViewById(R.id.et_password_repeat);

        findViewById(R.id.btn_register).setOnClickListener(this);

        setToolbarTitle(R.string.register);
        setToolbarType(ToolbarType.TRANSPARENT);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_register_step_three;
    }

    /**
     * Checks run in order, and the first failure shows its toast and stops; only the first two
     * also focus their field. For example, a valid email with password "abc12" fails the length
     * rule (5 < 6) before the repeat is compared.
     */
    boolean isValidData(String email, String password, String passwordRepeat) {
        boolean valid = false;

        if (!isValidEmail(email)) {
            showToast(getString(R.string.enter_email));
            showKeyboard(this.etEmail);
        } else if (TextUtils.isEmpty(password)) {
            showToast(getString(R.string.enter_password));
            showKeyboard(this.etPassword);
        } else if (password.length() < 6) {
            showToast(getString(R.string.wrong_password_length));
        } else if (!password.equals(passwordRepeat)) {
            showToast(getString(R.string.passwords_not_equals));
        } else {
            valid = true;
        }

        return valid;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern runs.
        boolean isValid =
                !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        return isValid;
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, RegisterStepThreeActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // Fields are taken as typed, without trimming, so the email must equal the
                // response's email exactly.
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();
                String passwordRepeat = etPasswordRepeat.getText().toString();
                if (isValidData(email, password, passwordRepeat)) {
                    register(email, password);
                }
                break;
            default:
                break;
        }
    }

    private void register(final String email, final String password) {

        // Both response handlers dismiss this dialog; on success this happens even when the body
        // doesn't parse.
        showProgressDialog(R.string.loading);
        hideKeyboard();

        RequestParams params = new RequestParams();

        String secureKey = "123456";

        String osVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel size of the default display, sent as strings and also mixed into the hash.
        String heigth = String.valueOf(dm.heightPixels);
        String width = String.valueOf(dm.widthPixels);

        String hashString = MD5.getMD5EncryptedString(password + heigth + width + osVersion + email);
        // The second round appends the fixed key to the first hex digest and hashes again.
        hashString = MD5.getMD5EncryptedString(hashString + secureKey);

        params.add("password", password);
        params.add("email", email);
        params.add("os_version", osVersion);
        params.add("height", heigth);
        params.add("width", width);
        params.add("hash", hashString);

        Intent intent = getIntent();

        // Profile fields arrive as extras from the previous step. Missing gender or city id
        // default to 0, and a missing birth date stays null.
        String name = intent.getStringExtra("name");
        String surname = intent.getStringExtra("surname");
        String avatar = intent.getStringExtra("avatar");
        int gender = intent.getIntExtra("gender", 0);
        DateTime birthDate = (DateTime) intent.getSerializableExtra("birth_date");
        long cityId = intent.getLongExtra("city_id", 0);

        params.add("name", name);
        params.add("surname", surname);
        params.put("gender", gender);
        // The server format is yyyy-MM-dd, so 5 March 1990 goes out as 1990-03-05; with no birth
        // date, null is sent.
        params.put("birth_date", birthDate == null ? null : birthDate.toString("yyyy-MM-dd"));
        params.put("city_id", cityId);

        // The avatar is attached as a file only when a path was passed. If the file is not found,
        // the trace is printed and the request still goes out without it.
        if (!TextUtils.isEmpty(avatar)) {
            try {
                File myFile = new File(avatar);
                params.put("avatar", myFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        TotalStepRestClient.post(getString(R.string.api_register), params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        String response = new String(body);
                        try {
                            JSONObject profileJson = new JSONObject(response);
                            // The success dialog appears only when the body has an id and echoes
                            // the submitted email; any other well-formed body just closes the
                            // progress dialog.
                            if (profileJson.has(KEY_ID) && profileJson.optString(KEY_EMAIL).equals(email)) {
                                FragmentManager fm = getSupportFragmentManager();
                                RegisterSuccessDialogFragment successDialog = RegisterSuccessDialogFragment
                                        .newInstance();
                                successDialog.show(fm, "dialog");
                            }
                        } catch (JSONException e) {
                            NLog.e(RegisterStepThreeActivity.class, e);
                        }
                        dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                        // The default text carries the status and the error message. Status 0
                        // means no HTTP response arrived, which is reported as no connection.
                        String message = String.format("Status code: %s, %s", statusCode, error.getMessage());
                        if (statusCode == 0) {
                            message = getString(R.string.no_internet_connection);
                        } else {
                            switch (statusCode) {
                                // For 422 the body is a JSON array, and only the first entry's
                                // message object is shown, localized through ServerError. A parse
                                // error shows its own message instead, and other statuses keep the
                                // default text.
                                case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                                    try {
                                        String response = new String(body);
                                        JSONArray errors = new JSONArray(response);
                                        if (errors.length() > 0) {
                                            JSONObject mess = errors.getJSONObject(0)
                                                    .getJSONObject("message");
                                            ServerError serverError = ServerError.fromJson(mess);
                                            message = serverError.getLocalizedMessage(RegisterStepThreeActivity.this);
                                        }
                                    } catch (JSONException e) {
                                        message = e.getMessage();
                                    }
                                    break;
                            }
                        }
                        showToast(message);
                        dismissProgressDialog();
                    }
                });
    }

    private void saveProfile(JSONObject profileJson) throws JSONException {
        City city = City.getByServerId(mDbHelper, profileJson.getLong("city_id"));
        Person person = Person.fromJsonObjectDetailed(profileJson);
        person.setCity(city);
        person = Person.createOrUpdate(mDbHelper, person);
        Prefs.putLong(Person.KEY_AUTHORIZED_PERSON_ID, person.getId());
    }

    /**
     * Blocking confirmation after registration; its only way out is the OK button.
     */
    public static class RegisterSuccessDialogFragment extends DialogFragment {

        public static RegisterSuccessDialogFragment newInstance() {
            return new RegisterSuccessDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Cancelable is turned off on both the fragment and the builder, so back presses and
            // outside taps can't dismiss it.
            setCancelable(false);
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.registered_successfully);
            builder.setCancelable(false);
            builder.setMessage(R.string.activate_email_sent)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    // NEW_TASK with CLEAR_TASK drops the whole registration stack,
                                    // so pressing back from login doesn't return here.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    RegisterSuccessDialogFragment.this.dismiss();
                                    startActivity(intent);
                                }
                            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
