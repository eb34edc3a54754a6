/*
 * Lets the logged-in person edit their profile and avatar. onCreateView fills the form from the
 * person stored in the local database. The city is chosen in another activity, the birth date in a
 * child date dialog, and the avatar comes from the camera or gallery through a square crop. On the
 * save menu action the avatar is uploaded first when a cropped image exists, then the profile
 * fields go out in a PUT. The server's reply is saved to the local database and the host activity
 * is notified. State shared across these steps lives in mPerson, imagePath and mPhotoFile, and the
 * gender selection decides the marital status list.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.SelectCountryAndCityActivity;
import kz.obrilia.app.interfaces.BirthDateInterface;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonProfileEditFragment extends GenericFragment implements BirthDateInterface {

    /**
     * These fields are set by the view injector in onCreateView and set back to null in
     * onDestroyView, so they are valid only while the view exists.
     */
    @InjectView(R.id.et_name)EditText etName;
    @InjectView(R.id.et_surname)EditText etSurname;
    @InjectView(R.id.et_hobby)EditText etHobby;
    @InjectView(R.id.et_about)EditText etAboutSelf;
    @InjectView(R.id.rg_gender)RadioGroup rgGender;
    @InjectView(R.id.img_avatar)ImageView imgAvatar;
    @InjectView(R.id.spinner_birth_date)Spinner spinnerBirthDate;
    @InjectView(R.id.spinner_marital)Spinner spinnerMaritalStatus;
    @InjectView(R.id.tv_city)TextView tvCity;

    /* key to save the birth date selected to a bundle */
    private static String KEY_BIRTH_DATE = "key_birth_date";
    /* key to save the camera's photo file to a bundle */
    private static final String KEY_PHOTO_FILE = "key_photo_file";

    /**
     * The host activity must implement this; onAttach casts it, and it is told after a successful
     * save or avatar deletion.
     */
    public interface OnProfileChangedListener {
        public void onProfileChanged();
    }

    private OnProfileChangedListener mListener;

    public PersonProfileEditFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments because all data is read from the local database in onCreateView.
     */
    public static PersonProfileEditFragment newInstance() {
        PersonProfileEditFragment fragment = new PersonProfileEditFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may be open when this fragment is recreated, and its result needs the file.
        if (savedInstanceState != null) {
            mPhotoFile = (File) savedInstanceState.getSerializable(KEY_PHOTO_FILE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mPhotoFile may be null here; null is then stored and restored by onCreate.
        outState.putSerializable(KEY_PHOTO_FILE, mPhotoFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        // Must run before any injected field is used below.
        ButterKnife.inject(this, view);

        // Makes onCreateOptionsMenu supply the save action.
        setHasOptionsMenu(true);

        // Rebuilds the marital list on every gender change; rbtn_none or any other id maps to
        // GENDER_NOT_SET.
        rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int gender = Person.GENDER_NOT_SET;
                if (checkedId == R.id.rbtn_male) {
                    gender = Person.GENDER_MALE;
                } else if (checkedId == R.id.rbtn_female) {
                    gender = Person.GENDER_FEMALE;
                }
                setMaritalSpinnerContent(gender);
            }
        });
        // On Touch of marital status spinner, check if the gender is selected
        // A user must select a gender before specifying marital status
        spinnerMaritalStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A one-item adapter is how setMaritalSpinnerContent treats the unspecified-gender
                // list, so the release is consumed and a hint is shown instead of opening the
                // dropdown.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP
                        && spinnerMaritalStatus.getAdapter().getCount() == 1) {
                    showToast(R.string.first_select_gender);
                    return true;
                }
                return false;
            }
        });

        // handle touch events on date spinner
        spinnerBirthDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The spinner only displays the date, so every touch is consumed and the dialog
                // opens on release. It starts from mPerson's stored date, which changes only after
                // a successful save.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // open the date picker to select the date
                    showDatePickerDialog(mPerson.getBirthDate());
                }
                return true;
            }
        });

        // handle keyboard enter event on birth date spinner
        spinnerBirthDate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The D-pad center key opens the same dialog for keyboard users, and other keys
                // fall through to the spinner.
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    showDatePickerDialog(mPerson.getBirthDate());
                    return true;
                }
                return false;
            }
        });

        // get logged in person
        mPerson = Person.getLoggedInPerson(mDbHelper);
        // load the avatar
        Picasso.with(getActivity()).load(mPerson.getAvatarUrl()).placeholder(R.drawable.blank_transparent).into(imgAvatar);
        // set text for name and surname
        etName.setText(mPerson.getName());
        etSurname.setText(mPerson.getSurname());
        etAboutSelf.setText(mPerson.getAboutSelf());
        etHobby.setText(mPerson.getHobby());
        City city = mPerson.getCity();
        // Leaves the layout's text in place when the person has no city.
        setCountryAndCityText(city);
        // set the gender for person
        int checkedButtonId = R.id.rbtn_none;
        if(mPerson.getGender() == Person.GENDER_MALE) {
            checkedButtonId = R.id.rbtn_male;
        } else if(mPerson.getGender() == Person.GENDER_FEMALE) {
            checkedButtonId = R.id.rbtn_female;
        }
        // RadioGroup.check notifies its listener only when the checked id changes, so the explicit
        // call on the next line makes sure the marital spinner gets its list either way.
        rgGender.check(checkedButtonId);
        setMaritalSpinnerContent(mPerson.getGender());
        // set birth date
        onBirthDateSelected(mPerson.getBirthDate());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Notifies the listener that the profile was changed
     */
    public void notifyProfileChanged() {
        if(mListener != null) {
            mListener.onProfileChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement OnProfileChangedListener, the cast fails and
            // attaching throws ClassCastException.
            mListener = (OnProfileChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener makes notifyProfileChanged a no-op after detach.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added earlier, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_profile_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Starts the asynchronous save; the result returns later through the request
                // handlers.
                updateProfile();
                hideKeyboard(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // The camera wrote into mPhotoFile through EXTRA_OUTPUT, which is why the file
                    // is kept in the saved state across recreation.
                    beginCrop(Uri.fromFile(mPhotoFile));
                    break;
                case REQUEST_SELECT_COUNTRY_AND_CITY:
                    // Uses -1 when the extra is missing; the form and model change only when a
                    // city is found.
                    long cityId = data.getLongExtra(SelectCountryAndCityFragment.KEY_CITY_ID, -1L);
                    City city = City.getById(mDbHelper, cityId);
                    if(city != null) {
                        setCountryAndCityText(city);
                        // The city is set only on the local model here and is sent to the server
                        // as city_id in the profile PUT.
                        mPerson.setCity(city);
                    }
                    break;
                case Crop.REQUEST_PICK:
                    // A gallery pick goes through the same crop step as a camera photo.
                    beginCrop(data.getData());
                    break;
                case Crop.REQUEST_CROP:
                    try {
                        Uri croppedImage = Crop.getOutput(data);
                        // Once imagePath is set, the next save uploads this file before the
                        // profile fields; the decoded bitmap is used only for the preview.
                        imagePath = croppedImage.getPath();
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(croppedImage);
                        mAvatarBitmap = BitmapFactory.decodeStream(inputStream);
                        imgAvatar.setImageBitmap(mAvatarBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void beginCrop(Uri source) {
        // The destination always has the same cache file name, so each crop overwrites the last
        // one. Passing this fragment makes the result come back to its onActivityResult as
        // Crop.REQUEST_CROP.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped.jpg"));
        Crop.of(source, destination).asSquare().start(getActivity(), this);
    }

    @Override
    public String getToolbarTitle(Context context) {
        return getString(R.string.edit_profile);
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }



    /**
     * Reads the form, turns the birth date text back into a DateTime, and maps the checked radio
     * button to a gender. It then either sends the profile directly or uploads the avatar first.
     * The progress dialog shown here is dismissed in the request paths below.
     */
    private void updateProfile() {
        showProgressDialog(R.string.loading);

        final String name = etName.getText().toString().trim();
        final String surname = etSurname.getText().toString().trim();
        final String hobby = etHobby.getText().toString().trim();
        final String about = etAboutSelf.getText().toString().trim();
        DateTime birthDate;
        // The spinner holds the single string set by onBirthDateSelected: either the not-specified
        // text or a dd.MM.yyyy date. For example, "05.03.1990" parses to 5 March 1990 at midnight.
        String date = spinnerBirthDate.getSelectedItem().toString();
        if(date.equals(getString(R.string.not_specified))) {
            birthDate = null;
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
            birthDate = formatter.parseDateTime(date);
        }
        // This final copy exists because the anonymous handlers below can capture only final
        // locals.
        final DateTime time = birthDate;

        final int gender;
        int g = Person.GENDER_NOT_SET;
        // Marital status is sent as the spinner position, an index into whichever gender list is
        // currently shown.
        final int marital = spinnerMaritalStatus.getSelectedItemPosition();

        // An unchecked group returns -1, which matches no case and keeps GENDER_NOT_SET.
        switch (rgGender.getCheckedRadioButtonId()) {
            case R.id.rbtn_male:
                g = Person.GENDER_MALE;
                break;
            case R.id.rbtn_female:
                g = Person.GENDER_FEMALE;
                break;
            case R.id.rbtn_none:
                g = Person.GENDER_NOT_SET;
                break;
        }
        gender = g;

        // if no new avatar was selected, update only the profile fields
        if(TextUtils.isEmpty(imagePath)) {
            updateProfile(name, surname, about, hobby, gender, marital, birthDate);
        } else {
            String url = String.format(getString(R.string.api_post_avatar), mPerson.getServerId());
            RequestParams params = new RequestParams();
            try {
                // If the file is missing, the exception is printed and the request is still
                // posted.
                params.put("avatar", new File(imagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            TotalStepRestClient.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // if the avatar was succesfully uploaded, update the profile
                    updateProfile(name, surname, about, hobby, gender, marital, time);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Status 0 means no response was received: the user is told and the profile
                    // fields are not sent. For 500 and other codes a toast is shown and the fields
                    // are sent anyway. For 404 the fields are sent and the dialog is closed at
                    // once while that request is still running.
                    switch (statusCode) {
                        case 0: // internet connection
                            showToast(R.string.no_internet_connection);
                            dismissProgressDialog();
                            break;
                        case 500: // server error
                        default: // any other refusal of the avatar
                            showToast(R.string.avatar_not_updated);
                            // update the other fields anyway
                            updateProfile(name, surname, about, hobby, gender, marital, time);
                            break;
                        case 404:
                            updateProfile(name, surname, about, hobby, gender, marital, time);
                            dismissProgressDialog();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Updates the profile of user by sending request to the server
     * @param name name of user to be saved
     * @param surname surname of user to be saved
     */
    private void updateProfile(final String name, final String surname, final String aboutMe,
                               final String hobby,
                               final int gender, final int marital, final DateTime birthDate) {
        // Name and surname are required after trimming; if either is empty, nothing is sent, the
        // dialog closes and the user is asked for both.
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(surname)) {
            String url = String.format(getString(R.string.api_get_profile), mPerson.getServerId());
            RequestParams params = new RequestParams();
            params.add("name", name);
            params.add("surname", surname);
            params.add("marital", String.valueOf(marital));
            params.add("gender", String.valueOf(gender));
            params.add("about", aboutMe);
            params.add("hobby", hobby);
            // Sends the city's server id, or a null value when the person has no city.
            params.add("city_id", mPerson.getCity() == null ? null : String.valueOf(mPerson.getCity().getServerId()));
            String birthDateString = null;
            if(birthDate != null) {
                // The server takes yyyy-MM-dd, so a date shown as 05.03.1990 is sent as
                // 1990-03-05; with no date a null value is sent.
                birthDateString = birthDate.toString("yyyy-MM-dd");
            }
            params.add("birth_date", birthDateString);
            TotalStepRestClient.put(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    dismissProgressDialog();

                    // Decodes the body with the platform's default charset.
                    String response = new String(responseBody);
                    try {
                        // The server's reply, not the form, is copied into mPerson. The avatar
                        // name is taken so that an upload or change is reflected, while the city
                        // stays as chosen locally.
                        Person person = Person.fromJsonObjectDetailed(new JSONObject(response));
                        // save values to ui model
                        mPerson.setName(person.getName());
                        mPerson.setSurname(person.getSurname());
                        // update the avatar name in case it was changed or uploaded
                        mPerson.setAvatarName(person.getAvatarName());
                        mPerson.setAboutSelf(person.getAboutSelf());
                        mPerson.setHobby(person.getHobby());
                        mPerson.setGender(person.getGender());
                        mPerson.setMaritalStatus(person.getMaritalStatus());
                        mPerson.setBirthDate(person.getBirthDate());
                        // IMPORTANT save the person
                        mPerson = Person.createOrUpdate(mDbHelper, mPerson);

                        notifyProfileChanged();
                        // close the fragment if it is displayed by now
                        if (isResumed()) {
                            getActivity().onBackPressed();
                        }
                    } catch (JSONException e) {
                        // On a parse failure the dialog is already closed and nothing is saved
                        // locally.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only status 0 gets a message; all other failures just close the dialog.
                    switch (statusCode) {
                        case 0:
                            showToast(R.string.no_internet_connection);
                            break;
                    }
                    dismissProgressDialog();
                }
            });
        } else {
            dismissProgressDialog();
            showToast(R.string.enter_name_and_surname);
        }
    }

    private void deleteAvatar() {
        // Both callbacks may arrive after the user has left, so each one first checks isAdded.
        Person.deleteAvatar(getActivity(), mDbHelper, mPerson, new Person.AvatarDeleteListener() {

            @Override
            public void onFinish() {
                // The user may have left the screen meanwhile, and its views are gone.
                if (!isAdded()) return;
                showToast(R.string.avatar_deleted);
                // Shows the same blank placeholder that Picasso uses while loading.
                imgAvatar.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.blank_transparent, null));
                notifyProfileChanged();
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                if (!isAdded()) return;
                showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, error));
            }
        });
    }

    @OnClick(R.id.city_view)
    public void selectCity() {
        Intent intent = new Intent(getActivity(), SelectCountryAndCityActivity.class);
        // Passes the city's local id, or -1 when none is set; the chosen city comes back under
        // REQUEST_SELECT_COUNTRY_AND_CITY.
        intent.putExtra(SelectCountryAndCityFragment.KEY_CITY_ID, mPerson.getCity() == null ? -1L : mPerson.getCity().getId());
        startActivityForResult(intent, REQUEST_SELECT_COUNTRY_AND_CITY);
    }

    /**
     * Called in response to avatar view click
     */
    @OnClick(R.id.img_avatar)
    public void selectImage() {
        final CharSequence[] options;
        // The delete option is offered only when the person has an avatar name.
        if(TextUtils.isEmpty(mPerson.getAvatarName())) {
            options = new CharSequence[2];
            options[0] = getString(R.string.take_photo);
            options[1] = getString(R.string.choose_picture);
        } else {
            options = new CharSequence[3];
            options[0] = getString(R.string.take_photo);
            options[1] = getString(R.string.choose_picture);
            options[2] = getString(R.string.delete_avatar);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_photo));
        builder.setCancelable(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is dispatched by comparing the clicked label with each resource
                // string, so it works for both the two-item and three-item lists.
                if (options[item].equals(getString(R.string.take_photo))) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Create the File where the photo should go
                    try {
                        mPhotoFile = createImageFile();
                    } catch (IOException ex) {

                    }
                    // Continue only if the File was successfully created
                    if (mPhotoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(mPhotoFile));
                        // Asks the camera app for portrait orientation.
                        takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } else if (options[item].equals(getString(R.string.choose_picture))) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    // The picked image returns under Crop.REQUEST_PICK, so onActivityResult sends
                    // it on to the crop step.
                    startActivityForResult(intent, Crop.REQUEST_PICK);
                } else if(options[item].equals(getString(R.string.delete_avatar))) {
                    deleteAvatar();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates a new file in the public Pictures directory, named JPEG_ plus a yyyyMMdd_HHmmss
     * timestamp in the default locale, then a part generated by createTempFile, then .jpg. mkdir
     * creates only the last directory level, and its result is not checked.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!path.exists()) {
            path.mkdir();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                path      /* directory */
        );
        return image;
    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Returns true only for MEDIA_MOUNTED, so read-only or absent storage gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Saves the bitmap to the file as JPEG */
    public static void saveFile(File sourceImagFilePath, Bitmap bmp) {

        // With a null file or bitmap nothing is written.
        if (sourceImagFilePath == null || bmp==null) {
            return;
        }
        try {

            FileOutputStream out = new FileOutputStream(sourceImagFilePath);
            // Writes JPEG at quality 75 out of 100; any exception is printed and not passed on.
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCountryAndCityText(City city) {
        if(city != null) {
            // Shows the text as "City, Country"; a null city leaves the previous text in place.
            tvCity.setText(String.format("%s, %s", city.getName(), city.getCountry().getName()));
        }
    }

    /**
     * Shows a date picker dialog with date initially set to specified value
     */
    public void showDatePickerDialog(DateTime birthDate) {
        DialogFragment newFragment = DatePickerFragment.newInstance(birthDate);
        // Showing it with the child fragment manager makes this fragment the dialog's parent, so
        // onBirthDateSelected here receives the result.
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    /**
     * Sets marital status content based on gender
     * @param gender gender to determine the marital status content
     */
    private void setMaritalSpinnerContent(int gender) {
        // Each of the three gender constants picks its own string array of marital statuses.
        int arrayIdForGender = 0;
        switch (gender) {
            case Person.GENDER_NOT_SET:
                arrayIdForGender = R.array.array_marital_statuses_unspecified;
                break;
            case Person.GENDER_MALE:
                arrayIdForGender = R.array.array_marital_statuses_male;
                break;
            case Person.GENDER_FEMALE:
                arrayIdForGender = R.array.array_marital_statuses_female;
                break;
        }
        // The position is read before the adapter is swapped so that the user's earlier pick
        // survives a gender change. For example, index 2 chosen under male stays index 2 under
        // female. Before any adapter exists the position is -1, and the stored status is used
        // instead.
        int oldSelectionPosition = spinnerMaritalStatus.getSelectedItemPosition();
        // set the adapter in for marital status
        spinnerMaritalStatus.setAdapter(ArrayAdapter.createFromResource(getActivity(),
                arrayIdForGender, android.R.layout.simple_spinner_dropdown_item));
        //set selection to person's marital status, which is now valid to gender or one user selected
        int position = oldSelectionPosition == -1 ? mPerson.getMaritalStatus() : oldSelectionPosition;
        // if no gender is selected, then set selection to 0
        int selection = spinnerMaritalStatus.getAdapter().getCount() == 1 ? 0 : position;
        spinnerMaritalStatus.setSelection(selection);
    }

    /**
     * Date picker fragment
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The birth date initially selected. Can be null if not any.
         */
        DateTime mDate;
        BirthDateInterface listener;

        // method to create instance of DatePickerFragment with a date selected
        public static DatePickerFragment newInstance(DateTime birthDate) {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();
            // A null date is stored as a null value, so onCreateDialog finds the key, gets null
            // and falls back to today.
            args.putSerializable(KEY_BIRTH_DATE, birthDate);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if(args != null) {
                if(args.containsKey(KEY_BIRTH_DATE)) {
                    mDate = (DateTime) args.getSerializable(KEY_BIRTH_DATE);
                }
            }
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = mDate != null ? mDate.getYear() : c.get(Calendar.YEAR);
            // Joda months run from 1 to 12 and Calendar months from 0 to 11; March is 3 in Joda
            // and 2 for the dialog, and onDateSet adds the 1 back.
            int month = mDate != null ? mDate.getMonthOfYear() - 1 : c.get(Calendar.MONTH);
            int day = mDate != null ? mDate.getDayOfMonth() : c.get(Calendar.DAY_OF_MONTH);

            // determine which is the activity or fragment to call back.
            if(getParentFragment() != null) {
                // The listener is resolved on every dialog creation, so after recreation it points
                // to the current parent; the cast throws if the parent lacks the interface.
                listener = (BirthDateInterface)getParentFragment();
            } else {
                listener = (BirthDateInterface)getActivity();
            }
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // Hides the calendar view so only the date spinners are shown.
            dialog.getDatePicker().setCalendarViewShown(false);
            // user cannot choose AFTER TODAY's date
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, final int day) {
            // Builds the date at midnight in the default time zone from the dialog's 0-based
            // month.
            listener.onBirthDateSelected(new DateTime(year, month + 1, day, 0, 0));
        }
    }

    @Override
    public void onBirthDateSelected(final DateTime dateTime) {
        // Replaces the adapter with a one-item list holding only this text, which updateProfile
        // later parses back; mPerson is not changed here.
        final String text = dateTime == null ? getString(R.string.not_specified) : dateTime.toString("dd.MM.yyyy");
        spinnerBirthDate.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>() {{add(text);}}));
    }

    /**
     * Loaded in onCreateView and replaced by the saved copy after each successful save.
     */
    Person mPerson;
    /**
     * The path of the cropped image; while it is non-empty, each save uploads the avatar first.
     */
    String imagePath;
    /**
     * The camera's output file, kept in the saved state so the crop can still find it after the
     * fragment is recreated.
     */
    File mPhotoFile;
    /**
     * Request codes that onActivityResult switches on, next to the crop library's own codes.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_SELECT_COUNTRY_AND_CITY = 10;
    Bitmap mAvatarBitmap;
}
