/*
 * Drives the place profile screen in Robolectric against a backend that is restarted before each
 * test. Each test signs in, sets a location and loads the app's data, then builds
 * PlaceProfileActivity for a place's server id. It works the views and checks both what they show
 * and what the server answers to GETs made through server() with the session's token. The place
 * must already be in the local database when open(long) reads it, so the sign-in comes first.
 * After each test the Joda clock goes back to the system clock and the check-in service gets a
 * RESET run.
 */
package kz.obrilia.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.SFServiceHelper;
import kz.obrilia.app.Session;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.adapters.PlaceWallAdapter;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.PersonsListFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.fragments.PlaceWallItemFragment;
import kz.obrilia.app.handlers.impl.FetchDataActionCommand;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.services.CheckInService;
import kz.obrilia.app.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The place profile: its wall, records and replies, check-in and its watchdog, visitors. */
public class PlaceProfileTest extends AppTest {

    @Before
    public void freshBackend() throws Exception {
        // Restarted first, so every test starts from the same seed records and check-ins.
        Backend.restart();
        // ButterKnife lets a click through only while a static flag is on; a click's post that turns
        // it on again is lost with the looper of the test that ended right after the click.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // The field is static, so the receiver passed is null; without this, a click in this test
        // could be ignored.
        enabled.setBoolean(null, true);
    }

    @After
    public void stopWatchdog() throws Exception {
        // Undoes the fixed clock set by the watchdog test, so later tests and the RESET run below
        // see real time.
        DateTimeUtils.setCurrentMillisSystem();
        watchdog(CheckInService.RunType.RESET);
    }

    // ---- jobs ----

    @Test
    public void headerAndWallPagesWithRetryOnAFailedPage() throws Exception {
        // Server id 3 is the place the assertions below expect to be titled City Hotel.
        PlaceProfileActivity hotel = open("alice@example.com", "secret1", 3);
        ListView list = list(hotel);
        assertEquals("City Hotel", text(hotel, R.id.tv_place_title));
        assertEquals("Hotels", text(hotel, R.id.tv_place_category));
        // Five records on the first page, and the empty visitors view is shown once the profile
        // has loaded.
        Wait.until(() -> wall(list).getCount() == 5 && hotel.findViewById(R.id.tv_nobody_here).isShown());
        assertEquals("Would stay again.", wall(list).getItem(0).getText());

        // With the backend down, the request for the next page fails; the finally block brings it
        // back even if the wait throws, so later tests still have a server.
        Backend.stop();
        try {
            // Jumping to the last row reaches the end of the list, which asks for the next page.
            list.setSelection(list.getCount() - 1);
            Wait.until(() -> hotel.findViewById(R.id.btn_repeat_load) != null
                    && hotel.findViewById(R.id.btn_repeat_load).getVisibility() == View.VISIBLE);
        } finally {
            Backend.start();
        }
        // Scrolling again lays out the footer, so the retry button counts as shown (isShown needs
        // the view and all its parents visible).
        list.scrollListBy(list.getHeight());
        Wait.until(() -> hotel.findViewById(R.id.btn_repeat_load).isShown());
        // Retrying with the backend up brings the sixth record.
        hotel.findViewById(R.id.btn_repeat_load).performClick();
        Wait.until(() -> wall(list).getCount() == 6);
        assertEquals("Quiet rooms.", wall(list).getItem(5).getText());
    }

    @Test
    public void writeEditAndDeleteOwnRecord() throws Exception {
        PlaceProfileActivity coffee = open("alice@example.com", "secret1", 1);
        ListView list = list(coffee);
        // Place 1 starts with a single top-level record.
        Wait.until(() -> wall(list).getCount() == 1);

        coffee.findViewById(R.id.btn_new_record).performClick();
        NewPlaceWallItemActivity editor = editor();
        // Posting with empty text only shows a toast; the editor stays open for save() below.
        shadowOf(editor).clickMenuItem(R.id.menu_item_post_new_record);
        assertEquals(coffee.getString(R.string.enter_text_of_record), ShadowToast.getTextOfLatestToast());
        save(coffee, editor, "Nice terrace", R.id.menu_item_post_new_record);
        // Row 0 is the list's header, so row 1 is the newest record; the new one lands above the
        // seed record.
        Wait.until(() -> "Nice terrace".equals(row(list, 1, R.id.tv_text)));

        contextMenu(list, 1, R.string.edit);
        save(coffee, editor(), "Nice big terrace", R.id.menu_item_update_record);
        Wait.until(() -> "Nice big terrace".equals(row(list, 1, R.id.tv_text)));
        // parent id 0 selects top-level records; the server lists the edited one first.
        assertEquals("Nice big terrace", records("place_id=1&wall_item_parent_id=0").getJSONObject(0).getString("text"));

        contextMenu(list, 1, R.string.delete);
        // Once the new record is deleted, the seed record moves back up to row 1.
        Wait.until(() -> "Great coffee here.".equals(row(list, 1, R.id.tv_text)) && wall(list).getCount() == 1);
        assertEquals(1, records("place_id=1&wall_item_parent_id=0").length());
    }

