/*
 * Shows a person's albums in a grid and, for the logged-in user, manages them: albums come from
 * the local database when the person is authorized and from the albums endpoint otherwise, and
 * context-menu actions delete, rename or open an album for photo upload. Adding photos runs a
 * chain of activity results: a camera shot or gallery pick fills mFilePathList, selectAlbum
 * launches a second album screen in select mode, and the album it returns starts the upload
 * service. In select mode a null slot heads the grid; tapping it asks for a title and posts a new
 * album, which is handed back to the caller. mSelectedForUpdateAlbum decides whether a finished
 * title dialog renames or creates.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.squareup.okhttp.Headers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.AlbumsGridActivity;
import kz.obrilia.app.activities.PhotosGridActivity;
import kz.obrilia.app.adapters.AlbumAdapter;
import kz.obrilia.app.interfaces.OnAlbumChangedListener;
import kz.obrilia.app.interfaces.PictureSelectInterface;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.services.UploadPhotosIntentService;
import kz.obrilia.app.utils.ImageManager;
import kz.obrilia.app.utils.MyOkHttpClient;
import kz.obrilia.app.utils.TotalStepRestClient;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display albums
 */
public class AlbumsGridFragment extends GenericFragment implements PictureSelectInterface, AdapterView.OnItemClickListener, EditTitleDialogFragment.EditTitleDialogListener {
    /**
     * Argument key for the person's server id; selectAlbum and the factories both supply it.
     */
    public static final String KEY_PERSON_SERVER_ID = "key_person_server_id";

    /**
     * Extra under which returnSelectedAlbum puts the chosen album's server id and onActivityResult
     * reads it back.
     */
    private static final String KEY_ALBUM_SERVER_ID = "key_album_server_id";
    /**
     * Argument flag that switches the grid into album-select mode.
     */
    private static final String KEY_IS_ALBUM_SELECT_REQUEST = "key_is_album_select_request";
    private static final String KEY_IMAGE_PATH = "key_image_path";

    @InjectView(android.R.id.list)
    AbsListView mGridView;
    @InjectView(R.id.btn_add_photo)
    FloatingActionButton btnAddPhoto;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    @InjectView(android.R.id.empty)
    View emptyView;

    /**
     * Paths waiting for upload; set by a photo result and read when the chosen album comes back,
     * so both results must reach this same instance.
     */
    List<String> mFilePathList;
    AlbumAdapter mAdapter;
    Person mPerson;
    /**
     * Path of the file the camera writes to; onActivityResult appends .jpg to it for the copy it
     * uploads.
     */
    String imagePath = null;

    OnAlbumChangedListener mCallback;
    File mSelectedFile;
    /**
     * Scroll position carried over when setAdapter replaces an existing adapter.
     */
    int mFirstVisiblePosition;
    /**
     * Album picked for renaming; null means the next title dialog result creates a new album.
     */
    Album mSelectedForUpdateAlbum;
    boolean mIsAlbumSelectRequest = false;

    /**
     * Request codes routed through onActivityResult; an OK result for REQUEST_OPEN_ALBUM reloads
     * the grid.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_CHOICE_PHOTO = 2;
    private static final int REQUEST_SELECT_ALBUM_FOR_UPLOAD_PHOTO = 3;
    public static final int REQUEST_OPEN_ALBUM = 4;

    // menu
    public static final int CM_DELETE_ID = 1;
    /**
     * Added to hashCode() when building the context menu, so item ids belong to this fragment
     * instance.
     */
    public static final int CM_RENAME_ID = 2;
    public static final int CM_UPLOAD_PHOTOS_ID = 3;


    /**
     * Builds the fragment for one person's albums in normal (not select) mode.
     */
    public static Fragment newInstance(long personId) {
        Bundle args = new Bundle();
        args.putLong(KEY_PERSON_SERVER_ID, personId);
        return newInstance(args);
    }

