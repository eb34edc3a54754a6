package kz.obrilia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pixplicity.easyprefs.library.Prefs;

import io.fabric.sdk.android.Fabric;

import kz.obrilia.app.utils.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalStepApplication extends MultiDexApplication {
	public static final String PACKAGE = "kz.obrilia.app";

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static TotalStepApplication singleton;

	private SFServiceHelper serviceHelper;

	/**
	 * Get the Application singleton.
	 *
	 * @return The single instance of this application.
	 */
	public static TotalStepApplication getInstance() {
		return singleton;
	}

	/**
	 * Get the Application from a context.
	 * <p/>
	 * Useful for getting the application in inner classes (typically Runnables)
	 * when only the context is available.
	 *
	 * @param context The context to get your hands on the singleton.
	 * @return The single instance of this application.
	 */
	public static TotalStepApplication getApplication(Context context) {
		// An Activity or Service context is not the application itself, so this falls back to its
		// application context. The cast throws if the application object is another class.
		return context instanceof TotalStepApplication ? (TotalStepApplication) context
				: (TotalStepApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());
		Prefs.initPrefs(this);
		// singleton is assigned before the service helper is built, so code reached from the
		// SFServiceHelper constructor can already use getInstance.
		singleton = this;
        serviceHelper = new SFServiceHelper(this);

		// Here will be init of GA
		analytics = GoogleAnalytics.getInstance(this);
		// Hits are held locally and sent every 1800 seconds, which is every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);
		// false means hits are really sent rather than only logged.
		analytics.setDryRun(false);
		tracker = analytics.newTracker(R.xml.global_tracker);
	}

    public Tracker getGATracker() {
        return tracker;
    }

	public SFServiceHelper getServiceHelper() {
		return serviceHelper;
	}


	/**
	 * Stores the whole object as a JSON string under auth_key. getToken reads the auth_key field
	 * back out of it, so the object must contain that field.
	 */
	public void saveToken(JSONObject jsonObject) throws JSONException {
		SharedPreferences sharedPreferences = getSharedPreferences(
				Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(Const.KEY_TOKEN, jsonObject.toString());
		editor.apply();
	}

	public String getToken() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
		String json = sharedPreferences.getString(Const.KEY_TOKEN, "");
		// If nothing is stored yet, or an empty string is stored, there is no token.
		if (TextUtils.isEmpty(json)) return null;

		try {
			JSONObject jsonObject = new JSONObject(json);
			return jsonObject.getString("auth_key");
		} catch (JSONException e) {
			// Stored text that fails to parse, or that has no auth_key field, also counts as no
			// token.
			return null;
		}
	}
}
