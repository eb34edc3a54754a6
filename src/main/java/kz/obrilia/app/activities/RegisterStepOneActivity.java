/*
 * Collects the first registration step (name, surname, gender, optional birth date and optional
 * avatar) and hands it to step two, together with the nearest city found from the device location.
 * The avatar comes from the camera or the gallery and always goes through a square crop into a
 * cache file, whose path is kept in imagePath. The birth date is held as the only text item of the
 * spinner: onBirthDateSelected writes it, and onClick parses it back with the same pattern. When a
 * location provider is on at creation, a Play services client connects in onStart, takes the first
 * fix, disconnects and resolves the city on a background thread.
 */
package kz.obrilia.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.PersonProfileEditFragment;
import kz.obrilia.app.interfaces.BirthDateInterface;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class RegisterStepOneActivity extends GenericActivity implements
        View.OnClickListener, BirthDateInterface, GoogleApiClient.ConnectionCallbacks, LocationListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Camera request code. The gallery and crop steps use Crop's own REQUEST_PICK and REQUEST_CROP
     * codes, so this value must not collide with either in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    @InjectView(R.id.img_avatar)
    CircleImageView imgAvatar;

    @InjectView(R.id.et_name)
    EditText etName;

    @InjectView(R.id.et_surname)
    EditText etSurname;

    @InjectView(R.id.rg_gender)
    RadioGroup rgGender;

    @InjectView(R.id.spinner_birth_date)
    Spinner spinnerBirthDate;

    Button btnConfirm;

    /**
     * Path of the last cropped avatar, null until a crop completes, then passed unchanged to step
     * two.
     */
    String imagePath;

    /**
     * File the camera writes its picture into. onActivityResult reads the picture from here, not
     * from the result intent, so it is kept across recreation.
     */
    File mPhotoFile;

    /**
     * Stays null when neither GPS nor network location was enabled at creation, which is why
     * onStart and onStop test it.
     */
    private GoogleApiClient mGoogleApiClient;

    private Location mLocation;

    private void initDebugValues() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // Restores the camera target, so a result delivered after the activity was recreated can
        // still be cropped.
        if (savedInstanceState != null) {
            mPhotoFile = (File) savedInstanceState.getSerializable("photo_file");
        }

        /**
         * Get the user's location
         */
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the provider state at creation counts; turning a provider on later has no effect
        // until the activity is created again.
        boolean enabled = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER) || service
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (enabled) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // The confirm button is looked up by hand rather than injected.
        btnConfirm = (Button) findViewById(R.id.btn_confirm);

        imgAvatar.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        // Returning true consumes every touch, so the spinner's own dropdown never opens. The date
        // dialog opens once, on finger release, and always starts from today rather than from the
        // shown date.
        spinnerBirthDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePickerDialog(DateTime.now());
                }
                return true;
            }
        });

        spinnerBirthDate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // The D-pad centre key opens the same dialog; every other key is left to the
                // spinner.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    showDatePickerDialog(DateTime.now());
                    result = true;
                }
                return result;
            }
        });

        // Seeds the spinner with the not-specified item, so getSelectedItem in onClick has a value
        // before any date is picked.
        onBirthDateSelected(null);

        initDebugValues();

        setToolbarTitle(R.string.tell_about_yourself);
        setToolbarType(ToolbarType.TRANSPARENT);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_register_step_one;
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, RegisterStepOneActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar:
                selectImage();
                break;
            case R.id.btn_confirm:
                String name = etName.getText().toString().trim();
                String surname = etSurname.getText().toString().trim();
                // Name and surname are trimmed and both are required. Gender, birth date, avatar
                // and city are optional and may go on as unset or null.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(surname)) {
                    String birthDateValue = spinnerBirthDate
                            .getSelectedItem().toString();
                    DateTime birthDate = null;
                    // The single spinner item is either the not-specified label or a dd.MM.yyyy
                    // string from onBirthDateSelected; for example, 05.03.1990 parses to 5 March
                    // 1990 at midnight in the default zone.
                    if (!birthDateValue
                            .equals(getString(R.string.not_specified))) {
                        birthDate = DateTimeFormat.forPattern(
                                "dd.MM.yyyy")
                                .parseDateTime(birthDateValue);
                    }

                    // With no radio button checked the id is -1, which matches neither case, so
                    // gender stays unset.
                    int gender = Person.GENDER_NOT_SET;
                    switch (rgGender.getCheckedRadioButtonId()) {
                        case (R.id.rbtn_male):
                            gender = Person.GENDER_MALE;
                            break;
                        case (R.id.rbtn_female):
                            gender = Person.GENDER_FEMALE;
                            break;
                        default:
                            break;
                    }
                    // mNearestCity holds whatever the background lookup has produced so far: null
                    // if location is off or the fix has not arrived yet.
                    RegisterStepTwoActivity.start(this, name,
                            surname, imagePath, gender, birthDate, mNearestCity);
                } else {
                    showToast(R.string.enter_name_and_surname);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are skipped, so backing out of the camera or the crop leaves the
        // previous avatar in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // The camera wrote into mPhotoFile through EXTRA_OUTPUT, so the crop starts
                    // from that file rather than from data.
                    beginCrop(Uri.fromFile(mPhotoFile));
                    break;
                case Crop.REQUEST_PICK:
                    beginCrop(data.getData());
                    break;
                case Crop.REQUEST_CROP:
                    Uri uri = Crop.getOutput(data);
                    imagePath = uri.getPath();
                    // Every crop writes the same cropped.jpg, so the new URI equals the current
                    // one. Clearing it first forces the view to reload the new pixels instead of
                    // skipping an unchanged URI.
                    imgAvatar.setImageURI(null);
                    imgAvatar.setImageURI(uri);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this screen; its result needs the file it was given.
        outState.putSerializable("photo_file", mPhotoFile);
    }

    private void beginCrop(Uri source) {
        // A single fixed cache file: each crop overwrites the previous one, and imagePath points
        // at it.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        Crop.of(source, destination).asSquare().start(this);
    }

    public void showDatePickerDialog(DateTime birthDate) {
        DialogFragment newFragment = PersonProfileEditFragment.DatePickerFragment.newInstance(birthDate);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void selectImage() {
        final CharSequence[] options = {getString(R.string.take_photo),
                getString(R.string.choose_picture)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_photo));
        builder.setCancelable(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The two choices are told apart by their label text, so the two labels must
                // differ.
                if (options[item].equals(getString(R.string.take_photo))) {
                    Intent takePictureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);

                    try {
                        mPhotoFile = PersonProfileEditFragment.createImageFile();
                    } catch (IOException ex) {
                        showToast(R.string.avatar_not_updated);
                    }

                    // The camera starts only when a target file exists, since the
                    // REQUEST_TAKE_PHOTO branch crops from that file.
                    if (mPhotoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(mPhotoFile));
                        // Asks the camera app for portrait orientation through an extra whose name
                        // is given as a plain string.
                        takePictureIntent
                                .putExtra(
                                        "android.intent.extra.screenOrientation",
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        startActivityForResult(takePictureIntent,
                                REQUEST_TAKE_PHOTO);
                    }

                } else if (options[item]
                        .equals(getString(R.string.choose_picture))) {
                    // Crop.pickImage opens the gallery with Crop.REQUEST_PICK, and
                    // onActivityResult hands that result to beginCrop.
                    Crop.pickImage(RegisterStepOneActivity.this);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onBirthDateSelected(DateTime dateTime) {
        // Uses the same dd.MM.yyyy pattern that onClick parses; null gives the not-specified
        // label.
        String selected = dateTime != null ? dateTime
                .toString("dd.MM.yyyy") : getString(R.string.not_specified);
        // A fresh one-item adapter replaces the old one each time, so the spinner only ever holds
        // the current choice.
        SpinnerAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, new ArrayList<String>() {
            {
                add(selected);
            }
        });
        spinnerBirthDate.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is connected only while the screen is visible, and onStop disconnects it
        // before calling super.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Asks for high-accuracy updates every 1000 ms, though only the first fix is used.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private City mNearestCity;

    @Override
    public void onLocationChanged(Location location) {
        // The guard ignores a fix that arrives after disconnect. On the first fix, updates are
        // removed and this activity's callbacks unregistered, so a later connect in onStart no
        // longer reaches onConnected. The city is therefore looked up only once.
        if (mGoogleApiClient.isConnected()) {
            mLocation = location;
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.disconnect();
            new FindNearestCityAsyncTask().execute(mLocation);
        }
    }

    private class FindNearestCityAsyncTask extends
            AsyncTask<Location, Void, City> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(City nearestCity) {
            // A null result leaves any earlier city in place.
            if (nearestCity != null) {
                mNearestCity = nearestCity;
            }
        }

        @Override
        protected City doInBackground(Location... params) {
            // Reads every stored city through mDbHelper and picks the one nearest to the mLocation
            // field, which onLocationChanged set just before execute.
            return City.getNearestCity(City.getAll(mDbHelper), mLocation);
        }

    }
}
