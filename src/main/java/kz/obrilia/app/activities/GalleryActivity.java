/*
 * Shows a swipeable full-screen pager of photos: a person's photos, that person's single main
 * avatar, or an album's photos, chosen by which extra the launching intent carries. onCreate
 * builds an ImageAdapter over that list, and the page-scroll listener keeps the toolbar title
 * equal to the photo being swiped. For the logged-in person's own avatar, the menu replaces it by
 * camera or picker, runs each result through a square crop and then uploads it. For an album with
 * a nonzero id, the menu renames or deletes the current photo through the photos API. The camera
 * file survives recreation in saved state, and setResult(RESULT_OK) tells the caller that data
 * changed.
 */
package kz.obrilia.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.ImageAdapter;
import kz.obrilia.app.fragments.EditTitleDialogFragment;
import kz.obrilia.app.fragments.PersonProfileEditFragment;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.TotalStepRestClient;
import kz.obrilia.app.view.HackyViewPager;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the edited title from EditTitleDialogFragment through onFinishEditDialog.
 */
public class GalleryActivity extends GenericActivity implements EditTitleDialogFragment.EditTitleDialogListener {
    /**
     * onActivityResult switches on this code and on the crop library's REQUEST_PICK and
     * REQUEST_CROP, so all three values must differ.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    public static String KEY_PERSON_ID = "key_person_id";
    public static String KEY_POSITION = "key_position";
    /**
     * Passed as KEY_POSITION to show only the main avatar instead of a photo list; it is never
     * used as a pager index.
     */
    public static final int MAIN_AVATAR_POSITION = -1;

