/*
 * Login is a two-step chain. First an HTTP sign-in runs; on a usable reply it saves the token and
 * keeps the person JSON. Then a countries and cities command runs through the service helper, with
 * its id held in mRequestId. The command's success leads to completeLogin, which saves the person
 * with their city and opens the data load. That success arrives as a callback, or is detected on
 * resume if the command finished while the screen was paused. The progress dialog stays up across
 * both steps and is dismissed on each failure or on completion.
 */
package kz.obrilia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pixplicity.easyprefs.library.Prefs;

import kz.obrilia.app.R;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;
import kz.obrilia.app.handlers.SFBaseCommand;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Signs in with email and password, stores the token, loads countries and cities so the
 * person's city can be found, stores the person as the logged-in one and opens the data load. A
 * stored session skips the form.
 */
public class LoginActivity extends GenericActivity implements View.OnClickListener {

    EditText etEmail;
    EditText etPassword;

    /**
     * The person from the login reply, stored once the countries and cities have loaded.
     */
    private JSONObject mPersonJson;
    /**
     * Id of the countries and cities request, -1 while none is awaited.
     */
    private int mRequestId = -1;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Clearing the task leaves this screen as the only one, so Back cannot return to screens
        // opened before it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both a token and a stored logged-in person are needed; either one alone shows the form.
        if (TotalStepApplication.getInstance().getToken() != null
                && Person.getLoggedInPerson(mDbHelper) != null) {
            LoadDataActivity.start(this);
            finish();
            return;
        }

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_restore_password).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result may have arrived while this screen was not listening.
        if (mRequestId != -1 && !getServiceHelper().isPending(mRequestId)) {
            completeLogin();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_register:
                RegisterStepOneActivity.start(this);
                break;
            case R.id.btn_restore_password:
                startActivity(new Intent(this, RestorePasswordActivity.class));
                break;
            default:
                break;
        }
    }

    private void login() {
        // The email is trimmed; the password is sent exactly as typed.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.enter_email);
            showKeyboard(etEmail);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.enter_password);
            showKeyboard(etPassword);
            return;
        }

        hideKeyboard();
        showProgressDialog(R.string.loading);
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        TotalStepRestClient.auth(getString(R.string.api_login), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    JSONObject json = new JSONObject(new String(body));
                    // A reply without a token or a person is not a login.
                    json.getString("auth_key");
                    mPersonJson = json.getJSONObject("person");
                    // The token is saved only after both fields were read, so a reply missing
                    // either one stores nothing.
                    TotalStepApplication.getInstance().saveToken(json);
                } catch (JSONException e) {
                    NLog.e(LoginActivity.class, e);
                    dismissProgressDialog();
                    showToast(e.getMessage());
                    return;
                }
                // The dialog stays up. The command's result arrives in onServiceCallback or is
                // picked up in onResume.
                mRequestId = getServiceHelper().fetchCountriesAndCitiesAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                dismissProgressDialog();
                // A refusal (401) reads as a wrong email or password; the screen stays.
                String message = ConnectionErrorHandler.getLocalizedMessage(
                        LoginActivity.this, statusCode, error, false);
                // When there is no localized message, the status code and the error's own message
                // are shown instead.
                showToast(TextUtils.isEmpty(message)
                        ? String.format("Status code: %s, %s", statusCode, error.getMessage()) : message);
            }
        });
    }

    @Override
    public void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData) {
        super.onServiceCallback(requestId, requestIntent, resultCode, resultData);
        if (requestId != mRequestId) {
            return;
        }
        // Progress results fall to default and change nothing.
        switch (resultCode) {
            case SFBaseCommand.RESPONSE_SUCCESS:
                completeLogin();
                break;
            case SFBaseCommand.RESPONSE_FAILURE:
                // Clearing the id stops onResume from treating the finished request as a success.
                mRequestId = -1;
                dismissProgressDialog();
                showToast(R.string.countries_and_cities_not_loaded);
                break;
            default:
                break;
        }
    }

    private void completeLogin() {
        // Cleared first, so a later resume does not run this again.
        mRequestId = -1;
        dismissProgressDialog();
        try {
            saveProfile(mPersonJson);
        } catch (JSONException e) {
            NLog.e(LoginActivity.class, e);
            showToast(e.getMessage());
            return;
        }
        LoadDataActivity.start(this);
        finish();
    }

    private void saveProfile(JSONObject profileJson) throws JSONException {
        // The city must already be in the local database, which is why the countries and cities
        // are loaded before this runs.
        City city = City.getByServerId(mDbHelper, profileJson.getLong("city_id"));
        Person person = Person.fromJsonObjectDetailed(profileJson);
        person.setCity(city);
        // createOrUpdate returns the stored person, and its local id is what marks them as logged
        // in.
        person = Person.createOrUpdate(mDbHelper, person);
        Prefs.putLong(Person.KEY_AUTHORIZED_PERSON_ID, person.getId());
    }
}
