/*
 * Robolectric tests that drive MainActivity against the local Backend server and check friend
 * lists, the friend button on a profile, and people search. Each test first restarts Backend,
 * seeds extra people or requests through Backend.api, and logs in through StartTest.logInToMain.
 * The static helpers find the fragment on top of content_frame, the pages and tab labels of a
 * pager screen, and the person names in a list, and they push profiles onto the back stack. Loads
 * are asynchronous, so every check polls with Wait.until instead of reading the views once.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.Wait;
import kz.obrilia.app.fragments.FriendsFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.SearchGlobalFragment;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.MD5;

import static kz.obrilia.app.activities.StartTest.logInToMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends lists, the friend button of a profile, and people search. */
public class FriendsTest extends AppTest {

    /** Registers "<name> Test" in the city and returns the new person's token. */
    static String register(String name, long cityId) throws Exception {
        String email = name.toLowerCase() + "@example.com";
        // The hash is the MD5 of "pw111" plus the email, with "123456" appended to that digest and
        // the result hashed again. Because it depends on the email, it differs for each person.
        String hash = MD5.getMD5EncryptedString(MD5.getMD5EncryptedString("pw111" + email) + "123456");
        Backend.api("POST", "/register", null, "email=" + email + "&password=pw&name=" + name + "&surname=Test&gender=1&city_id=" + cityId
                + "&height=1&width=1&os_version=1&hash=" + hash);
        return Backend.token(email, "pw");
    }

