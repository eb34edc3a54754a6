/*
 * On the service's worker thread, the push token is fetched for the configured sender and posted
 * to the register endpoint, and the outcome is recorded as flags. Success stores the token and
 * marks it sent, while a failed post or token fetch marks it unsent. Whatever happened, the
 * completion flag is set last.
 */
package kz.obrilia.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import kz.obrilia.app.R;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;

/**
 * Gets the push token, sends it to the server and keeps it under the QuickstartPreferences keys
 * of the default preferences, where the logout finds it to delete it on the server.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The name given to the worker thread that runs onHandleIntent.
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken blocks on the network and throws IOException on failure, which the catch
            // below turns into an unsent flag.
            final String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            RequestParams params = new RequestParams();
            params.put("token", token);
            // syncPost blocks this worker thread, and the handler runs inline on it.
            TotalStepRestClient.syncPost(getString(R.string.api_register_gcm_token), params, 20000, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    sharedPreferences.edit().putString(QuickstartPreferences.PUSH_TOKEN, token)
                            .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The token is not written on failure, so any earlier PUSH_TOKEN stays.
                    sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                }
            });
        } catch (IOException e) {
            NLog.e(RegistrationIntentService.class, e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Because syncPost has already returned, this runs after either handler's writes; it marks
        // that an attempt ended, not that it succeeded.
        sharedPreferences.edit().putBoolean(QuickstartPreferences.REGISTRATION_COMPLETE, true).apply();
    }
}
