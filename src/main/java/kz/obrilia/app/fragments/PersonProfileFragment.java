/*
 * Shows a person's profile: a header with name, age and city, check-in, avatar with a blurred
 * backdrop and friend, photo and place counts, above a paged list of that person's wall records.
 * onViewCreated picks the person from the arguments or the logged-in user and calls
 * loadPersonAndFillData, which fetches the person; fetchPerson's success fills the header and
 * starts fetchWallItems. Each wall page is appended by setAdapter into mWallItems, the one list
 * shared with WallAdapter, and scrolling to the end requests the next page, guarded by
 * mIsDownloading and pagination fields that the response headers update. Friend actions are posted
 * to the server and mapped back onto mPerson's friend status, and a ChatService bound between
 * onStart and onStop pushes friend-status changes in.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.picassotransformations.StackBlurTransformation;
import com.picassotransformations.renderscript.RSGaussianBlurTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.GalleryActivity;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.activities.MainActivity;
import kz.obrilia.app.activities.NewPersonWallItemActivity;
import kz.obrilia.app.activities.PlaceProfileActivity;
import kz.obrilia.app.activities.WallItemActivity;
import kz.obrilia.app.adapters.WallAdapter;
import kz.obrilia.app.interfaces.FriendsInterface;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.WallItem;
import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Besides its own header clicks, it receives list scroll events for paging, ChatService
 * friend-status pushes, toolbar taps and the delete confirmation from
 * DeleteWallItemDialogFragment.
 */
