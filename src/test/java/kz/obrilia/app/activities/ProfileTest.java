/*
 * Robolectric tests that drive the profile screens against a test backend: a person's own profile
 * and another person's, wall records and their replies, the profile editor with city choice and a
 * cropped avatar, the avatar gallery, and the list of visited places. The static helpers find the
 * fragment held in content_frame and wait until it has a view. They map record indexes to list
 * positions past the header views and fake taps, context menus and dialog choices. They also hand
 * a started screen's result back to its host through shadowOf(...).receiveResult, matched by the
 * intent that screen was started with. Most tests log in with StartTest.logInToMain and open the
 * own profile from drawer item 0. They then check both the views and the server's JSON, which they
 * read through Backend.api.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.Session;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.adapters.ImageAdapter;
import kz.obrilia.app.adapters.WallAdapter;
import kz.obrilia.app.fragments.PersonCheckInListFragment;
import kz.obrilia.app.fragments.PersonProfileEditFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.PersonProfileInfoFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.WallItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Restarting the backend before each test means records, check-ins and profile edits made by
     * one test never reach the next, so the fixed counts asserted below (6 records, 7 places, 1
     * reply) always start from the same seeded data.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.restart();
    }

    /** Logs in as StartTest does; the host then pauses, stops and destroys the loading screen that finished. */
    static Fragment top(MainActivity main) {
        // The helpers treat whatever fragment the support manager holds in content_frame as the
        // screen being shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The wait needs both conditions, because a fragment can already sit in content_frame before
     * its view exists; the unchecked cast holds because the wait only ends once isInstance is true
     * for the current top fragment.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> cls) throws Exception {
        Wait.until(() -> cls.isInstance(top(main)) && top(main).getView() != null);
        return (T) top(main);
    }

    /**
     * Reads a TextView's current text as a String, so it can be joined with others and compared in
     * one assertion.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Fragments with lists use the platform list id, so this one lookup serves the wall, the
     * replies and the visits.
     */
    static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /**
     * Record indexes skip the header views: with one header (the profile header), record 0 is list
     * position 1.
     */
    static WallItem row(ListView list, int row) {
        return (WallItem) list.getItemAtPosition(row + list.getHeaderViewsCount());
    }

    /**
     * The list is scrolled only when the position is off screen. The child index is then taken
     * relative to the first visible position: position 5 with first visible 3 gives child 2, since
     * a ListView only holds children for rows on screen.
     */
    static View rowView(ListView list, int row) throws Exception {
        int position = row + list.getHeaderViewsCount();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) list.setSelection(position);
        Wait.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger's tap on the middle of a view inside the list. */
    static void tap(ListView list, View target) throws Exception {
        // The centre is taken in the list's own coordinates: a list at window (0,100) and a 100x40
        // target at (20,160) give x = 20 + 50 = 70, y = 60 + 20 = 80. Down and up go 50 ms apart,
        // then 500 ms of uptime pass so any handler set off by the tap has run before the caller
        // checks the result.
        int[] l = new int[2], t = new int[2];
        list.getLocationInWindow(l);
        target.getLocationInWindow(t);
        float x = t[0] - l[0] + target.getWidth() / 2f, y = t[1] - l[1] + target.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        long end = SystemClock.uptimeMillis() + 500;
        Wait.until(() -> SystemClock.uptimeMillis() > end);
    }

    /**
     * The click goes to the same header-shifted position as rowView, so open(list, 1) opens the
     * second record, not the header.
     */
    static void open(ListView list, int row) throws Exception {
        list.performItemClick(rowView(list, row), row + list.getHeaderViewsCount(), 0);
    }

    /** A long press on a row, then the menu item with that label. */
    static void contextMenu(ListView list, int row, int label) throws Exception {
        // The long press is stood in for by asking the list to show the context menu for that
        // row's child view, so the menu belongs to that row.
        list.showContextMenuForChild(rowView(list, row));
        choose(list.getContext().getString(label));
    }

    /** Picks the item with that label in the list dialog that shows. */
    static void choose(String label) throws Exception {
        // Only the newest dialog is searched, and a label that matches no item clicks nothing,
        // which leaves the caller's later waits or asserts to fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i).toString())) dialog.getListView().performItemClick(null, i, i);
        }
        Wait.until(() -> true);
    }

    /**
     * The wait is for the appcompat AlertDialog, which is the kind the delete confirmation uses,
     * not the framework list dialog that choose works on; the positive button confirms.
     */
    static void confirm() throws Exception {
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The wait for more than one list entry means at least one wall row has loaded besides the
     * header, so callers can read row 0 at once.
     */
    static PersonProfileFragment openOwnProfile(MainActivity main) throws Exception {
        StartTest.pickDrawerItem(main, 0);
        PersonProfileFragment profile = shown(main, PersonProfileFragment.class);
        Wait.until(() -> list(profile).getCount() > 1);
        return profile;
    }

    /** Types into the record editor the app opened, saves with the menu item, and hands its result back. */
    static void editRecord(MainActivity main, String text, int menuItem) throws Exception {
        // The result is handed back with the editor's own start intent, which Robolectric uses to
        // find the request code the host asked with; without this step the host never learns of
        // the saved record.
        NewPersonWallItemActivity editor = Wait.activity(NewPersonWallItemActivity.class);
        ((EditText) editor.findViewById(R.id.et_record_text)).setText(text);
        shadowOf(editor).clickMenuItem(menuItem);
        Wait.until(editor::isFinishing);
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Wait.until(() -> true);
    }

    /**
     * An 8x8 RGB PNG gives a real image file whose bytes can later be compared with what the
     * server stored.
     */
    static File png(File file) throws Exception {
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Plays the crop screen the app opened: its output is the whole picture. */
    static void crop(Activity host) throws Exception {
        // The source picture is copied unchanged to the crop's EXTRA_OUTPUT path and RESULT_OK is
        // sent with that Uri, so the uploaded avatar must equal the picked or photographed file
        // byte for byte.
        Intent crop = Wait.startedIntent(CropImageActivity.class);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File(crop.getData().getPath()).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        Wait.until(() -> true);
    }

    /**
     * The seeded account has 1 friend, 2 photos and 1 place, each shown as its label, a line break
     * and the count. Its last check-in is a past one ("Was in"), and the wall's two newest records
     * come first.
     */
    @Test
    public void ownProfileShowsHeaderCountsLastCheckInAndWall() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        View root = openOwnProfile(main).getView();
        assertEquals("Alice Smith", text(root, R.id.tv_profile_name) + " " + text(root, R.id.tv_profile_surname));
        assertTrue(text(root, R.id.tv_age_city).endsWith(", Almaty"));
        assertEquals("Was in Central Mall", (text(root, R.id.tv_now_in) + text(root, R.id.tv_profile_current_place_check_in)).trim());
        assertEquals(main.getString(R.string.friends) + "\n1 " + main.getString(R.string.photos) + "\n2 " + main.getString(R.string.places) + "\n1",
                text(root, R.id.btn_friends) + " " + text(root, R.id.btn_photos) + " " + text(root, R.id.btn_places));
        // The check is on the friend button's parent, because on one's own profile the whole
        // container is hidden, not just the button.
        assertEquals(View.GONE, ((View) root.findViewById(R.id.btn_friend_action).getParent()).getVisibility());

        ListView wall = list(top(main));
        assertEquals("Back from the mountains. / Hi Alice!", row(wall, 0).getText() + " / " + row(wall, 1).getText());
    }

    /**
     * The backend is stopped before MainActivity starts from a friend-request intent for person 3,
     * so the requester's profile opens on the back stack showing the no-internet view.
     */
    @Test
    public void requestersProfileThatCannotLoadTakesNoTapOnItsHeaderAndLoadsOnRetry() throws Exception {
        Session.await(() -> TotalStepApplication.getInstance().getServiceHelper().fetchCountriesAndCitiesAction());
        Session.signIn("alice@example.com", "secret1");
        Backend.stop();
        // A friend request's notification opens the own profile with the requester's on top.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(PersonProfileFragment.KEY_IS_FRIEND_REQUEST, true).putExtra(PersonProfileFragment.KEY_PERSON_SERVER_ID, 3L)).setup().get();
        PersonProfileFragment carol;
        try {
            Wait.until(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1 && top(main).getView() != null
                    && top(main).getView().findViewById(R.id.view_no_internet).getVisibility() == View.VISIBLE);
            carol = (PersonProfileFragment) top(main);
            tap(list(carol), carol.getView().findViewById(R.id.tv_age_city));
            // The same fragment must still be on top after the tap, meaning the header of a
            // profile that failed to load opens nothing.
            assertSame(carol, top(main));
        } finally {
            Backend.start();
        }
        // Retry, with the server up, loads Carol. Since she asked to be a friend, the action
        // button offers to approve the request.
        carol.getView().findViewById(R.id.btn_repeat).performClick();
        Wait.until(() -> "Carol".equals(text(carol.getView(), R.id.tv_profile_name)));
        assertEquals(main.getString(R.string.approve_request_to_friends), text(carol.getView(), R.id.btn_friend_action));
    }

    /**
     * Five top-level notes (parent 0) are posted to Bob's own wall, profile 2, so that the wall
     * needs a second page.
     */
    @Test
    public void recordIsWrittenEditedAndDeletedAndAnEditedRecordStaysOnceAfterPaging() throws Exception {
        String bob = Backend.token("bob@example.com", "secret2");
        for (int i = 1; i <= 5; i++) {
            Backend.api("POST", "/profile-walls", bob, "text=Note+" + i + "&wall_item_parent_id=0&wall_owner_profile_id=2");
        }
        MainActivity main = StartTest.logInToMain("bob@example.com", "secret2");
        PersonProfileFragment profile = openOwnProfile(main);
        ListView wall = list(profile);
        profile.getView().findViewById(R.id.btn_new_record).performClick();
        NewPersonWallItemActivity empty = Wait.activity(NewPersonWallItemActivity.class);
        // Posting with no text must only show a toast; the empty editor is then finished by hand.
        shadowOf(empty).clickMenuItem(R.id.menu_item_post_new_record);
        assertEquals(main.getString(R.string.enter_text_of_record), ShadowToast.getTextOfLatestToast());
        empty.finish();

        profile.getView().findViewById(R.id.btn_new_record).performClick();
        editRecord(main, "Skating at six", R.id.menu_item_post_new_record);
        // The new record shows as row 0, so the wall lists the newest first.
        assertEquals("Skating at six", row(wall, 0).getText());
        contextMenu(wall, 0, R.string.delete);
        confirm();
        // ListView counts include header views, so 6 here is not the number of records.
        Wait.until(() -> wall.getCount() == 6);

        contextMenu(wall, 0, R.string.edit);
        editRecord(main, "Note five", R.id.menu_item_update_record);
        // Row 0 is now "Note 5", the newest of the posted notes, and it is edited in place.
        assertEquals("Note five", row(wall, 0).getText());
        wall.setSelection(wall.getCount() - 1);
        // The WallAdapter is unwrapped from the header adapter each time the supplier is called
        // rather than captured once, so its counts skip the header rows.
        Supplier<WallAdapter> rows = () -> (WallAdapter) ((HeaderViewListAdapter) wall.getAdapter()).getWrappedAdapter();
        // Scrolling to the last row loads the next page until the oldest record appears. Six
        // adapter rows (five notes plus the seeded record) then show that the edited record was
        // not added a second time by that page.
        Wait.until(() -> rows.get().getItem(rows.get().getCount() - 1).getText().equals("New skates!"));
        assertEquals(6, rows.get().getCount());
        // The server's list for the same wall must match: six top-level records, the edited one
        // first.
        JSONArray onServer = new JSONArray(Backend.api("GET", "/profile-walls?profile_id=2&wall_item_parent_id=0", bob, null));
        assertEquals(6, onServer.length());
        assertEquals("Note five", onServer.getJSONObject(0).getString("text"));
    }

    /**
     * Record 1 on Alice's wall has one reply from the seed; the replies list counts 3 entries with
     * its headers, growing to 4 after a reply is sent.
     */
    @Test
    public void recordOpensWithItsRepliesWhichAreWrittenEditedAndDeleted() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        ListView wall = list(openOwnProfile(main));
        open(wall, 1);
        WallItemActivity.WallItemFragment item = shown(main, WallItemActivity.WallItemFragment.class);
        ListView replies = list(item);
        Wait.until(() -> replies.getCount() == 3);
        assertEquals("Hi Alice! / Hi Bob!", text(item.getView(), R.id.tv_wall_item_text) + " / " + row(replies, 0).getText());

        ((EditText) item.getView().findViewById(R.id.et_comment)).setText("See you");
        item.getView().findViewById(R.id.btn_send_comment).performClick();
        Wait.until(() -> replies.getCount() == 4);
        // The new reply lands at row 1, after the seeded one, so replies are listed oldest first,
        // unlike the wall.
        assertEquals("See you", row(replies, 1).getText());
        // The profile's wall row already counts 2 replies with no reload, so the reply screen
        // updates the record object the wall shows.
        assertEquals(2, row(wall, 1).getRepliesCount());
        contextMenu(replies, 1, R.string.edit);
        editRecord(main, "See you soon", R.id.menu_item_update_record);
        assertEquals("See you soon", row(replies, 1).getText());
        contextMenu(replies, 1, R.string.delete);
        confirm();
        Wait.until(() -> replies.getCount() == 3);
        assertEquals(1, row(wall, 1).getRepliesCount());
        String alice = Backend.token("alice@example.com", "secret1");
        // Querying the server by parent id 1 confirms that only the seeded reply is left after the
        // edit and delete.
        assertEquals(1, new JSONArray(Backend.api("GET", "/profile-walls?profile_id=1&wall_item_parent_id=1", alice, null)).length());
    }

    /**
     * The record screen is a separate activity here, started with request code 1. The reply count
     * reaches the profile only through the activity result handed back to main.
     */
    @Test
    public void theRecordScreenStartedForResultReturnsTheRecordWithItsNewReply() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        PersonProfileFragment profile = openOwnProfile(main);
        ListView wall = list(profile);
        WallItemActivity.startForResult(profile, row(wall, 1), 1);
        WallItemActivity screen = Wait.activity(WallItemActivity.class);
        Fragment item = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView replies = list(item);
        Wait.until(() -> replies.getCount() == 3);
        ((EditText) item.getView().findViewById(R.id.et_comment)).setText("See you");
        item.getView().findViewById(R.id.btn_send_comment).performClick();
        Wait.until(() -> replies.getCount() == 4);
        // RESULT_OK is already set once the reply is sent, before the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Wait.until(() -> row(wall, 1).getRepliesCount() == 2);
    }

    /**
     * The screen is rebuilt from the started intent and recreated, and the toolbar tap must still
     * open the author's profile inside it. A second instance then loses its token on the server
     * and is left and destroyed at once. The test passes if the late failure of its replies
     * request throws nothing during the second of uptime that follows.
     */
    @Test
    public void recreatedRecordScreenOpensTheWriterOnAToolbarTapAndOneLeftTakesNoLateFailure() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        PersonProfileFragment profile = openOwnProfile(main);
        WallItemActivity.startForResult(profile, row(list(profile), 1), 1);
        Intent intent = Wait.startedIntent(WallItemActivity.class);
        ActivityController<WallItemActivity> screen = Robolectric.buildActivity(WallItemActivity.class, intent).setup();
        screen.recreate();
        screen.get().findViewById(R.id.toolbar).performClick();
        Wait.until(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PersonProfileFragment);

        // Signed out on another device: the replies request of a screen the user leaves at once fails.
        Backend.api("POST", "/logout", TotalStepApplication.getInstance().getToken(), null);
        ActivityController<WallItemActivity> left = Robolectric.buildActivity(WallItemActivity.class, intent).create().start().resume();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        long end = SystemClock.uptimeMillis() + 1000;
        Wait.until(() -> SystemClock.uptimeMillis() > end);
    }

    /**
     * A toolbar tap on the record screen opens the author's profile as a new top fragment. Bob is
     * already a friend, so the button offers removal, and his full profile shows birthday, gender,
     * marital status, hobby and the current check-in.
     */
    @Test
    public void anotherPersonsProfileAndFullProfileComeFromTheServer() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        Fragment own = openOwnProfile(main);
        open(list(own), 1);
        shown(main, WallItemActivity.WallItemFragment.class);
        main.findViewById(R.id.toolbar).performClick();
        // Bob stored here shows first; his check-in comes with the server's answer.
        Wait.until(() -> top(main) != own && top(main) instanceof PersonProfileFragment && top(main).getView() != null
                && "Bob".equals(text(top(main).getView(), R.id.tv_profile_name))
                && "Now in Coffee Point".equals((text(top(main).getView(), R.id.tv_now_in)
                        + text(top(main).getView(), R.id.tv_profile_current_place_check_in)).trim()));
        View bob = top(main).getView();
        assertEquals(main.getString(R.string.remove_from_friends), text(bob, R.id.btn_friend_action));

        bob.findViewById(R.id.btn_full_profile).performClick();
        View info = shown(main, PersonProfileInfoFragment.class).getView();
        assertEquals("Now in Coffee Point", text(info, R.id.tv_current_checkin));
        assertEquals("03.11.1988 " + main.getString(R.string.male) + " " + main.getString(R.string.meet) + " Skating",
                text(info, R.id.tv_person_birthday) + " " + text(info, R.id.tv_person_gender) + " "
                        + text(info, R.id.tv_person_marital_status) + " " + text(info, R.id.tv_person_hobby));
        // Tapping the check-in starts PlaceProfileActivity with the Place as a parcelable extra,
        // so its title can be read from the intent.
        info.findViewById(R.id.tv_current_checkin).performClick();
        Intent place = Wait.startedIntent(PlaceProfileActivity.class);
        assertEquals("Coffee Point", ((Place) place.getParcelableExtra(PlaceProfileFragment.KEY_PLACE)).getTitle());
    }

    /**
     * The editor changes name, surname, marital status (spinner index 4), birth date, city and
     * avatar, then saves. The test then checks the server, the local database, the side menu, the
     * info screen and the profile header.
     */
    @Test
    public void editedProfileIsSavedOnTheServerAndLocallyAndEveryScreenFollows() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        PersonProfileFragment profile = openOwnProfile(main);
        profile.getView().findViewById(R.id.btn_full_profile).performClick();
        View info = shown(main, PersonProfileInfoFragment.class).getView();
        info.findViewById(R.id.fab_profile_info_action).performClick();
        View edit = shown(main, PersonProfileEditFragment.class).getView();
        ((EditText) edit.findViewById(R.id.et_name)).setText("Alicia");
        ((EditText) edit.findViewById(R.id.et_surname)).setText("Stone");
        ((Spinner) edit.findViewById(R.id.spinner_marital)).setSelection(4);
        // The birth date field opens its picker on a touch-up event, not on a click, so an
        // ACTION_UP is dispatched straight to it.
        edit.findViewById(R.id.spinner_birth_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (1991, 2, 4) is 4 March 1991, stored as "1991-03-04"
        // and shown as "04.03.1991".
        date.updateDate(1991, 2, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        edit.findViewById(R.id.city_view).performClick();
        SelectCountryAndCityActivity select = Wait.activity(SelectCountryAndCityActivity.class);
        Spinner cities = (Spinner) select.findViewById(R.id.spinner_cities);
        // Cities are matched by their display text. After confirm, the selection screen's result
        // is handed back to main the same way editRecord does.
        for (int i = 0; i < cities.getCount(); i++) {
            if (cities.getItemAtPosition(i).toString().equals("Astana")) cities.setSelection(i);
        }
        Wait.until(() -> true);
        shadowOf(select).clickMenuItem(R.id.action_confirm);
        shadowOf(main).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        edit.findViewById(R.id.img_avatar).performClick();
        choose(main.getString(R.string.choose_picture));
        File picked = png(new File(main.getCacheDir(), "picked.png"));
        // The picker that was started gets RESULT_OK with the PNG's file Uri as data, which the
        // app then sends on to the crop screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(main);
        shadowOf(main).clickMenuItem(R.id.action_save);
        Wait.until(() -> top(main) instanceof PersonProfileInfoFragment);

        JSONObject saved = new JSONObject(Backend.api("GET", "/profiles/1", Backend.token("alice@example.com", "secret1"), null));
        // The saved marital value is 4, the chosen spinner index, and Astana's city id on the
        // server is 2.
        assertEquals("Alicia Stone 1991-03-04 4 2", saved.getString("name") + " " + saved.getString("surname") + " "
                + saved.getString("birth_date") + " " + saved.getInt("marital") + " " + saved.getJSONObject("city").getInt("id"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Backend.call("GET", "/uploads/avatars/" + saved.getString("avatar"), null));
        Person me = Person.getLoggedInPerson(main.mDbHelper);
        assertEquals("Alicia Astana " + saved.getString("avatar"), me.getName() + " " + me.getCity().getName() + " " + me.getAvatarName());
        assertEquals("Alicia", text(main.findViewById(R.id.left_menu), R.id.tv_name));
        assertEquals("Alicia 04.03.1991 " + main.getString(R.string.married_f), text(info, R.id.tv_person_name) + " "
                + text(info, R.id.tv_person_birthday) + " " + text(info, R.id.tv_person_marital_status));
        // The info screen keeps its check-in line after the save, starting with the past-tense
        // label for Central Mall.
        assertTrue(text(info, R.id.tv_current_checkin).startsWith("Was in Central Mall "));
        assertTrue(text(profile.getView(), R.id.tv_age_city).endsWith(", Astana"));
    }

    /**
     * The gallery first shows the seeded avatar's URL, built from the obrilia.image.host property.
     * Changing it goes through the camera and the crop, and removing it leaves the server with an
     * empty avatar name.
     */
    @Test
    public void avatarIsViewedChangedFromTheCameraAndRemoved() throws Exception {
        kz.obrilia.app.MediaScanner.install();
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        PersonProfileFragment profile = openOwnProfile(main);
        profile.getView().findViewById(R.id.img_profile_avatar).performClick();
        GalleryActivity gallery = Wait.activity(GalleryActivity.class);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_pager);
        assertEquals(System.getProperty("obrilia.image.host") + "/uploads/avatars/alice.png", ((ImageAdapter) pager.getAdapter()).getItem(0).getUrl());

        shadowOf(gallery).clickMenuItem(R.id.action_change_avatar);
        choose(gallery.getString(R.string.take_photo));
        Intent camera = shadowOf(gallery).getNextStartedActivity();
        // The PNG is written to the camera's EXTRA_OUTPUT path as if the camera had saved the
        // photo there, so the result carries no data intent.
        File photo = png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        crop(gallery);
        // The pager's first URL changing away from alice.png marks the upload as done; it must
        // then equal the avatar URL the local person holds.
        Wait.until(() -> !((ImageAdapter) pager.getAdapter()).getItem(0).getUrl().endsWith("/alice.png"));
        Person me = Person.getLoggedInPerson(main.mDbHelper);
        assertEquals(me.getAvatarUrl(), ((ImageAdapter) pager.getAdapter()).getItem(0).getUrl());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Backend.call("GET", "/uploads/avatars/" + me.getAvatarName(), null));

        shadowOf(gallery).clickMenuItem(R.id.action_remove_avatar);
        Wait.until(gallery::isFinishing);
        // The gallery result is handed back with null data, and the profile then has no avatar, so
        // a tap on it shows a toast instead of opening the gallery.
        shadowOf(main).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), null);
        assertEquals("", new JSONObject(Backend.api("GET", "/profiles/1", Backend.token("alice@example.com", "secret1"), null)).getString("avatar"));
        profile.getView().findViewById(R.id.img_profile_avatar).performClick();
        assertEquals(main.getString(R.string.person_not_have_avatar), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The camera's request code is kept from before recreate and its result is delivered to the
     * new gallery instance. The crop must still receive the camera's output Uri, so that Uri has
     * to survive recreation.
     */
    @Test
    public void photoTakenWhileTheGalleryWasRecreatedGoesToTheCrop() throws Exception {
        kz.obrilia.app.MediaScanner.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra(GalleryActivity.KEY_PERSON_ID, Session.signIn("alice@example.com", "secret1").getId())
                .putExtra(GalleryActivity.KEY_POSITION, GalleryActivity.MAIN_AVATAR_POSITION);
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        shadowOf(gallery.get()).clickMenuItem(R.id.action_change_avatar);
        choose(gallery.get().getString(R.string.take_photo));
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(gallery.get()).getNextStartedActivityForResult();
        gallery.recreate();
        shadowOf(gallery.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Wait.startedIntent(CropImageActivity.class).getData());
    }

    /**
     * Six check-ins through the API over places 1, 3 and 4, added to one seeded visit, give the 7
     * that the Places button shows. The first page holds at least 5 entries, and scrolling to the
     * end loads all 7.
     */
    @Test
    public void visitedPlacesArePagedAndOpenThePlace() throws Exception {
        String alice = Backend.token("alice@example.com", "secret1");
        for (int place : new int[] {1, 3, 4, 1, 3, 4}) {
            Backend.api("GET", "/places/" + place + "/check-in?mode=0", alice, null);
        }
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        View header = openOwnProfile(main).getView();
        assertEquals(main.getString(R.string.places) + "\n7", text(header, R.id.btn_places));
        header.findViewById(R.id.btn_places).performClick();
        ListView visits = list(shown(main, PersonCheckInListFragment.class));
        Wait.until(() -> visits.getCount() >= 5);
        // The check-in list is read at position 0 without a header offset.
        assertEquals("Ice Rink", ((CheckIn) visits.getItemAtPosition(0)).getPlace().getTitle());
        visits.setSelection(visits.getCount() - 1);
        Wait.until(() -> visits.getCount() == 7);
        // Entry 6 is the oldest visit, the seeded one at Central Mall, and opening it shows that
        // place's profile fragment.
        open(visits, 6);
        Place place = shown(main, PlaceProfileFragment.class).getArguments().getParcelable(PlaceProfileFragment.KEY_PLACE);
        assertEquals("Central Mall", place.getTitle());
    }
}
