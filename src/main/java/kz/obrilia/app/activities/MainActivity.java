/*
 * Hosts the main screen: a navigation drawer whose header shows the logged-in person and whose
 * rows swap the root fragment in content_frame, with more fragments pushed on the back stack above
 * it. A drawer tap only records the position. The swap happens in selectItem when the drawer
 * closes, and the mIsDrawerItemClick flag stops other drawer closes from doing anything. Two
 * back-stack listeners keep the toolbar title, drawer lock and indicator in step with the top
 * fragment. Callbacks from fragments, services and a photo-upload broadcast reach attached
 * fragments through their class-name tags, and the drawer header and counters are reloaded from
 * the local database.
 */
package kz.obrilia.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;

import kz.obrilia.app.R;
import kz.obrilia.app.SFServiceCallbackListener;
import kz.obrilia.app.adapters.SidebarAdapter;
import kz.obrilia.app.fragments.AlbumsGridFragment;
import kz.obrilia.app.fragments.ChatFragment;
import kz.obrilia.app.fragments.FriendsFragment;
import kz.obrilia.app.fragments.MapGoogleFragment;
import kz.obrilia.app.fragments.PersonProfileEditFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.PersonProfileInfoFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.fragments.RoomListFragment;
import kz.obrilia.app.fragments.SearchGlobalFragment;
import kz.obrilia.app.fragments.SettingsFragment;
import kz.obrilia.app.interfaces.FragmentInterface;
import kz.obrilia.app.interfaces.FriendsInterface;
import kz.obrilia.app.interfaces.OnAlbumChangedListener;
import kz.obrilia.app.interfaces.OnRoomListChangedListener;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.interfaces.OnWallItemChangedListener;
import kz.obrilia.app.model.Note;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.services.CheckInService;
import kz.obrilia.app.services.RegistrationIntentService;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.Const;

/**
 * Fragments report changes through the listener interfaces implemented here. Each callback finds
 * the interested fragment by its tag, which is the simple class name that selectItem and onClick
 * give when adding fragments.
 */