    @Test
    public void openRecordThenReplyEditAndDeleteReply() throws Exception {
        PlaceProfileActivity coffee = open("alice@example.com", "secret1", 1);
        ListView list = list(coffee);
        Wait.until(() -> wall(list).getCount() == 1);
        // Position 1 skips the header row to open the first record.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Wait.until(() -> top(coffee) instanceof PlaceWallItemFragment);
        ListView replies = ((PlaceWallItemFragment) top(coffee)).getListView();
        // wall() returns null until the replies list has an adapter, so that check comes first.
        Wait.until(() -> wall(replies) != null && wall(replies).getCount() == 1);
        assertEquals("Great coffee here.", text(coffee, R.id.tv_wall_item_text));

        ((EditText) coffee.findViewById(R.id.et_comment)).setText("Me too");
        coffee.findViewById(R.id.btn_send_comment).performClick();
        // The reply count in the profile's row for the record also moves from 1 to 2.
        Wait.until(() -> "Me too".equals(row(replies, 2, R.id.tv_text)) && "2".equals(row(list, 1, R.id.tv_replies_count)));

        // Row 1 holds the seed reply, so the new reply is at row 2.
        contextMenu(replies, 2, R.string.edit);
        save(coffee, editor(), "Me too, twice", R.id.menu_item_update_record);
        Wait.until(() -> "Me too, twice".equals(row(replies, 2, R.id.tv_text)));

        contextMenu(replies, 2, R.string.delete);
        Wait.until(() -> wall(replies).getCount() == 1 && "1".equals(row(list, 1, R.id.tv_replies_count)));
        // Only the seed reply is left on the server.
        assertEquals("Agreed.", records("place_id=1&wall_item_parent_id=1").getJSONObject(0).getString("text"));
        assertEquals(1, records("place_id=1&wall_item_parent_id=1").length());
    }

    @Test
    public void recordLeftBeforeItsRepliesFailToLoad() throws Exception {
        PlaceProfileActivity coffee = open("alice@example.com", "secret1", 1);
        ListView list = list(coffee);
        Wait.until(() -> wall(list).getCount() == 1);
        Backend.stop();
        try {
            list.performItemClick(list.getChildAt(1), 1, 1);
            // Commits the record's screen now, so the back press below pops it and not the
            // profile.
            coffee.getSupportFragmentManager().executePendingTransactions();
            coffee.onBackPressed();
            // The replies' request fails after the record's screen is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            Backend.start();
        }
        // The failed request for the replies leaves the profile on top.
        assertEquals(PlaceProfileFragment.class, top(coffee).getClass());
    }

    @Test
    public void checkInWithinTheRadiusAndOutWhileTheButtonFollowsTheLastCheckIn() throws Exception {
        // Sign-in puts the device at Coffee Point, which is too far from place 2 for a check-in.
        PlaceProfileActivity mall = open("alice@example.com", "secret1", 2);
        TextView mallButton = (TextView) mall.findViewById(R.id.btn_check_in);
        Wait.until(mallButton::isEnabled);
        mallButton.performClick();
        assertEquals(mall.getString(R.string.exceeded_distance), ShadowToast.getTextOfLatestToast());
        // The refused check-in left the server's last check-in (id 2) unchanged.
        assertEquals(2, lastCheckIn().getInt("id"));

        // The session is already signed in, so only the profile of place 1 is opened.
        TextView button = (TextView) open(1).findViewById(R.id.btn_check_in);
        Wait.until(button::isEnabled);
        assertEquals(mall.getString(R.string.i_here), button.getText().toString());
        button.performClick();
        Wait.until(() -> mall.getString(R.string.i_left).equals(button.getText().toString()));
        assertEquals(1, lastCheckIn().getInt("place_id"));
        assertEquals(1, lastCheckIn().getInt("status"));

        // A fresh activity reads the button's state from the last check-in, not from the previous
        // screen.
        TextView again = (TextView) open(1).findViewById(R.id.btn_check_in);
        Wait.until(() -> mall.getString(R.string.i_left).equals(again.getText().toString()));
        again.performClick();
        Wait.until(() -> mall.getString(R.string.i_here).equals(again.getText().toString()));
        assertEquals(0, lastCheckIn().getInt("status"));
        // Mode 0 is what a check-out from the button records; the watchdog tests expect 1 for a
        // check-out by distance and 2 for one by time.
        assertEquals(0, lastCheckIn().getInt("mode"));
    }

