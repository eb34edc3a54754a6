/*
 * Drives the app's album and photo screens end to end under Robolectric against a backend
 * restarted before each test. Each test logs in, walks the drawer, profile, albums grid and photo
 * grid through the static helpers, then acts through menus and dialogs. It checks results in three
 * places: the views, the local database through DBHelper, and the server through Backend.api.
 * Loading, uploads and server calls finish asynchronously, so Wait.until polls between steps while
 * it idles the main looper and runs started services. The device side is played here too: a
 * picture in the media store, activity results handed back with deliver, and notification 1 read
 * from the notification manager.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.fragments.AlbumsGridFragment;
import kz.obrilia.app.fragments.FriendsFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.utils.DBHelper;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums, photo grids, the gallery and uploads, mostly on Alice's seed album "Trips" (photos Peak, Lake; cover Peak). */
public class AlbumsTest extends AppTest {

    /**
     * JUnit runs this before every test, so each one sees the seed data again. That keeps counts
     * such as two photos or one album true whatever an earlier test added or deleted.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.restart();
    }

    // ---- helpers: the screens a user passes through ----

    static Fragment current(MainActivity main) {
        // The main screen swaps its top screen into R.id.content_frame, so this returns whatever
        // is showing. Fragment transactions commit later on the main looper, which is why callers
        // read it inside Wait.until.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static AbsListView grid(Fragment f) {
        // The albums grid and the photo grid both use android.R.id.list, and the AbsListView cast
        // lets one helper serve both. It throws if the fragment's view is not created yet, so
        // callers check getView first.
        return (AbsListView) f.getView().findViewById(android.R.id.list);
    }

    /** Logs Alice in and waits until her photos, which load after the main screen shows, are stored. */
    static MainActivity logIn() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        // logInToMain returns once the main screen shows, but the photos load after that. Waiting
        // for the two seed photos keeps later count assertions from racing that load.
        Wait.until(() -> Photo.getCount(DBHelper.getHelper()) == 2);
        return main;
    }

    /** The albums of the profile on screen, through its photos button. */
    static AlbumsGridFragment albumsOfProfile(MainActivity main) throws Exception {
        // The profile fragment can be on top before its view exists, and findViewById would then
        // throw, so both conditions are awaited.
        Wait.until(() -> current(main) instanceof PersonProfileFragment && current(main).getView() != null);
        current(main).getView().findViewById(R.id.btn_photos).performClick();
        // A child count above zero means at least one cell is laid out, so callers' getChildAt(0)
        // is not null.
        Wait.until(() -> current(main) instanceof AlbumsGridFragment && grid(current(main)).getChildCount() > 0);
        return (AlbumsGridFragment) current(main);
    }

    static AlbumsGridFragment openAlbums(MainActivity main) throws Exception {
        // Drawer entry 0 leads to the logged-in user's own profile, from which albumsOfProfile
        // continues.
        StartTest.pickDrawerItem(main, 0);
        return albumsOfProfile(main);
    }

    static String photosButton(MainActivity main) {
        // Finds the profile by tag rather than taking the top fragment, because the albums or
        // photo grid usually covers it. Callers check that the text ends with a newline and the
        // count, so the photo count is on the button's last line.
        return ((TextView) main.getSupportFragmentManager().findFragmentByTag("PersonProfileFragment").getView()
                .findViewById(R.id.btn_photos)).getText().toString();
    }

    /** Taps the album at that position of the albums grid and waits for its photo grid. */
    static PhotosGridActivity.PhotosGridFragment openAlbum(MainActivity main, AlbumsGridFragment albums, int position) throws Exception {
        AbsListView grid = grid(albums);
        // Passing the laid-out cell fires the grid's item listener as a tap would; position
        // doubles as the id argument.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Wait.until(() -> current(main) instanceof PhotosGridActivity.PhotosGridFragment && current(main).getView() != null);
        return (PhotosGridActivity.PhotosGridFragment) current(main);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    static String cellText(AbsListView grid, int position, int id) {
        // position indexes laid-out children, not adapter rows; the two agree here only because
        // every cell of these small grids is on screen.
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a grid cell and picks the context-menu entry with that title. */
    static void contextMenu(AbsListView grid, int position, String title) {
        // Robolectric presents the built context menu as an AlertDialog, so the latest dialog is
        // that menu.
        grid.showContextMenuForChild(grid.getChildAt(position));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), title);
    }

    static void pick(AlertDialog dialog, String title) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by the adapter item's toString, which is the menu title.
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // With no matching title the test fails at once instead of silently picking nothing, e.g.
        // after a string resource changes.
        throw new AssertionError("no entry " + title);
    }

    static Dialog dialog(Fragment host, String tag) throws Exception {
        // Dialog fragments go through the host's child fragment manager and commit asynchronously,
        // so the tag is polled for before its dialog is read.
        Wait.until(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the title dialog and presses OK. */
    static void enterTitle(Dialog dialog, String title) {
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(title);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the device's picture through the picture dialog open on that grid and the image picker. */
    static void pickPicture(MainActivity main, Fragment grid) throws Exception {
        // Choosing this entry starts the image picker, and Wait.activity waits for that intent and
        // brings the picker up.
        pick((AlertDialog) dialog(grid, "selectPictureDialog"), main.getString(R.string.choose_picture));
        MultiImageSelectorActivity picker = Wait.activity(MultiImageSelectorActivity.class);
        // The picker's list is reached by position: first child of the content view, then its
        // first child. A change in the picker's layout breaks this path.
        ListView images = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        images.performItemClick(null, 0, 0);
        // The picker has set its result and finished, but nothing returns the result to the app
        // until it is delivered here.
        deliver(main, picker);
    }

    /** Hands the result of a finished activity back to the one that started it, as the host does. */
    static void deliver(Activity caller, Activity started) {
        // receiveResult matches the request against the caller's pending startActivityForResult
        // calls, so the started activity's own intent must be the one it was launched with.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    static String token() {
        // The logged-in session's token, so server checks see what this user would see.
        return TotalStepApplication.getInstance().getToken();
    }

    // ---- jobs ----

    @Test
    public void albumsFromTheProfileAreListedRenamedAndDeletedAfterTheQuestion() throws Exception {
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        // The seed user has exactly one album, holding two photos.
        assertEquals(1, grid(albums).getCount());
        assertEquals("Trips", cellText(grid(albums), 0, R.id.tv_album_title));
        assertEquals("2", cellText(grid(albums), 0, R.id.tv_album_count_of_photos));

        contextMenu(grid(albums), 0, main.getString(R.string.change_title));
        // Spaces are typed on both sides so the expected "Mountains" shows that the title is
        // trimmed before it is shown and before it is sent.
        enterTitle(dialog(albums, "fragment_edit_name"), " Mountains ");
        Wait.until(() -> "Mountains".equals(cellText(grid(albums), 0, R.id.tv_album_title)));
        // Reading the title back from the server shows the rename was sent, not only drawn
        // locally.
        assertEquals("Mountains", new JSONArray(Backend.api("GET", "/albums?profile_id=1", token(), null)).getJSONObject(0).getString("title"));

        PhotosGridActivity.PhotosGridFragment photos = openAlbum(main, albums, 0);
        // With the photo grid inside the main activity, album deletion is the main activity's menu
        // item.
        shadowOf(main).clickMenuItem(R.id.action_delete_album);
        AlertDialog question = (AlertDialog) dialog(photos, "questionDialog");
        assertEquals(main.getString(R.string.remove_album_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Requiring the very same albums fragment instance checks that the app pops back to it
        // rather than building a new one.
        Wait.until(() -> current(main) == albums && grid(albums).getCount() == 0);
        assertEquals(main.getString(R.string.album_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", Backend.api("GET", "/albums?profile_id=1", token(), null));
        // Deleting the album also removes its two photos from the person's count, both in the
        // database and on the profile button.
        assertEquals(0, Person.getLoggedInPerson(DBHelper.getHelper()).getCountPhotos());
        assertTrue(photosButton(main).endsWith("\n0"));
    }

    @Test
    public void aRecycledCellShowsACoverAtFullSizeAfterAnAlbumWithoutOne() throws Exception {
        // Alice made an empty album on another device.
        Backend.api("POST", "/albums", Backend.token("alice@example.com", "secret1"), "title=Empty");
        MainActivity main = logIn();
        AbsListView grid = grid(openAlbums(main));
        Wait.until(() -> grid.getCount() == 2);
        // The test does not fix the adapter's order, so it finds the album without a cover URL. If
        // position 0 has none, empty is 0 and the covered album is at 1; otherwise empty is 1 and
        // the covered album is at 0.
        int empty = ((Album) grid.getAdapter().getItem(0)).getCoverUrl() == null ? 0 : 1;
        // The empty album's cell is passed back as convertView for the covered album, which is how
        // a list recycles cells.
        View cell = grid.getAdapter().getView(1 - empty, grid.getAdapter().getView(empty, null, grid), grid);
        ImageView cover = (ImageView) cell.findViewById(R.id.img_album_cover);
        // Expected from the recycled cell: crop scaling and full height, not what the empty
        // album's binding left behind.
        assertEquals(ImageView.ScaleType.CENTER_CROP, cover.getScaleType());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cover.getLayoutParams().height);
    }

    @Test
    public void anAlbumShowsItsPhotosOrTheEmptyTextAndATapOpensTheGalleryThere() throws Exception {
        String alice = Backend.token("alice@example.com", "secret1");
        Backend.api("POST", "/albums", alice, "title=Empty");
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        // The freshly created empty album is expected in the first cell, ahead of the seed album.
        assertEquals("Empty", cellText(grid(albums), 0, R.id.tv_album_title));

        PhotosGridActivity.PhotosGridFragment empty = openAlbum(main, albums, 0);
        TextView emptyText = (TextView) grid(empty).getEmptyView();
        assertEquals(main.getString(R.string.no_photos), emptyText.getText().toString());
        assertTrue(emptyText.isShown());
        shadowOf(main).clickMenuItem(R.id.action_delete_album); // empty: gone with no question answered
        // One album is left, the seed album, and the app is back on the same albums fragment.
        Wait.until(() -> current(main) == albums && grid(albums).getCount() == 1);
        // The server also holds a single album, so the delete reached it without a question being
        // answered.
        assertEquals(1, new JSONArray(Backend.api("GET", "/albums?profile_id=1", alice, null)).length());

        PhotosGridActivity.PhotosGridFragment trips = openAlbum(main, albums, 0);
        assertEquals(2, grid(trips).getCount());
        // With two photos the empty text must be hidden again, although this same kind of fragment
        // showed it a moment ago.
        assertFalse(grid(trips).getEmptyView().isShown());
        shadowOf(main).clickMenuItem(R.id.action_change_title);
        enterTitle(dialog(trips, "fragment_edit_name"), "Peaks");
        // The rename made on the photo grid must reach both the toolbar title and the albums grid
        // cell behind it.
        Wait.until(() -> "Peaks".equals(title(main)));
        assertEquals("Peaks", cellText(grid(albums), 0, R.id.tv_album_title));
        // Taps the second photo, at index 1, which the gallery must open at.
        grid(trips).performItemClick(grid(trips).getChildAt(1), 1, 1);
        GalleryActivity gallery = Wait.activity(GalleryActivity.class);
        // The gallery's pager starts on the tapped photo, page 1.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.view_pager)).getCurrentItem());
        Wait.until(() -> "Lake".equals(title(gallery)));
    }

    @Test
    public void theAlbumScreenStartedForResultReturnsARenameAndEndsWhenTheAlbumIsDeleted() throws Exception {
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        // The album screen runs here as its own activity, started for a result from the albums
        // fragment. The album is looked up by server id 1.
        PhotosGridActivity.startForResult(albums, Album.getByServerId(DBHelper.getHelper(), 1));
        PhotosGridActivity screen = Wait.activity(PhotosGridActivity.class);
        Fragment photos = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(2, grid(photos).getCount());
        shadowOf(screen).clickMenuItem(R.id.action_change_title);
        enterTitle(dialog(photos, "fragment_edit_name"), "Peaks");
        Wait.until(() -> "Peaks".equals(title(screen)));
        // After a rename the screen sets RESULT_OK, telling its caller to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        deliver(main, screen);
        // Once the result is delivered, the albums grid in the main activity shows the new title.
        Wait.until(() -> "Peaks".equals(cellText(grid(albums), 0, R.id.tv_album_title)));

        shadowOf(screen).clickMenuItem(R.id.action_delete_album);
        ((AlertDialog) dialog(photos, "questionDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the album ends the album screen itself rather than leaving it open on nothing.
        Wait.until(screen::isFinishing);
        assertEquals("[]", Backend.api("GET", "/albums?profile_id=1", token(), null));
    }

    @Test
    public void emptyAlbumDeletedAsItsScreenIsRecreatedIsGoneWithNoCrash() throws Exception {
        // The server's reply carries the new album's id, used to find the local copy later.
        long id = new JSONObject(Backend.api("POST", "/albums", Backend.token("alice@example.com", "secret1"), "title=Empty")).getLong("id");
        MainActivity main = logIn();
        PhotosGridActivity.startForResult(openAlbums(main), Album.getByServerId(DBHelper.getHelper(), id));
        // Built directly rather than through Wait.activity so the controller is kept for recreate;
        // Wait does not track it and will not tear it down when it finishes.
        ActivityController<PhotosGridActivity> screen = Robolectric.buildActivity(PhotosGridActivity.class, Wait.startedIntent(PhotosGridActivity.class)).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_delete_album); // empty: gone with no question answered
        // Recreating straight after the delete, while it may still be under way, checks that the
        // delete completes and the new instance copes with the album going away.
        screen.recreate();
        Wait.until(() -> Album.getByServerId(DBHelper.getHelper(), id) == null);
        // Only the seed album remains on the server.
        assertEquals(1, new JSONArray(Backend.api("GET", "/albums?profile_id=1", token(), null)).length());
    }

    @Test
    public void aFriendsAlbumsAndPhotosComeFromTheServerAndOfferNoEditing() throws Exception {
        MainActivity main = logIn();
        // Drawer entry 2 opens the friends screen.
        StartTest.pickDrawerItem(main, 2);
        // The friends list sits in the pager's first page, so the test waits until the pager has
        // page views.
        Wait.until(() -> current(main) instanceof FriendsFragment && ((ViewPager) current(main).getView().findViewById(R.id.viewpager)).getChildCount() > 0);
        ListView friends = (ListView) ((ViewPager) current(main).getView().findViewById(R.id.viewpager)).getChildAt(0).findViewById(android.R.id.list);
        Wait.until(() -> friends.getChildCount() > 0);
        friends.performItemClick(friends.getChildAt(0), 0, 0); // Bob
        AlbumsGridFragment albums = albumsOfProfile(main);
        assertEquals("Food", cellText(grid(albums), 0, R.id.tv_album_title));
        // The add-photo button is hidden on another person's albums.
        assertEquals(View.GONE, albums.getView().findViewById(R.id.btn_add_photo).getVisibility());

        PhotosGridActivity.PhotosGridFragment photos = openAlbum(main, albums, 0);
        Wait.until(() -> grid(photos).getCount() == 1);
        assertEquals("Plov", ((Photo) grid(photos).getAdapter().getItem(0)).getTitle());
        assertEquals(View.GONE, photos.getView().findViewById(R.id.btn_add_photo).getVisibility());
        assertFalse(photos.hasOptionsMenu());
        // The friend's photo is not stored locally: the count stays at the user's own two.
        assertEquals(2, Photo.getCount(DBHelper.getHelper()));
    }

    @Test
    public void theGalleryPagesRenamesAndDeletesAndTheAlbumCountAndCoverFollow() throws Exception {
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        PhotosGridActivity.PhotosGridFragment photos = openAlbum(main, albums, 0);
        grid(photos).performItemClick(grid(photos).getChildAt(1), 1, 1);
        GalleryActivity gallery = Wait.activity(GalleryActivity.class);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_pager);
        Wait.until(() -> "Lake".equals(title(gallery)));
        // Passing false turns the page without a smooth scroll, so the title can change on the
        // next idle.
        pager.setCurrentItem(0, false);
        Wait.until(() -> "Peak".equals(title(gallery)));

        shadowOf(gallery).clickMenuItem(R.id.action_change_title);
        Wait.until(() -> gallery.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        // The gallery is an activity, so its dialog is on the activity's own fragment manager, not
        // a child manager.
        enterTitle(((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getDialog(), "Summit ");
        Wait.until(() -> "Summit".equals(title(gallery)));
        // The raw JSON is searched for the trimmed title, so the trailing space typed must not
        // reach the server.
        assertTrue(Backend.api("GET", "/photos?album_id=1", token(), null).contains("\"title\":\"Summit\""));

        shadowOf(gallery).clickMenuItem(R.id.action_remove);
        Wait.until(() -> gallery.getString(R.string.photo_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // Removing the cover photo leaves one page and one photo on the server.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, new JSONArray(Backend.api("GET", "/photos?album_id=1", token(), null)).length());
        Album trips = Album.getByServerId(DBHelper.getHelper(), 1);
        assertEquals(1, trips.getTotalPhotos());
        // The album's count drops to 1 and its cover moves to the remaining photo, whose src is
        // expected to be "1.png".
        assertEquals("1.png", trips.getCoverSrc());
        assertEquals(1, Person.getLoggedInPerson(DBHelper.getHelper()).getCountPhotos());

        deliver(main, gallery);
        // Delivering the gallery's result makes the photo grid reload down to one cell and the
        // albums grid show count 1.
        Wait.until(() -> grid(photos).getCount() == 1);
        assertEquals("1", cellText(grid(albums), 0, R.id.tv_album_count_of_photos));
    }

    @Test
    public void pickedPhotosUploadIntoTheOpenAlbumThenTheMainScreenRefreshes() throws Exception {
        // The picture must be in the media store before the picker opens, or the picker has
        // nothing to list.
        picture();
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        PhotosGridActivity.PhotosGridFragment photos = openAlbum(main, albums, 0);
        photos.getView().findViewById(R.id.btn_add_photo).performClick();
        pickPicture(main, photos);

        // Two seed photos plus the uploaded one make three, in the grid and on the server.
        Wait.until(() -> grid(photos).getCount() == 3);
        assertEquals(3, new JSONArray(Backend.api("GET", "/photos?album_id=1", token(), null)).length());
        assertEquals("3", cellText(grid(albums), 0, R.id.tv_album_count_of_photos));
        assertTrue(photosButton(main).endsWith("\n3"));
        // Notification 1 reports the finished upload.
        assertEquals(main.getString(R.string.complete), notificationText(main));
    }

    @Test
    public void aTakenPhotoGoesIntoAnAlbumCreatedInTheAlbumChooser() throws Exception {
        kz.obrilia.app.MediaScanner.install();
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        albums.getView().findViewById(R.id.btn_add_photo).performClick();
        pick((AlertDialog) dialog(albums, "selectPictureDialog"), main.getString(R.string.take_photo));
        // The camera request is taken from the shadow instead of launching a camera app.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes an image file at the path the capture intent asked for, as a camera app would.
        png(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The result has no data intent, so the app has to read the picture from the path it
        // chose.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        AlbumsGridActivity chooser = Wait.activity(AlbumsGridActivity.class);
        AlbumsGridFragment choices = (AlbumsGridFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(chooser.getString(R.string.select_album), title(chooser));
        // The chooser lists the seed album plus a slot for a new album, which sits at position 0.
        assertEquals(2, grid(choices).getCount());
        grid(choices).performItemClick(grid(choices).getChildAt(0), 0, 0);
        // Tapping the new-album slot asks for a title; entering one creates the album and finishes
        // the chooser.
        enterTitle(dialog(choices, "fragment_edit_name"), "Holiday");
        Wait.until(chooser::isFinishing);
        deliver(main, chooser);

        // The new album is expected at position 1 with one photo.
        Wait.until(() -> grid(albums).getCount() == 2 && "1".equals(cellText(grid(albums), 1, R.id.tv_album_count_of_photos)));
        assertEquals("Holiday", cellText(grid(albums), 1, R.id.tv_album_title));
        // album_id 3 is the id the new album is expected to get on the server.
        JSONArray uploaded = new JSONArray(Backend.api("GET", "/photos?album_id=3", token(), null));
        assertEquals(main.getString(R.string.untitled), uploaded.getJSONObject(0).getString("title"));
        // The uploaded photo gets the untitled title, and its stored src ends in ".jpg".
        assertTrue(uploaded.getJSONObject(0).getString("src").endsWith(".jpg"));

        contextMenu(grid(albums), 1, main.getString(R.string.delete));
        Wait.until(() -> grid(albums).getCount() == 1);
        assertEquals(1, new JSONArray(Backend.api("GET", "/albums?profile_id=1", token(), null)).length());
        // Deleting the new album leaves the seed album, and the person's photo count is back at
        // the seed's two.
        assertEquals(2, Person.getLoggedInPerson(DBHelper.getHelper()).getCountPhotos());
    }

    @Test
    public void theNewAlbumSlotOfTheChooserTakesNoAlbumAction() throws Exception {
        picture();
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        albums.getView().findViewById(R.id.btn_add_photo).performClick();
        pickPicture(main, albums);
        AlbumsGridActivity chooser = Wait.activity(AlbumsGridActivity.class);
        AlbumsGridFragment choices = (AlbumsGridFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Delete is chosen on the new-album slot, which stands for no album yet.
        contextMenu(grid(choices), 0, main.getString(R.string.delete));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing happens: the chooser stays open, keeps two choices, and the server still has one
        // album.
        assertFalse(chooser.isFinishing());
        assertEquals(2, grid(choices).getCount());
        assertEquals(1, new JSONArray(Backend.api("GET", "/albums?profile_id=1", token(), null)).length());
    }

    @Test
    public void anAlbumGoneFromTheServerFailsTheUploadAndIsDroppedHereOnDelete() throws Exception {
        picture();
        MainActivity main = logIn();
        AlbumsGridFragment albums = openAlbums(main);
        // The album is deleted on the server behind the app's back, so the app still holds its
        // local copy.
        Backend.api("DELETE", "/albums/1", token(), null);
        // The upload entry of the album's context menu opens its photo grid for picking.
        contextMenu(grid(albums), 0, main.getString(R.string.upload_photos));
        Wait.until(() -> current(main) instanceof PhotosGridActivity.PhotosGridFragment);
        PhotosGridActivity.PhotosGridFragment photos = (PhotosGridActivity.PhotosGridFragment) current(main);
        pickPicture(main, photos);
        Wait.until(() -> main.getString(R.string.upload_failure).equals(notificationText(main)));
        // The failed upload adds nothing, in the grid or the database.
        assertEquals(2, grid(photos).getCount());
        assertEquals(2, Photo.getCount(DBHelper.getHelper()));

        shadowOf(main).clickMenuItem(R.id.action_delete_album);
        ((AlertDialog) dialog(photos, "questionDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> current(main) == albums && grid(albums).getCount() == 0);
        assertEquals(main.getString(R.string.album_deleted), ShadowToast.getTextOfLatestToast());
        // The delete empties the local photos too, although the server had already dropped the
        // album.
        assertEquals(0, Photo.getCount(DBHelper.getHelper()));
    }

    // ---- the device: a picture in its media store, and the notification shade ----

    /** A picture in the device's media store, at the path the store gives it. */
    static void picture() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // insert returns the new row's URI; its DATA column then gives the file path the store
        // assigned.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        String path;
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            // The result of moveToFirst is not checked, so with no row getString would throw.
            c.moveToFirst();
            path = c.getString(0);
        }
        // The store hands out a path, not a file, so its directories are created before the file
        // is written.
        new File(path).getParentFile().mkdirs();
        png(path);
    }

    static void png(String path) throws Exception {
        try (OutputStream out = new FileOutputStream(path)) {
            // An 8 by 8 ARGB bitmap is written as PNG; PNG is lossless, so the quality value of
            // 100 has no effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String notificationText(Activity activity) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        // Reads notification id 1 and gives null when it is missing; a notification without text
        // yields the string "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
