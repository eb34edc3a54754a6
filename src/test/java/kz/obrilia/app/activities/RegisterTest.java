/*
 * Drives registration, the date and avatar pickers, and password restore on the app's screens
 * under Robolectric, against a backend the app talks to. Each test taps views, then picks up the
 * next screen with Wait.activity or checks the latest toast, dialog or started intent. Screens the
 * app starts for a result, such as the country and city lists or the gallery and crop steps, are
 * answered by handing a result back to the starting activity through its shadow. The backend is
 * restarted after every test, and only the first test installs the FilePictures shadow for its
 * picture files.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.Wait;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTest {

    /** Robolectric's legacy graphics decode no picture from a file descriptor on SDK 31+: it is read as a stream. */
    @Implements(ImageDecoder.class)
    public static class FilePictures extends ShadowImageDecoder {
        /**
         * Active only from SDK 31 on. It opens the descriptor as a FileInputStream and passes it
         * to the stream overload with an 8192-byte buffer, so a picture given as a file descriptor
         * still decodes.
         */
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[8192], animated, src);
        }
    }

    @After
    public void freshBackend() throws Exception {
        // Runs after every test here, since these tests add an account and ask for password resets
        // on the backend.
        Backend.restart();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void toastIs(Activity screen, int id) throws Exception {
        // Compares against the latest toast only, so an earlier match that a later toast replaced
        // never satisfies the wait.
        Wait.until(() -> screen.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Takes the list screen the app started for a result, taps the named row and hands the result back. */
    private static void choose(Activity from, Class<? extends Activity> cls, String name) throws Exception {
        Activity list = Wait.activity(cls);
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // Clicks every row whose toString equals the name, passing a null view. If no row matches,
        // nothing is clicked and whatever result the list already holds is handed back.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i).toString().equals(name)) rows.performItemClick(null, i, i);
        }
        // Delivers the list's result code and intent to the caller as the answer to the intent it
        // started, matched through the list's own starting intent.
        shadowOf(from).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Fills email, password and its repeat, then taps register. Tests call it with matching and
     * with differing passwords.
     */
    private static void register(Activity three, String email, String password, String repeat) {
        type(three, R.id.et_email, email);
        type(three, R.id.et_password, password);
        type(three, R.id.et_password_repeat, repeat);
        three.findViewById(R.id.btn_register).performClick();
    }

    @Test
    @Config(shadows = FilePictures.class)
    public void registerInThreeStepsThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        RegisterStepOneActivity one = Wait.activity(RegisterStepOneActivity.class);
        // Tapping confirm before a name is typed must only raise the enter_name_and_surname toast.
        one.findViewById(R.id.btn_confirm).performClick();
        toastIs(one, R.string.enter_name_and_surname);
        type(one, R.id.et_name, "Zoe");
        type(one, R.id.et_surname, "Adams");
        one.findViewById(R.id.rbtn_female).performClick();

        Spinner birthDate = (Spinner) one.findViewById(R.id.spinner_birth_date);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at (0,0), with down and event time both t, is enough for the spinner
        // to react; the wait below shows that it opens a date picker dialog.
        birthDate.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the spinner should then show
        // "14.03.1995".
        picker.updateDate(1995, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "14.03.1995".equals(birthDate.getSelectedItem()));

        // The avatar: a picture chosen in the gallery, then cropped; both screens answer with results.
        one.findViewById(R.id.img_avatar).performClick();
        // Item 1 of the avatar dialog leads to a gallery pick. Item 0 leads to the camera, as the
        // recreation test shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(one).getNextStartedActivityForResult().intent;
        File picture = new File(one.getCacheDir(), "picture.png");
        // Writes a real 8x8 RGB PNG into the cache, so the screen gets a file that exists.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Answers the gallery pick with the file's Uri. The screen must then start a crop whose
        // data is that same Uri, as checked next.
        shadowOf(one).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(one).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picture), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Moves the picture to the path the crop was told to write to, as a crop tool would,
        // before the crop result is returned.
        assertTrue(picture.renameTo(new File(cropped.getPath())));
        shadowOf(one).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        one.findViewById(R.id.btn_confirm).performClick();

        // Countries and cities are synced as the second step opens.
        RegisterStepTwoActivity two = Wait.activity(RegisterStepTwoActivity.class);
        // The second step shows the literal toast "cities loaded" once the sync is done. Tapping
        // city before a country must be refused.
        Wait.until(() -> "cities loaded".equals(ShadowToast.getTextOfLatestToast()));
        two.findViewById(R.id.tv_city).performClick();
        toastIs(two, R.string.first_select_country);
        two.findViewById(R.id.tv_country).performClick();
        choose(two, CountriesListActivity.class, "Kazakhstan");
        two.findViewById(R.id.tv_city).performClick();
        choose(two, CitiesListActivity.class, "Astana");
        two.findViewById(R.id.btn_confirm).performClick();

        RegisterStepThreeActivity three = Wait.activity(RegisterStepThreeActivity.class);
        register(three, "zoe@example.com", "secret7", "secret7");
        // The success dialog comes from the support library's AlertDialog, so its own class is
        // waited for and its positive button tapped.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LoginActivity again = Wait.activity(LoginActivity.class);
        type(again, R.id.et_email, "zoe@example.com");
        type(again, R.id.et_password, "secret7");
        again.findViewById(R.id.btn_login).performClick();
        // Logging in with the new account must reach the data load. The stored person then carries
        // every value entered: gender 2 for the female button, the birth date, the city and a
        // non-empty avatar name.
        Wait.startedIntent(LoadDataActivity.class);
        Person zoe = Person.getLoggedInPerson(DBHelper.getHelper());
        assertEquals("Zoe Adams 2 1995-03-14 Astana", zoe.getName() + " " + zoe.getSurname() + " " + zoe.getGender()
                + " " + zoe.getBirthDate().toString("yyyy-MM-dd") + " " + zoe.getCity().getName());
        assertFalse(zoe.getAvatarName().isEmpty());
    }

    @Test
    public void birthDateLeftUntouchedGoesOnAsNotSpecified() throws Exception {
        RegisterStepOneActivity one = Robolectric.buildActivity(RegisterStepOneActivity.class).setup().get();
        // With no date picked, the spinner shows the not_specified string. Confirming without a
        // gender or date still moves on, with no birth_date extra.
        assertEquals(one.getString(R.string.not_specified), ((Spinner) one.findViewById(R.id.spinner_birth_date)).getSelectedItem());
        type(one, R.id.et_name, "Zoe");
        type(one, R.id.et_surname, "Adams");
        one.findViewById(R.id.btn_confirm).performClick();
        assertNull(Wait.startedIntent(RegisterStepTwoActivity.class).getSerializableExtra("birth_date"));
    }

    @Test
    public void photoTakenWhileTheFirstStepWasRecreatedGoesToTheCrop() throws Exception {
        kz.obrilia.app.MediaScanner.install();
        ActivityController<RegisterStepOneActivity> one = Robolectric.buildActivity(RegisterStepOneActivity.class).setup();
        one.get().findViewById(R.id.img_avatar).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(one.get()).getNextStartedActivityForResult();
        // The activity is recreated between starting the camera and getting its answer. The new
        // instance gets the result with null data and must still start the crop on the camera's
        // EXTRA_OUTPUT Uri.
        one.recreate();
        shadowOf(one.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(one.get()).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void differingPasswordsSendNothingAndATakenEmailIsRefused() throws Exception {
        // Step three is started directly with name, surname and city_id 1, skipping the first two
        // steps.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterStepThreeActivity.class)
                .putExtra("name", "Al").putExtra("surname", "Ice").putExtra("city_id", 1L);
        RegisterStepThreeActivity three = Robolectric.buildActivity(RegisterStepThreeActivity.class, intent).setup().get();
        // Differing passwords give the passwords_not_equals toast. The matching retry uses alice,
        // whose email the backend already knows, so it is refused as taken.
        register(three, "alice@example.com", "secret1", "secret2");
        toastIs(three, R.string.passwords_not_equals);
        register(three, "alice@example.com", "secret9", "secret9");
        toastIs(three, R.string.email_already_registered);
    }

    @Test
    public void restorePasswordTellsAnUnknownEmailFromAKnownOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_restore_password).performClick();
        RestorePasswordActivity restore = Wait.activity(RestorePasswordActivity.class);
        // An unknown email and a known one must get different toasts.
        type(restore, R.id.et_email, "nobody@example.com");
        restore.findViewById(R.id.btn_send_email).performClick();
        toastIs(restore, R.string.email_not_found);
        type(restore, R.id.et_email, "bob@example.com");
        restore.findViewById(R.id.btn_send_email).performClick();
        toastIs(restore, R.string.password_reset_email_sent);
    }
}