    /**
     * The drawer is reached through pickDrawerItem with -1. Row 2 of left_menu is then read as a
     * string, and the tests compare it with "Friends +1" or "Friends".
     */
    static String drawerFriendsLabel(MainActivity main) {
        StartTest.pickDrawerItem(main, -1);
        return (String) ((ListView) main.findViewById(R.id.left_menu)).getItemAtPosition(2);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T top(MainActivity main, Class<T> cls) throws Exception {
        // This waits for the class as well as for a fragment, because the previous screen can stay
        // on top for a while. Passing Fragment.class accepts whatever fragment is showing.
        Wait.until(() -> cls.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        // The unchecked cast holds because the wait has just seen an instance of cls in the same
        // container.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the tab's page, once the pager made it. */
    /** Opens the global search from the toolbar and returns its people tab. */
    private static View openPeopleSearch(MainActivity main) throws Exception {
        main.findViewById(R.id.et_search).performClick();
        // Page 0 of the search tabs is the people search.
        return page(top(main, SearchGlobalFragment.class), 0);
    }

    static View page(Fragment tabs, int position) throws Exception {
        // This is the tag FragmentPagerAdapter gives each page, so the page fragment can be found
        // without the adapter.
        String tag = "android:switcher:" + R.id.viewpager + ":" + position;
        // The fragment can exist before its view is created, so both conditions are polled.
        Wait.until(() -> tabs.getChildFragmentManager().findFragmentByTag(tag) != null
                && tabs.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return tabs.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The tabs of a SlidingTabLayout screen. */
    static ViewGroup strip(Fragment tabs) {
        // The first child of sliding_tabs holds one view per tab, in tab order, which tab() and
        // the tab clicks rely on.
        return (ViewGroup) ((ViewGroup) tabs.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    static String tab(Fragment tabs, int position) {
        return ((TextView) strip(tabs).getChildAt(position)).getText().toString();
    }

    static List<String> names(View page) {
        ListView list = (ListView) page.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Footer rows are left out so that a loading row is never cast to Person. A list with no
        // adapter yet yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((Person) list.getItemAtPosition(i)).getFullName());
        }
        return names;
    }

    static void waitNames(View page, String... expected) throws Exception {
        // With no expected names, this waits until the list is empty.
        Wait.until(() -> names(page).equals(Arrays.asList(expected)));
    }

    static void tapRow(View page, int position) {
        ListView list = (ListView) page.findViewById(android.R.id.list);
        // The position is passed as the row id too.
        list.performItemClick(list, position, position);
    }

    /** A tap, then the looper idles as between two taps of a user. */
    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the dialog that shows. */
    static void choose(int item) throws Exception {
        // Only the latest alert dialog is checked, so the dialog opened by the last tap must be
        // the one showing.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The profile on top, once it shows the person of that name. */
    static View profile(MainActivity main, String name) throws Exception {
        // The profile name field holds only the first name, for example "Carol", so callers pass
        // that and not the full name.
        Wait.until(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof PersonProfileFragment && f.getView().findViewById(R.id.tv_profile_name) != null
                    && name.equals(text(f.getView(), R.id.tv_profile_name));
        });
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    static View openProfile(MainActivity main, long serverId, String name) throws Exception {
        // The profile is added with a back-stack entry, so main.onBackPressed() returns to the
        // screen below it.
        main.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PersonProfileFragment.newInstance(serverId),
                PersonProfileFragment.class.getSimpleName()).addToBackStack(null).commit();
        return profile(main, name);
    }

    /** Taps the friend button and waits for the label the answer gives. */
    static void tapFriend(View profile, int expectedLabel) throws Exception {
        tap(profile, R.id.btn_friend_action);
        waitLabel(profile, expectedLabel);
    }

    static void waitLabel(View profile, int label) throws Exception {
        String expected = profile.getContext().getString(label);
        // Requiring the button to be enabled keeps a label from before the request ends from
        // ending the wait.
        Wait.until(() -> profile.findViewById(R.id.btn_friend_action).isEnabled() && expected.equals(text(profile, R.id.btn_friend_action)));
    }

    @Test
    public void friendsShowTabsWithRequestCountPageOnScrollAndOpenProfiles() throws Exception {
        Backend.restart();
        // Five new people in city 2 each send a request with action=1 to friend_id=101. Together
        // with Carol's existing request, that makes six.
        for (int i = 1; i <= 5; i++) Backend.api("POST", "/friends", register("Asker" + i, 2), "action=1&friend_id=101");
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        StartTest.pickDrawerItem(main, 2);
        FriendsFragment friends = top(main, FriendsFragment.class);

        waitNames(page(friends, 0), "Bob Brown");
        waitNames(page(friends, 1), "Dan Black");
        // "+6" counts the five new requests plus Carol's.
        assertEquals(Arrays.asList("ALL", "SUBSCRIBERS", "REQUESTS +6"), Arrays.asList(tab(friends, 0), tab(friends, 1), tab(friends, 2)));
        strip(friends).getChildAt(2).performClick();
        assertEquals(2, ((android.support.v4.view.ViewPager) friends.getView().findViewById(R.id.viewpager)).getCurrentItem());

        View requests = page(friends, 2);
        // Selecting row 4 once five rows are present scrolls the list. The full list of six shows
        // that the next page was loaded and appended after the first.
        Wait.until(() -> names(requests).size() >= 5);
        ((ListView) requests.findViewById(android.R.id.list)).setSelection(4);
        waitNames(requests, "Carol White", "Asker1 Test", "Asker2 Test", "Asker3 Test", "Asker4 Test", "Asker5 Test");

        // Row 5 is Asker5, the last one appended.
        tapRow(requests, 5);
        View profile = profile(main, "Asker5");
        waitLabel(profile, R.string.approve_request_to_friends);
    }

    @Test
    public void approvingARequestMakesFriendsOnBothSidesAndLowersTheCounts() throws Exception {
        Backend.restart();
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        // The "+1" in the drawer comes from Carol's pending request.
        assertEquals("Friends +1", drawerFriendsLabel(main));
        StartTest.pickDrawerItem(main, 2);
        FriendsFragment friends = top(main, FriendsFragment.class);
        waitNames(page(friends, 2), "Carol White");
        tapRow(page(friends, 2), 0);
        View carol = profile(main, "Carol");
        waitLabel(carol, R.string.approve_request_to_friends);

        tap(carol, R.id.btn_friend_action);
        // Item 0 of the answer dialog approves the request, which turns the button into
        // remove_from_friends and shows Carol's count as 1.
        choose(0);
        waitLabel(carol, R.string.remove_from_friends);
        assertEquals("Friends\n1", text(carol, R.id.btn_friends));
        // Checked from Carol's side: Alice's profile now gives friend_status 1.
        assertEquals(1, new JSONObject(Backend.api("GET", "/profiles/1", Backend.token("carol@example.com", "secret3"), null)).getInt("friend_status"));

        main.onBackPressed();
        waitNames(page(friends, 0), "Bob Brown", "Carol White");
        // After going back, Carol has moved from requests to the friends tab. The requests tab,
        // its label and the drawer entry all lose their count.
        waitNames(page(friends, 2));
        assertEquals("REQUESTS", tab(friends, 2));
        assertEquals("Friends", drawerFriendsLabel(main));

        // Carol's friends, as Alice sees them: two tabs, Alice among them.
        tapRow(page(friends, 0), 1);
        profile(main, "Carol").findViewById(R.id.btn_friends).performClick();
        FriendsFragment carolsFriends = top(main, FriendsFragment.class);
        waitNames(page(carolsFriends, 0), "Alice Smith");
        // Another person's friends screen shows two tabs.
        assertEquals(2, strip(carolsFriends).getChildCount());
    }

    @Test
    public void aSentRequestReadsAsSubscribedOnBothAnswersAndReachesTheOtherSide() throws Exception {
        Backend.restart();
        MainActivity main = StartTest.logInToMain("carol@example.com", "secret3");
        // Server id 2 is Bob's profile.
        View bob = openProfile(main, 2, "Bob");
        waitLabel(bob, R.string.add_to_friends);
        tapFriend(bob, R.string.unsubscribe);
        String bobToken = Backend.token("bob@example.com", "secret2");
        // Bob's own request list shows that the request reached him.
        assertTrue(Backend.api("GET", "/friend-requests?page=1", bobToken, null).contains("Carol"));

        // The profile as the server now gives it agrees with what the answer showed.
        main.onBackPressed();
        View again = openProfile(main, 2, "Bob");
        // A fresh profile can briefly show add_to_friends before the server answers, so this waits
        // for the label to change before comparing.
        Wait.until(() -> !main.getString(R.string.add_to_friends).equals(text(again, R.id.btn_friend_action)));
        assertEquals(main.getString(R.string.unsubscribe), text(again, R.id.btn_friend_action));

        tapFriend(again, R.string.add_to_friends);
        // Tapping again withdraws the request, which empties Bob's list.
        assertEquals("[]", Backend.api("GET", "/friend-requests?page=1", bobToken, null));
    }

    @Test
    public void theButtonRemovesAddsLeavesAsSubscriberAndTellsOfAWithdrawnRequest() throws Exception {
        Backend.restart();
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        assertEquals("Friends +1", drawerFriendsLabel(main));
        View carol = openProfile(main, 3, "Carol");
        String carolToken = Backend.token("carol@example.com", "secret3");
        // Carol sends action 6 for friend 101 while Alice's screen still shows the old request.
        // The answer that follows then reports person_canceled_request in a toast.
        Backend.api("POST", "/friends", carolToken, "action=6&friend_id=101");
        tap(carol, R.id.btn_friend_action);
        choose(0);
        waitLabel(carol, R.string.add_to_friends);
        assertEquals(main.getString(R.string.person_canceled_request), ShadowToast.getTextOfLatestToast());

        // Carol asks again, and reopening the profile loads the new request.
        Backend.api("POST", "/friends", carolToken, "action=1&friend_id=101");
        main.onBackPressed();
        carol = openProfile(main, 3, "Carol");
        waitLabel(carol, R.string.approve_request_to_friends);
        tap(carol, R.id.btn_friend_action);
        // Item 1 keeps Carol as a subscriber. The label stays on approve, Carol appears among user
        // 101's subscribers, and Carol sees friend_status 3.
        choose(1);
        waitLabel(carol, R.string.approve_request_to_friends);
        assertTrue(Backend.api("GET", "/users/101/subscribers?page=1", carolToken, null).contains("Carol"));
        assertEquals(3, new JSONObject(Backend.api("GET", "/profiles/1", carolToken, null)).getInt("friend_status"));
        // Once the request is answered, the drawer entry drops its count.
        assertEquals("Friends", drawerFriendsLabel(main));

        main.onBackPressed();
        View bob = openProfile(main, 2, "Bob");
        tapFriend(bob, R.string.add_to_friends);
        // Removing Bob leaves his friend count at 0.
        assertEquals("Friends\n0", text(bob, R.id.btn_friends));

        main.onBackPressed();
        View dan = openProfile(main, 4, "Dan");
        // Dan's profile starts with a pending request, and tapping the button approves it
        // directly, with no dialog.
        waitLabel(dan, R.string.approve_request_to_friends);
        tapFriend(dan, R.string.remove_from_friends);
        assertEquals("Friends\n1", text(dan, R.id.btn_friends));
    }

    @Test
    public void aFailedFirstPageOffersRetryWhichLoadsIt() throws Exception {
        Backend.restart();
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        // The server is stopped before the list opens, so the first page fails.
        Backend.stop();
        View friends;
        try {
            StartTest.pickDrawerItem(main, 2);
            FriendsFragment tabs = top(main, FriendsFragment.class);
            friends = page(tabs, 0);
            Wait.until(() -> friends.findViewById(R.id.view_connection_error).getVisibility() == View.VISIBLE);
        } finally {
            // Restarting in finally keeps the server up for the steps after this block even if the
            // wait fails.
            Backend.start();
        }
        // The retry button reloads the first page, and the error view is hidden again.
        tap(friends, R.id.btn_repeat_load);
        waitNames(friends, "Bob Brown");
        assertEquals(View.GONE, friends.findViewById(R.id.view_connection_error).getVisibility());
    }

    @Test
    public void searchFindsPeopleByCityAndNamePageByPageAndOpensTheirProfile() throws Exception {
        Backend.restart();
        // Six people are registered in city 1, so the search there spans more than one page.
        for (int i = 1; i <= 6; i++) register("Local" + i, 1);
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        View people = openPeopleSearch(main);
        assertEquals("Almaty, Kazakhstan", text(people, R.id.tv_city));

        tap(people, R.id.btn_apply);
        Wait.until(() -> names(people).size() >= 5);
        ((ListView) people.findViewById(android.R.id.list)).setSelection(4);
        waitNames(people, "Bob Brown", "Local1 Test", "Local2 Test", "Local3 Test", "Local4 Test", "Local5 Test", "Local6 Test");

        tap(people, R.id.city_view);
        // The result carries the local database id of the city whose server id is 2. It is
        // delivered as the answer to the SelectCountryAndCityActivity intent that tapping
        // city_view started.
        Intent picked = new Intent().putExtra("key_city_id", City.getByServerId(DBHelper.getHelper(), 2).getId());
        shadowOf(main).receiveResult(Wait.startedIntent(SelectCountryAndCityActivity.class), Activity.RESULT_OK, picked);
        assertEquals("Astana, Kazakhstan", text(people, R.id.tv_city));
        ((EditText) people.findViewById(R.id.et_name)).setText("carol white");
        tap(people, R.id.btn_apply);
        waitNames(people, "Carol White");

        tapRow(people, 0);
        profile(main, "Carol");
    }

    @Test
    public void aSearchAnsweredAfterTheScreenIsLeftIsDropped() throws Exception {
        Backend.restart();
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        View people = openPeopleSearch(main);
        // The click is not followed by an idle, so the search answer is still pending when back is
        // pressed.
        people.findViewById(R.id.btn_apply).performClick();
        main.onBackPressed();
        long answered = System.currentTimeMillis() + 2000;
        // This waits two seconds of wall-clock time so the late answer has arrived before the
        // checks.
        Wait.until(() -> System.currentTimeMillis() > answered);
        assertFalse(top(main, Fragment.class) instanceof SearchGlobalFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchRefusesOneLetterFiltersByGenderAndSaysWhenNothingIsFound() throws Exception {
        Backend.restart();
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        View people = openPeopleSearch(main);
        EditText name = (EditText) people.findViewById(R.id.et_name);

        // A single letter is refused with the enter_two_chars toast.
        name.setText("c");
        tap(people, R.id.btn_apply);
        assertEquals(main.getString(R.string.enter_two_chars), ShadowToast.getTextOfLatestToast());

        name.setText("");
        tap(people, R.id.btn_reset);
        ((Spinner) people.findViewById(R.id.spinnerGender)).setSelection(1);
        tap(people, R.id.btn_apply);
        waitNames(people, "Carol White");

        name.setText("nobody");
        tap(people, R.id.btn_apply);
        // When nothing matches, a toast says so and the list is empty.
        Wait.until(() -> main.getString(R.string.nothing_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(names(people).isEmpty());
    }
}
