/*
 * Tests the way from the login screen through the data load to the main screen and its drawer
 * sections. startLogin sets the device location before building the login screen. logInToMain and
 * pickDrawerItem are shared with SettingsTest. The load-failure tests build LoadDataActivity
 * themselves from the intent the login started, with the backend stopped. They start it again in a
 * finally block, so the rest of the test and later tests have it even when the wait fails.
 */
package kz.obrilia.app.activities;

import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.fragments.FriendsFragment;
import kz.obrilia.app.fragments.MapGoogleFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.RoomListFragment;
import kz.obrilia.app.fragments.SearchGlobalFragment;
import kz.obrilia.app.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private LoginActivity startLogin() {
        // Turns the network provider off and sets a GPS last-known fix at 43.238, 76.945, stamped
        // with the current time. The login screen is built only after that.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location almaty = new Location(LocationManager.GPS_PROVIDER);
        almaty.setLatitude(43.238);
        almaty.setLongitude(76.945);
        almaty.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, almaty);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    static MainActivity logInToMain(String email, String password) throws Exception {
        // startLogin is an instance method, so a throwaway instance lets this static helper, also
        // used by SettingsTest, call it.
        LoginActivity login = new StartTest().startLogin();
        logIn(login, email, password);
        Wait.activity(LoadDataActivity.class);
        return Wait.activity(MainActivity.class);
    }

    /** Opens the drawer and taps the item at that position (none for -1), then the drawer closes. */
    static void pickDrawerItem(MainActivity main, int position) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(main.findViewById(R.id.left_drawer), false);
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        // Position -1 opens and closes the drawer without tapping, which the recreation test uses.
        if (position >= 0) menu.performItemClick(menu, position, position);
        // Robolectric draws no frames, so the drawer's closing slide is ended here.
        drawer.closeDrawer(main.findViewById(R.id.left_drawer), false);
    }

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity login = startLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void logInLoadsDataAndShowsTheMainScreen() throws Exception {
        MainActivity main = logInToMain("alice@example.com", "secret1");
        assertEquals("Alice", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        // After login, the main screen shows the user's name and opens on the map section.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapGoogleFragment);
    }

    @Test
    public void wrongPasswordIsRefusedAndEmptyFieldsSendNothing() throws Exception {
        LoginActivity login = startLogin();
        logIn(login, "alice@example.com", "");
        // An empty password is refused at once, with no wait, and no access token is set. A wrong
        // password is refused only after the backend answers.
        assertEquals(login.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        assertNull(TotalStepApplication.getInstance().getToken());

        logIn(login, "alice@example.com", "wrong");
        Wait.until(() -> login.getString(R.string.wrong_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TotalStepApplication.getInstance().getToken());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void failedLoadShowsRestartWhichLoadsOnceTheBackendIsBack() throws Exception {
        logIn(startLogin(), "bob@example.com", "secret2");
        android.content.Intent intent = Wait.startedIntent(LoadDataActivity.class);
        Backend.stop();
        LoadDataActivity load;
        try {
            // Stopping the backend before the load screen is built makes its load fail, so the
            // restart button must appear.
            load = Robolectric.buildActivity(LoadDataActivity.class, intent).setup().get();
            Wait.until(() -> load.findViewById(R.id.btn_restart).getVisibility() == View.VISIBLE);
        } finally {
            Backend.start();
        }
        // With the backend back, restart must carry the load through to the main screen.
        load.findViewById(R.id.btn_restart).performClick();
        Wait.activity(MainActivity.class);
    }

    @Test
    public void failedLoadLeftAndReturnedToStillOffersRestart() throws Exception {
        logIn(startLogin(), "bob@example.com", "secret2");
        android.content.Intent intent = Wait.startedIntent(LoadDataActivity.class);
        Backend.stop();
        ActivityController<LoadDataActivity> load;
        try {
            load = Robolectric.buildActivity(LoadDataActivity.class, intent).setup();
            Wait.until(() -> load.get().findViewById(R.id.btn_restart).getVisibility() == View.VISIBLE);
        } finally {
            Backend.start();
        }
        // Simulates leaving the failed load screen and coming back. It must neither finish nor
        // hide its restart button.
        load.pause().stop().restart().start().resume();
        assertFalse(load.get().isFinishing());
        assertEquals(View.VISIBLE, load.get().findViewById(R.id.btn_restart).getVisibility());
    }

    @Test
    public void drawerOpensEachSectionAndSearchHasTwoTabs() throws Exception {
        MainActivity main = logInToMain("alice@example.com", "secret1");
        ListView menu = (ListView) main.findViewById(R.id.left_menu);
        // Indexed by drawer position: 0 profile, 1 map, 2 friends, 3 rooms, 4 settings.
        Class<?>[] sections = {PersonProfileFragment.class, MapGoogleFragment.class, FriendsFragment.class,
                RoomListFragment.class, SettingsFragment.class};
        // The screen opens on the map, so visiting 0, 2, 3, 4 and then 1 changes the section on
        // every pick.
        for (int position : new int[] {0, 2, 3, 4, 1}) {
            pickDrawerItem(main, position);
            Wait.until(() -> sections[position].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        }

        main.findViewById(R.id.et_search).performClick();
        Wait.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchGlobalFragment);
        ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.viewpager);
        // The search field opens the global search, whose pager has exactly two pages.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void recreatedMainScreenKeepsItsSectionWhenTheDrawerClosesWithNoPick() throws Exception {
        logIn(startLogin(), "alice@example.com", "secret1");
        Wait.activity(LoadDataActivity.class);
        // MainActivity is built from the intent the data load started, so it can be recreated
        // through its controller.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Wait.startedIntent(MainActivity.class)).setup();
        pickDrawerItem(main.get(), 0);
        Wait.until(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PersonProfileFragment);
        main.recreate();
        // After recreation, closing the drawer with no pick must leave the profile section in
        // place rather than switch to another.
        pickDrawerItem(main.get(), -1);
        Wait.until(() -> true);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PersonProfileFragment);
    }
}
