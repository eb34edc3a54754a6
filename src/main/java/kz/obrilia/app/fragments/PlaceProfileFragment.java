/*
 * Shows one place's profile: a header with place details, a check-in button and visitor avatars,
 * above a wall of posts loaded page by page from the server as the list scrolls. onCreate reads
 * the place from the arguments and builds a location client, and onCreateView binds the header and
 * footer holders, installs the adapter and starts the first wall and visitor fetches. A single
 * fused-location fix gates check-in by distance from the place. New posts and edits go through
 * NewPlaceWallItemActivity and come back in onActivityResult, and the host activity must implement
 * OnCheckInChangedListener to hear about check-in changes.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melnykov.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.NewPlaceWallItemActivity;
import kz.obrilia.app.adapters.PlaceWallAdapter;
import kz.obrilia.app.interfaces.MapInterface;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.interfaces.PlaceProfileInterface;
import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.PlaceWallItem;
import kz.obrilia.app.services.CheckInService;
import kz.obrilia.app.utils.DistanceUtil;
import kz.obrilia.app.utils.LocaleUtils;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own scroll listener for paging, its own location listener and its own Google API
 * callbacks; the header and footer holders are inner classes so their click handlers reach the
 * fragment's state directly.
 */
public class PlaceProfileFragment extends GenericListFragment implements PlaceProfileInterface,
        GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener,
        AbsListView.OnScrollListener, OnToolbarClickListener {
    public static String KEY_PLACE = "key_place";
    /**
     * Keys of the visitors response: results holds the returned person objects and total_count the
     * full number present, which can be larger than the number requested.
     */
    public static final String KEY_JSON_RESULTS = "results";
    public static final String KEY_JSON_TOTAL_COUNT = "total_count";
    /**
     * Saved-state key holding the place's server id, which onActivityCreated uses to reload the
     * place from the local database.
     */
    public static String KEY_PLACE_SERVER_ID = "key_place_server_id";
    /**
     * Context menu item ids; they are added to this fragment's hashCode when the items are
     * created, and onContextItemSelected compares against the same sums.
     */
    public static final int CM_DELETE_ID = 1;
    public static final int CM_REPLY_ID = 2;
    public static final int CM_EDIT_ID = 3;
    /**
     * Intent extras sent to the edit activity and read back in wallItemChanged: the adapter
     * position of the item and a WallItemAction saying whether it was edited or deleted.
     */
    public static final String KEY_EDITABLE_WALL_ITEM_POSITION = "key_editable_wall_item_position";
    public static final String KEY_EDITABLE_WALL_ITEM_ACTION = "key_editable_wall_item_action";
    /**
     * Request codes that onActivityResult switches on: a new post is appended, and an edit result
     * is handed to wallItemChanged.
     */
    public static final int REQUEST_NEW_RECORD = 2;
    public static final int REQUEST_EDIT_RECORD = 3;
    private static final int MAX_CHECK_IN_DISTANCE = 500;
    LayoutInflater mInflater;

    /**
     * Number of visitors requested for the avatar strip on each fetch.
     */
    private final int LOAD_PERSONS_IN_PLACE_COUNT = 10;

    @InjectView(R.id.btn_new_record)
    FloatingActionButton btnNewRecord;

    @InjectView(android.R.id.list)
    ListView mListView;

    @InjectView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Holders bound in onCreateView to the separately inflated header and footer views.
     */
    HeaderViewHolder headerViewHolder;
    FooterViewHolder footerViewHolder;

    /**
     * The container passed to onCreateView, used later as the layout parent when avatar views are
     * inflated.
     */
    ViewGroup rootViewGroup;

    /**
     * The footer shows paging progress or a retry button, the empty footer is shown only while the
     * wall has no items, and the header sits above the wall rows.
     */
    View viewFooter;
    View viewEmptyFooter;
    View viewHeader;

    PlaceWallAdapter mAdapter;
    private Place mPlace;
    /**
     * Latest location from the fused provider or from fillInfo; while it is null, checkIn skips
     * the distance check.
     */
    private Location mLocation;

    private GoogleApiClient mGoogleApiClient;
    private LocationManager mLocationManager;
    /**
     * Set from the server's check-in status; while true, checkIn skips the distance and provider
     * checks and sends the request straight away.
     */
    private boolean mUserInThisPlace;

    /**
     * Paging state: the current page is 0 before any fetch, is incremented before each request and
     * is then corrected from the response headers, which also give the total page count.
     */
    private int mPaginationCurrentPage = 0;
    private int mPaginationTotalPages = 0;
    /**
     * Set while a wall request is running, so onScroll does not start another.
     */
    private boolean mIsDownloading;

    /**
     * List end at which onScroll last started a fetch, so reaching the same end again does not
     * request twice.
     */
    private int preLast = 0;
    private Person mAuthorizedPerson;
    /**
     * Wall items collected across all loaded pages; each setAdapter call appends to this list and
     * hands the whole list to the adapter.
     */
    private List<PlaceWallItem> mWallItems = new ArrayList<>();

    /**
     * Wraps the place in an argument bundle; with a null place the fragment shows no place details
     * and skips its fetches.
     */
    public static Fragment newInstance(Place place) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_PLACE, place);
        return newInstance(args);
    }

    /**
     * The bundle must hold the place under KEY_PLACE for the fragment to show anything.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new PlaceProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the place is marked as saved locally and Place.create returns 1, the place is read
        // back by server id, so mPlace becomes the copy held in the local database.
        if (getArguments() != null) {
            mPlace = getArguments().getParcelable(KEY_PLACE);
            if (mPlace != null && mPlace.isSavedInLocalDb() && Place.create(mDbHelper, mPlace) == 1) {
                mPlace = Place.getByServerId(mDbHelper, mPlace.getServerId());
            }
        }
        // The logged-in person is loaded once here; isMyWallItem compares writers' server ids
        // against it.
        mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The client is only built here: onStart connects it and onStop disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_profile, container, false);
        mInflater = inflater;
        rootViewGroup = container;

        // Header and footers are inflated without a parent because the ListView attaches them
        // itself when they are added.
        viewHeader = inflater.inflate(R.layout.place_profile_header, null);
        viewFooter = inflater.inflate(R.layout.wall_list_footer, null);
        viewEmptyFooter = inflater.inflate(R.layout.wall_place_footer_empty, null);
        headerViewHolder = new HeaderViewHolder();
        footerViewHolder = new FooterViewHolder();
        // The holders must be bound before fillInfo runs, because fillInfo writes into the header
        // views.
        ButterKnife.inject(headerViewHolder, viewHeader);
        ButterKnife.inject(footerViewHolder, viewFooter);
        ButterKnife.inject(this, view);

        // mLocation is still null here, so this fills the header from the argument place without
        // changing the check-in button's enabled state.
        fillInfo(mPlace, mLocation);
        // The header is added before setAdapter and is not selectable, so every list position
        // counts it and click handlers subtract getHeaderViewsCount.
        mListView.addHeaderView(viewHeader, null, false);

        // The adapter starts empty; wall pages fill it through setAdapter.
        mAdapter = new PlaceWallAdapter(getActivity(), new ArrayList<PlaceWallItem>(), true);
        mListView.setAdapter(mAdapter);

        // The floating button reacts to list scrolling, and passing this as the scroll listener
        // keeps the onScroll paging working.
        btnNewRecord.attachToListView(mListView, null, this);
        fetchWallItems();
        fetchPlaceVisitors(LOAD_PERSONS_IN_PLACE_COUNT);

        // Inside a map panel (a MapInterface parent) the full-profile button starts invisible, and
        // onPanelExpanded shows it again.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof MapInterface)
            headerViewHolder.btnFullProfile.setVisibility(View.INVISIBLE);

        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After the fragment is re-created, the place is reloaded from the local database by its
        // saved server id and the header is filled from it again.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PLACE_SERVER_ID)) {
            long serverId = savedInstanceState.getLong(KEY_PLACE_SERVER_ID);
            Place place = Place.getByServerId(mDbHelper, serverId);
            fillInfo(place, mLocation);
        }
    }

    /**
     * Host activity callback, told after each successful check-in response.
     */
    OnCheckInChangedListener mCallback;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time if the host activity does not implement the listener.
        try {
            mCallback = (OnCheckInChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCheckInChangedListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; other results leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_NEW_RECORD:
                    // The created item is appended to the adapter, and the empty footer is removed
                    // because the wall now has content.
                    if (data != null) {
                        PlaceWallItem wallItem = (PlaceWallItem) data.getSerializableExtra(NewPlaceWallItemActivity.KEY_CREATED_WALL_ITEM);
                        mAdapter.add(wallItem);
                        mAdapter.notifyDataSetChanged();
                        mListView.removeFooterView(viewEmptyFooter);
                    }
                    break;
                case REQUEST_EDIT_RECORD:
                    wallItemChanged(data);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void wallItemChanged(Intent data) {
        if (data != null) {
            PersonProfileFragment.WallItemAction action = (PersonProfileFragment.WallItemAction)
                    data.getSerializableExtra(KEY_EDITABLE_WALL_ITEM_ACTION);
            // The position is an adapter index, already corrected for the header when the edit was
            // started.
            int position = data.getIntExtra(KEY_EDITABLE_WALL_ITEM_POSITION, -1);
            if (position != -1) {
                switch (action) {
                    case DELETED:
                        // Delete removes the item at that position and shows the empty footer if
                        // nothing remains.
                        PlaceWallItem wallItem = mAdapter.getItem(position);
                        mAdapter.remove(wallItem);
                        setEmptyViewVisible(mAdapter.isEmpty());
                        break;
                    case EDITED:
                        // Edit inserts the returned item at the same position.
                        wallItem = (PlaceWallItem) data.getSerializableExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM);
                        mAdapter.insert(wallItem, position);
                        break;
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPanelExpanded() {
        headerViewHolder.btnFullProfile.setVisibility(View.VISIBLE);
        resetAdapterAndFetchWall();
        fetchPlaceVisitors(LOAD_PERSONS_IN_PLACE_COUNT);
    }

    @Override
    public void onPanelCollapsed() {
        headerViewHolder.viewPlacePersons.setVisibility(View.GONE);
        headerViewHolder.tvNobodyHere.setVisibility(View.GONE);
        headerViewHolder.btnFullProfile.setVisibility(View.INVISIBLE);
        scrollListViewToTop();
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the server id is saved; onActivityCreated reloads the rest of the place from the
        // local database.
        if (mPlace != null) {
            outState.putLong(KEY_PLACE_SERVER_ID, mPlace.getServerId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.place_profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_place_on_map:
                // Opens a map fragment for this place.
                addFragment(MapGoogleFragment.newInstance(mPlace));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu positions include the header row, so the header count is subtracted to get the
        // adapter index; with one header, list position 3 is adapter item 2.
        int position = info.position - getListView().getHeaderViewsCount();
        PlaceWallItem wallItem = mAdapter.getItem(position);
        // Reply is offered for every item, while edit and delete are offered only for items
        // written by the logged-in person.
        menu.add(0, hashCode() + CM_REPLY_ID, 0, getString(R.string.reply));
        if (isMyWallItem(wallItem)) {
            menu.add(0, hashCode() + CM_EDIT_ID, 0, getString(R.string.edit));
            menu.add(0, hashCode() + CM_DELETE_ID, 0, getString(R.string.delete));
        }
    }

    private boolean isMyWallItem(PlaceWallItem wallItem) {

        // Ownership is decided by the writer's server id, and a null item counts as not owned.
        return wallItem != null
                && wallItem.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo itemMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Ids are compared with hashCode() added, as in onCreateContextMenu; any other id returns
        // false so the item is left to other handlers.
        if (item.getItemId() == hashCode() + CM_REPLY_ID) {
            int position = itemMenuInfo.position - mListView.getHeaderViewsCount();
            PlaceWallItem wallItem = mAdapter.getItem(position);
            // Reply opens the item's own fragment, passing its adapter position.
            addFragment(PlaceWallItemFragment.newInstance(wallItem, position));

        } else if (item.getItemId() == hashCode() + CM_EDIT_ID) {
            int position = itemMenuInfo.position - mListView.getHeaderViewsCount();
            PlaceWallItem wallItem = mAdapter.getItem(position);
            // Edit sends the item, its position and the EDITED action; the result comes back under
            // REQUEST_EDIT_RECORD and goes to wallItemChanged.
            Intent intent = new Intent(getActivity(), NewPlaceWallItemActivity.class);
            intent.putExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM, wallItem);
            intent.putExtra(KEY_EDITABLE_WALL_ITEM_POSITION, position);
            intent.putExtra(KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);
            startActivityForResult(intent, REQUEST_EDIT_RECORD);

        } else if (item.getItemId() == hashCode() + CM_DELETE_ID) {
            int position = itemMenuInfo.position - mListView.getHeaderViewsCount();
            PlaceWallItem wallItem = mAdapter.getItem(position);
            // Delete asks the server first, and the list is updated only in the success callback.
            deleteWallItem(wallItem);

        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        // The clicked list position is shifted past the header to get the adapter index before the
        // item is opened.
        int position = pos - getListView().getHeaderViewsCount();
        addFragment(PlaceWallItemFragment.newInstance(mAdapter.getItem(position), position));
    }

    /**
     * Adds the empty footer when visible is requested, once: a footer already there is removed
     * first. Otherwise removal is tried only while the list has footers at all.
     */
    public void setEmptyViewVisible(boolean isVisible) {
        if (isVisible) {
            mListView.removeFooterView(viewEmptyFooter);
            mListView.addFooterView(viewEmptyFooter, null, false);
        } else if (mListView.getFooterViewsCount() > 0) {
            mListView.removeFooterView(viewEmptyFooter);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Paging trigger: when the last visible row is the last row, for example first 10 plus 5
        // visible equals a total of 15, a fetch starts unless that same end already started one, a
        // download is running, or the retry button is showing after a failure.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (preLast != lastItem && !mIsDownloading && footerViewHolder.btnRepeatLoadWall.getVisibility() != View.VISIBLE) {
                preLast = lastItem;
                fetchWallItems();
            }
        }
    }

    /**
     * Opens the post editor for this place; the new item comes back to onActivityResult under
     * REQUEST_NEW_RECORD.
     */
    @OnClick(R.id.btn_new_record)
    public void newRecord() {
        Intent intent = new Intent(getActivity(), NewPlaceWallItemActivity.class);
        // The cast picks the Parcelable overload of putExtra for the place.
        intent.putExtra(PlaceProfileFragment.KEY_PLACE, (Parcelable) mPlace);
        startActivityForResult(intent, REQUEST_NEW_RECORD);
    }

    private void deleteWallItem(final PlaceWallItem wallItem) {
        // A progress dialog stays up while the server deletes the item, and both callbacks dismiss
        // it.
        showProgressDialog(R.string.removing);
        PlaceWallItem.delete(getActivity(), wallItem, new PlaceWallItem.PostWallItemInterface() {
            @Override
            public void onFinish(PlaceWallItem newWallItem) {
                // The item leaves the adapter only after the server has confirmed the delete.
                mAdapter.remove(wallItem);
                mAdapter.notifyDataSetChanged();
                setEmptyViewVisible(mAdapter.isEmpty());
                showToast(R.string.record_deleted);
                dismissProgressDialog();
            }

            @Override
            public void onError(String errorMessage) {
                showToast(errorMessage);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Holder for the wall footer; its retry button appears after a failed page load, and because
     * the failure stepped the page counter back, a retry requests the same page again.
     */
    public class FooterViewHolder {
        @InjectView(R.id.btn_repeat_load)
        Button btnRepeatLoadWall;
        @InjectView(R.id.view_progress)
        LinearLayout viewFooterProgress;

        @OnClick(R.id.btn_repeat_load)
        public void repeatFetchWallItems() {
            fetchWallItems();
        }
    }

    /**
     * Holder for the place header; its handlers use the fragment's mPlace, mLocation and
     * callbacks.
     */
    public class HeaderViewHolder {
        @InjectView(R.id.img_place_logo)
        ImageView imgPlaceLogo;
        @InjectView(R.id.btn_check_in)
        Button btnCheckIn;
        @InjectView(R.id.tv_place_status)
        TextView tvStatus;
        @InjectView(R.id.tv_place_title)
        TextView tvTitle;
        @InjectView(R.id.tv_place_category)
        TextView tvCategory;
        @InjectView(R.id.tv_place_people_count)
        TextView tvPersonsInPlaceCount;
        @InjectView(R.id.ll_persons_avatars)
        LinearLayout llPersonsAvatars;
        @InjectView(R.id.view_place_persons)
        View viewPlacePersons;
        @InjectView(R.id.tv_nobody_here)
        View tvNobodyHere;
        @InjectView(R.id.btn_full_profile)
        View btnFullProfile;

        @OnClick(R.id.view_generic_info)
        public void openOrCollapseInfoWindow() {
            // A tap only does something inside a map panel, where the parent is asked to open or
            // collapse its info window.
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof MapInterface) {
                ((MapInterface) parentFragment).openOrCollapseInfoWindow();
            }
        }

        @OnClick({R.id.btn_show_persons_in_place, R.id.ll_persons_avatars})
        public void openPersonsList() {
            addFragment(PersonsListFragment.newInstance(mPlace));
        }

        @OnClick(R.id.btn_full_profile)
        public void openFullProfile() {
            addFragment(PlaceInfoFragment.newInstance(mPlace));
        }

        @OnClick(R.id.btn_check_in)
        public void checkIn() {
            // The checks run only while the user is not checked in here. With a fix, a place
            // farther away than its category radius rejects the tap; with no fix and both the GPS
            // and network providers off, the user is told to check location settings. With no fix
            // but a provider on, the request still goes ahead.
            if (!mUserInThisPlace) {
                if (mLocation != null) {
                    double distanceToPlace = DistanceUtil.calcDistance(mLocation.getLatitude(), mLocation.getLongitude(),
                            mPlace.getLatitude(), mPlace.getLongitude());
                    // The place's category sets the allowed radius; for example, a radius of 300
                    // and a computed distance of 450 stop the check-in with the exceeded-distance
                    // message.
                    if (distanceToPlace > mPlace.getCategory().getRadius()) {
                        showToast(R.string.exceeded_distance);
                        return;
                    }
                }
                if (mLocation == null && (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    showToast(R.string.location_not_defined_check_gps_settings);
                    return;
                }
            }
            // The button stays disabled while the request runs and is enabled again in either
            // callback if the fragment is still added.
            headerViewHolder.btnCheckIn.setEnabled(false);
            String url = String.format(getString(R.string.api_check_in), mPlace.getServerId(), 0);
            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // Responses that arrive after the fragment is detached are dropped, because
                    // the activity and its resources are no longer reachable.
                    if (isAdded()) {
                        String json = new String(binaryData);
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // Status 1 from the server means the user is now here; this sets
                                // mUserInThisPlace and the button text.
                                updateCheckInButtonText(jsonObject.getInt("status") == 1);
                                fetchPlaceVisitors(LOAD_PERSONS_IN_PLACE_COUNT);

                                // A place with local id 0 is not stored locally yet, so it is
                                // saved and read back before the check-in is tied to it.
                                if (mPlace.getId() == 0) {
                                    Place.create(mDbHelper, mPlace);
                                    mPlace = Place.getByServerId(mDbHelper, mPlace.getServerId());
                                }
                                CheckIn checkIn = CheckIn.fromJson(jsonObject, mPlace);
                                Intent intent = new Intent(getActivity(), CheckInService.class);
                                // An active check-in starts the service with the check-in and place
                                // server ids; any other status starts it in reset mode.
                                if (checkIn.getStatus() == CheckIn.STATUS_ACTIVE) {
                                    intent.putExtra(CheckInService.KEY_RUN_TYPE, CheckInService.RunType.FROM_APP);
                                    intent.putExtra(CheckInService.KEY_CHECK_IN_SERVER_ID, checkIn.getServerId());
                                    intent.putExtra("id", mPlace.getServerId());
                                } else {
                                    intent.putExtra(CheckInService.KEY_RUN_TYPE, CheckInService.RunType.RESET);
                                }
                                getActivity().startService(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The button is enabled again and the host is notified even when the body
                        // was empty or could not be parsed.
                        headerViewHolder.btnCheckIn.setEnabled(true);
                        mCallback.onCheckInChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable e) {
                    String message = e.getMessage();
                    if (isAdded()) {
                        switch (statusCode) {
                            // Status 0 means no HTTP response was received, so the exception text
                            // is replaced by the no-connection message.
                            case 0:
                                message = getString(R.string.no_internet_connection);
                                break;
                        }
                        showToast(message, Toast.LENGTH_LONG);
                        NLog.i(PlaceProfileFragment.class, String.format("%s -- %s", statusCode, e.getMessage()));
                        headerViewHolder.btnCheckIn.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Records the check-in state and sets the button text to i_left or i_here; only a true state
     * enables the button, and a false state leaves its enabled state unchanged.
     */
    void updateCheckInButtonText(boolean userCheckIn) {
        if (isAdded()) {
            mUserInThisPlace = userCheckIn;
            if (userCheckIn)
                headerViewHolder.btnCheckIn.setEnabled(true);
            headerViewHolder.btnCheckIn.setText(getString(userCheckIn ? R.string.i_left : R.string.i_here));
        }
    }

    /**
     * Fetches the next wall page. A request starts only for the first page or while pages remain:
     * at page 2 of 3 it fetches page 3, and at page 3 of 3 it does nothing.
     */
    public void fetchWallItems() {
        if (isAdded() && mPlace != null) {
            if (mPaginationCurrentPage == 0 ||
                    (mPaginationCurrentPage + 1 <= mPaginationTotalPages)) {
                // From the second page on, the loading footer is added if the list has no footer.
                if (mPaginationCurrentPage > 0 && getListView().getFooterViewsCount() == 0) {
                    getListView().addFooterView(viewFooter, null, false);
                }
                footerViewHolder.btnRepeatLoadWall.setVisibility(View.GONE);
                footerViewHolder.viewFooterProgress.setVisibility(View.VISIBLE);
                // The page counter is incremented inside the format call, so the URL carries the
                // page being requested.
                String url = String.format("%s?place_id=%s&wall_item_parent_id=0&page=%d&expand=profile",
                        getString(R.string.api_wall_of_place), mPlace.getServerId(), ++mPaginationCurrentPage);
                // Only the first page shows the full progress bar; later pages use the footer
                // instead.
                if (mPaginationCurrentPage == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                mIsDownloading = true;
                TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        String json = new String(binaryData);
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                List<PlaceWallItem> wallItems = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(json);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    PlaceWallItem wallItem = PlaceWallItem.fromJson(obj);
                                    JSONObject jsonPerson = obj.getJSONObject("profile");
                                    // Each writer is looked up by server id and saved through
                                    // createOrUpdate, using the parsed profile when no stored
                                    // person exists.
                                    Person person = Person.getByServerId(mDbHelper, jsonPerson.getLong("id"));
                                    person = Person.createOrUpdate(mDbHelper, person != null ? person : Person.fromJsonObjectDetailed(jsonPerson));
                                    wallItem.setWriterPerson(person);
                                    wallItems.add(wallItem);
                                }
                                // Values from the pagination headers replace the local counters,
                                // so the next page check follows the server.
                                for (Header header : headers) {
                                    if (header.getName().equals("X-Pagination-Current-Page")) {
                                        mPaginationCurrentPage = Integer.parseInt(header.getValue());
                                    } else if (header.getName().equals("X-Pagination-Page-Count")) {
                                        mPaginationTotalPages = Integer.parseInt(header.getValue());
                                    }
                                }
                                // A parse error skips setAdapter, but the loading state below is
                                // still cleared.
                                setAdapter(wallItems);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mIsDownloading = false;
                        footerViewHolder.btnRepeatLoadWall.setVisibility(View.GONE);
                        footerViewHolder.viewFooterProgress.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable e) {
                        mIsDownloading = false;
                        // The counter is stepped back so a retry requests the same page again.
                        mPaginationCurrentPage--;
                        progressBar.setVisibility(View.GONE);
                        footerViewHolder.btnRepeatLoadWall.setVisibility(View.VISIBLE);
                        footerViewHolder.viewFooterProgress.setVisibility(View.GONE);

                        // An empty list still goes through setAdapter, so the header is ensured
                        // and the empty footer shows when nothing has loaded.
                        setAdapter(new ArrayList<PlaceWallItem>());
                        if (statusCode == 0) {
                            showToast(R.string.no_internet_connection);
                        }
                    }
                });
            }
        }
    }

    /**
     * Appends a page to mWallItems and gives the whole list to the adapter. While the adapter is
     * empty it also sets the list's adapter again; later pages remove the loading footer unless
     * the retry button is showing.
     */
    private void setAdapter(List<PlaceWallItem> wallItems) {
        if (isAdded()) {
            if (mListView.getHeaderViewsCount() == 0) {
                mListView.addHeaderView(viewHeader);
            }
            registerForContextMenu(mListView);

            mWallItems.addAll(wallItems);
            if (mAdapter.getCount() == 0) {
                mAdapter.setData(mWallItems);
                mListView.setAdapter(mAdapter);
            } else {
                if (footerViewHolder.btnRepeatLoadWall.getVisibility() != View.VISIBLE) {
                    mListView.removeFooterView(viewFooter);
                }
                mAdapter.setData(mWallItems);
            }
            setEmptyViewVisible(mAdapter.getCount() == 0);
        }
    }

    /**
     * Asks for the user's last check-in and shows the checked-in state only when it is at this
     * place; on error the button shows the not-here state.
     */
    private void fetchLastCheckIn() {
        CheckIn.fetchLastCheckIn(getActivity(), mDbHelper, new CheckIn.CheckInLoadListener() {
            @Override
            public void onFinish(CheckIn checkIn) {
                updateCheckInButtonText(checkIn.isHere(mPlace));
            }

            @Override
            public void onError(String errorMessage) {
                updateCheckInButtonText(false);
            }
        });
    }

    private void fetchPlaceVisitors(int personsInPlaceCount) {
        if (isAdded() && mPlace != null) {
            // Requests up to personsInPlaceCount visitors; the total count in the response can be
            // larger.
            String url = String.format(getString(R.string.api_get_persons_in_place), mPlace.getServerId(), personsInPlaceCount);
            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    String json = new String(binaryData);
                    if (!TextUtils.isEmpty(json)) {
                        List<Person> personsInPlace = new ArrayList<>();
                        int personsTotalCount = 0;
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            personsTotalCount = jsonObject.getInt(KEY_JSON_TOTAL_COUNT);
                            JSONArray jsonArray = jsonObject.getJSONArray(KEY_JSON_RESULTS);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonPersonObject = jsonArray.getJSONObject(i);
                                Person person = Person.getByServerId(mDbHelper, jsonPersonObject.getLong("id"));
                                // Known persons are taken from the local database as they are, and
                                // unknown ones are parsed and stored first.
                                if (person == null) {
                                    person = Person.createOrUpdate(mDbHelper, Person.fromJsonObjectDetailed(jsonPersonObject));
                                }
                                personsInPlace.add(person);
                            }
                            fillAvatarsView(personsInPlace, personsTotalCount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable e) {
                    // On failure the header shows the nobody-here state with a count of 0.
                    fillAvatarsView(null, 0);
                }
            });

        }
    }


    /**
     * Shows the visitor count with the plural word LocaleUtils picks from three forms, then either
     * the nobody-here label or one avatar per returned person; persons is null only in the failure
     * call, where the count is 0 and the list is never read.
     */
    private void fillAvatarsView(List<Person> persons, int personsInPlaceCount) {
        if (isAdded()) {
            String textEnding = LocaleUtils.getNumEnding(personsInPlaceCount,
                    new String[]{getString(R.string.people1),
                            getString(R.string.people4),
                            getString(R.string.people5)});
            headerViewHolder.tvPersonsInPlaceCount.setText(String.format(getString(R.string.count_people_in_place), personsInPlaceCount, textEnding));
            if (personsInPlaceCount == 0) {
                headerViewHolder.viewPlacePersons.setVisibility(View.GONE);
                headerViewHolder.tvNobodyHere.setVisibility(View.VISIBLE);
            } else {
                headerViewHolder.viewPlacePersons.setVisibility(View.VISIBLE);
                headerViewHolder.tvNobodyHere.setVisibility(View.GONE);
                headerViewHolder.llPersonsAvatars.removeAllViews();
                for (Person person : persons) {
                    // Avatars are inflated against rootViewGroup for their layout params but not
                    // attached to it; they are added to the avatar strip instead.
                    View view = mInflater.inflate(R.layout.circle_avatar, rootViewGroup, false);
                    CircleImageView imageView = (CircleImageView) view.findViewById(R.id.img_person_in_place);
                    Picasso.with(getActivity()).load(person.getAvatarUrl()).placeholder(R.drawable.no_avatar).into(imageView);
                    headerViewHolder.llPersonsAvatars.addView(view);
                }
            }
        }
    }

    /**
     * Stores the place and the location and fills the header. A null location keeps the previous
     * one; a null place clears mPlace and leaves the header untouched.
     */
    @Override
    public void fillInfo(Place place, Location location) {
        if (location != null) {
            mLocation = location;
            headerViewHolder.btnCheckIn.setEnabled(true);
        }
        mPlace = place;
        if (mPlace != null) {
            setToolbarTitle(mPlace.getTitle());
            headerViewHolder.tvTitle.setText(mPlace.getTitle());
            headerViewHolder.tvStatus.setText(mPlace.getStatusText());
            headerViewHolder.tvStatus.setVisibility(TextUtils.isEmpty(mPlace.getStatusText()) ? View.GONE : View.VISIBLE);
            headerViewHolder.tvCategory.setText(mPlace.getCategory().getName());
            // The category's image name is looked up as a drawable at runtime; getIdentifier
            // returns 0 when no drawable has that name, and then the launcher icon is used.
            int placeHolderId = getActivity().getResources().getIdentifier(mPlace.getCategory().getImage(),
                    "drawable", getActivity().getPackageName());
            RequestCreator creator = Picasso.with(getActivity())
                    .load(mPlace.getIcon());
            if (placeHolderId == 0) placeHolderId = R.drawable.ic_launcher;
            creator.placeholder(placeHolderId).into(headerViewHolder.imgPlaceLogo);
            mListView.setSelection(0);
            // Each time a place is shown, its check-in state is refreshed from the user's last
            // check-in.
            fetchLastCheckIn();
        }
    }

    /**
     * Removes this fragment's menu items and asks the activity to rebuild its menu.
     */
    @Override
    public void hideOptionsMenu() {
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void scrollListViewToTop() {
        mListView.setSelection(0);
    }

    /**
     * Clears the paging counters, collected items, empty footer and adapter before fetching; both
     * counters must be 0 for fetchWallItems to request page one.
     */
    private void resetAdapterAndFetchWall() {
        mPaginationCurrentPage = 0;
        mPaginationTotalPages = 0;
        mWallItems.clear();
        mListView.removeFooterView(viewEmptyFooter);
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
        fetchWallItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which requests location updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // High-accuracy updates every 1000 ms are requested, and onLocationChanged stops them
        // after the first fix.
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
    public void onLocationChanged(Location location) {
        // The first fix enables check-in, then the updates are removed and the client
        // disconnected, so mLocation keeps this one fix until onStart connects again.
        headerViewHolder.btnCheckIn.setEnabled(true);
        mLocation = location;
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public String getToolbarTitle(Context context) {
        return mPlace != null ? mPlace.getTitle() : null;
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    @Override
    public void onToolbarClicked() {
        scrollListViewToTop();
    }

    /**
     * Implemented by the host activity; called after each check-in response handled while the
     * fragment is added.
     */
    public interface OnCheckInChangedListener {
        void onCheckInChanged();
    }
}
