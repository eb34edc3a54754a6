/*
 * Exercises the main screen's settings section: password change, log-out, sharing, and the balance
 * of holds on the shared database when leaving settings. The main helper skips the login screen:
 * it awaits the countries-and-cities fetch, signs in through Session, then builds MainActivity.
 * The open helper switches drawer sections. Log-out tests make the login screen unresolvable, so
 * the reset throws instead of exiting the process. They then inspect started services, local state
 * and the backend, the latter through raw HTTP to the host in the obrilia.host system property.
 */
package kz.obrilia.app.activities;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.SFCommandExecutorService;
import kz.obrilia.app.Session;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.fragments.FriendsFragment;
import kz.obrilia.app.fragments.SettingsFragment;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @After
    public void freshBackend() throws Exception {
        Backend.restart();
    }

    /** The main screen of a signed-in account, started as the data load would start it. */
    private static MainActivity main(String email, String password) throws Exception {
        // The data-load screen is skipped, so the fetch it would run is awaited here before the
        // session starts.
        Session.await(() -> TotalStepApplication.getInstance().getServiceHelper().fetchCountriesAndCitiesAction());
        Session.signIn(email, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T open(MainActivity main, int position, Class<T> cls) {
        // Picks the drawer item, runs the main looper for one second of looper time, then asserts
        // the content frame holds the expected fragment type before casting to it.
        StartTest.pickDrawerItem(main, position);
        // Only the main thread runs here: no service the app starts takes a database hold meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(cls.isInstance(shown));
        return (T) shown;
    }

    private static int status(String method, String path) {
        // Returns only the response code, without reading a body. An IOException is rethrown
        // unchecked, so callers need no throws clause.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("obrilia.host") + path).openConnection();
            c.setRequestMethod(method);
            return c.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void changePasswordRefusesAWrongOldOneAndTheNewOneLogsIn() throws Exception {
        MainActivity main = main("carol@example.com", "secret3");
        open(main, 4, SettingsFragment.class).getView().findViewById(R.id.btn_change_password).performClick();
        ChangePasswordActivity screen = Wait.activity(ChangePasswordActivity.class);
        // Two rounds with the same new password: first the wrong old one "wrong1", which must give
        // wrong_old_password, then the real "secret3", which must give password_changed.
        for (String old : new String[] {"wrong1", "secret3"}) {
            ((EditText) screen.findViewById(R.id.et_old_password)).setText(old);
            ((EditText) screen.findViewById(R.id.et_new_password)).setText("secret9");
            ((EditText) screen.findViewById(R.id.et_new_password_confirm)).setText("secret9");
            screen.findViewById(R.id.btn_save_password).performClick();
            String told = screen.getString(old.equals("wrong1") ? R.string.wrong_old_password : R.string.password_changed);
            Wait.until(() -> told.equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the change, the old password must fail to sign in and the new one must succeed.
        assertThrows(IOException.class, () -> Session.signIn("carol@example.com", "secret3"));
        assertEquals("Carol", Session.signIn("carol@example.com", "secret9").getName());
    }

    @Test
    public void logOutEndsTheSessionDeletesThePushTokenAndClearsData() throws Exception {
        MainActivity main = StartTest.logInToMain("dan@example.com", "secret4");
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(main);
        // Waits until the app has stored a push token, then records it, the access token and the
        // load request id. The id is -1 if none is stored.
        Wait.until(() -> !defaults.getString("pushToken", "").isEmpty());
        String token = TotalStepApplication.getInstance().getToken(), push = defaults.getString("pushToken", "");
        int loadRequest = Prefs.getInt(LoadDataActivity.REQUEST_SERVICE_LOAD_DATA, -1);
        SettingsFragment settings = open(main, 4, SettingsFragment.class);

        // The reset ends by starting the login screen and exiting the process. The login screen is
        // made unreachable here, so the reset stops where it starts it, before the exit.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, LoginActivity.class));
        shadowOf(app).checkActivities(true);
        // The click is followed by a wait that can never succeed, so the only way out is the
        // RuntimeException raised during the reset.
        Throwable stop = assertThrows(RuntimeException.class, () -> {
            settings.getView().findViewById(R.id.btn_logout).performClick();
            Wait.until(() -> false);
        });
        while (stop.getCause() != null) stop = stop.getCause();
        assertTrue(stop instanceof ActivityNotFoundException && Arrays.stream(stop.getStackTrace()).anyMatch(
                f -> f.getClassName().equals(LoginActivity.class.getName()) && f.getMethodName().equals("start")));

        Intent cancel;
        // Skips any other services started until the cancel command appears.
        do cancel = shadowOf(app).getNextStartedService();
        while (!SFCommandExecutorService.ACTION_CANCEL_COMMAND.equals(cancel.getAction()));
        // The cancel must name the recorded load request. The -2 default differs from the -1
        // default above, so a missing extra cannot match a missing preference.
        assertEquals(loadRequest, cancel.getIntExtra(SFCommandExecutorService.EXTRA_REQUEST_ID, -2));
        assertTrue(main.isFinishing());
        assertNull(TotalStepApplication.getInstance().getToken());
        assertNull(Person.getLoggedInPerson(DBHelper.getHelper()));
        // A 404 on deleting the recorded push token shows the log-out already removed it from the
        // backend.
        assertEquals(404, status("DELETE", "/gcm-token/" + push));
        // The old access token must end up refused with 401.
        Wait.until(() -> status("GET", "/check-ins/last?access-token=" + token) == 401);
        Session.signIn("dan@example.com", "secret4"); // and a new login is let in again
        assertEquals(200, status("GET", "/check-ins/last?access-token=" + token));
    }

    @Test
    public void logOutWithoutAPushTokenResetsOnlyOnceTheSessionHasEnded() throws Exception {
        MainActivity main = StartTest.logInToMain("dan@example.com", "secret4");
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(main);
        Wait.until(() -> !defaults.getString("pushToken", "").isEmpty());
        // Removing the stored token makes the log-out take the path for a device without a push
        // token.
        defaults.edit().remove("pushToken").commit(); // as on a device that got no push token
        String token = TotalStepApplication.getInstance().getToken();
        SettingsFragment settings = open(main, 4, SettingsFragment.class);

        // As above, the reset stops where it starts the login screen.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, LoginActivity.class));
        shadowOf(app).checkActivities(true);
        settings.getView().findViewById(R.id.btn_logout).performClick();
        // The reset stops where it starts the login screen. The old token already answers 401 at
        // that point, so the session must have ended before the reset reached it.
        assertThrows(RuntimeException.class, () -> Wait.until(() -> false));
        assertTrue(main.isFinishing());
        assertEquals(401, status("GET", "/check-ins/last?access-token=" + token));
    }

    @Test
    public void shareSendsTheShareMessage() throws Exception {
        MainActivity main = main("bob@example.com", "secret2");
        open(main, 4, SettingsFragment.class).getView().findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes taps again once the looper has run
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the share_message string formatted with the share URL.
        assertEquals(main.getString(R.string.share_message, "http://shareapp.example"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingSettingsGivesTheSharedDatabaseBackOnce() throws Exception {
        MainActivity main = main("bob@example.com", "secret2");
        open(main, 2, FriendsFragment.class);
        // Reads DBHelper's static instanceCount by reflection. That count is taken after the first
        // visit to friends, so later visits are compared against a settled value.
        Field holds = DBHelper.class.getDeclaredField("instanceCount");
        holds.setAccessible(true);
        int before = holds.getInt(null);
        open(main, 4, SettingsFragment.class);
        open(main, 2, FriendsFragment.class);
        // A hold fewer each visit would close the database under the main screen.
        assertEquals(before, holds.getInt(null));
        // The database must still be open and readable after the round trip.
        assertEquals("Bob", Person.getLoggedInPerson(DBHelper.getHelper()).getName());
    }
}