    @Test
    public void watchdogChecksOutOnceTheLocationLeavesTheRadius() throws Exception {
        TextView button = (TextView) open("alice@example.com", "secret1", 1).findViewById(R.id.btn_check_in);
        Wait.until(button::isEnabled);
        button.performClick();
        locate(43.256, 76.945); // 2 km north of the place, whose category's radius is 500 m
        // optInt gives 0 for a missing key, so the place_id check keeps an empty answer from
        // passing as status 0.
        Wait.until(() -> lastCheckIn().optInt("place_id") == 1 && lastCheckIn().optInt("status") == 0);
        assertEquals(1, lastCheckIn().getInt("mode"));
    }

    @Test
    public void visitorsListThePeopleCheckedInAndATapOpensAProfile() throws Exception {
        PlaceProfileActivity coffee = open("alice@example.com", "secret1", 1);
        Wait.until(() -> coffee.findViewById(R.id.view_place_persons).isShown());
        // The seed data has one person checked in here.
        assertEquals("1 person here", text(coffee, R.id.tv_place_people_count));
        coffee.findViewById(R.id.btn_show_persons_in_place).performClick();
        Wait.until(() -> top(coffee) instanceof PersonsListFragment);
        ListView visitors = ((PersonsListFragment) top(coffee)).getListView();
        Wait.until(() -> visitors.getAdapter() != null && visitors.getAdapter().getCount() == 1);
        assertEquals("Bob Brown", ((TextView) visitors.getChildAt(0).findViewById(R.id.tv_friend_name)).getText().toString());

        // The visitors list has no header row, so position 0 is its first person.
        visitors.performItemClick(visitors.getChildAt(0), 0, 0);
        Wait.until(() -> top(coffee) instanceof PersonProfileFragment);
        // The profile opened is that of the person with server id 2.
        assertEquals(2, top(coffee).getArguments().getLong(PersonProfileFragment.KEY_PERSON_SERVER_ID));
    }

    // ---- the watchdog's rules ----

    @Test
    public void watchdogProlongsAfterFifteenMinutesAndChecksOutAfterThreeHours() throws Exception {
        // Bob's seed check-in at Coffee Point was last prolonged at 1700004000 s; the app's clock
        // reads 20 minutes later, and he is at the place when the watchdog starts as the main screen
        // starts it.
        long prolongedAt = 1700004000L;
        // (1700004000 + 1200) s gives 1700005200000 ms, past the 15 minutes after which a
        // prolongation is due.
        DateTimeUtils.setCurrentMillisFixed((prolongedAt + 20 * 60) * 1000);
        signIn("bob@example.com", "secret2");
        watchdog(CheckInService.RunType.FROM_APP);
        // Waits until the server holds a stamp newer than the seed one.
        Wait.until(() -> lastCheckIn().optLong("prolongation_at") > prolongedAt);
        assertEquals(1, lastCheckIn().getInt("status"));

        // The three hours count from the last prolongation: two hours after it he is prolonged again.
        long prolonged = lastCheckIn().getLong("prolongation_at");
        Thread.sleep(1000); // the server stamps prolongations in whole seconds
        // Two hours after the latest stamp is still inside the three hours, so this run prolongs
        // again.
        DateTimeUtils.setCurrentMillisFixed((prolonged + 2 * 3600) * 1000);
        watchdog(CheckInService.RunType.INTERNET_AVAILABLE);
        Wait.until(() -> lastCheckIn().optLong("prolongation_at") > prolonged);
        assertEquals(1, lastCheckIn().getInt("status"));

        // Three hours and one minute after the latest stamp, this run must check the person out.
        DateTimeUtils.setCurrentMillisFixed((lastCheckIn().getLong("prolongation_at") + 3 * 3600 + 60) * 1000);
        watchdog(CheckInService.RunType.INTERNET_AVAILABLE);
        Wait.until(() -> lastCheckIn().optInt("status") == 0);
        assertEquals(2, lastCheckIn().getInt("mode"));
    }

    // ---- helpers ----