public class PersonProfileFragment extends GenericListFragment implements View.OnClickListener,
        ChatService.PersonProfileInterface, AbsListView.OnScrollListener, OnToolbarClickListener, DeleteWallItemDialogFragment.DeleteWallItemInterface {
    /**
     * Context menu ids are added to this.hashCode() both when the menu is built and when a
     * selection is matched, so a selected item matches only a menu built by this same instance.
     */
    public static final int CM_EDIT_ID = 3;
    public static final int CM_REPLY_ID = 2;
    public static final int CM_DELETE_ID = 1;
    /**
     * Request codes given to startActivityForResult and dispatched in onActivityResult; these
     * share values with the context menu ids, but the two sets are never compared with each other.
     */
    public static final int REQUEST_NEW_RECORD = 2;
    public static final int REQUEST_EDIT_PROFILE = 1;
    public static final int REQUEST_EDIT_AVATAR = 5;
    public static final int REQUEST_OPEN_ALBUM = 4;
    public static final int REQUEST_EDIT_RECORD = 3;

    /**
     * Values sent as the "action" parameter by postFriendAction: 1, 5 and 6 come from
     * actionWithFriend based on the current status, 2 and 3 from FriendActionDialogFragment.
     */
    public static final int FRIEND_OPERATION_APPROVE_REQUEST_FOR_ADD = 2;
    public static final int FRIEND_OPERATION_SEND_REQUEST_FOR_ADD = 1;
    public static final int FRIEND_OPERATION_LEAVE_IN_SUBSCRIBERS = 3;
    public static final int FRIEND_OPERATION_REMOVE = 5;
    public static final int FRIEND_OPERATION_REMOVE_FROM_SUBSCRIBERS = 6;
    /**
     * Extras carried to NewPersonWallItemActivity and read back by wallItemChanged: the adapter
     * position of the record and the WallItemAction.
     */
    public static final String KEY_EDITABLE_WALL_ITEM_POSITION = "key_editable_wall_item_position";
    public static final String KEY_EDITABLE_WALL_ITEM_ACTION = "key_editable_wall_item_action";

    /**
     * Argument keys read by onViewCreated; with KEY_IS_FRIEND_REQUEST true, this fragment shows
     * the logged-in profile and pushes a second profile for the given id on top of it.
     */
    public static String KEY_REPLY_PARENT_SERVER_ID = "reply_parent_server_id";
    public static String KEY_PERSON_SERVER_ID = "key_person_server_id";
    public static String KEY_IS_FRIEND_REQUEST = "key_is_friend_request";

    @InjectView(R.id.btn_new_record)
    FloatingActionButton btnNewRecord;
    @InjectView(R.id.view_no_internet)
    View viewNoInternet;

    @InjectView(android.R.id.list)
    ListView mListView;
    /**
     * These three views are inflated without a parent and attached to the list later: viewFooter
     * for paging progress and retry, viewEmptyFooter when the wall is empty, viewHeader as the
     * profile header.
     */
    View viewFooter;
    View viewFooterProgress;
    View viewEmptyFooter;
    View viewHeader;
    ImageButton btnProfileInfo;
    Button btnActionFriend, btnWriteMessage;
    Button btnFriends, btnPhotos, btnPlaces;
    TextView tvNowIn;
    TextView tvName, tvSurname, tvAgeCity, tvCurrentPlaceCheckIn, tvCheckInDate;
    ImageView imgAvatar;
    ImageView imgBlurHeader;
    View viewImageMask;
    Button btnRepeatLoadWall;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    WallAdapter mAdapter;
    /**
     * Last page requested: fetchWallItems increments it before the request, the response header
     * may overwrite it and a failure decrements it; 0 means no page yet.
     */
    private int mPaginationCurrentPage = 0;
    private int mPaginationTotalPages = 0;
    /**
     * Single list handed to WallAdapter; setAdapter appends each new page to it and
     * resetAdapterAndFetchWall clears it.
     */
    private List<WallItem> mWallItems = new ArrayList<>();
    /**
     * mPerson is the profile on screen; mAuthorizedPerson is the logged-in person, read from the
     * database in onCreateView and used for ownership checks and the friend-request counter.
     */
    Person mPerson, mAuthorizedPerson;
    /**
     * True while a wall page request is running; onScroll starts no new load while it is set.
     */
    boolean mIsDownloading;
    FriendsInterface mListener;
    GenericActivity mActivity;
    /**
     * Server id from the arguments, used by loadPersonAndFillData whenever mPerson is still null.
     */
    long mPersonServerId;
    /**
     * mBound and mService are set by mConnection when the ChatService binding completes.
     */
    boolean mBound = false;
    ChatService mService;
    /**
     * Set by showDeleteWallItemDialog, read by deleteWallItem's response callbacks and cleared
     * once a response arrives.
     */
    WallItem mWallItemForDelete;

    public PersonProfileFragment() {
    }

    public static Fragment newInstance(long profileId) {
        Bundle args = new Bundle();
        args.putLong(PersonProfileFragment.KEY_PERSON_SERVER_ID, profileId);
        Fragment fragment = new PersonProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Indicates does it show shadow or not for this fragment
     *
     * @return true if it shows otherwise false
     */
    @Override
    public boolean isShadowEnabled() {
        // The shadow stays on until a person is loaded; after that, only a person with a non-empty
        // avatar URL keeps it.
        return mPerson == null || !TextUtils.isEmpty(mPerson.getAvatarUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must be a GenericActivity; any other host fails here with a
        // ClassCastException.
        mActivity = (GenericActivity) getActivity();
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_person_profile, container, false);
        // Fills btnNewRecord, viewNoInternet, mListView and progressBar and wires newRecord and
        // loadPersonAndFillData through the generated injector.
        ButterKnife.inject(this, rootView);

        viewFooter = inflater.inflate(R.layout.wall_list_footer, null);
        viewFooterProgress = viewFooter.findViewById(R.id.view_progress);
        btnRepeatLoadWall = (Button) viewFooter.findViewById(R.id.btn_repeat_load);
        btnRepeatLoadWall.setOnClickListener(this);
        viewEmptyFooter = inflater.inflate(R.layout.wall_person_footer_empty, null);
        viewHeader = inflater.inflate(R.layout.person_profile_header, null);

        btnActionFriend = (Button) viewHeader.findViewById(R.id.btn_friend_action);
        btnWriteMessage = (Button) viewHeader.findViewById(R.id.btn_write_message);
        btnProfileInfo = (ImageButton) viewHeader.findViewById(R.id.btn_full_profile);
        // The info button and avatar stay disabled until fillPersonInfo runs with a non-null
        // person and enables them.
        btnProfileInfo.setEnabled(false);
        btnActionFriend.setOnClickListener(this);
        btnWriteMessage.setOnClickListener(this);
        btnProfileInfo.setOnClickListener(this);

        btnFriends = (Button) viewHeader.findViewById(R.id.btn_friends);
        btnPhotos = (Button) viewHeader.findViewById(R.id.btn_photos);
        btnPlaces = (Button) viewHeader.findViewById(R.id.btn_places);
        btnFriends.setOnClickListener(this);
        btnPhotos.setOnClickListener(this);
        btnPlaces.setOnClickListener(this);
        tvName = (TextView) viewHeader.findViewById(R.id.tv_profile_name);
        tvSurname = (TextView) viewHeader.findViewById(R.id.tv_profile_surname);
        tvAgeCity = (TextView) viewHeader.findViewById(R.id.tv_age_city);
        tvNowIn = (TextView) viewHeader.findViewById(R.id.tv_now_in);
        tvCheckInDate = (TextView) viewHeader.findViewById(R.id.tv_check_in_date);
        tvNowIn.setOnClickListener(this);
        tvCheckInDate.setOnClickListener(this);

        tvCurrentPlaceCheckIn = (TextView) viewHeader.findViewById(R.id.tv_profile_current_place_check_in);
        tvCurrentPlaceCheckIn.setOnClickListener(this);
        imgAvatar = (ImageView) viewHeader.findViewById(R.id.img_profile_avatar);
        imgAvatar.setOnClickListener(this);
        imgAvatar.setEnabled(false);
        imgBlurHeader = (ImageView) viewHeader.findViewById(R.id.img_profile_header_blur);
        viewImageMask = viewHeader.findViewById(R.id.view_mask);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Read once per view creation; later friend-request count changes are written back to the
        // database through this same object.
        mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super drops every item already in the menu, so this screen shows no
        // option items, its own or inherited.
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing this as the scroll listener is how onScroll below receives the list's scroll
        // events while the button follows the scrolling.
        btnNewRecord.attachToListView(mListView, null, this);
        // Runs only while no person is held, so a view recreated for a fragment that kept mPerson
        // does not reload or push fragments again.
        if (mPerson == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey(PersonProfileFragment.KEY_PERSON_SERVER_ID)) {
                    mPersonServerId = bundle.getLong(PersonProfileFragment.KEY_PERSON_SERVER_ID);
                    // Example: arguments {id 42, friend request false} show person 42 from the
                    // local database; with the flag true the logged-in profile is shown and a
                    // profile for 42 is added above it.
                    if (!bundle.getBoolean(PersonProfileFragment.KEY_IS_FRIEND_REQUEST)) {
                        mPerson = Person.getByServerId(mDbHelper, mPersonServerId);
                    } else {
                        mPerson = Person.getLoggedInPerson(mDbHelper);
                        // A fragment restored with its activity finds the pushed one restored too.
                        if (savedInstanceState == null)
                            addFragment(PersonProfileFragment.newInstance(mPersonServerId));
                    }
                } else if (bundle.containsKey(PersonProfileFragment.KEY_REPLY_PARENT_SERVER_ID)) {
                    mPerson = Person.getLoggedInPerson(mDbHelper);
                    long replyParentServerId = bundle.getLong(PersonProfileFragment.KEY_REPLY_PARENT_SERVER_ID);
                    // 0 means there is no parent record to open, and a restored fragment finds
                    // the record restored too.
                    if (replyParentServerId != 0 && savedInstanceState == null) {
                        addFragment(WallItemActivity.WallItemFragment.newInstance(replyParentServerId));
                    }
                }
            } else {
                mPerson = Person.getLoggedInPerson(mDbHelper);
            }
            // Reached for each argument case above; with mPerson still null it falls back to
            // mPersonServerId.
            loadPersonAndFillData();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FriendsInterface; postFriendAction calls its onAddedFriend after
        // a parsed server response.
        try {
            mListener = (FriendsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FriendsInterface");
        }
    }

    @Override
    public String getToolbarTitle(Context context) {
        return context.getString(R.string.profile);
    }

    /**
     * Returns early when detached or when there is no person yet, which happens when
     * loadPersonAndFillData runs before the first fetch.
     */
    private void fillPersonInfo(Person person) {
        if (!isAdded() || person == null) return;

        tvName.setText(person.getName());
        tvSurname.setText(person.getSurname());
        int age = person.getAge();
        String ageCity;
        // An age of -1 is not shown. Example: age 25 with city "Almaty" gives "25, Almaty", with
        // no city "25"; age -1 gives just the city name or an empty string.
        if (age == -1) {
            ageCity = person.getCity() != null ? person.getCity().getName() : "";
        } else {
            ageCity = person.getCity() != null ? String.format("%s, %s", age, person.getCity().getName()) : String.valueOf(age);
        }
        tvAgeCity.setText(ageCity);
        updateCheckInInfo();

        String avatarUrl = person.getAvatarUrl();
        Transformation transformation;
        // RenderScript blur is used from API 17 up, StackBlur below it; both use radius 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            transformation = new RSGaussianBlurTransformation(getActivity(), 6);
        } else {
            transformation = new StackBlurTransformation(6);
        }

        Picasso.with(getActivity()).load(avatarUrl).placeholder(R.drawable.no_avatar).into(imgAvatar);
        // The blurred backdrop is loaded only when the avatar name is non-empty; otherwise the
        // mask takes the primary color and the activity's shadow is turned off, matching
        // isShadowEnabled's false result.
        if (!TextUtils.isEmpty(person.getAvatarName())) {
            Picasso.with(getActivity()).load(avatarUrl).transform(transformation).into(imgBlurHeader);
            viewImageMask.setBackgroundColor(getResources().getColor(R.color.profile_blur_avatar_mask));
        } else {
            viewImageMask.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((GenericActivity) getActivity()).setShadowVisible(false);
        }
        // On the logged-in user's own profile the friend actions are hidden; for others the button
        // label follows the current friend status.
        if (person.isAuthorized()) {
            hideActionButtons();
        } else {
            updateActionFriendButtonText();
        }
        updateFriendsCountText(person.getCountFriends());
        btnPhotos.setText(getString(R.string.photos) + "\n" + person.getCountPhotos());
        btnPlaces.setText(getString(R.string.places) + "\n" + person.getCountCheckIns());

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateProfileInfoInDrawerLayout();
        }
        // Enables every header control disabled in onCreateView or left waiting for data.
        btnActionFriend.setEnabled(true);
        btnWriteMessage.setEnabled(true);
        btnProfileInfo.setEnabled(true);
        btnFriends.setEnabled(true);
        btnPhotos.setEnabled(true);
        btnPlaces.setEnabled(true);
        imgAvatar.setEnabled(true);

        // Tied to fillPersonInfo, so the new-record button appears only once a person has been
        // shown.
        btnNewRecord.setVisibility(View.VISIBLE);
    }

    /**
     * Also called from onResume and updateCheckIn, so it checks attachment itself and reads
     * mPerson rather than a parameter.
     */
    private void updateCheckInInfo() {
        if (!isAdded() || isDetached()) return;
        tvCurrentPlaceCheckIn.setText("");
        if (mPerson != null && mPerson.getCheckIn() != null && mPerson.getCheckIn().getPlace() != null) {
            CheckIn checkIn = mPerson.getCheckIn();
            switch (checkIn.getStatus()) {
                case CheckIn.STATUS_INACTIVE:
                    // The resource is formatted with empty arguments, trimmed, and given one
                    // trailing space so the place title can follow it; statuses other than these
                    // two cases leave tvNowIn unchanged.
                    tvNowIn.setText(getString(mPerson.getGender() == Person.GENDER_FEMALE ? R.string.was_in_female : R.string.was_in_male, "", "").trim() + " ");
                    tvCurrentPlaceCheckIn.setText(checkIn.getPlace().getTitle() + " ");
                    // PrettyTime turns the uncheck time, in epoch milliseconds, into a time
                    // relative to now.
                    tvCheckInDate.setText(new PrettyTime().format(new Date(checkIn.getUncheckedAt())));
                    break;
                case CheckIn.STATUS_ACTIVE:
                    tvNowIn.setText(getString(R.string.now_in, "").trim() + " ");
                    tvCurrentPlaceCheckIn.setText(checkIn.getPlace().getTitle());
                    tvCheckInDate.setText("");
                    break;
            }
        } else {
            tvNowIn.setText(R.string.was_nowhere);
        }
    }

    /**
     * Rereads the logged-in person from the database, refills the header, restarts the wall from
     * page 1 and refreshes the check-in.
     */
    public void profileChanged() {
        mPerson = Person.getLoggedInPerson(mDbHelper);
        fillPersonInfo(mPerson);
        resetAdapterAndFetchWall();
        updateCheckIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are acted on; super still receives every result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EDIT_PROFILE:
                case REQUEST_EDIT_AVATAR:
                    profileChanged();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).updateProfileInfoInDrawerLayout();
                    }
                    break;
                case REQUEST_OPEN_ALBUM:
                    // Refetches the person without the progress bar; fetchPerson's onFinish then
                    // refills the header and calls fetchWallItems.
                    fetchPerson(mPerson.getServerId(), false);
                    break;
                case REQUEST_EDIT_RECORD:
                    wallItemChanged(data);
                    break;
                case REQUEST_NEW_RECORD:
                    // The created record is appended to the adapter, and the empty footer goes
                    // since the wall now has at least one item.
                    if (data != null) {
                        WallItem wallItem = (WallItem) data.getSerializableExtra(NewPersonWallItemActivity.KEY_CREATED_WALL_ITEM);
                        mAdapter.add(wallItem);
                        mAdapter.notifyDataSetChanged();
                        mListView.removeFooterView(viewEmptyFooter);
                    }
                    break;
                case PlaceProfileActivity.REQUEST_CHANGE_CHECK_IN_INFO:
                    updateCheckIn();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the intent is null or carries no position, since -1 is the default for a
     * missing extra.
     */
    public void wallItemChanged(Intent data) {
        if (data != null) {
            WallItemAction wallItemAction = (WallItemAction) data.getSerializableExtra(KEY_EDITABLE_WALL_ITEM_ACTION);
            int position = data.getIntExtra(KEY_EDITABLE_WALL_ITEM_POSITION, -1);
            if (position != -1) {
                switch (wallItemAction) {
                    case DELETED:
                        // Removing a record may leave the wall empty, so the empty footer is
                        // recomputed.
                        mAdapter.remove(mAdapter.getItem(position));
                        setEmptyViewVisible(mAdapter.isEmpty());
                        break;
                    case EDITED:
                        WallItem wallItem = (WallItem) data.getSerializableExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM);
                        mAdapter.insert(wallItem, position);
                        break;
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies only to the logged-in user's own profile; the fetched last check-in replaces
     * mPerson's and redraws the header line, while errors are ignored.
     */
    public void updateCheckIn() {
        if (mPerson.isAuthorized()) {
            CheckIn.fetchLastCheckIn(getActivity(), mDbHelper, new CheckIn.CheckInLoadListener() {
                @Override
                public void onFinish(CheckIn checkIn) {
                    mPerson.setCheckIn(checkIn);
                    updateCheckInInfo();
                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position counts header rows; with one header, tapping list row 3 gives adapter item
        // 2.
        int position = info.position - mListView.getHeaderViewsCount();
        WallItem wallItem = mAdapter.getItem(position);

        // Reply is offered for every record; edit and delete for the user's own records; delete
        // alone for others' records on the user's own wall.
        menu.add(Menu.NONE, this.hashCode() + CM_REPLY_ID, Menu.NONE, getString(R.string.reply));
        if (isMyWallItem(wallItem)) {
            menu.add(Menu.NONE, this.hashCode() + CM_EDIT_ID, Menu.NONE, getString(R.string.edit));
            menu.add(Menu.NONE, this.hashCode() + CM_DELETE_ID, Menu.NONE, getString(R.string.delete));
        } else if (isMyWall(wallItem)) {
            menu.add(Menu.NONE, this.hashCode() + CM_DELETE_ID, Menu.NONE, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Same header correction as when the menu was built, so the position matches the record
        // the menu was opened on.
        int position = info.position - mListView.getHeaderViewsCount();
        int itemId = item.getItemId();
        if (itemId == this.hashCode() + CM_EDIT_ID) {
            Intent intent = new Intent(getActivity(), NewPersonWallItemActivity.class);
            intent.putExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM, mAdapter.getItem(position));
            // The position and EDITED travel with the record so wallItemChanged can place the
            // result at the same index.
            intent.putExtra(KEY_EDITABLE_WALL_ITEM_POSITION, position);
            intent.putExtra(KEY_EDITABLE_WALL_ITEM_ACTION, WallItemAction.EDITED);
            startActivityForResult(intent, REQUEST_EDIT_RECORD);
            return true;
        } else if (itemId == this.hashCode() + CM_REPLY_ID) {
            addFragment(WallItemActivity.WallItemFragment.newInstance(mAdapter.getItem(position), position));
            return true;
        } else if (itemId == this.hashCode() + CM_DELETE_ID) {
            showDeleteWallItemDialog(mAdapter.getItem(position));
            return true;
        }
        return false;
    }

    /**
     * showProgressBar only controls the full-screen bar at start; both outcomes hide it again.
     */
    private void fetchPerson(long personServerId, final boolean showProgressBar) {
        Person.fetchPerson(getActivity(), mDbHelper, personServerId, new Person.PersonLoadListener() {
            @Override
            public void onStart() {
                progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFinish(Person person) {
                progressBar.setVisibility(View.GONE);
                btnNewRecord.setVisibility(View.VISIBLE);
                // The fetched person replaces mPerson before the header is filled and the wall is
                // requested for that person's server id.
                mPerson = person;
                fillPersonInfo(mPerson);
                fetchWallItems();
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                NLog.e(PersonProfileFragment.class, error.getMessage());
                progressBar.setVisibility(View.GONE);
                btnNewRecord.setVisibility(View.GONE);
                // On error the previous mPerson, possibly null, is shown and an empty list with
                // the empty footer is set; status 0, also treated as no connection in
                // postFriendAction, shows the no-internet view.
                fillPersonInfo(mPerson);
                setAdapter(new ArrayList<WallItem>(), true);
                if (statusCode == 0) {
                    viewNoInternet.setVisibility(View.VISIBLE);
                }
                showToast(ConnectionErrorHandler.getLocalizedMessage(
                        getActivity(), statusCode, error), Toast.LENGTH_LONG);
            }
        });
    }

    private void fetchWallItems() {
        // After the first page, stops once the next page would pass the total: current 3 of total
        // 3 gives 4 > 3 and returns, while current 0 always proceeds.
        if (!isAdded() || mPerson == null) return;
        if (mPaginationCurrentPage != 0 && mPaginationCurrentPage + 1 > mPaginationTotalPages) {
            return;
        }

        // The paging footer is added only for later pages; the first page uses the full-screen
        // progress bar instead.
        if (mPaginationCurrentPage > 0 && mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(viewFooter, null, false);
        }
        btnRepeatLoadWall.setVisibility(View.GONE);
        viewFooterProgress.setVisibility(View.VISIBLE);
        long profileId = mPerson.getServerId();
        // The page number is pre-incremented into the URL, so the first call asks for page 1 and
        // the counter then already holds the requested page.
        String url = String.format("%s?profile_id=%s&wall_item_parent_id=0&page=%d&expand=profile",
                getString(R.string.api_wall_of_person), profileId, ++mPaginationCurrentPage);

        if (mPaginationCurrentPage == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        mIsDownloading = true;

        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Each object becomes a WallItem; its parent is looked up locally, its writer
                // taken from the database or parsed from "profile", then saved. Only records whose
                // parent is not found locally are kept for the list.
                String result = new String(responseBody);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        List<WallItem> wallItems = new ArrayList<>();
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject wallObject = array.getJSONObject(i);
                            WallItem wallItem = WallItem.fromJson(wallObject);
                            WallItem parent = WallItem.getByServerId(mDbHelper, wallObject.getLong("wall_item_parent_id"));
                            JSONObject writerObject = wallObject.getJSONObject("profile");
                            Person writerPerson = Person.getByServerId(mDbHelper, writerObject.getLong("id"));
                            writerPerson = Person.createOrUpdate(mDbHelper, writerPerson != null ? writerPerson : Person.fromJsonObjectDetailed(writerObject));
                            wallItem.setWriterPerson(writerPerson);
                            wallItem.setParentWallItem(parent);
                            if (wallItem.getParentWallItem() == null) {
                                wallItems.add(wallItem);
                            }
                        }

                        // Header values replace the page counter and set the total; for example
                        // X-Pagination-Page-Count: 5 lets pages 1 to 5 be loaded.
                        for (Header header : headers) {
                            if (header.getName().equals("X-Pagination-Current-Page")) {
                                mPaginationCurrentPage = Integer.parseInt(header.getValue());
                            } else if (header.getName().equals("X-Pagination-Page-Count")) {
                                mPaginationTotalPages = Integer.parseInt(header.getValue());
                            }
                        }
                        // Appends this page; a JSON error skips it but still clears the download
                        // flag below, so scrolling can try again.
                        setAdapter(wallItems, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mIsDownloading = false;
                btnRepeatLoadWall.setVisibility(View.GONE);
                viewFooterProgress.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Decrementing undoes the pre-increment, so the retry button requests the same
                // page again.
                mIsDownloading = false;
                mPaginationCurrentPage--;
                progressBar.setVisibility(View.GONE);
                btnRepeatLoadWall.setVisibility(View.VISIBLE);
                viewFooterProgress.setVisibility(View.GONE);
                // An empty list changes no data but re-evaluates the empty footer and keeps the
                // header attached.
                setAdapter(new ArrayList<WallItem>(), true);
                showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, error));
            }
        });
    }

    /**
     * Zeroes the pagination, clears the shared list and drops the adapter so setAdapter builds a
     * new one for the first page.
     */
    private void resetAdapterAndFetchWall() {
        mPaginationCurrentPage = 0;
        mPaginationTotalPages = 0;
        mWallItems.clear();
        mListView.removeFooterView(viewEmptyFooter);
        mAdapter = null;
        fetchWallItems();
    }

    /**
     * The header is added once; each call appends the given items to mWallItems, the list the
     * adapter holds.
     */
    private void setAdapter(List<WallItem> wallItems, boolean showEmptyViewIfNeeded) {
        if (!isAdded()) return;
        if (mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(viewHeader, null, false);
        }
        mWallItems.addAll(wallItems);
        // A new adapter is made when there is none or it is empty; otherwise the paging footer
        // goes, unless it is showing the retry button, and the grown list is passed to setData.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mAdapter = new WallAdapter(getActivity(), mWallItems, true);
            setListAdapter(mAdapter);

        } else {
            if (btnRepeatLoadWall.getVisibility() != View.VISIBLE) {
                mListView.removeFooterView(viewFooter);
            }
            mAdapter.setData(mWallItems);

        }
        registerForContextMenu(mListView);

        // loadPersonAndFillData passes false, so the empty footer does not appear before any page
        // has been requested.
        setEmptyViewVisible(showEmptyViewIfNeeded && mAdapter.isEmpty());
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        // List positions include header rows, so the header count is subtracted to reach the
        // adapter item.
        final int position = pos - mListView.getHeaderViewsCount();
        addFragment(WallItemActivity.WallItemFragment.newInstance(mAdapter.getItem(position), position));
    }

    public void setEmptyViewVisible(boolean isVisible) {
        // Set empty view if needed
        if (isVisible) {
            mListView.removeFooterView(viewEmptyFooter); // Removed first so it is not added twice
            mListView.addFooterView(viewEmptyFooter, null, false);
        } else if (mListView.getFooterViewsCount() > 0) {
            mListView.removeFooterView(viewEmptyFooter);
        }
    }

    @OnClick(R.id.btn_new_record)
    public void newRecord() {
        // The shown person's server id goes as wall owner; the created record comes back to
        // onActivityResult under REQUEST_NEW_RECORD.
        Intent intent = new Intent(getActivity(), NewPersonWallItemActivity.class);
        intent.putExtra(NewPersonWallItemActivity.KEY_WALL_OWNER_PROFILE_ID, mPerson.getServerId());
        startActivityForResult(intent, REQUEST_NEW_RECORD);
    }

    @OnClick(R.id.btn_repeat)
    public void loadPersonAndFillData() {
        if (InternetConnectionHelper.isOnline(getActivity())) {
            viewNoInternet.setVisibility(View.GONE);
            fillPersonInfo(mPerson);
            setAdapter(new ArrayList<WallItem>(), false);
            fetchPerson(mPerson == null ? mPersonServerId : mPerson.getServerId(), true);
        } else {
            viewNoInternet.setVisibility(View.VISIBLE);
            btnNewRecord.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_repeat_load:
                fetchWallItems();
                break;
            case R.id.tv_check_in_date:
            case R.id.tv_profile_current_place_check_in:
            case R.id.tv_now_in:
                // The place screen opens only when the person has a check-in; otherwise the tap
                // does nothing.
                if (mPerson.getCheckIn() != null) {
                    addFragment(PlaceProfileFragment.newInstance(mPerson.getCheckIn().getPlace()));
                }
                break;
            case R.id.img_profile_avatar:
                if (TextUtils.isEmpty(mPerson.getAvatarName())) {
                    showToast(R.string.person_not_have_avatar);
                } else {
                    Intent i = new Intent(getActivity(), GalleryActivity.class);
                    // The gallery gets the local id and position -1, and its result comes back as
                    // REQUEST_EDIT_AVATAR, which triggers profileChanged.
                    i.putExtra(GalleryActivity.KEY_PERSON_ID, mPerson.getId());
                    i.putExtra(GalleryActivity.KEY_POSITION, -1);
                    startActivityForResult(i, REQUEST_EDIT_AVATAR);
                }
                break;
            case R.id.btn_full_profile:
                Fragment info = PersonProfileInfoFragment.newInstance(mPerson.getServerId());
                // The full profile takes the check-in, which only this screen holds, from here.
                info.setTargetFragment(this, 0);
                addFragment(info);
                break;
            case R.id.btn_friend_action:
                // The action depends on the current friend status; see actionWithFriend.
                actionWithFriend(mPerson.getFriendStatus());
                break;
            case R.id.btn_write_message:
                addFragment(ChatFragment.newInstance(mDbHelper, mPerson));
                break;
            case R.id.btn_friends:
                addFragment(FriendsFragment.newInstance(mPerson.getServerId()));
                break;
            case R.id.btn_places:
                addFragment(PersonCheckInListFragment.newInstance(mPerson.getServerId()));
                break;
            case R.id.btn_photos:
                addFragment(AlbumsGridFragment.newInstance(mPerson.getServerId()));
                break;
        }
    }

    /**
     * Hides the whole container that holds the friend button, not only the button.
     */
    private void hideActionButtons() {
        ((View) btnActionFriend.getParent()).setVisibility(View.GONE);
    }

    private void updateActionFriendButtonText() {
        // STATUS_SUBSCRIBER and STATUS_REQUEST_FOR_ADD share the approve label but
        // actionWithFriend handles them differently; a status outside these cases keeps the old
        // text.
        switch (mPerson.getFriendStatus()) {
            case Person.STATUS_NONE:
                btnActionFriend.setText(R.string.add_to_friends);
                break;
            case Person.STATUS_FRIEND:
                btnActionFriend.setText(R.string.remove_from_friends);
                break;
            case Person.STATUS_SUBSCRIBER:
                btnActionFriend.setText(R.string.approve_request_to_friends);
                break;
            case Person.STATUS_I_SUBSCRIBE:
                btnActionFriend.setText(R.string.unsubscribe);
                break;
            case Person.STATUS_REQUEST_FOR_ADD_BY_ME:
                btnActionFriend.setText(R.string.revoke_request_to_friends);
                break;
            case Person.STATUS_REQUEST_FOR_ADD:
                btnActionFriend.setText(R.string.approve_request_to_friends);
                break;

        }
    }

    private void actionWithFriend(int friendStatus) {
        // Example: STATUS_FRIEND posts action 5, STATUS_SUBSCRIBER posts 1, and
        // STATUS_REQUEST_FOR_ADD opens a dialog offering 2 or 3; other statuses do nothing.
        switch (friendStatus) {
            case Person.STATUS_NONE:
            case Person.STATUS_SUBSCRIBER:
                postFriendAction(FRIEND_OPERATION_SEND_REQUEST_FOR_ADD);
                break;
            case Person.STATUS_FRIEND:
                postFriendAction(FRIEND_OPERATION_REMOVE);
                break;
            case Person.STATUS_I_SUBSCRIBE:
            case Person.STATUS_REQUEST_FOR_ADD_BY_ME:
                postFriendAction(FRIEND_OPERATION_REMOVE_FROM_SUBSCRIBERS);
                break;
            case Person.STATUS_REQUEST_FOR_ADD:
                openFriendActionFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding creates the service if needed; mConnection completes the binding and registers
        // this fragment as its listener.
        Intent intent = new Intent(getActivity(), ChatService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is cleared before unbinding, so the service stops calling back into this
        // fragment.
        if (mBound) {
            mService.setPersonProfileListener(null);
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ChatService.ChatBinder binder = (ChatService.ChatBinder) service;
            mService = binder.getService();
            mBound = true;
            // From here on the service can call onFriendStatusChanged on this fragment.
            mService.setPersonProfileListener(PersonProfileFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the check-in text, including the relative time, each time the screen resumes.
        updateCheckInInfo();
    }

    private void postFriendAction(final int friendAction) {
        // The button stays disabled until either response callback re-enables it, so a second
        // action cannot start meanwhile.
        btnActionFriend.setEnabled(false);
        String url = getString(R.string.api_friends_order_operation);
        RequestParams params = new RequestParams();
        params.add("action", String.valueOf(friendAction));
        // The person's user id is sent, not the server id used in the other requests here.
        params.add("friend_id", String.valueOf(mPerson.getUserId()));

        TotalStepRestClient.post(url, params, new TotalStepRestClient.MyAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing "code" gives -1, which matches no case, so the status stays
                    // unchanged, though the listener and label are still updated.
                    int code = object.optInt("code", -1);
                    switch (code) {
                        case 2:
                        case 9:
                            mPerson.setFriendStatus(Person.STATUS_I_SUBSCRIBE);
                            break;
                        case 3:
                        case 10:
                            mPerson.setFriendStatus(Person.STATUS_FRIEND);
                            mPerson.setCountFriends(mPerson.getCountFriends() + 1);
                            // A new friendship lowers the logged-in user's pending request count,
                            // only while it is positive, and saves it locally.
                            if (mAuthorizedPerson.getCountFriendRequests() > 0) {
                                mAuthorizedPerson.setCountFriendRequests(mAuthorizedPerson.getCountFriendRequests() - 1);
                                Person.update(mDbHelper, mAuthorizedPerson);
                            }
                            updateFriendsCountText(mPerson.getCountFriends());
                            break;
                        case 4:
                            showToast(R.string.person_canceled_request);
                            mPerson.setFriendStatus(Person.STATUS_NONE);
                            break;
                        case 7:
                            mPerson.setFriendStatus(Person.STATUS_NONE);
                            break;
                        case 11:
                            mPerson.setFriendStatus(Person.STATUS_SUBSCRIBER);
                            mAuthorizedPerson.setCountFriendRequests(mAuthorizedPerson.getCountFriendRequests() - 1);
                            Person.update(mDbHelper, mAuthorizedPerson);
                            break;
                        case 12:
                            mPerson.setFriendStatus(Person.STATUS_NONE);
                            mPerson.setCountFriends(mPerson.getCountFriends() - 1);
                            updateFriendsCountText(mPerson.getCountFriends());
                            break;
                    }
                    mListener.onAddedFriend();
                    updateActionFriendButtonText();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                btnActionFriend.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = error.getMessage();
                switch (statusCode) {
                    // Status 0 gets the no-connection message; any other status shows the
                    // exception's message.
                    case 0:
                        message = getString(R.string.no_internet_connection);
                        break;
                }
                showToast(message, Toast.LENGTH_LONG);
                NLog.i(PlaceProfileFragment.class, String.format("%s -- %s", statusCode, error.getMessage()));
                btnActionFriend.setEnabled(true);
            }
        });
    }

    private void updateFriendsCountText(int count) {
        // Friend count updates may arrive from network callbacks after the fragment is gone, so
        // they are dropped then.
        if (isAdded() && !isDetached()) {
            btnFriends.setText(getString(R.string.friends) + "\n" + count);
        }
    }

    @Override
    public void deleteWallItem() {
        showProgressDialog(R.string.removing);
        String url = String.format("%s/%s", getString(R.string.api_wall_of_person), mWallItemForDelete.getServerId());
        TotalStepRestClient.delete(getActivity(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 204 removes the record; any other success status just dismisses the
                // progress dialog.
                if (statusCode == 204) {
                    mAdapter.remove(mWallItemForDelete);
                    mAdapter.notifyDataSetChanged();
                    setEmptyViewVisible(mAdapter.isEmpty());
                    // The local copy is deleted only for the user's own records or records on the
                    // user's own wall.
                    if (isMyWallItem(mWallItemForDelete) || isMyWall(mWallItemForDelete)) {
                        WallItem.delete(mDbHelper, mWallItemForDelete);
                    }
                    showToast(R.string.record_deleted);
                }
                dismissProgressDialog();
                mWallItemForDelete = null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mWallItemForDelete = null;
                dismissProgressDialog();
                showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, error));
            }
        });
    }

    private boolean isMyWallItem(WallItem wallItem) {
        // Compares the writer's server id with the logged-in person's; both must be non-null when
        // called.
        return wallItem != null && wallItem.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId();
    }

    private boolean isMyWall(WallItem wallItem) {
        return wallItem != null && wallItem.getWallOwnerProfileId() == mAuthorizedPerson.getServerId();
    }

    @Override
    public void onFriendStatusChanged(Person person) {
        // Matches by local database id; the label update goes through runOnUiThread, so it works
        // whichever thread the service calls from.
        if (mPerson.getId() == person.getId()) {
            mPerson = person;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateActionFriendButtonText();
                }
            });
        }
    }

    public void openFriendActionFragment() {
        DialogFragment newFragment = new FriendActionDialogFragment();
        // Shown in the child fragment manager so that the dialog's getParentFragment returns this
        // fragment.
        newFragment.show(getChildFragmentManager(), "missiles");
    }

    /**
     * Total item count at which the last wall load was started, so reaching the same end again
     * does not start a second load.
     */
    int preLast = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 10, 5 visible, 15 in total gives lastItem 15; a load starts if
        // preLast is not 15. Headers and footers count toward the total.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) { //to avoid multiple calls for last item
                if (!mIsDownloading && btnRepeatLoadWall.getVisibility() != View.VISIBLE) {
                    // preLast is set only when a load really starts, so an end reached during a
                    // download or while retry is shown can still trigger later.
                    preLast = lastItem;
                    fetchWallItems();
                }
            }
        }
    }

    private void showDeleteWallItemDialog(WallItem wallItem) {
        mWallItemForDelete = wallItem;
        // The dialog gets this fragment and calls deleteWallItem on it when the deletion is
        // confirmed.
        DeleteWallItemDialogFragment fragment = DeleteWallItemDialogFragment.newInstance(this);
        fragment.show(getChildFragmentManager(), "questionDialog");
    }

    @Override
    public void onToolbarClicked() {
        // A toolbar tap jumps the list back to the header.
        mListView.setSelection(0);
    }

    /**
     * Must be shown from a PersonProfileFragment's child manager, since it casts its parent
     * fragment and calls postFriendAction on it.
     */
    public static class FriendActionDialogFragment extends DialogFragment {
        PersonProfileFragment parentFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction

            parentFragment = ((PersonProfileFragment) getParentFragment());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_action)
                    .setItems(R.array.array_friend_actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 posts action 2 and item 1 posts action 3; other indexes do
                            // nothing.
                            switch (which) {
                                case 0:
                                    parentFragment.postFriendAction(FRIEND_OPERATION_APPROVE_REQUEST_FOR_ADD);
                                    break;
                                case 1:
                                    parentFragment.postFriendAction(FRIEND_OPERATION_LEAVE_IN_SUBSCRIBERS);
                                    break;
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Travels in editing intents; this fragment sends EDITED, and wallItemChanged handles both
     * values.
     */
    public enum WallItemAction {
        EDITED,
        DELETED
    }
}