public class MainActivity extends GenericActivity implements View.OnClickListener,
        OnAlbumChangedListener,
        PlaceProfileFragment.OnCheckInChangedListener, OnWallItemChangedListener,
        PersonProfileEditFragment.OnProfileChangedListener, OnRoomListChangedListener,
        FragmentManager.OnBackStackChangedListener, FriendsInterface {

    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * These values are ListView positions, not adapter indexes. Position 0 is the profile header
     * view added in onCreate, and positions 1 to 4 are the four mMenuTitles rows in order: map,
     * friends, messages, settings.
     */
    private static final int MENU_PROFILE = 0;
    private static final int MENU_MAP = 1;
    private static final int MENU_FRIENDS = 2;
    public static final int MENU_ROOMS = 3;
    private static final int MENU_SETTINGS = 4;

    public static final String ACTION_PHOTOS_UPLOADED = "kz.armasmk.totalstep.activities.action.PHOTOS_UPLOADED";
    public static final String EXTRA_SUCCESS = "kz.armasmk.totalstep.activities.extra.EXTRA_SUCCESS";
    public static final String EXTRA_NEW_RECORD = "kz.armasmk.totalstep.activities.extra.NEW_RECORD";
    public static final String EXTRA_WALL_ITEM_REPLY_PARENT_ID = "kz.armasmk.totalstep.activities.extra.WALL_ITEM_REPLY_PARENT_ID";
    public static final String EXTRA_ERROR_MESSAGE = "kz.armasmk.totalstep.activities.extra.ERROR_MESSAGE";

    private EditText etSearch;

    private TextView tvProfileName;
    private TextView tvProfileSurname;
    private ImageView imgProfileAvatar;

    private String[] mMenuTitles;

    /**
     * Gate for selectItem: it does nothing unless this is true. It starts true so the first
     * selectItem on a fresh start runs. A drawer row tap sets it true, and selectItem clears it
     * again, so a drawer closed by swiping or by the back key does not swap screens.
     */
    boolean mIsDrawerItemClick = true;
    /**
     * Position of the root fragment now shown. A value of -1 means none, so the first selectItem
     * never matches it and always proceeds.
     */
    private int mSelectedItemPosition = -1;
    /**
     * Position picked in the drawer and waiting to be applied. onDrawerClosed passes it to
     * selectItem. It defaults to the map.
     */
    private int mPosition = MENU_MAP;

    SidebarAdapter mSideBarAdapter;

    private MyBroadcastReceiver myBroadcastReceiver;

    /**
     * Convenience launcher with no extras, so onCreate opens the default map screen.
     */
    static public void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Drawer fields
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawerView;
    private ListView mDrawerList;

    /**
     * Root fragment shown below any back-stack entries. It is saved under "mContent" and restored
     * in onCreate, and the root-level toolbar title comes from it.
     */
    Fragment mCurrentFragment;

    Person mPerson;
    /**
     * Set by the anonymous back-stack listener (true when the back stack is empty) and passed to
     * the top fragment's onFragmentResume.
     */
    boolean isRootFragment;

    SharedPreferences mPrefs;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    /**
     * Reloads the logged-in person from the database and refreshes the drawer header. It also
     * replaces mPerson, which selectItem uses for the friends server id and the upload receiver
     * uses for the photo count.
     */
    public void updateProfileInfoInDrawerLayout() {
        mPerson = Person.getLoggedInPerson(mDbHelper);
        tvProfileName.setText(mPerson.getName());
        tvProfileSurname.setText(mPerson.getSurname());

        Picasso.with(this)
                .load(mPerson.getAvatarUrl())
                .placeholder(R.drawable.no_avatar)
                .into(imgProfileAvatar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the root fragment saved in onSaveInstanceState. The fragment manager
            // re-attaches it itself, so no transaction is made here.
            mCurrentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            // The restored screen stays until an item is picked in the drawer.
            mIsDrawerItemClick = false;
            // Keeps the restored position so that picking the same drawer row after recreation is
            // treated as a repeat and does not rebuild the fragment.
            mSelectedItemPosition = savedInstanceState.getInt("mSelectedItemPosition", -1);
        }

        /*
         * Настройка информации изображений
         */
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter(MainActivity.ACTION_PHOTOS_UPLOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with unregisterReceiver in onDestroy. The receiver lives only while this activity
        // exists.
        registerReceiver(myBroadcastReceiver, filter);

        /*
         * Запускаем сервис Chat-а
         */
        Intent intentChatService = new Intent(this, ChatService.class);
        startService(intentChatService);

        Intent intentCheckInService = new Intent(this, CheckInService.class);
        intentCheckInService.putExtra("run_type", CheckInService.RunType.FROM_APP);
        startService(intentCheckInService);

        // Preferences are opened with multi-process mode, so values written by the started
        // services in another process can be seen here.
        mPrefs = getSharedPreferences(Const.KEY_SHARED_PREFERENCES, MODE_MULTI_PROCESS);
        /* Загрузка Side-bar-а */
        mMenuTitles = new String[] {
                getString(R.string.map), getString(R.string.friends), getString(R.string.messages),
                getString(R.string.settings)
        };

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerView = (RelativeLayout) findViewById(R.id.left_drawer);
        mDrawerList = (ListView) findViewById(R.id.left_menu);

        etSearch = (EditText) findViewById(R.id.et_search);
        // Tapping the search field does not focus it for typing here. onClick opens the global
        // search fragment instead.
        etSearch.setOnClickListener(this);

        /** Information of Profile */

        LinearLayout headerProfile = (LinearLayout) getLayoutInflater().inflate(
                R.layout.sidebar_header_view, null);

        AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // AbsListView.LayoutParams is needed because the header becomes a row of the drawer
        // ListView.
        headerProfile.setLayoutParams(layoutParam);

        tvProfileName = (TextView) headerProfile.findViewById(R.id.tv_name);
        tvProfileSurname = (TextView) headerProfile.findViewById(R.id.tv_surname);

        imgProfileAvatar = (ImageView) headerProfile.findViewById(R.id.img_profile_avatar);

        // Must run after the header views are found, since it writes into tvProfileName,
        // tvProfileSurname and imgProfileAvatar.
        updateProfileInfoInDrawerLayout();

        /** Set the adapter for the list view */

        TypedArray icons = getResources().obtainTypedArray(R.array.sidebar_icons);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mSideBarAdapter = new SidebarAdapter(this, R.layout.sidebar_list_item, mMenuTitles, icons);

        // The header is added before setAdapter, which older ListView versions require. It shifts
        // every adapter row down by one list position.
        mDrawerList.addHeaderView(headerProfile);

        mDrawerList.setAdapter(mSideBarAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        /* Drawer Toggle */

        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
                ) {
            @Override
            public void onDrawerClosed(View view) {
                // Runs on every drawer close, including swipes and the back key. selectItem only
                // acts if a row tap set mIsDrawerItemClick. For example, tapping Friends sets
                // mPosition to 2, closes the drawer, and then FriendsFragment replaces the root
                // here.
                selectItem(mPosition, null);
            }

            @Override
            public void onDrawerOpened(View v) {
                // Counters are refreshed each time the drawer opens, so the rows show fresh "+n"
                // badges.
                updateMessagesCount();
                updateFriendRequestsCount();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                hideKeyboard();
                // A non-empty back stack means a pushed fragment is on top. The drawer indicator
                // is turned off so the toolbar shows the up arrow instead.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    isRootFragment = false;
                    // The fragment list holds the root at index 0 and then one fragment per
                    // back-stack add. Indexing by the entry count picks the newest one. For
                    // example, the root plus one search fragment gives count 1, which selects
                    // index 1.
                    Fragment fragment = getSupportFragmentManager().getFragments()
                            .get(getSupportFragmentManager().getBackStackEntryCount());

                    if (fragment instanceof FragmentInterface) {
                        setToolbarTitle(((FragmentInterface) fragment
                                ).getToolbarTitle(MainActivity.this));
                    }

                    if (fragment instanceof SearchGlobalFragment) {
                        // While global search is on top, the drawer cannot be swiped open.
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                } else {
                    isRootFragment = true;
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);

                    // Back at the root: the toolbar is reset, and the title comes from
                    // mCurrentFragment because no pushed fragment is left to supply it.
                    resetToolbar();
                    if (mCurrentFragment instanceof FragmentInterface) {
                        FragmentInterface fi = (FragmentInterface) mCurrentFragment;
                        setToolbarTitle(fi.getToolbarTitle(MainActivity.this));
                    }
                }
            }
        });

        // This second listener is registered after the anonymous one above, which sets
        // isRootFragment that onBackStackChanged here passes to the top fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Extras come from notifications. A new wall record opens the profile at the replied-to
        // parent, a room id opens the rooms list with all extras, and a friend request opens the
        // profile. A screen recreated from saved state keeps what was restored instead.
        Bundle intentExtras = getIntent().getExtras();
        // If extras exist but none of the three keys match, no screen is selected here.
        if (savedInstanceState == null && intentExtras != null) {
            if (intentExtras.getBoolean(EXTRA_NEW_RECORD)) {
                long serverId = intentExtras.getLong(EXTRA_WALL_ITEM_REPLY_PARENT_ID);
                Bundle bundle = new Bundle();
                // The parent id travels under the profile fragment's own key so it can scroll to
                // the replied-to wall item.
                bundle.putLong(PersonProfileFragment.KEY_REPLY_PARENT_SERVER_ID, serverId);
                selectItem(MENU_PROFILE, bundle);
            } else if (intentExtras.containsKey("key_room_server_id")) {
                // Passes the whole notification bundle so RoomListFragment can read the room
                // server id and any other extras.
                selectItem(MainActivity.MENU_ROOMS, intentExtras);
            } else if (intentExtras.getBoolean(PersonProfileFragment.KEY_IS_FRIEND_REQUEST, false)) {
                selectItem(MENU_PROFILE, intentExtras);
            }
        } else if (savedInstanceState == null) {
            // Fresh launch with no extras shows the map, because mPosition starts at MENU_MAP.
            selectItem(mPosition, null);
        }

        // Push registration starts only if Play services are usable. Otherwise checkPlayServices
        // has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            // Start IntentService to register this application.
            Intent intentGMS = new Intent(this, RegistrationIntentService.class);
            startService(intentGMS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /*
         * Стоп Broadcast
         */
        unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the home-icon tap that opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any soft keyboard left open for the search field's window when the screen comes
        // back.
        if (etSearch != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.et_search):
                FragmentManager fm = getSupportFragmentManager();
                // add rather than replace: the root fragment stays underneath, and the back-stack
                // entry lets back remove the search screen. The back-stack listener then locks the
                // drawer while search is on top.
                fm.beginTransaction()
                        .add(R.id.content_frame, new SearchGlobalFragment(),
                                SearchGlobalFragment.class.getSimpleName()
                        )
                        .addToBackStack(null)
                        .commit();

                mDrawerLayout.closeDrawers();
                break;
            default:
                break;
        }
    }

    /**
     * Callback from PhotosGridFragment when any album has removed
     */
    @Override
    public void onAlbumRemoved() {
        // Reloads the album grid only if one is attached. Then profile screens and the drawer
        // header are refreshed, since album data feeds the profile.
        AlbumsGridFragment fragment = (AlbumsGridFragment) getSupportFragmentManager()
                .findFragmentByTag(AlbumsGridFragment.class.getSimpleName()
                );
        if (fragment != null) {
            fragment.loadAlbums();
        }
        onProfileChanged();
    }

    @Override
    public void onAlbumChanged() {
        AlbumsGridFragment fragment = (AlbumsGridFragment) getSupportFragmentManager()
                .findFragmentByTag(AlbumsGridFragment.class.getSimpleName()
                );
        if (fragment != null) {
            fragment.loadAlbums();
        }
        onProfileChanged();
    }

    @Override
    public void onCheckInChanged() {
        // Only an attached profile fragment needs its check-in view refreshed. Otherwise the
        // change is picked up when one is next created.
        PersonProfileFragment fragment = (PersonProfileFragment) getSupportFragmentManager()
                .findFragmentByTag(PersonProfileFragment.class.getSimpleName()
                );
        if (fragment != null) {
            fragment.updateCheckIn();
        }
    }

    @Override
    public void onProfileChanged() {
        // Notifies both profile fragments if attached, then reloads the drawer header from the
        // database so name, surname and avatar match the edit.
        PersonProfileInfoFragment infoFragment = (PersonProfileInfoFragment) getSupportFragmentManager()
                .findFragmentByTag(PersonProfileInfoFragment.class.getSimpleName()
                );
        if (infoFragment != null) {
            infoFragment.profileChanged();
        }

        PersonProfileFragment profileFragment = (PersonProfileFragment) getSupportFragmentManager()
                .findFragmentByTag(PersonProfileFragment.class.getSimpleName()
                );
        if (profileFragment != null) {
            profileFragment.profileChanged();
        }

        updateProfileInfoInDrawerLayout();
    }

    @Override
    public void onWallItemChanged(Intent data, Class fragmentClass) {
        // First looks for the fragment of the class that reported the change, then falls back to
        // the map. The actual type of what is found picks the handler. A fragment of any other
        // type is ignored.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(fragmentClass.getSimpleName());
        if (fragment == null) {
            fragment = getSupportFragmentManager()
                    .findFragmentByTag(MapGoogleFragment.class.getSimpleName());
        }
        if (fragment != null) {
            if (fragment instanceof PersonProfileFragment) {
                ((PersonProfileFragment) fragment).wallItemChanged(data);
            } else if (fragment instanceof PlaceProfileFragment) {
                ((PlaceProfileFragment) fragment).wallItemChanged(data);
            } else if (fragment instanceof MapGoogleFragment) {
                ((MapGoogleFragment) fragment).wallItemChanged(data);
            }
        }
    }

    @Override
    public void onRoomChanged(Room room) {
        // Passes the changed room to the attached rooms list so it can update its adapter row.
        RoomListFragment fragment = (RoomListFragment) getSupportFragmentManager()
                .findFragmentByTag(
                        RoomListFragment.class.getSimpleName()
                );
        if (fragment != null) {
            fragment.updateAdapter(room);
        }
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            // The fragment shown in content_frame is the one now visible, after a push or a pop.
            Fragment f = fm.findFragmentById(R.id.content_frame);
            if (f instanceof FragmentInterface) {
                ((FragmentInterface) f).onFragmentResume(isRootFragment);
            }

            if (f instanceof ChatFragment) {
                // Re-runs ChatFragment's start logic when it becomes visible again after the
                // fragment above it is popped.
                f.onStart();
            }
        }
    }

    @Override
    public void onAddedFriend() {
        // Refreshes the friends list after a friend is added, if that screen is attached.
        FriendsFragment fragment = (FriendsFragment) getSupportFragmentManager()
                .findFragmentByTag(FriendsFragment.class.getSimpleName()
                );
        if (fragment != null) {
            fragment.updateChildren();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        /*
         Сохраняем текущий фрагмент
         */
        getSupportFragmentManager().putFragment(savedInstanceState, "mContent", mCurrentFragment);
        savedInstanceState.putInt("mSelectedItemPosition", mSelectedItemPosition);
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Marks the coming drawer close as a row pick, so onDrawerClosed lets selectItem act
            // on mPosition.
            mIsDrawerItemClick = true;
            mPosition = position;
            mDrawerLayout.closeDrawer(mDrawerView);
        }
    }

    /**
     * Acts only after a drawer row tap or on the first call at startup. It swaps the root when the
     * position differs from the one shown, or when pushed fragments are on top. For example,
     * tapping Map while a search screen sits over Map still clears the stack and rebuilds Map.
     */
    private void selectItem(int position, Bundle bundle) {
        if (mIsDrawerItemClick) {
            if ((mSelectedItemPosition != position) ||
                    (getSupportFragmentManager().getBackStackEntryCount() > 0)) {
                /*
                 * Анимация значка системного значка action-bar-а
                 */
                mDrawerToggle.setDrawerIndicatorEnabled(true);

                mIsDrawerItemClick = false;

                setShadowVisible(true);
                /*
                 * Удаляем все из BackStack-а
                 */
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                switch (position) {
                    case MENU_PROFILE:
                        mCurrentFragment = new PersonProfileFragment();
                        break;
                    case MENU_MAP:
                        mCurrentFragment = new MapGoogleFragment();
                        break;
                    case MENU_FRIENDS:
                        mCurrentFragment = new FriendsFragment();
                        // Friends always gets a fresh bundle with the logged-in person's server
                        // id, and any bundle passed in is dropped.
                        bundle = new Bundle();
                        bundle.putLong(
                                Person.KEY_SERVER_ID, mPerson.getServerId());
                        break;
                    case MENU_ROOMS:
                        mCurrentFragment = new RoomListFragment();
                        break;
                    case MENU_SETTINGS:
                        mCurrentFragment = new SettingsFragment();
                        break;
                }

                if (bundle != null) {
                    // Arguments must be set before the fragment is committed.
                    mCurrentFragment.setArguments(bundle);
                }
                // Insert the fragment by replacing any existing fragment

                setToolbarTitle(((FragmentInterface) mCurrentFragment).getToolbarTitle(this));
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The tag is the simple class name, which the callbacks in this class use to find
                // the fragment later.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mCurrentFragment,
                                mCurrentFragment.getClass().getSimpleName()
                        )
                        .commit();

                // Highlight the selected item and close the drawer
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerView);

                // Recorded last, so a repeat tap on this row with an empty back stack takes the
                // else branch.
                mSelectedItemPosition = position;
            } else {
                // Same row with nothing pushed: close the drawer and clear the flag without
                // rebuilding the fragment.
                mDrawerLayout.closeDrawer(mDrawerView);
                mIsDrawerItemClick = false;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // An open drawer takes the back press first and only closes.
        if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
            mDrawerLayout.closeDrawer(mDrawerView);
        } else {
            // Same newest-fragment indexing as the back-stack listener. The top fragment may
            // handle back itself, for example to close its own panel, and returning true stops the
            // default pop.
            Fragment f = getSupportFragmentManager().getFragments()
                    .get(getSupportFragmentManager().getBackStackEntryCount());
            if (f != null && f instanceof OnBackPressedListener) {
                if (((OnBackPressedListener) f).onBackPressed()) {
                    return;
                }
            }
            // Pops one back-stack entry, or leaves the activity when the stack is empty.
            super.onBackPressed();
        }
    }

    /*
     * Обновляем счетчики в боковом меню
     */
    private void updateMessagesCount() {
        // run() is called directly rather than start(), so the body runs on the calling thread,
        // here the drawer-opened callback, before it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long unreadNotesCount = Note.getUnreadNotesCount(mDbHelper);

                // The adapter has no header row, so its indexes are one below the list positions.
                // MENU_ROOMS - 1 is index 2, the messages row. With 3 unread notes the row reads
                // "<messages> +3".
                if (unreadNotesCount == 0) {
                    // The adapter has no header row, so its indexes are one lower than the list
                    // positions.
                    mSideBarAdapter.setItem(getString(R.string.messages), MENU_ROOMS - 1);
                } else {
                    mSideBarAdapter.setItem(
                            String.format("%s +%d", getString(R.string.messages),
                                    unreadNotesCount
                            ), MENU_ROOMS - 1
                    );
                }
                mSideBarAdapter.notifyDataSetChanged();
            }
        }
        ).run();
    }

    private void updateFriendRequestsCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reloads the person so the request count reflects the database, and updates
                // mPerson too.
                mPerson = Person.getLoggedInPerson(mDbHelper);
                long numberOfRequests = mPerson.getCountFriendRequests();

                // A zero count restores the plain title, a positive count adds "+n", and a
                // negative count leaves the row text unchanged. MENU_FRIENDS - 1 is adapter index
                // 1.
                if (numberOfRequests == 0) {
                    mSideBarAdapter.setItem(getString(R.string.friends), MENU_FRIENDS - 1);
                } else if (numberOfRequests > 0) {
                    mSideBarAdapter.setItem(
                            String.format("%s +%d", getString(R.string.friends),
                                    numberOfRequests
                            ), MENU_FRIENDS - 1
                    );
                }
                mSideBarAdapter.notifyDataSetChanged();
            }
        }
        ).run();
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only successful uploads trigger the refresh. A missing extra counts as failure.
            boolean success = intent.getBooleanExtra(EXTRA_SUCCESS, false);
            if (success) {

                // Recounts photos in the local database and stores the total on the person, so
                // profile screens and the drawer show the new number.
                mPerson.setCountPhotos(Photo.getCount(mDbHelper));
                Person.update(mDbHelper, mPerson);
                onProfileChanged();

                // The photo grid is nested in PhotosGridActivity but looked up here by its tag.
                // Passing true to loadPhotos asks it to reload.
                PhotosGridActivity.PhotosGridFragment f = (PhotosGridActivity.PhotosGridFragment)
                        getSupportFragmentManager().findFragmentByTag(
                                PhotosGridActivity.PhotosGridFragment.class.getSimpleName()
                        );
                if (f != null) {
                    f.loadPhotos(true);
                }
                AlbumsGridFragment af = (AlbumsGridFragment) getSupportFragmentManager()
                        .findFragmentByTag(
                                AlbumsGridFragment.class.getSimpleName()
                        );
                if (af != null) {
                    af.loadAlbums();
                }
            }
        }
    }

    @Override
    protected void onToolbarClicked() {
        super.onToolbarClicked();
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            // Only the fragment now in content_frame receives the toolbar tap, and only if it opts
            // in through OnToolbarClickListener.
            Fragment f = fm.findFragmentById(R.id.content_frame);
            if (f != null) {
                if (f instanceof OnToolbarClickListener) {
                    ((OnToolbarClickListener) f).onToolbarClicked();
                }
            }
        }
    }

    /**
     * Implemented by fragments that want the first say on back presses. Returning true means the
     * press was consumed.
     */
    public static interface OnBackPressedListener {
        boolean onBackPressed();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Recoverable errors show the Play services dialog. The method still returns
                // false, so registration is skipped for this launch.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                                PLAY_SERVICES_RESOLUTION_REQUEST
                ).show();
            } else {
                NLog.i(
                        MainActivity.class, "This device is not supported.");
                // Without usable Play services the activity closes.
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onServiceCallback(
            int requestId, Intent requestIntent, int resultCode, Bundle resultData) {
        super.onServiceCallback(requestId, requestIntent, resultCode, resultData);
        // Forwards the service result to every attached fragment that listens. Null entries in the
        // fragment list fail the instanceof test and are skipped.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof SFServiceCallbackListener) {
                ((SFServiceCallbackListener) f).onServiceCallback(
                        requestId, requestIntent, resultCode, resultData);
            }
        }
    }
}
