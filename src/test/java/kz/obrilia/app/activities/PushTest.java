/*
 * Tests of push messaging: the main screen registers a push token on the server, and registration
 * with the server down stores none. The GCM listener service turns typed payloads into
 * notifications with id 3, whose content intents open MainActivity with a profile or record
 * fragment on top. push starts the listener service with alternating key/value extras and runs the
 * started services before returning. signIn loads countries, signs in and loads all data, so a
 * logged-in person is stored locally before any screen starts.
 */
package kz.obrilia.app.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.Session;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.SearchGlobalFragment;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.services.MyGcmListenerService;
import kz.obrilia.app.services.RegistrationIntentService;
import kz.obrilia.app.utils.DBHelper;

import android.location.LocationManager;

import kz.obrilia.app.handlers.impl.FetchDataActionCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * Push payload profiles as JSON: Carol is complete with an avatar, and Bob has an empty avatar
     * name.
     */
    private static final String CAROL = "{\"id\":3,\"user_id\":103,\"name\":\"Carol\",\"surname\":\"White\",\"avatar\":\"carol.png\"}";
    private static final String BOB = "{\"id\":2,\"user_id\":102,\"name\":\"Bob\",\"surname\":\"Brown\",\"avatar\":\"\"}";

    private static void push(String... extras) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        // Extras are read in pairs, key then value: push("type", "1", "profile", CAROL) puts two
        // extras.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        RuntimeEnvironment.getApplication().startService(intent);
        Wait.runStartedServices();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the main screen as a tap on the notification does; it shows a fragment on top. */
    private static MainActivity open(Notification notification) throws Exception {
        // The intent saved inside the notification's PendingIntent is what a tap would deliver, so
        // building MainActivity from it stands in for the tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A back stack of one entry means the fragment named by the push was added over the main
        // screen's own fragment.
        Wait.until(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        return main;
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void signIn() throws Exception {
        Session.await(() -> TotalStepApplication.getInstance().getServiceHelper().fetchCountriesAndCitiesAction());
        Session.signIn("alice@example.com", "secret1");
        // The data load that precedes the main screen, with no location provider on.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Session.await(() -> TotalStepApplication.getInstance().getServiceHelper().fetchDataAction(FetchDataActionCommand.LoadType.ALL));
    }

    private static long friendRequests() {
        // The helper is opened and released around the single read, so the count comes from the
        // database as it stands now.
        DBHelper.init(RuntimeEnvironment.getApplication());
        long count = Person.getLoggedInPerson(DBHelper.getHelper()).getCountFriendRequests();
        DBHelper.release();
        return count;
    }

    /**
     * The DELETE that logout uses succeeds with 204 only if the server holds the stored token,
     * which confirms it was sent.
     */
    @Test
    public void mainScreenRegistersThePushTokenOnTheServer() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Wait.until(() -> prefs.getBoolean("registrationComplete", false));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        // The logout's delete path finds the stored token among the account's tokens on the server.
        String url = System.getProperty("obrilia.host") + String.format(RuntimeEnvironment.getApplication().getString(R.string.api_delete_gcm_token),
                prefs.getString("pushToken", "")) + "?access-token=" + TotalStepApplication.getInstance().getToken();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("DELETE");
        assertEquals(204, c.getResponseCode());
    }

    @Test
    public void registrationWithTheServerDownKeepsNoToken() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Backend.stop();
        try {
            RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class));
            // registrationComplete is set even when sending fails, which lets the wait end while
            // the backend is down.
            Wait.until(() -> prefs.getBoolean("registrationComplete", false));
        } finally {
            Backend.start();
        }
        // A default of true makes this fail if the key is absent, so the service must have written
        // false.
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
        assertFalse(prefs.contains("pushToken"));
    }

    /**
     * A type 1 push adds one to the stored friend-request count, so the drawer's friends item
     * shows "Friends +" with the old count plus one. The notification opens the requester's
     * profile by server id 3.
     */
    @Test
    public void friendRequestPushCountsAndOpensTheRequestersProfile() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long before = friendRequests();
        push("type", "1", "profile", CAROL);

        Notification n = shadowOf(notifications()).getNotification(3);
        assertEquals("Friend request", shadowOf(n).getContentTitle().toString());
        assertEquals("Carol White wants to be your friend", shadowOf(n).getContentText().toString());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(main.findViewById(R.id.left_drawer), false);
        assertEquals("Friends +" + (before + 1), main.mSideBarAdapter.getItem(1));

        Fragment top = top(open(n));
        assertTrue(top instanceof PersonProfileFragment);
        assertEquals(3, top.getArguments().getLong(PersonProfileFragment.KEY_PERSON_SERVER_ID));
    }

    /**
     * After moving from the push's profile to search, recreate must keep search on top with two
     * back stack entries, so the push's fragment is not added again.
     */
    @Test
    public void screenOpenedFromAPushKeepsWhereTheUserWentWhenRecreated() throws Exception {
        signIn();
        push("type", "1", "profile", CAROL);
        Intent intent = shadowOf(shadowOf(notifications()).getNotification(3).contentIntent).getSavedIntent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Wait.until(() -> main.get().getSupportFragmentManager().getBackStackEntryCount() == 1);
        main.get().findViewById(R.id.et_search).performClick();
        Wait.until(() -> top(main.get()) instanceof SearchGlobalFragment);
        main.recreate();
        Wait.until(() -> true);
        assertTrue(top(main.get()) instanceof SearchGlobalFragment);
        assertEquals(2, main.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * A type 4 reply push names the writer in its title and shows the reply as text. Its
     * notification opens the record replied to, parent id 1, not the reply's own id 5.
     */
    @Test
    public void replyPushOpensTheRepliedRecord() throws Exception {
        signIn();
        push("type", "4", "profile", BOB, "wall_item", "{\"id\":5,\"text\":\"See you\",\"wall_owner_profile_id\":1,\"wall_item_parent_id\":1}");

        Notification n = shadowOf(notifications()).getNotification(3);
        assertEquals("Bob Brown wrote a record on your wall", shadowOf(n).getContentTitle().toString());
        assertEquals("See you", shadowOf(n).getContentText().toString());
        Fragment top = top(open(n));
        assertTrue(top instanceof WallItemActivity.WallItemFragment);
        assertEquals(1, top.getArguments().getLong("key_wall_item_server_id"));
    }

    /**
     * Both pushes share notification id 3, and the opened fragment gets the second push's parent
     * id 3, so the later notification's intent carries its own record.
     */
    @Test
    public void secondPushFromTheSameWriterOpensItsOwnRecord() throws Exception {
        signIn();
        push("type", "4", "profile", BOB, "wall_item", "{\"id\":5,\"text\":\"See you\",\"wall_owner_profile_id\":1,\"wall_item_parent_id\":1}");
        push("type", "4", "profile", BOB, "wall_item", "{\"id\":6,\"text\":\"Nice views\",\"wall_owner_profile_id\":1,\"wall_item_parent_id\":3}");

        Fragment top = top(open(shadowOf(notifications()).getNotification(3)));
        assertEquals(3, top.getArguments().getLong("key_wall_item_server_id"));
    }

    /**
     * Each of these pushes has a type with no notification or lacks a needed field (profile id
     * only, no parent, no type). None posts a notification or changes the friend-request count.
     */
    @Test
    public void otherTypesAndIncompletePushesShowNothing() throws Exception {
        signIn();
        long before = friendRequests();
        push("type", "2", "profile", CAROL);
        push("type", "1", "profile", "{\"id\":3}");
        push("type", "3", "profile", BOB, "wall_item", "{\"text\":\"No parent\"}");
        push("message", "no type");
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(before, friendRequests());
    }
}
