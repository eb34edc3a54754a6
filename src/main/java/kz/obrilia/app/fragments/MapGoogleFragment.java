/*
 * Shows a map with one marker for each city that has places, the places of one selected city, and
 * a sliding panel that holds a place profile, plus a search over locally stored places. onCreate
 * reads the arguments, which give either one place server id or a list of places. onViewCreated
 * adds the map fragment, and each onResume runs setUpMapIfNeeded, which configures the map once
 * and chooses the first markers once. Tapping a city marker sends a service request whose reply,
 * matched by mRequestId, starts LoadPlacesAsyncTask for that city. Typed text runs
 * SearchPlacesAsyncTask into the result list, and picking a result adds a marker and opens the
 * panel. The panel state, mSelectedCity, mLastClickedPlaceMarker and mMarkerFromSearch are shared
 * across these paths.
 */
package kz.obrilia.app.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.SFServiceCallbackListener;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.activities.MainActivity;
import kz.obrilia.app.activities.MapActivity;
import kz.obrilia.app.handlers.SFBaseCommand;
import kz.obrilia.app.handlers.impl.FetchDataActionCommand;
import kz.obrilia.app.interfaces.MapInterface;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.interfaces.PlaceProfileInterface;
import kz.obrilia.app.map.DemoClusterOptionsProvider;
import kz.obrilia.app.model.BaseObject;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.NLog;