    /** Signed in, at Coffee Point in Almaty, with the data the app loads at login. */
    private static void signIn(String email, String password) throws Exception {
        SFServiceHelper helper = TotalStepApplication.getInstance().getServiceHelper();
        // Countries and cities are fetched first, as the app has them before anyone signs in.
        Session.await(() -> helper.fetchCountriesAndCitiesAction());
        Session.signIn(email, password);
        // The location is set before the data load, which reads it.
        locate(43.238, 76.945);
        Session.await(() -> helper.fetchDataAction(FetchDataActionCommand.LoadType.ALL));
    }

    private static PlaceProfileActivity open(String email, String password, long placeServerId) throws Exception {
        signIn(email, password);
        return open(placeServerId);
    }

    /** The place's profile, started as PlaceProfileActivity.start starts it. */
    private static PlaceProfileActivity open(long placeServerId) {
        // The database helper is opened only for this lookup and released before the activity
        // starts.
        DBHelper.init(RuntimeEnvironment.getApplication());
        Place place = Place.getByServerId(DBHelper.getHelper(), placeServerId);
        DBHelper.release();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceProfileActivity.class)
                .putExtra(PlaceProfileFragment.KEY_PLACE, (Parcelable) place);
        PlaceProfileActivity activity = Robolectric.buildActivity(PlaceProfileActivity.class, intent).setup().get();
        // Runs the work the activity posted while starting, so its first requests are on their
        // way.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The record editor the app started. */
    private static NewPlaceWallItemActivity editor() throws Exception {
        // Robolectric starts no activity itself; the editor is built from the intent the app sent.
        return Robolectric.buildActivity(NewPlaceWallItemActivity.class, Wait.startedIntent(NewPlaceWallItemActivity.class)).setup().get();
    }

    /** Types the text into the editor, taps the menu item and hands the editor's result back. */
    private static void save(PlaceProfileActivity host, NewPlaceWallItemActivity editor, String text, int menuItem) throws Exception {
        ((EditText) editor.findViewById(R.id.et_record_text)).setText(text);
        shadowOf(editor).clickMenuItem(menuItem);
        // Saving finishes the editor once its request is done; its result code and data are then
        // read.
        Wait.until(editor::isFinishing);
        // Delivers the result to the host's onActivityResult, as the system would.
        shadowOf(host).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Long-presses a row of the list and picks the item of the context menu that shows. */
    private static void contextMenu(ListView list, int row, int title) {
        // getChildAt counts visible rows only, so the position is offset by the first visible one.
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu items are matched by their shown text against the string resource.
            if (items.getAdapter().getItem(i).toString().equals(list.getContext().getString(title))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no item of the menu has the wanted title.
        fail("no menu item " + list.getContext().getString(title));
    }

    private static ListView list(PlaceProfileActivity activity) {
        return ((PlaceProfileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PlaceProfileFragment")).getListView();
    }

    private static PlaceWallAdapter wall(ListView list) {
        // The list wraps its adapter because of the header; null until an adapter is set, which
        // lets waits call this early.
        return list.getAdapter() == null ? null : (PlaceWallAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The text of a view in the list's row at that position, as it shows. */
    private static String row(ListView list, int position, int id) {
        // A row off screen has no child view, so null comes back and a wait comparing text keeps
        // waiting.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        TextView text = child == null ? null : (TextView) child.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private static Fragment top(PlaceProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(PlaceProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the watchdog as the app and its receivers do, and lets the host run it. */
    private static void watchdog(CheckInService.RunType runType) throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), CheckInService.class)
                .putExtra(CheckInService.KEY_RUN_TYPE, runType));
        Wait.runStartedServices();
    }

    /** What the backend now answers to a GET of the path, as the signed-in person. */
    private static String server(String path) {
        // Adds the token with "?" or "&": "/check-ins/last" gets "?access-token=…", while
        // "/place-walls?place_id=1" gets "&access-token=…".
        try (Scanner s = new Scanner(new URL(System.getProperty("obrilia.host") + path + (path.contains("?") ? "&" : "?")
                + "access-token=" + TotalStepApplication.getInstance().getToken()).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole body one token; an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } catch (java.io.IOException e) {
            // A failed request becomes an unchecked failure of the test.
            throw new AssertionError(e);
        }
    }

    private static JSONObject lastCheckIn() {
        try {
            // An answer that is not a JSON object fails the test the same way.
            return new JSONObject(server("/check-ins/last"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray records(String query) throws Exception {
        // The query selects records by place and parent record.
        return new JSONArray(server("/place-walls?" + query));
    }
}