    /**
     * Takes a ready bundle, e.g. one that also sets the select flag.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new AlbumsGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getLong yields 0 when the key is missing; the person must be found, since onCreateView
        // calls isAuthorized on it.
        long personServerId = args.getLong(KEY_PERSON_SERVER_ID);
        mPerson = Person.getByServerId(mDbHelper, personServerId);

        mIsAlbumSelectRequest = args.getBoolean(KEY_IS_ALBUM_SELECT_REQUEST);
        // The camera may be open when this fragment is recreated, and its result needs the path.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString(KEY_IMAGE_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IMAGE_PATH, imagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums_grid, container, false);
        ButterKnife.inject(this, rootView);

        mGridView.setOnItemClickListener(this);
        // The grid shows this view whenever its adapter is empty.
        mGridView.setEmptyView(emptyView);
        // Runs after injection, since both branches of loadAlbums touch mGridView or progressBar.
        loadAlbums();
        btnAddPhoto.attachToListView(mGridView);

        // Only the logged-in person's own albums get the add button and the context menu; anyone
        // else's are read-only.
        if (!mPerson.isAuthorized()){
            btnAddPhoto.setVisibility(View.GONE);
        }else {
            registerForContextMenu(mGridView);
        }

        // Select mode overrides the above: the button is hidden even for the logged-in user, and
        // the title asks to pick an album.
        if (mIsAlbumSelectRequest) {
            btnAddPhoto.setVisibility(View.GONE);
            setToolbarTitle(getString(R.string.select_album));
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; deleteAlbumFromServer reports removals through
            // it.
            mCallback = (OnAlbumChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAlbumRemovedListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields so nothing points at the destroyed views.
        ButterKnife.reset(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Offsetting by hashCode() lets onContextItemSelected recognise items from this instance
        // when other fragments get the same selection callback; an int overflow only wraps, and
        // both sides compute the same sum.
        menu.add(0, hashCode() + CM_UPLOAD_PHOTOS_ID, 0, getString(R.string.upload_photos));
        menu.add(0, hashCode() + CM_RENAME_ID, 0, getString(R.string.change_title));
        menu.add(0, hashCode() + CM_DELETE_ID, 0, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the menu was registered on the grid, an AdapterView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Извлекаем id записи в списке
        int position = info.position;
        Album album = mAdapter.getItem(position);
        // The new-album slot of select mode has no album to act on.
        if (album == null) {
            return false;
        }

        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == hashCode() + CM_DELETE_ID) {
            deleteAlbumFromServer(album);
            handled = true;
        } else if (itemId == hashCode() + CM_RENAME_ID) {
            showChangeTitleDialog(album);
            handled = true;
        } else if (itemId == hashCode() + CM_UPLOAD_PHOTOS_ID) {
            addFragment(PhotosGridActivity.PhotosGridFragment.newInstance(album, true));

            handled = true;
        }

        // Returning false lets other fragments try the item.
        return handled;
    }

    private void showChangeTitleDialog(Album album) {
        // Remembered so onFinishEditDialog renames this album instead of creating one.
        mSelectedForUpdateAlbum = album;

        FragmentManager fm = getChildFragmentManager();
        EditTitleDialogFragment fragment = new EditTitleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EditTitleDialogFragment.KEY_TITLE, album.getTitle());
        fragment.setArguments(bundle);
        // The dialog is a child fragment; its text comes back through onFinishEditDialog.
        fragment.show(fm, "fragment_edit_name");
    }

    private void deleteAlbumFromServer(Album album) {

        showProgressDialog(R.string.removing);
        Album.deleteFromServer(getActivity(), mDbHelper, album, new Album.DeleteAlbumListener() {
            @Override
            public void onFinish(Album album) {
                showToast(R.string.album_deleted);
                mAdapter.remove(album);
                mAdapter.notifyDataSetChanged();

                // Keeps the person's photo total in step: 40 photos minus a deleted 12-photo album
                // stores 28.
                mPerson.setCountPhotos(mPerson.getCountPhotos() - album.getTotalPhotos());
                Person.update(mDbHelper, mPerson);

                mCallback.onAlbumRemoved();

                dismissProgressDialog();
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                // On error only the progress dialog closes; the album stays in the grid.
                dismissProgressDialog();
            }
        });
    }

    public void loadAlbums() {
        // Authorized: albums are read from the local database at once, and mPerson is refreshed
        // from the stored logged-in record.
        if (mPerson.isAuthorized()) {
            mPerson = Person.getLoggedInPerson(mDbHelper);
            List<Album> albums = Album.getAll(mDbHelper);
            setAdapter(albums);
        } else {
            // For server id 42 this appends ?profile_id=42 to the albums endpoint.
            String url = String.format("%s?profile_id=%d", getString(R.string.api_albums), mPerson.getServerId());
            progressBar.setVisibility(View.VISIBLE);

            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Only 200 is parsed; any other success code leaves the grid as it was.
                    if (statusCode == 200) {
                        try {
                            List<Album> albums = Album.fromJsonArray(new JSONArray(new String(responseBody)));
                            // The response can arrive after the fragment left its activity, so
                            // views are touched only while it is added.
                            if (isAdded()) {
                                progressBar.setVisibility(View.GONE);
                                setAdapter(albums);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    private void setAdapter(List<Album> albums) {
        // A null list, e.g. from a failed background load, leaves the current adapter in place.
        if (!isDetached() && albums != null) {
            if (mAdapter != null) {
                // Keeps scroll across reloads: if the grid started at item 9, the new adapter is
                // scrolled back to 9.
                mFirstVisiblePosition = mGridView.getFirstVisiblePosition();
            }
            if (mIsAlbumSelectRequest) {
                // Mutates the caller's list; the null at index 0 is the new-album slot that
                // onItemClick and onContextItemSelected check for.
                albums.add(0, null);
            }
            mAdapter = new AlbumAdapter(getActivity(), albums);
            mGridView.setAdapter(mAdapter);
            mGridView.setSelection(mFirstVisiblePosition);

            // no_albums in select mode, no_photos otherwise.
            if (mAdapter.getCount() == 0) {
                setEmptyText(getString(mIsAlbumSelectRequest ? R.string.no_albums : R.string.no_photos));
            }

        }
    }

    @OnClick(R.id.btn_add_photo)
    public void showSelectPictureDialog() {
        DialogFragment newFragment = new PictureSelectDialog();
        // Shown as a child fragment of this one.
        newFragment.show(getChildFragmentManager(), "selectPictureDialog");
    }


    /**
     * Set empty view text
     * @param emptyText
     */
    public void setEmptyText(CharSequence emptyText) {
        View emtyView = mGridView.getEmptyView();

        // Only a TextView empty view gets the text and the placeholder icon above it; any other
        // view is left as it is.
        if (emtyView instanceof TextView) {
            ((TextView) emtyView).setText(emptyText);
            ((TextView) emtyView).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.placeholder_empty_album, 0, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read through the adapter so the select-mode slot arrives as a null album.
        Album album = (Album)parent.getAdapter().getItem(position);
        if (mIsAlbumSelectRequest) {
            if (album != null) {
                returnSelectedAlbum(album);
            } else {
                // The null slot opens the title dialog with no prefilled title. Its result creates
                // an album, so a rename left pending by a failed or dismissed dialog is dropped.
                mSelectedForUpdateAlbum = null;
                FragmentManager fm = getChildFragmentManager();
                EditTitleDialogFragment fragment = new EditTitleDialogFragment();
                fragment.show(fm, "fragment_edit_name");
            }
        } else {
            // Outside select mode the album opens in the photos grid with false, where the upload
            // menu action passes true.
            addFragment(PhotosGridActivity.PhotosGridFragment.newInstance(album, false));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results change nothing, so mFilePathList keeps whatever an earlier step set.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // The bitmap decoded from the camera file is rewritten to path p plus .jpg,
                    // and that copy is the one queued for upload.
                    mSelectedFile = new File(imagePath + ".jpg");
                    ImageManager imageManager = new ImageManager(getActivity());
                    Bitmap bitmap = imageManager.getFromFile(imagePath);
                    PersonProfileEditFragment.saveFile(mSelectedFile, bitmap);

                    // ask for selecting particular album where need to put this photo
                    mFilePathList = new ArrayList<String>() {{
                        add(mSelectedFile.getAbsolutePath());
                    }};
                    selectAlbum();
                    break;
                case REQUEST_SELECT_ALBUM_FOR_UPLOAD_PHOTO:
                    // Gives -1 when the extra is missing; the upload starts only when a stored
                    // album matches the id.
                    long albumServerId = data.getLongExtra(KEY_ALBUM_SERVER_ID, -1);
                    Album album = Album.getByServerId(mDbHelper, albumServerId);
                    if (album != null) {
                        // Uses the paths kept from the camera or gallery result that led to this
                        // album choice.
                        UploadPhotosIntentService.startActionUploadPhotos(getActivity(), album, mFilePathList);
                    }

                    break;
                case REQUEST_CHOICE_PHOTO:
                    // Replaces any earlier list with the paths the selector returned.
                    mFilePathList = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);

                    // ask for selecting particular album where need to put this photo
                    selectAlbum();
                    break;
                case REQUEST_OPEN_ALBUM:
                    loadAlbums();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = PersonProfileEditFragment.createImageFile();
            // Stored before launching so onActivityResult, even after recreation through
            // onSaveInstanceState, knows where the camera wrote.
            imagePath = photoFile.getAbsolutePath();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }

        // Continue only if the File was successfully created
        if (photoFile != null) {
            // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
            // it in the intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    public void choosePicture() {
        // The selection comes back to onActivityResult under REQUEST_CHOICE_PHOTO.
        MultiImageSelectorActivity.startForResult(this, false, 1, REQUEST_CHOICE_PHOTO);
    }

    private void returnSelectedAlbum(Album album) {
        Intent intent = new Intent();
        // Read by the caller's onActivityResult; finishing closes the select-mode screen.
        intent.putExtra(KEY_ALBUM_SERVER_ID, album.getServerId());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void selectAlbum() {
        // Opens a second album screen for the logged-in user in select mode; its choice comes back
        // as REQUEST_SELECT_ALBUM_FOR_UPLOAD_PHOTO.
        Intent intent = new Intent(getActivity(), AlbumsGridActivity.class);
        intent.putExtra(AlbumsGridFragment.KEY_PERSON_SERVER_ID, Person.getLoggedInPerson(mDbHelper).getServerId());
        intent.putExtra(AlbumsGridFragment.KEY_IS_ALBUM_SELECT_REQUEST, true);
        startActivityForResult(intent, REQUEST_SELECT_ALBUM_FOR_UPLOAD_PHOTO);
    }

    @Override
    public void onFinishEditDialog(String inputText) {
        // No pending rename means the dialog came from the new-album slot.
        if (mSelectedForUpdateAlbum == null) {
            postAlbum(inputText);
        } else {
            showProgressDialog(R.string.updating);

            Album.putTitle(getActivity(), mDbHelper, mSelectedForUpdateAlbum, inputText, new Album.UpdateAlbumListener() {
                @Override
                public void onFinish(Album album) {
                    // Clearing after the refresh means the next dialog result creates an album
                    // unless a rename is started again.
                    mSelectedForUpdateAlbum = album;
                    mAdapter.notifyDataSetChanged();
                    mSelectedForUpdateAlbum = null;
                    dismissProgressDialog();
                }

                @Override
                public void onError(int statusCode, Throwable throwable) {
                    dismissProgressDialog();
                }
            });
        }
    }

    private void postAlbum(String title) {
        String url = getString(R.string.api_albums);
        RequestParams params = new RequestParams();
        // The title is trimmed before it is sent.
        params.put("title", title.trim());

        TotalStepRestClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 201 counts as a created album.
                if (statusCode == 201) {
                    String response = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(response);
                        final Album newAlbum = Album.fromJson(object);
                        // save new album to database
                        if (Album.create(mDbHelper, newAlbum) == 1) {
                            returnSelectedAlbum(newAlbum);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure codes other than 500 and 0 pass silently.
                switch (statusCode) {
                    case 500:
                        // error occurred on server size
                        showToast(R.string.album_not_created_try_again);
                        break;
                    case 0:
                        // if internet connection isn't allowed
                        showToast(R.string.no_internet_connection);
                        break;
                }

            }
        });
    }

    @Override
    public String getToolbarTitle(Context context) {
        return getString(R.string.albums);
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    /**
     * Background form of the remote branch of loadAlbums: the request runs synchronously on the
     * worker thread and the parsed list reaches setAdapter on the UI thread.
     */
    private class LoadAlbumsAsyncTask extends AsyncTask<Void, Void, Void> {
        List<Album> mAlbums;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = String.format("%s?profile_id=%d", getString(R.string.api_albums), mPerson.getServerId());
            MyOkHttpClient.syncGet(url, new MyOkHttpClient.OkHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Headers headers, String responseBody) {
                    if (statusCode == 200) {
                        try {
                            // Set by the callback on the worker thread and read in onPostExecute;
                            // stays null if the request fails or the JSON is bad, which setAdapter
                            // then ignores.
                            mAlbums = Album.fromJsonArray(new JSONArray(responseBody));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Headers headers, String responseBody) {

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task can finish after the fragment left its activity, so views are touched only
            // while added.
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                setAdapter(mAlbums);
            }

        }
    }
}