public class MapGoogleFragment extends GenericFragment implements
        MapInterface,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener,
        MainActivity.OnBackPressedListener,
        AdapterView.OnItemClickListener,
        OnToolbarClickListener,
        SFServiceCallbackListener {

    /**
     * Compared with the panel top in pixels in onPanelSlide. At 55 or less the button hides.
     */
    private final int FLEXIBLE_SPACE_SHOW_FAB_OFFSET = 55;
    /**
     * Cluster group given to markers added from search results. Cities use -2, and place markers
     * keep the default group.
     */
    private final int SEARCH_CLUSTER_GROUP = -1;
    /**
     * Rebuilt by each LoadCitiesAsyncTask and read by onCameraChange. It stays null until the
     * first city load finishes.
     */
    private List<Marker> mCitiesMarkers;
    /**
     * Markers of the city whose places are shown. LoadPlacesAsyncTask removes them before it adds
     * the next set.
     */
    private List<Marker> mCurrentCityMarkers;
    @InjectView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;
    @InjectView(R.id.btn_place_category)
    ImageButton btnPlaceCategory;
    @InjectView(R.id.lv_search)
    ListView lvSearch;
    GoogleMap mGoogleMap;
    LocationManager mLocationManager;
    GenericActivity mActivity;
    SupportMapFragment mapFragment;
    ClusteringSettings mClusteringSettings;
    PlaceProfileInterface placeProfileFragment;
    MenuItem mSearchMenuItem;
    SearchView mSearchView;
    Person mAuthorizedPerson;
    Place mSelectedPlace;
    /**
     * Starts as true, so the hideFab call in onCreateView runs its animation and scales the button
     * to zero.
     */
    boolean mFabIsShown = true;
    /**
     * Kept so that a new city load can cancel a load that is still running.
     */
    private LoadPlacesAsyncTask mLoadPlacesAsyncTask;
    private SearchPlacesAsyncTask mSearchPlacesAsyncTask;
    boolean mShowPlacesForNearestCity;
    Marker mLastClickedPlaceMarker;
    City mNearestCity;
    City mSelectedCity;
    Marker mMarkerFromSearch;
    /**
     * Id of the latest places request. onServiceCallback ignores replies that carry any other id.
     */
    int mRequestId;
    /**
     * Query saved when the search field loses focus and put back when it regains focus.
     */
    String mSearchText;
    /**
     * Only the server id is passed. onCreate resolves it from the local database or fetches it.
     */
    public static MapGoogleFragment newInstance(Place place) {
        Bundle data = new Bundle();
        data.putLong(PlaceProfileFragment.KEY_PLACE_SERVER_ID, place.getServerId());
        return newInstance(data);
    }

    public static MapGoogleFragment newInstance(List<Place> places) {
        Bundle data = new Bundle();
        // The cast needs an ArrayList. Any other List implementation throws ClassCastException
        // here.
        data.putParcelableArrayList(MapActivity.KEY_PLACES, (ArrayList<? extends Parcelable>) places);
        return newInstance(data);
    }

    public static MapGoogleFragment newInstance(Bundle data) {
        MapGoogleFragment mapGoogleFragment = new MapGoogleFragment();
        mapGoogleFragment.setArguments(data);
        return mapGoogleFragment;
    }

    /**
     * Makes the button visible as the scale-up starts, so it can be seen while it grows from zero.
     */
    private Animator.AnimatorListener showAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            btnPlaceCategory.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

    };

    /**
     * Sets the button to GONE only after the scale-down ends. The null check covers an animation
     * that ends after ButterKnife.reset has cleared the field.
     */
    private Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (btnPlaceCategory != null) {
                btnPlaceCategory.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

    };
    /**
     * Set in onCreate and cleared after the first marker setup in setUpMapIfNeeded, so later
     * resumes do not add the initial markers again.
     */
    boolean mNeedSetMarkers;
    /**
     * True while a place missing from the database is being fetched. During that time
     * setUpMapIfNeeded neither places markers nor waits for a location.
     */
    boolean mIsPlaceLoading;
    Place mPlaceFromProfile;
    List<Place> mFilteredPlaces;

    public MapGoogleFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logged-in person's city is the fallback in LoadPlacesAsyncTask when no city is
        // given.
        mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);
        Bundle data = getArguments();
        if (data != null) {
            // A place id takes precedence. The list of places is read only when no place id is
            // present.
            if (data.containsKey(PlaceProfileFragment.KEY_PLACE_SERVER_ID)) {
                final long placeServerId = data.getLong(PlaceProfileFragment.KEY_PLACE_SERVER_ID);
                mPlaceFromProfile = Place.getByServerId(mDbHelper, placeServerId);
                // When the place is not stored locally, it is fetched, and the callback adds its
                // marker and moves the camera to zoom 13.
                if (mPlaceFromProfile == null) {
                    mIsPlaceLoading = true;
                    Place.fetch(getActivity(), mDbHelper, placeServerId, new BaseObject.FetchObjectListener() {
                        @Override
                        public void onFinish(BaseObject obj) {
                            mIsPlaceLoading = false;
                            mPlaceFromProfile = (Place) obj;
                            addMarker(mPlaceFromProfile, false);
                            moveCamera(mPlaceFromProfile.getGooglePoint(), 13);
                        }

                        @Override
                        public void onError() {
                            mIsPlaceLoading = false;
                        }
                    });
                }
            } else if (data.containsKey(MapActivity.KEY_PLACES)) {
                mFilteredPlaces = data.getParcelableArrayList(MapActivity.KEY_PLACES);
            }
        }
        // Set on every creation so the next setUpMapIfNeeded places the initial markers.
        mNeedSetMarkers = true;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_google, container, false);
        // Must run before mLayout, btnPlaceCategory and lvSearch are used below.
        ButterKnife.inject(this, view);
        setToolbarTitle(getString(R.string.map));
        mActivity = (GenericActivity) getActivity();
        // The profile is a child fragment declared in the layout, so it is found by id rather than
        // created here.
        placeProfileFragment = (PlaceProfileInterface) getChildFragmentManager()
                .findFragmentById(R.id.fragment_place_profile);
        if (placeProfileFragment != null) {
            placeProfileFragment.hideOptionsMenu();
        }
        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Keeps the button centred on the panel's top edge. For example, a top of 1000, a
                // height of 1200 and a button of 100 give 1000 - 1200 + 50 = -150.
                ViewHelper.setTranslationY(btnPlaceCategory, panel.getTop() - panel.getHeight() + btnPlaceCategory.getHeight() / 2);
                // The button shows while the panel top is below 55 pixels and the offset is not
                // negative. Otherwise it hides, as it does when the panel nears the top of the
                // screen.
                if (panel.getTop() > FLEXIBLE_SPACE_SHOW_FAB_OFFSET && !(slideOffset < 0)) {
                    showFab();
                } else {
                    hideFab();
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Dragging is enabled only while collapsed. onPanelExpanded turns it off, so an
                // expanded panel is not moved by touch.
                showFab();
                mLayout.setTouchEnabled(true);
                placeProfileFragment.onPanelCollapsed();
            }

            @Override
            public void onPanelExpanded(View panel) {
                mLayout.setTouchEnabled(false);
                placeProfileFragment.onPanelExpanded();
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
                // A hidden panel restores the map title and hides the button.
                setToolbarTitle(getString(R.string.map));
                hideFab();
            }
        });
        lvSearch.setOnItemClickListener(this);
        // Any change in scroll state hides the keyboard. onScroll does nothing.
        lvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(mSearchView);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The button stays hidden until a panel slide shows it.
        hideFab();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only menu_map's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_map, menu);
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        mSearchView.setQueryHint(getString(R.string.search_dots));
        // Collapsing the search view restores the toolbar colour and hides the result list.
        // Returning true in both handlers allows expand and collapse.
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        setToolbarColor(R.color.colorPrimary);
                        lvSearch.setVisibility(View.GONE);
                        return true;
                    }
                });
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling, which uses the
                // searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty or whitespace-only text hides the list. Otherwise a pending or running
                // search is cancelled, so its onPostExecute does not run and older results cannot
                // replace newer ones.
                if (TextUtils.isEmpty(newText.trim())) {
                    lvSearch.setVisibility(View.GONE);
                } else {
                    if (mSearchPlacesAsyncTask != null && (mSearchPlacesAsyncTask.getStatus() == AsyncTask.Status.RUNNING ||
                            mSearchPlacesAsyncTask.getStatus() == AsyncTask.Status.PENDING)) {
                        mSearchPlacesAsyncTask.cancel(true);
                    }
                    // The search is limited to mSelectedCity, which is null until a city is chosen
                    // or loaded.
                    mSearchPlacesAsyncTask = new SearchPlacesAsyncTask(mSelectedCity);
                    mSearchPlacesAsyncTask.execute(newText);
                }
                // Every text change, empty or not, hides the panel.
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                return true;
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Restores the text saved on focus loss without submitting it. Setting the
                    // query fires onQueryTextChange, which reruns the search.
                    mSearchView.setQuery(mSearchText, false);
                    // The views can be null once ButterKnife.reset has run.
                    if(lvSearch != null && mLayout != null) {
                        lvSearch.setVisibility(View.VISIBLE);
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                }else{
                    // save your text
                    mSearchText = mSearchView.getQuery().toString();
                 }
            }
        });

        // Called after the menu is built, so it runs on the cleared and reinflated menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Filter opens the places list fragment. Every item still goes to the superclass.
            case R.id.action_filter:
                addFragment(new PlacesListFragment());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected views after the view hierarchy is destroyed.
        ButterKnife.reset(this);
    }

    /**
     * The mFabIsShown guard stops repeated onPanelSlide calls from restarting the animation.
     * Cancelling first stops a running scale-down, then the button scales from its current size to
     * 1 over 200 ms.
     */
    private void showFab() {
        if (!mFabIsShown) {
            ViewPropertyAnimator.animate(btnPlaceCategory).cancel();
            ViewPropertyAnimator.animate(btnPlaceCategory).setListener(showAnimatorListener).scaleX(1)
                    .scaleY(1).setDuration(200).start();
            mFabIsShown = true;
        }
    }

    /**
     * Mirrors showFab: cancels a running scale-up and scales to 0 over 200 ms, and the listener
     * sets GONE when it ends.
     */
    private void hideFab() {
        if (mFabIsShown) {
            ViewPropertyAnimator.animate(btnPlaceCategory).cancel();
            ViewPropertyAnimator.animate(btnPlaceCategory).setListener(hideAnimatorListener).scaleX(0)
                    .scaleY(0).setDuration(200).start();
            mFabIsShown = false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the map fragment. The map itself is obtained later, in onResume.
        initMap();
    }

    /**
     * Runs on every resume. The map is configured only when mGoogleMap is null, and the initial
     * markers are placed only while mNeedSetMarkers is set. The city markers are reloaded each
     * time.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mGoogleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mGoogleMap = mapFragment.getExtendedMap();
            // Enabling my-location is what produces the fixes handled in onMyLocationChange.
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    // Returning false keeps the map's default action of moving to the user's
                    // location, after the panel hides.
                    return false;
                }
            });
            setUpClustering();
            setMapListeners();
        }
        if(mNeedSetMarkers) {
            // With no initial places, if both GPS and network providers are disabled, places load
            // at once for mNearestCity. A null city gives a toast and sets the flag. Otherwise the
            // flag makes the first location fix load the nearest city.
            if (!mIsPlaceLoading && mPlaceFromProfile == null && mFilteredPlaces == null ) {
                mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                    fetchPlacesFromLocalStorage(mNearestCity);
                } else {
                    mShowPlacesForNearestCity = true;
                }
            } else {
                // A single place gets its marker at zoom 13. Otherwise the filtered list is shown,
                // and its bounds zoom is delayed by 1000 ms because a bounds update throws
                // IllegalStateException before the map has a size, which zoomToPlaces logs.
                if (mPlaceFromProfile != null) {
                    addMarker(mPlaceFromProfile, false);
                    moveCamera(mPlaceFromProfile.getGooglePoint(), 13);
                } else if (!mIsPlaceLoading) {
                    addMarkers(mFilteredPlaces);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            zoomToPlaces(mFilteredPlaces);
                        }
                    }, 1000);
                }
            }
            mNeedSetMarkers = false;
        }
        // Cities are read again on every resume, and LoadCitiesAsyncTask replaces the old markers.
        new LoadCitiesAsyncTask().execute();
    }

    private void setMapListeners() {
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Tapping any marker other than the search marker removes the search marker and
                // forgets the last clicked place.
                if (mMarkerFromSearch != null && marker != mMarkerFromSearch) {
                    mMarkerFromSearch.remove();
                    mMarkerFromSearch = null;
                    mLastClickedPlaceMarker = null;
                }

                // For a cluster, the panel hides and the camera fits all markers in it, with
                // marker_padding pixels around the bounds.
                if (marker.isCluster()) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

                    List<Marker> markers = marker.getMarkers();
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (Marker m : markers) {
                        builder.include(m.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                            getResources().getDimensionPixelSize(R.dimen.marker_padding)));
                } else {
                    // A tap on a single marker closes the search view before acting on the
                    // marker's data.
                    mSearchMenuItem.collapseActionView();
                    if (marker.getData() instanceof City) {
                        mLastClickedPlaceMarker = null;
                        City city = (City) marker.getData();
                        // A request is sent only when the city differs from the selected one, so
                        // tapping the same city again only moves the camera to zoom 11. mRequestId
                        // ties the reply to this request.
                        if (mSelectedCity == null || mSelectedCity.getServerId() != city.getServerId()) {
                            mSelectedCity = city;
                            mRequestId = getServiceHelper().fetchDataAction(FetchDataActionCommand.LoadType.PLACES, city.getServerId());
                            showToast(R.string.loading);
                        }
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        moveCamera(city.getPoint(), 11);
                    } else if (marker.getData() instanceof Place) {
                        openInfoWindow(marker);
                    }
                }
                // Returning true consumes the tap, so the map's default info window and camera
                // move do not happen.
                return true;
            }
        });
        mGoogleMap.setOnMapClickListener(this);
        mGoogleMap.setOnMyLocationChangeListener(this);
        mGoogleMap.setOnCameraChangeListener(this);
    }

    private void setUpClustering() {
        // Markers are added to the map dynamically and grouped by DemoClusterOptionsProvider, with
        // a cluster size of 180 and a minimum of four markers per cluster.
        mClusteringSettings = new ClusteringSettings();
        mClusteringSettings.addMarkersDynamically(true);
        mClusteringSettings.clusterOptionsProvider(new DemoClusterOptionsProvider(getResources()));
        mClusteringSettings.clusterSize(180);
        mClusteringSettings.minMarkersCount(4);
        mGoogleMap.setClustering(mClusteringSettings);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    private void initMap() {
        FragmentManager fm = getChildFragmentManager();
        // Reuses a map fragment that was already added, for example after recreation, and
        // otherwise adds a new one. The commit is asynchronous, so the map is read in onResume.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.map_container, mapFragment);
            tx.commit();
        }

    }

    private void fillInfoWindow(Place place) {
        // The profile receives the place together with the map's current location, which may be
        // null before the first fix.
        placeProfileFragment.fillInfo(place, mGoogleMap.getMyLocation());
    }

    public void wallItemChanged(Intent intent) {
        placeProfileFragment.wallItemChanged(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are passed on to the profile child when it exists.
        if (placeProfileFragment != null) {
            placeProfileFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Centres the camera on the marker at the current zoom. The icon of the previously clicked
     * marker is restored when the marker differs. The panel is refilled and the selected icon set
     * only when the place object changes, compared by reference. After 500 ms the panel collapses.
     */
    private void openInfoWindow(Marker marker) {
        animateCamera(marker.getPosition());
        if (mLastClickedPlaceMarker != null && !mLastClickedPlaceMarker.getId().equals(marker.getId())) {
            setMarkerIcon(mLastClickedPlaceMarker, false);
        }
        mLastClickedPlaceMarker = marker;
        if (mSelectedPlace == null || mSelectedPlace != marker.getData()) {
            mSelectedPlace = (Place) marker.getData();
            fillInfoWindow(mSelectedPlace);
            setMarkerIcon(marker, true);
        }
        mLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }, 500);
    }

    /**
     * The category's icon name is resolved to a drawable id. An id of 0 means no such drawable,
     * and the marker keeps its current icon.
     */
    private void setMarkerIcon(Marker marker, boolean isSelected) {
        String markerIcon = isSelected ? ((Place) marker.getData()).getCategory().getMarkerSelectedIcon() :
                ((Place) marker.getData()).getCategory().getMarkerIcon();
        int id = getResources().getIdentifier(markerIcon, "drawable", getActivity().getPackageName());
        if (id != 0) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(id));
        }
    }

    /**
     * Expanded becomes collapsed. Any other state, including hidden, becomes expanded. The state
     * read back is returned to the caller.
     */
    @Override
    public SlidingUpPanelLayout.PanelState openOrCollapseInfoWindow() {
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        return mLayout.getPanelState();
    }

    @OnClick(R.id.btn_place_category)
    public void expandSlidePanel() {
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Jumps without animation. The animateCamera variants below animate instead.
     */
    private void moveCamera(LatLng point, float zoomValue) {
        CameraPosition cameraPosition = (new CameraPosition.Builder())
                .target(point)
                .zoom(zoomValue)
                .build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void moveCamera(Location location, float zoomValue) {
        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), zoomValue);
    }

    private void animateCamera(LatLng point) {
        // Keeps the current zoom, so only the centre changes.
        animateCamera(point, mGoogleMap.getCameraPosition().zoom);
    }

    private void animateCamera(LatLng point, float zoomValue) {
        CameraPosition cameraPosition = (new CameraPosition.Builder())
                .target(point)
                .zoom(zoomValue)
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void animateCamera(Location location, float zoomValue) {
        animateCamera(new LatLng(location.getLatitude(), location.getLongitude()), zoomValue);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map hides the panel and the result list and closes the search view.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        lvSearch.setVisibility(View.GONE);
        mSearchMenuItem.collapseActionView();
    }

    /**
     * A null list is ignored. An empty list makes LatLngBounds.Builder.build throw
     * IllegalStateException, which is logged like the not-yet-laid-out case. 14 is the padding in
     * pixels.
     */
    private void zoomToPlaces(List<Place> places) {
        if (places != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Place place : places) {
                builder.include(place.getGooglePoint());
            }
            try {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 14));
            } catch (IllegalStateException ise) {
                NLog.e(MapGoogleFragment.class, ise);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only one search marker exists at a time, so the previous one is removed before a new one
        // is added.
        if (mMarkerFromSearch != null) {
            mMarkerFromSearch.remove();
            mMarkerFromSearch = null;
            mLastClickedPlaceMarker = null;
        }
        final Place place = ((Place) adapterView.getAdapter().getItem(i));
        // The camera jumps to zoom 16 at once. After 500 ms the marker is added in the search
        // cluster group and its panel opens.
        moveCamera(place.getGooglePoint(), 16);
        lvSearch.setVisibility(View.GONE);
        mSearchView.clearFocus();
        mSearchMenuItem.collapseActionView();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mMarkerFromSearch = addMarker(place, true);
                openInfoWindow(mMarkerFromSearch);

            }
        }, 500);
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Recomputed on every location fix from all stored cities.
        mNearestCity = City.getNearestCity(City.getAll(mDbHelper), location);
        // The flag is cleared before loading, so only the first fix after it was set loads places
        // and moves to zoom 11.
        if (mShowPlacesForNearestCity) {
            mShowPlacesForNearestCity = false;
            fetchPlacesFromLocalStorage(mNearestCity);
            moveCamera(location, 11);
        }
    }

    @Override
    public String getToolbarTitle(Context context) {
        return context.getString(R.string.map);
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    @Override
    public void onToolbarClicked() {
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            placeProfileFragment.scrollListViewToTop();
        }
    }

    @Override
    public void onServiceCallback(int requestId, Intent requestIntent, int result, Bundle resultData) {
        // Only the reply to the latest city request of this command type is handled. Success and
        // failure, logged as loaded and not loaded, both show the places stored locally for the
        // returned city. Progress only logs.
        if (mRequestId == requestId && getServiceHelper().check(requestIntent, FetchDataActionCommand.class)) {
            switch (result) {
                case SFBaseCommand.RESPONSE_SUCCESS:
                    NLog.i(MapGoogleFragment.class, "loaded");
                    if (resultData != null) {
                        // The reply carries the city under the "city" key as a Serializable.
                        City city = (City) resultData.getSerializable("city");
                        fetchPlacesFromLocalStorage(city);
                    }
                    break;
                case SFBaseCommand.RESPONSE_FAILURE:
                    NLog.i(MapGoogleFragment.class, "not loaded");
                    if (resultData != null) {
                        City city = (City) resultData.getSerializable("city");
                        fetchPlacesFromLocalStorage(city);
                    }
                      break;
                case SFBaseCommand.RESPONSE_PROGRESS:
                    NLog.i(MapGoogleFragment.class, "progress");
                    break;
            }

        }
    }

    /**
     * A null city shows a toast and sets mShowPlacesForNearestCity, so the next location fix tries
     * again. Otherwise the city becomes the selected one and any running load is cancelled, so its
     * onPostExecute does not add markers.
     */
    private void fetchPlacesFromLocalStorage(City city) {
        if (city == null) {
            showToast(getString(R.string.nearest_city_not_detected), Toast.LENGTH_LONG);
            mShowPlacesForNearestCity = true;
        } else {
            mSelectedCity = city;
            if (mLoadPlacesAsyncTask != null && mLoadPlacesAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                mLoadPlacesAsyncTask.cancel(true);
            }
            mLoadPlacesAsyncTask = new LoadPlacesAsyncTask(city);
            mLoadPlacesAsyncTask.execute();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The selected city's own marker is visible only at zoom 10 or less, and other city
        // markers are always shown. For example, at zoom 11 after a city tap, only that city's
        // places remain.
        if (isAdded() && mCitiesMarkers != null) {
            for (Marker marker : mCitiesMarkers) {
                if (mSelectedCity != null && ((City) marker.getData()).getServerId() == mSelectedCity.getServerId()) {
                    marker.setVisible(cameraPosition.zoom <= 10);
                } else {
                    marker.setVisible(true);
                }
            }
        }
    }

    /**
     * Returns null for a null list. Entries are null when the fragment is not added.
     */
    private List<Marker> addMarkers(List<Place> places) {
        List<Marker> markerList = null;
        if (places != null) {
            markerList = new ArrayList<>();
            for (Place place : places) {
                Marker marker = addMarker(place, false);
                markerList.add(marker);
            }
        }
        return markerList;
    }

    /**
     * Returns null when the fragment is not attached, because the resource lookups need the
     * activity.
     */
    private Marker addMarker(Place place, boolean hasInfoWindow) {
        if (!isAdded()) {
            return null;
        } else {
            Marker marker = mGoogleMap.addMarker(getMarkersOptions(place));
            if (hasInfoWindow) {
                marker.setClusterGroup(SEARCH_CLUSTER_GROUP);
            }
            marker.setData(place);
            return marker;
        }
    }


    private MarkerOptions getMarkersOptions(Place place) {
        MarkerOptions markerOptions = new MarkerOptions();
        Context context = getActivity();
        // Falls back to the default category marker when the category's icon name matches no
        // drawable.
        int id = context.getResources().getIdentifier(place.getCategory().getMarkerIcon(), "drawable",
                context.getPackageName());
        markerOptions.title(place.getTitle()).position(place.getGooglePoint());
        if (id == 0) {
            id = R.drawable.ic_marker_category_default;
        }
        markerOptions.icon(BitmapDescriptorFactory.fromResource(id));
        return markerOptions;
    }

    private Marker addMarker(City city) {
        if (!isAdded()) {
            return null;
        } else {
            Marker marker = mGoogleMap.addMarker(getMarkersOptions(city));
            // Cities use group -2, apart from places and search results.
            marker.setClusterGroup(-2);
            marker.setData(city);
            return marker;
        }
    }

    private MarkerOptions getMarkersOptions(City city) {
        MarkerOptions markerOptions = new MarkerOptions();
        int id = R.drawable.ic_marker_city;
        markerOptions.title(city.getName()).position(city.getPoint());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(id));
        return markerOptions;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the search view. Otherwise a hidden panel leaves the press to the
        // caller, a collapsed panel hides, and any other state collapses. So two presses take an
        // expanded panel to hidden.
        boolean consumed = true;
        if (mSearchMenuItem.isActionViewExpanded()) {
            mSearchMenuItem.collapseActionView();
        } else if (mLayout != null) {
            if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                consumed = false;
            } else if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            } else {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Reads the cities that have places in the background and adds a marker for each. The markers
     * replace those of the previous read in mCitiesMarkers, which is created on first use.
     */
    private class LoadCitiesAsyncTask extends AsyncTask<Void, Void, List<City>> {

        @Override
        protected List<City> doInBackground(Void... params) {
            return City.getNotEmptyCities(mDbHelper);

        }

        @Override
        protected void onPostExecute(List<City> cities) {
            super.onPostExecute(cities);
            // The list is created on first use. Old markers are removed from the map before the
            // new set is added.
            if (mCitiesMarkers == null) {
                mCitiesMarkers = new ArrayList<>();
            }
            for (Marker marker : mCitiesMarkers) {
                marker.remove();
            }
            mCitiesMarkers.clear();

            for (City city : cities) {
                Marker marker = addMarker(city);
                mCitiesMarkers.add(marker);
            }
        }
    }

    /**
     * Replaces the markers of the previous city with those of one city and zooms to them.
     */
    private class LoadPlacesAsyncTask extends AsyncTask<City, Void, Void> {
        /**
         * The city comes from the constructor, and the execute parameters are ignored.
         */
        City mCity;
        List<Place> places;

        private LoadPlacesAsyncTask(City city) {
            mCity = city;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mCurrentCityMarkers != null){
                for(Marker marker : mCurrentCityMarkers) {
                    marker.remove();
                }
                mCurrentCityMarkers.clear();
            }
        }

        @Override
        protected Void doInBackground(City... params) {
            City city;
            // Falls back to the logged-in person's city when none is given. If neither exists,
            // places stays null.
            if (mCity != null) {
                city = mCity;
            } else {
                city = mAuthorizedPerson.getCity();
            }
            if (city != null) {
                places = Place.getAllForCity(mDbHelper, city.getId());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null places list leaves mCurrentCityMarkers null, which onPreExecute of the next
            // load handles.
            mCurrentCityMarkers = addMarkers(places);
            zoomToPlaces(places);
        }
    }

    /**
     * Runs one text query against local places of one city, which may be null, and shows the
     * matches in lvSearch.
     */
    private class SearchPlacesAsyncTask extends AsyncTask<String, Void, List<Place>> {
        City mCity;

        private SearchPlacesAsyncTask(City city) {
            mCity = city;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected List<Place> doInBackground(String... params) {
            // Only the first execute argument, the current query text, is used.
            return Place.getByText(mDbHelper, params[0], mCity);

        }

        @Override
        protected void onPostExecute(List<Place> places) {
            super.onPostExecute(places);
            // A cancelled search never reaches here, so only the latest query fills the list. An
            // adapter over the results replaces the previous one.
            if (!isDetached()) {
                lvSearch.setAdapter(new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, places));
                lvSearch.setVisibility(View.VISIBLE);
            }
        }
    }
}
