/*
 * Checks which services the app's broadcast receivers start for boot and connectivity broadcasts.
 * broadcast sends a system intent, runs the main looper so the receivers handle it, then drains
 * every service start Robolectric recorded. Each start is named by its short class name, plus its
 * CheckInService run type when the intent carries one. setOnline sets or clears the active
 * network. The connectivity test first leaves ChatService with its failed-connection flag set. It
 * then checks that the broadcast restarts chat and the check-in service only once the network is
 * up, and not again while it stays up.
 */
package kz.obrilia.app.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.Session;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.services.CheckInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AppTest {

    /** Sends a system broadcast and lists the services the app's receivers started, with run types. */
    private static List<String> broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so it is idled before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each start it returns, so a later call only sees the
        // starts of its own broadcast.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Object runType = intent.getSerializableExtra(CheckInService.KEY_RUN_TYPE);
            // Gives entries such as ".services.CheckInService AFTER_BOOT", or
            // ".services.ChatService" when there is no run type.
            started.add(intent.getComponent().getShortClassName() + (runType != null ? " " + runType : ""));
        }
        return started;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network when online; null leaves no active network, which is how
        // offline is modelled.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void bootStartsTheChatAndTheCheckInWatchdog() {
        // Boot starts both services, chat first.
        assertEquals(Arrays.asList(".services.ChatService", ".services.CheckInService AFTER_BOOT"),
                broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void networkBackRestartsAFailedChatOnceAndTheWatchdogOnReturn() throws Exception {
        Session.await(() -> TotalStepApplication.getInstance().getServiceHelper().fetchCountriesAndCitiesAction());
        Session.signIn("alice@example.com", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("ts_key_shared_preferences", Context.MODE_MULTI_PROCESS);
        // Offline and with the server stopped, the started ChatService cannot connect; Wait.until
        // polls until it has stored its failure flag.
        setOnline(false);
        Backend.stop();
        try {
            app.startService(new Intent(app, ChatService.class));
            Wait.until(() -> prefs.getBoolean(ChatService.KEY_PREFS_CONNECTION_FAILED, false));
        } finally {
            Backend.start();
        }

        // While still offline, a connectivity broadcast starts nothing.
        assertEquals(Arrays.asList(), broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        setOnline(true);
        assertEquals(Arrays.asList(".services.ChatService", ".services.CheckInService INTERNET_AVAILABLE"),
                broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        // The default of true makes a missing key fail too, so the restart must have stored false.
        assertFalse(prefs.getBoolean(ChatService.KEY_PREFS_CONNECTION_FAILED, true));
        // Still online: neither starts again.
        assertTrue(broadcast(ConnectivityManager.CONNECTIVITY_ACTION).isEmpty());
    }
}