    /**
     * The logged-in person, which need not be the person whose photos are shown; avatar changes
     * and the photo count are applied to it.
     */
    Person mPerson;
    /**
     * True when the shown person is authorized; it picks the avatar menu and decides whether the
     * adapter gets mPerson.
     */
    boolean mIsMyAvatar;
    /**
     * Set only when the activity is launched with an album; it stays null in person mode.
     */
    Album mAlbum;
    ImageAdapter mAdapter;
    /**
     * Camera output file, created just before the capture intent and read back when the camera
     * result arrives.
     */
    File mPhotoFile;
    HackyViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera file when the activity was recreated while the camera was open.
        if (savedInstanceState != null) {
            mPhotoFile = (File) savedInstanceState.getSerializable("photo_file");
        }
        // Loaded from the database whatever the intent holds, so avatar actions act on the
        // logged-in person.
        mPerson = Person.getLoggedInPerson(mDbHelper);
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        setToolbarType(ToolbarType.TRANSPARENT);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(KEY_PERSON_ID)) {
                long id = intent.getLongExtra(KEY_PERSON_ID, -1L);
                final int position = intent.getIntExtra(KEY_POSITION, 0);
                // getById's result is dereferenced at once, so the id must name a stored person.
                final Person person = Person.getById(mDbHelper, id);
                mIsMyAvatar = person.isAuthorized();
                List<Photo> photos;
                // For the main avatar, the pager gets a one-item list built from the avatar URL,
                // with id 0 and the current time.
                if (position == MAIN_AVATAR_POSITION) {
                    photos = new ArrayList<Photo>() {
                        {
                            add(new Photo(0, getString(R.string.avatar), person.getAvatarUrl(), DateTime.now(), null));
                        }
                    };
                } else {
                    photos = person.getPhotos();
                }
                // The adapter gets the person only for one's own avatar and gets null otherwise.
                mAdapter = new ImageAdapter(getLayoutInflater(), this, mIsMyAvatar ? mPerson : null, photos, mToolbar);
                mViewPager.setAdapter(mAdapter);

                // With position -1 the pager stays on its only page, 0.
                if (position != MAIN_AVATAR_POSITION) {
                    mViewPager.setCurrentItem(position);
                }
            } else if (intent.hasExtra("key_album")) {
                Album passedAlbum = (Album) intent.getSerializableExtra("key_album");
                // Prefers the stored copy of the album, matched by server id, and falls back to
                // the object passed in when none is stored.
                mAlbum = Album.getByServerId(mDbHelper, passedAlbum.getServerId());
                if (mAlbum == null) {
                    mAlbum = passedAlbum;
                }

                int position = intent.getIntExtra(KEY_POSITION, 0);
                mAdapter = new ImageAdapter(getLayoutInflater(), this, null, mAlbum.getPhotos(), mToolbar);
                mViewPager.setAdapter(mAdapter);

                // Skips setCurrentItem for an empty album.
                if (position != MAIN_AVATAR_POSITION && mAdapter.getCount() != 0) {
                    mViewPager.setCurrentItem(position);
                }
            }
        }

        // onPageScrolled fires during swipes, so the title changes while dragging and not only
        // once a page settles.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Photo photo = mAdapter.getItem(position);
                setToolbarTitle(photo.getTitle());
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Own avatar gets the avatar actions, an album with a nonzero id gets the title and remove
        // actions, and anything else gets no items.
        if (mIsMyAvatar) {
            inflater.inflate(R.menu.menu_avatar, menu);
        } else if (mAlbum != null && mAlbum.getId() != 0) {
            inflater.inflate(R.menu.menu_gallery, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_change_title:
                // This only opens the dialog; the new title arrives later in onFinishEditDialog,
                // which reads the current page again.
                final Photo photo = mAdapter.getItem(mViewPager.getCurrentItem());
                FragmentManager fm = getSupportFragmentManager();
                EditTitleDialogFragment editTitleDialogFragment = new EditTitleDialogFragment();
                Bundle args = new Bundle();
                args.putString(EditTitleDialogFragment.KEY_TITLE, photo.getTitle());
                editTitleDialogFragment.setArguments(args);
                editTitleDialogFragment.show(fm, "fragment_edit_name");
                break;
            case R.id.action_change_avatar:
                showChangeAvatarDialog();
                break;
            case R.id.action_remove_avatar:
                // On success the gallery closes with RESULT_OK; on error it stays open and shows a
                // localized toast.
                showProgressDialog(R.string.removing);
                Person.deleteAvatar(GalleryActivity.this, mDbHelper, mPerson, new Person.AvatarDeleteListener() {
                    @Override
                    public void onFinish() {
                        setResult(RESULT_OK);
                        dismissProgressDialog();
                        finish();
                    }

                    @Override
                    public void onError(int statusCode, Throwable throwable) {
                        dismissProgressDialog();
                        showToast(ConnectionErrorHandler.getLocalizedMessage(GalleryActivity.this, statusCode, throwable));
                    }
                });
                break;
            case R.id.action_remove:
                removePhoto(mViewPager.getCurrentItem());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showChangeAvatarDialog() {
        final CharSequence[] items;
        if (TextUtils.isEmpty(mPerson.getAvatarName())) {
            items = new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_picture)};
        } else {
            items = new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_picture)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_photo));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by its localized label text, not by index.
                if (items[item].equals(getString(R.string.take_photo))) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    try {
                        // If creation fails, a toast is shown and the camera starts only when
                        // mPhotoFile is non-null.
                        mPhotoFile = PersonProfileEditFragment.createImageFile();
                    } catch (IOException ex) {
                        // error occurred while creating the File
                        showToast(R.string.avatar_not_updated);
                    }

                    if (mPhotoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                        takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } else if (items[item].equals(getString(R.string.choose_picture))) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*");
                    // The picker result comes back under the crop library's pick code, so both
                    // sources end in the same crop step.
                    startActivityForResult(intent, Crop.REQUEST_PICK);
                }
            }
        });
        builder.show();
    }

    /**
     * Path of the last cropped image sent for upload.
     */
    String imagePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Cancelled results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // mPhotoFile may have come from saved state if the activity was recreated
                    // while the camera ran.
                    beginCrop(Uri.fromFile(mPhotoFile));
                    break;
                case Crop.REQUEST_PICK:
                    beginCrop(result.getData());
                    break;
                case Crop.REQUEST_CROP:
                    // The upload uses the path of the cropped file written by beginCrop.
                    Uri uri = Crop.getOutput(result);
                    imagePath = uri.getPath();

                    showProgressDialog(R.string.loading);
                    Person.postAvatar(this, mDbHelper, imagePath, new Person.AvatarUploadListener() {
                        @Override
                        public void onFinish(Person person) {
                            // The adapter is replaced by a one-item list for the new avatar URL,
                            // and setting it returns the pager to that page.
                            mPerson = person;
                            List<Photo> photos = new ArrayList<>();
                            photos.add(new Photo(0, getString(R.string.avatar), mPerson.getAvatarUrl(), DateTime.now(), null));
                            mAdapter = new ImageAdapter(getLayoutInflater(), GalleryActivity.this, mPerson, photos, mToolbar);
                            mViewPager.setAdapter(mAdapter);
                            setResult(RESULT_OK);
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(int statusCode, Throwable throwable) {
                            showToast(R.string.avatar_not_updated);
                            setResult(RESULT_CANCELED);
                            dismissProgressDialog();
                        }
                    });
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
        // Always the same cache file, so each crop overwrites the previous one.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        // start(this) delivers the crop result to onActivityResult under REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this);
    }

    /**
     * Deletes on the server first, then locally, and only then updates the count and the pager.
     */
    private void removePhoto(final int position) {
        showProgressDialog(R.string.removing);
        // Reads the current pager item, which is the page given as position when called from the
        // menu.
        final Photo photo = mAdapter.getItem(mViewPager.getCurrentItem());
        // The URL is the photos endpoint plus the server id; server id 42 gives the api_photos
        // string followed by "/42".
        final String url = String.format("%s/%d", getString(R.string.api_photos), photo.getServerId());
        TotalStepRestClient.delete(this, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                dismissProgressDialog();

                // Requires HTTP 204 and exactly one deleted local row; any other success status
                // changes nothing and shows no toast.
                if (statusCode == 204 && Photo.delete(mDbHelper, photo) == 1) {
                    // The logged-in person's photo count drops by one and is written back.
                    mPerson.setCountPhotos(mPerson.getCountPhotos() - 1);
                    Person.update(mDbHelper, mPerson);
                    mAdapter.removeItem(position);

                    // Removing the last photo closes the gallery with RESULT_OK.
                    if (mAdapter.getCount() == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        mAdapter.notifyDataSetChanged();
                        // A new adapter over mAlbum.getPhotos() replaces the old one, and setting
                        // an adapter resets the pager, so the page is set again below.
                        mAdapter = new ImageAdapter(getLayoutInflater(), GalleryActivity.this, null, mAlbum.getPhotos(), mToolbar);
                        mViewPager.setAdapter(mAdapter);
                        // Moves back one page only when the removed photo was the last one. With 3
                        // photos left, position 3 becomes 2 and position 2 stays 2.
                        mViewPager.setCurrentItem(position == mAdapter.getCount() ? position - 1 : position);
                    }

                    showToast(R.string.photo_deleted);
                    setResult(RESULT_OK);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                dismissProgressDialog();

                // Status 0 is reported as no connection, and any other failure gets the generic
                // not-deleted toast.
                if (statusCode == 0) {
                    showToast(R.string.no_internet_connection);
                } else {
                    showToast(R.string.photo_not_deleted);
                }
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_gallery;
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        // Sends the trimmed title by PUT, using the same URL form as removePhoto.
        final Photo photo = mAdapter.getItem(mViewPager.getCurrentItem());
        final String url = String.format("%s/%d", getString(R.string.api_photos), photo.getServerId());
        RequestParams params = new RequestParams();
        params.put("title", inputText.trim());
        TotalStepRestClient.put(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // On HTTP 200 the returned photo is parsed; the toolbar, the shown photo object
                // and the adapter change only if exactly one local row is updated.
                if (statusCode == 200) {
                    String response = new String(bytes);
                    Photo editedPhoto;
                    try {
                        JSONObject object = new JSONObject(response);
                        // Gets mAlbum, which is null in person mode.
                        editedPhoto = Photo.fromJson(object, mAlbum);

                        if (Photo.update(mDbHelper, editedPhoto) == 1) {
                            setToolbarTitle(editedPhoto.getTitle());
                            photo.setTitle(editedPhoto.getTitle());
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException ex) {
                        // A malformed body is only logged, and the title stays as it was.
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Other failures are silent.
                if (statusCode == 0) {
                    showToast(R.string.no_internet_connection);
                }
            }
        });
    }

    /**
     * Opens an album without expecting a result.
     */
    public static void start(Context context, Album album, int position) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("key_album", album);
        intent.putExtra(KEY_POSITION, position);
        context.startActivity(intent);
    }

    /**
     * The result goes to the fragment under PhotosGridFragment's REQUEST_OPEN_GALLERY code, with
     * RESULT_OK meaning the photos changed.
     */
    public static void startForResult(Fragment fragment, Album album, int position) {
        Intent intent = new Intent(fragment.getActivity(), GalleryActivity.class);
        intent.putExtra("key_album", album);
        intent.putExtra(KEY_POSITION, position);
        fragment.startActivityForResult(intent, PhotosGridActivity.PhotosGridFragment.REQUEST_OPEN_GALLERY);
    }
}
