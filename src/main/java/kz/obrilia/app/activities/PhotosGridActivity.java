/*
 * Shows one album's photos in a grid and lets the user add photos by camera or picker, rename the
 * album, or delete it. The activity only hosts PhotosGridFragment, passing its intent extras on as
 * the fragment's arguments, and turns the fragment's album callbacks into RESULT_OK for its
 * caller. The fragment takes photos from the local album or, for an album with id 0, from the
 * server. New photos go to UploadPhotosIntentService, and renames and deletes go through Album's
 * server calls behind a progress dialog. Results of the camera, the picker and the gallery come
 * back through onActivityResult, keyed by request code.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.melnykov.fab.FloatingActionButton;
import com.squareup.okhttp.Headers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.PhotoAdapter;
import kz.obrilia.app.fragments.EditTitleDialogFragment;
import kz.obrilia.app.fragments.GenericFragment;
import kz.obrilia.app.fragments.PersonProfileEditFragment;
import kz.obrilia.app.fragments.PictureSelectDialog;
import kz.obrilia.app.interfaces.OnAlbumChangedListener;
import kz.obrilia.app.interfaces.PictureSelectInterface;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.services.UploadPhotosIntentService;
import kz.obrilia.app.utils.ImageManager;
import kz.obrilia.app.utils.MyOkHttpClient;
import kz.obrilia.app.utils.TotalStepRestClient;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class PhotosGridActivity extends GenericActivity implements OnAlbumChangedListener {

    /**
     * Argument key for the Album; the fragment reads it back with getSerializable in its onCreate.
     */
    public static final String KEY_ALBUM = "key_album";
    /**
     * Optional flag; when absent, getBoolean yields false and no picture dialog opens on start.
     */
    public static final String KEY_SHOW_UPLOAD_DIALOG = "key_show_upload_dialog";

    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so adding here again
        // would stack a second grid on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PhotosGridFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    /**
     * The album travels as an extra under KEY_ALBUM, which the fragment later reads from its
     * arguments; the caller sees the result under request code 4.
     */
    public static void startForResult(Fragment fragment, Album album) {
        Intent intent = new Intent(fragment.getActivity(), PhotosGridActivity.class);
        intent.putExtra(KEY_ALBUM, album);
        fragment.startActivityForResult(intent, 4);
    }

    /** The caller learns of a change through this activity's result. */
    @Override
    public void onAlbumChanged() {
        setResult(RESULT_OK);
    }

    /** The fragment then leaves the screen, which ends this activity. */
    @Override
    public void onAlbumRemoved() {
        setResult(RESULT_OK);
    }

    /**
     * Owns the grid and every album action; its host must implement OnAlbumChangedListener, which
     * onAttach enforces.
     */
    public static class PhotosGridFragment extends GenericFragment implements
            PictureSelectInterface, AdapterView.OnItemClickListener, EditTitleDialogFragment.EditTitleDialogListener {

        /**
         * The four view fields are filled by ButterKnife.inject in onCreateView and nulled in
         * onDestroyView, so they are valid only while the view exists.
         */
        @InjectView(R.id.btn_add_photo)
        FloatingActionButton btnAddPhoto;
        @InjectView(R.id.progressBar)
        ProgressBar progressBar;
        @InjectView(android.R.id.empty)
        View emptyView;
        @InjectView(android.R.id.list)
        AbsListView mGridView;


        /*Request constants*/
        private static final int REQUEST_TAKE_PHOTO = 1;
        private static final int REQUEST_CHOICE_PHOTO = 2;
        /**
         * Handled in onActivityResult by re-reading the album from the database and rebinding the
         * grid.
         */
        public static final int REQUEST_OPEN_GALLERY = 3;

        /**
         * Path of the file handed to the camera; kept across recreation through
         * onSaveInstanceState so the camera result can still find it.
         */
        String imagePath = null;
        OnAlbumChangedListener mCallback;
        boolean mShowUploadDialog;
        /**
         * Prefers the database copy of the album over the one in the arguments; see onCreate.
         */
        Album mAlbum;
        PhotoAdapter mAdapter;
        /**
         * The logged-in person, whose photo count is lowered when an album is removed.
         */
        Person mPerson;


        /**
         * The boolean is stored boxed through putSerializable, and getBoolean still reads it back
         * as a boolean.
         */
        public static Fragment newInstance(Album album, boolean showUploadDialog) {
            final Bundle args = new Bundle();
            args.putSerializable(KEY_ALBUM, album);
            args.putSerializable(KEY_SHOW_UPLOAD_DIALOG, showUploadDialog);
            return PhotosGridFragment.newInstance(args);
        }

        public static PhotosGridFragment newInstance(Bundle arguments) {
            PhotosGridFragment fragment = new PhotosGridFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();

            mShowUploadDialog = args.getBoolean(KEY_SHOW_UPLOAD_DIALOG);
            Album album = (Album) args.getSerializable(KEY_ALBUM);
            // Looks the album up by server id; when no local row exists, the passed album is used
            // as it is.
            mAlbum = Album.getByServerId(mDbHelper, album.getServerId());
            mAlbum = mAlbum == null ? album : mAlbum;

            mPerson = Person.getLoggedInPerson(mDbHelper);
            if (savedInstanceState != null) {
                imagePath = savedInstanceState.getString("image_path");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The camera may outlive this screen; its result needs the file it was given.
            outState.putString("image_path", imagePath);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_photos_grid, container, false);
            // Must run before any use of the injected fields below.
            ButterKnife.inject(this, rootView);

            mGridView.setOnItemClickListener(this);
            // The grid switches to emptyView whenever its adapter has no items, and setEmptyText
            // decorates that view.
            mGridView.setEmptyView(emptyView);

            loadPhotos(false);

            // Lets the floating button hide and reappear as the grid scrolls.
            btnAddPhoto.attachToListView(mGridView);

            getActivity().setTitle(mAlbum.getTitle());
            // An album with id 0, the same case that loadPhotos fetches from the server, gets
            // neither the add button nor the rename and delete menu.
            if (mAlbum.getId() == 0) {
                btnAddPhoto.setVisibility(View.GONE);
                setHasOptionsMenu(false);
            } else {
                setHasOptionsMenu(true);
            }

            // Lets a caller open the grid straight into choosing photos to upload.
            if (mShowUploadDialog) {
                showSelectPictureDialog();
            }

            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mCallback = (OnAlbumChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnAlbumRemovedListener");
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_album_fragment, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_change_title:
                    showChangeTitleDialog();
                    break;
                case R.id.action_delete_album:
                    // An album with no photos is removed without asking; otherwise the user
                    // confirms first in DeleteAlbumDialogFragment.
                    if (mAlbum.getTotalPhotos() == 0) {
                        removeAlbum();
                    } else {
                        showDeleteAlbumDialog();
                    }
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        private void showDeleteAlbumDialog() {
            DialogFragment fragment = new DeleteAlbumDialogFragment();
            // Shown through the child fragment manager so that the dialog's getParentFragment
            // returns this fragment, which its Yes button relies on.
            fragment.show(getChildFragmentManager(), "questionDialog");
        }

        /**
         * Called by EditTitleDialogFragment with the new title. On success the local album, the
         * toolbar and the host are updated; on error only status 0, meaning no response, gets a
         * message.
         */
        @Override
        public void onFinishEditDialog(String title) {
            showProgressDialog(R.string.updating);
            Album.putTitle(getActivity(), mDbHelper, mAlbum, title, new Album.UpdateAlbumListener() {
                @Override
                public void onFinish(Album album) {
                    mAlbum.setTitle(album.getTitle());
                    setToolbarTitle(mAlbum.getTitle());
                    mCallback.onAlbumChanged();
                    dismissProgressDialog();
                }

                @Override
                public void onError(int statusCode, Throwable throwable) {
                    if (statusCode == 0)
                        showToast(R.string.no_internet_connection);

                    dismissProgressDialog();
                }
            });
        }


        /**
         * A null list or a detached fragment leaves the current adapter in place. An empty list
         * still installs an adapter and labels the empty view.
         */
        private void setAdapter(List<Photo> photos) {
            if (isDetached() || photos == null)
                return;

            mAdapter = new PhotoAdapter(getActivity(), photos);
            mGridView.setAdapter(mAdapter);

            if (mAdapter.getCount() == 0)
                setEmptyText(getString(R.string.no_photos));
        }

        /**
         * Only a TextView empty view is changed: it gets the text and the empty-album picture
         * above it, and any other view type is left alone.
         */
        public void setEmptyText(CharSequence emptyText) {

            final View emptyView = mGridView.getEmptyView();

            if (emptyView instanceof TextView)
                ((TextView) emptyView).setText(emptyText);

            if (emptyView instanceof TextView) {
                ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.placeholder_empty_album, 0, 0);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the view references so the fragment does not hold the destroyed hierarchy
            // until its next onCreateView.
            ButterKnife.reset(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position tells the gallery which photo to open first.
            GalleryActivity.startForResult(this, mAlbum, position);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled camera, picker or gallery changes nothing here.
            if (resultCode != Activity.RESULT_OK)
                return;

            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    // The camera wrote to imagePath. The bitmap decoded from it is saved again
                    // under the same path plus ".jpg", so /dir/IMG_1 becomes /dir/IMG_1.jpg, and
                    // that copy is what gets uploaded.
                    File file = new File(imagePath + ".jpg");
                    ImageManager imageManager = new ImageManager(getActivity());
                    Bitmap bitmap = imageManager.getFromFile(imagePath);
                    PersonProfileEditFragment.saveFile(file, bitmap);

                    // The upload service takes a list, so the single file is wrapped in one.
                    List<String> filePathList = new ArrayList<String>() {{
                        add(file.getAbsolutePath());
                    }};

                    UploadPhotosIntentService.startActionUploadPhotos(getActivity(), mAlbum, filePathList);
                    break;
                case REQUEST_CHOICE_PHOTO:
                    // The picker returns the chosen file paths in the "select_result" extra, and
                    // they are uploaded as one batch.
                    List<String> pathList = data.getStringArrayListExtra("select_result");
                    UploadPhotosIntentService.startActionUploadPhotos(getActivity(), mAlbum, pathList);
                    break;
                case REQUEST_OPEN_GALLERY:
                    // The gallery may have changed the album's photos, so the stored copy is
                    // reloaded and rebound, and the host is told of a change.
                    mAlbum = Album.getByServerId(mDbHelper, mAlbum.getServerId());
                    setAdapter(mAlbum.getPhotos());
                    mCallback.onAlbumChanged();
                    break;
            }

        }

        /**
         * Deletes the album on the server. Callbacks may arrive after the fragment has left the
         * screen, so UI work is checked against isAdded.
         */
        private void removeAlbum() {
            showProgressDialog(R.string.removing);
            Album.deleteFromServer(getActivity(), mDbHelper, mAlbum, new Album.DeleteAlbumListener() {
                @Override
                public void onFinish(Album removedAlbum) {
                    // A screen left meanwhile (e.g. recreated on rotation) shows nothing more, but
                    // the count below is still kept.
                    if (isAdded()) {
                        showToast(R.string.album_deleted);
                    }
                    dismissProgressDialog();

                    // The person's photo total drops by the album's count, so 120 with a 15-photo
                    // album becomes 105, and the new value is stored.
                    mPerson.setCountPhotos(mPerson.getCountPhotos() - removedAlbum.getTotalPhotos());
                    Person.update(mDbHelper, mPerson);

                    // The host records the change as its result before the back press ends the
                    // screen.
                    mCallback.onAlbumRemoved();
                    if (isAdded()) {
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void onError(int statusCode, Throwable throwable) {
                    dismissProgressDialog();
                    if (!isAdded()) {
                        return;
                    }

                    switch (statusCode) {
                        case 0:
                            showToast(R.string.no_internet_connection);
                            break;
                        // 404 means the server has no such album, so only the local row is
                        // removed. When exactly one row is deleted, the outcome is reported like a
                        // success and the screen closes.
                        case 404:
                            int deletedRowsCount = Album.delete(mDbHelper, mAlbum);
                            if (deletedRowsCount == 1) {
                                showToast(R.string.album_deleted);
                                mCallback.onAlbumRemoved();
                                getActivity().onBackPressed();
                            }
                            break;
                        // Any other status leaves the album in place.
                        default:
                            showToast(R.string.album_not_deleted);
                            break;
                    }
                }
            });
        }


        @OnClick(R.id.btn_add_photo)
        public void showSelectPictureDialog() {
            DialogFragment newFragment = new PictureSelectDialog();
            newFragment.show(getChildFragmentManager(), "selectPictureDialog");
        }

        /**
         * Hands the camera a new file to write into and remembers its path for onActivityResult.
         */
        @Override
        public void takePhoto() {
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File photoFile = null;

            try
            {
                photoFile = PersonProfileEditFragment.createImageFile();
                imagePath = photoFile.getAbsolutePath();
            } catch (IOException e) {
                // Without a file no camera is started, and imagePath keeps its previous value.
                showToast(R.string.upload_failure);
            }

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));

                // Asks the camera app for portrait orientation through an extra that the app may
                // ignore.
                takePictureIntent.putExtra(
                        "android.intent.extra.screenOrientation",
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }

        @Override
        public void choosePicture() {
            // The chosen paths return in onActivityResult under REQUEST_CHOICE_PHOTO.
            MultiImageSelectorActivity.startForResult(this, false, 1, REQUEST_CHOICE_PHOTO);
        }



        /**
         * The dialog starts with the current title, and the confirmed title comes back through
         * onFinishEditDialog.
         */
        private void showChangeTitleDialog() {
            FragmentManager fm = getChildFragmentManager();
            EditTitleDialogFragment fragment = new EditTitleDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(EditTitleDialogFragment.KEY_TITLE, mAlbum.getTitle());
            fragment.setArguments(bundle);
            fragment.show(fm, "fragment_edit_name");
        }


        /**
         * An album with a nonzero id shows its stored photos at once, and scrollToBottom then
         * selects the last cell, index count - 1. An album with id 0 is fetched from the server
         * instead, where scrollToBottom has no effect.
         */
        public void loadPhotos(boolean scrollToBottom) {
            if (mAlbum.getId() != 0) {
                setAdapter(mAlbum.getPhotos());
                if (scrollToBottom) {
                    mGridView.setSelection(mAdapter.getCount() - 1);
                }

                return;
            }

            // For an album with server id 42, this appends ?album_id=42 to the photos endpoint.
            String url = String.format("%s?album_id=%d", getString(R.string.api_photos), mAlbum.getServerId());
            progressBar.setVisibility(View.VISIBLE);
            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A response may arrive after the fragment was removed, when touching its
                    // views would fail, so it is ignored.
                    if (!isAdded()) {
                        return;
                    }

                    if (statusCode == 200) {
                        try {
                            // The parsed photos are kept on mAlbum as well as shown in the grid.
                            List<Photo> photos = Photo.fromJsonArray(new JSONArray(new String(responseBody)), mAlbum);
                            mAlbum.setPhotos(photos);
                            progressBar.setVisibility(View.GONE);
                            setAdapter(photos);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (!isAdded()) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                }


            });
        }


        /**
         * Does the same server fetch as loadPhotos, but synchronously on a background thread. Its
         * photos field stays null on any failure, and setAdapter then ignores it.
         */
        private class LoadPhotosAsyncTask extends AsyncTask<Void, Void, Void> {

            List<Photo> photos;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                String url = String.format("%s?album_id=%d", getString(R.string.api_photos), mAlbum.getServerId());
                MyOkHttpClient.syncGet(url, new MyOkHttpClient.OkHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Headers headers, String response) {
                        if (statusCode == 200) {
                            try {
                                photos = Photo.fromJsonArray(new JSONArray(response), mAlbum);
                                mAlbum.setPhotos(photos);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Headers headers, String response) {

                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread, so the views may be touched here.
                progressBar.setVisibility(View.GONE);
                setAdapter(photos);
            }
        }

        /**
         * The album's current title, which a rename updates in place.
         */
        @Override
        public String getToolbarTitle(Context context) {
            return mAlbum.getTitle();
        }

        @Override
        public boolean isShadowEnabled() {
            return true;
        }


        /**
         * Confirms deletion of a non-empty album. It must be shown from PhotosGridFragment's child
         * fragment manager, because Yes casts the parent fragment to that class.
         */
        public static class DeleteAlbumDialogFragment extends DialogFragment {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.removing);
                builder.setMessage(R.string.remove_album_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((PhotosGridFragment)getParentFragment()).removeAlbum();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel only dismisses the dialog, which AlertDialog does on any
                            // button press.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                return builder.create();
            }
        }

    }



}
