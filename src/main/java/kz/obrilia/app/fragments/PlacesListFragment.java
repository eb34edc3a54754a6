/*
 * Shows a searchable list of places filtered by name, city, categories and services, with the
 * filters edited in a sliding panel above the list. Category and service choices come back from
 * picker activities through onActivityResult and are kept in two lists mirrored by two tag clouds;
 * the city starts as the logged-in person's and can be changed in a city picker. searchPlaces
 * resets or continues paging and starts SearchAsyncTask, which builds the request URL from the
 * filters and a page number and appends returned places to mPlaces for the adapter. Reaching the
 * list's end calls searchPlaces again for the next page while pages remain.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melnykov.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.CategoryListActivity;
import kz.obrilia.app.activities.SelectCountryAndCityActivity;
import kz.obrilia.app.activities.ServiceListActivity;
import kz.obrilia.app.adapters.PlaceAdapter;
import kz.obrilia.app.model.Category;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.Service;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own listener for item clicks, button clicks and list scrolling, so onClick
 * dispatches on the clicked view's id.
 */
public class PlacesListFragment extends GenericFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Created in onCreateView and replaced only by setAdapter; search results, text filtering and
     * the map action all go through it.
     */
    private PlaceAdapter mAdapter;
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_SERVICE_ID = "key_service_id";
    /**
     * Request codes matched in onActivityResult to tell which picker returned.
     */
    public static final int REQUEST_SELECT_CATEGORIES = 1;
    public static final int REQUEST_SELECT_SERVICES = 2;
    public static final int REQUEST_SELECT_COUNTRY_AND_CITY = 10;
    @InjectView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;
    @InjectView(android.R.id.list)
    AbsListView mListView;
    @InjectView(R.id.tag_cloud_categories)
    TagView cloudCategories;
    @InjectView(R.id.tag_cloud_services)
    TagView cloudServices;
    @InjectView(R.id.tv_city)
    TextView tvCity;
    @InjectView(android.R.id.empty)
    View emptyView;
    @InjectView(R.id.et_name)
    EditText etTitle;

    /**
     * Set only when the arguments name a category found in the local database.
     */
    Category mCategory;
    Person mPerson;
    /**
     * Null means no city filter: resetCity sets it back to null, and then no city_id parameter is
     * sent.
     */
    City mSelectedCity;
    /**
     * Tag colors read from resources in onCreateView and used by getTag, so getTag must not run
     * before the view is built.
     */
    int textColor;
    int bgColor;
    int bgPressedColor;

    /**
     * Selections live on the fragment rather than the view, so they survive view recreation;
     * onActivityResult replaces each list whole with the picker's result.
     */
    ArrayList<Category> mSelectedCategories = new ArrayList<>();
    ArrayList<Service> mSelectedServices = new ArrayList<>();

    /**
     * Opens the list filtered by one category, searched as soon as the view is created.
     */
    public static PlacesListFragment newInstance(Category category) {
        PlacesListFragment fragment = new PlacesListFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_CATEGORY_ID, category.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public static PlacesListFragment newInstance(Service service) {
        PlacesListFragment fragment = new PlacesListFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_SERVICE_ID, service.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When both ids are given, onViewCreated uses only the category unless categoryId is -1; for
     * example newInstance(-1, 5) searches by service 5. An id of -1 counts as absent.
     */
    public static PlacesListFragment newInstance(long categoryId, long serviceId) {
        PlacesListFragment fragment = new PlacesListFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_CATEGORY_ID, categoryId);
        args.putLong(KEY_SERVICE_ID, serviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory Constructor
     */
    public PlacesListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads this person's city without a null check, so a logged-in person must
        // exist.
        mPerson = Person.getLoggedInPerson(mDbHelper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place, container, false);

        ButterKnife.inject(this, view);

        textColor = getResources().getColor(R.color.tag_category_text);
        bgColor = getResources().getColor(R.color.tag_category_bg);
        bgPressedColor = getResources().getColor(R.color.tag_category_pressed_bg);

        mSelectedCity = mPerson.getCity();
        setCityText(mSelectedCity);

        mAdapter = new PlaceAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Rebuilds tags from selections kept across a destroyed and recreated view, in list order
        // so tag index i matches list index i.
        for (Category c : mSelectedCategories) {
            cloudCategories.add(new Tag((int) c.getServerId(), c.getName()));
        }

        for (Service s : mSelectedServices) {
            cloudServices.add(new Tag((int) s.getServerId(), s.getName()));
        }

        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(emptyView);
        setEmptyText(getString(R.string.nothing_found));

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Passing this fragment as the scroll listener is how onScroll receives list scrolling
        // while the button reacts to it as well.
        fab.attachToListView(mListView, null, this);
        fab.setOnClickListener(this);

        view.findViewById(R.id.city_view).setOnClickListener(this);
        view.findViewById(R.id.btn_add_category).setOnClickListener(this);
        view.findViewById(R.id.btn_add_service).setOnClickListener(this);
        view.findViewById(R.id.btn_apply).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Tapping a tag drops it from the cloud and the selection at the same index; this depends
        // on the two being kept in the same order.
        cloudCategories.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int i) {
                cloudCategories.remove(i);
                mSelectedCategories.remove(i);
            }
        });
        // Only the selection list is updated here, at the same index so it stays aligned with the
        // cloud.
        cloudCategories.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(Tag tag, int i) {
                mSelectedCategories.remove(i);
            }
        });
        cloudServices.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int i) {
                cloudServices.remove(i);
                mSelectedServices.remove(i);
            }
        });
        cloudServices.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(Tag tag, int i) {
                mSelectedServices.remove(i);
            }
        });
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each newInstance factory sets arguments; without any, the panel opens expanded so the
        // user is offered the filters first.
        Bundle args = getArguments();
        if (args != null) {
            // A category id takes precedence: the service id is read only when no category id was
            // passed, so a category id not found in the database leads to no search at all.
            long categoryId = args.getLong(KEY_CATEGORY_ID, -1);
            if (categoryId != -1) {
                mCategory = Category.getById(mDbHelper, categoryId);
                if (mCategory != null){
                    // Selections outlive the view and onCreateView rebuilt their tags, so a
                    // recreated view adds the category no second time.
                    if (mSelectedCategories.isEmpty()) {
                        mSelectedCategories.add(mCategory);
                        cloudCategories.add(getTag((int) mCategory.getServerId(), mCategory.getName()));
                    }
                    cloudCategories.drawTags();
                    // The search starts at once and the panel is hidden so the results are in
                    // view.
                    searchPlaces(true);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            } else {
                long serviceId = args.getLong(KEY_SERVICE_ID, -1);
                if (serviceId != -1) {
                    Service service = (Service) new Service().getById(mDbHelper, Service.class, serviceId);
                    if (service != null) {
                        // Same guard as the category branch against adding the service again when
                        // the view is recreated.
                        if (mSelectedServices.isEmpty()) {
                            mSelectedServices.add(service);
                            cloudServices.add(getTag((int) service.getServerId(), service.getName()));
                        }
                        cloudServices.drawTags();
                        searchPlaces(true);
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                }
            }
        } else {
            // Expands the panel after 500 ms; the null check covers a view destroyed during that
            // time.
            mLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLayout != null) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the view fields bound in onCreateView so the fragment stops referring to the
        // destroyed view.
        ButterKnife.reset(this);
    }

    @Override
    public void onDestroy() {
        // Closes a progress dialog that a running search may still show.
        dismissProgressDialog();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the tapped place's profile as a new fragment.
        Place place = (Place) parent.getAdapter().getItem(position);
        addFragment(PlaceProfileFragment.newInstance(place));
    }

    /**
     * The list has a TextView that can be shown when the list is empty. Call this
     * method to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Only a TextView empty view can show text; any other view type is left unchanged.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or data-less results leave the filters unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_SELECT_CATEGORIES:
                    // The picker returns the full new selection, so the list is replaced and its
                    // tag cloud redrawn from it.
                    mSelectedCategories = (ArrayList<Category>) data.getSerializableExtra(CategoryListActivity.KEY_CATEGORIES);
                    fillCategories();
                    break;
                case REQUEST_SELECT_SERVICES:
                    mSelectedServices = (ArrayList<Service>) data.getSerializableExtra(ServiceListActivity.KEY_SERVICES);
                    fillServices();
                    break;
                case REQUEST_SELECT_COUNTRY_AND_CITY:
                    long cityId = data.getLongExtra(SelectCountryAndCityFragment.KEY_CITY_ID, -1);
                    mSelectedCity = City.getById(mDbHelper, cityId);
                    setCityText(mSelectedCity);
                    break;

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear();

        inflater.inflate(R.menu.menu_places_list, menu);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_dots));
        searchView.setSearchableInfo(searchManager.
                getSearchableInfo(getActivity().getComponentName()));
        // Typing filters the loaded results locally through the adapter's filter; submitting
        // returns false, leaving SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mAdapter == null) {
                    return false;
                } else {
                    mAdapter.getFilter().filter(newText);
                    return true;
                }


            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_on_map:
                // The map needs loaded results and receives the adapter's data list.
                if (mAdapter != null && !mAdapter.isEmpty()) {
                    addFragment(MapGoogleFragment.newInstance(mAdapter.data));
                } else {
                    showToast(R.string.first_perform_search);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the cloud and re-adds one styled tag per selected category, keeping list order.
     */
    private void fillCategories() {
        cloudCategories.getTags().clear();
        for (Category c : mSelectedCategories) {
            cloudCategories.add(getTag((int) c.getServerId(), c.getName()));
        }
        cloudCategories.drawTags();
    }

    private void fillServices() {
        cloudServices.getTags().clear();
        for (Service c : mSelectedServices) {
            cloudServices.add(getTag((int) c.getServerId(), c.getName()));
        }
        cloudServices.drawTags();
    }

    /**
     * Builds a tag in the category colors for text, background, pressed background and delete
     * mark.
     */
    private Tag getTag(int id, String text) {
        Tag tag = new Tag(id, text);
        tag.tagTextColor = textColor;

        tag.layoutColor = bgColor;
        tag.layoutColorPress = bgPressedColor;
        tag.deleteIndicatorColor = textColor;

        return tag;
    }

    private void setCityText(City city) {
        // Shows the prompt when no city is chosen, otherwise city then country, e.g. city A in
        // country B reads "A, B".
        tvCity.setText(city == null ? getString(R.string.select_city)
                : String.format("%s, %s", city.getName(), city.getCountry().getName()));
    }

    /**
     * Returns true only when a request was started; false for no connection, no filter on a new
     * search, or no page left to load.
     */
    private boolean searchPlaces(boolean isNewSearch) {
        boolean result = false;
        if (!InternetConnectionHelper.isOnline(getActivity())) {
            showToast(R.string.no_internet_connection);
        } else {
            String name = etTitle.getText().toString().trim();

            // A new search drops paging state and loaded results before checking that at least one
            // filter is set, so an empty new search still clears the list.
            if (isNewSearch) {
                preLast = 0;
                mPaginationCurrentPage = 0;
                mPaginationTotalPages = 0;
                mPlaces.clear();
                mAdapter.clear();
                if (TextUtils.isEmpty(name)
                        && mSelectedCity == null
                        && mSelectedCategories.isEmpty()
                        && mSelectedServices.isEmpty()) {
                    showToast(R.string.enter_least_one_parameter);
                    return result;
                }
            }

            // Page 0 means nothing has been fetched yet; otherwise a request goes out only while
            // another page remains, e.g. after page 2 of 3 the test is 3 <= 3 and passes, after
            // page 3 of 3 it is 4 <= 3 and stops.
            if (mPaginationCurrentPage == 0 || mPaginationCurrentPage + 1 <= mPaginationTotalPages) {
                offset = 0;
                // The empty text is cleared so "nothing found" does not show while results load.
                setEmptyText("");
                new SearchAsyncTask().execute(name);
                result = true;
            }
        }
        return result;
    }

    /**
     * Also reached through the injector's listener on btn_reset; removes the city filter.
     */
    @OnClick(R.id.btn_reset)
    public void resetCity() {
        mSelectedCity = null;
        setCityText(mSelectedCity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                hideKeyboardAndHidePanel();
                break;
            case R.id.fab:
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                break;
            case R.id.city_view:
                Intent intent = new Intent(getActivity(), SelectCountryAndCityActivity.class);
                // The picker gets the current city id, or -1 when none is set; a nested fragment
                // launches it through its parent with the same request code.
                intent.putExtra(SelectCountryAndCityFragment.KEY_CITY_ID, mSelectedCity == null ? -1 : mSelectedCity.getId());
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(intent, REQUEST_SELECT_COUNTRY_AND_CITY);
                } else {
                    startActivityForResult(intent, REQUEST_SELECT_COUNTRY_AND_CITY);
                }
                break;
            case R.id.btn_apply:
                // The keyboard is hidden only when a search actually started, so it stays up for a
                // correction after a warning toast.
                if (searchPlaces(true))
                    hideKeyboard(etTitle);
                break;
            case R.id.btn_add_category:
                // The picker receives the current selection and returns a replacement handled in
                // onActivityResult.
                CategoryListActivity.startForResult(this, mSelectedCategories);
                break;
            case R.id.btn_add_service:
                ServiceListActivity.startForResult(this, mSelectedServices);
                break;
        }
    }

    private void hideKeyboardAndHidePanel() {
        hideKeyboard(getActivity());
        // The panel is hidden 500 ms after the keyboard hide request. mLayout is checked because
        // ButterKnife.reset sets it to null if the view is destroyed within the 500 ms.
        mLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLayout != null) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            }
        }, 500);
    }

    /**
     * Runs one page request: shows the progress dialog, sends the HTTP request from
     * doInBackground, and on completion appends whatever is in places to the shared results.
     */
    private class SearchAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Filled by the response handler with the page's places; stays null if parsing fails.
         */
        List<Place> places;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.search);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (params.length == 0)
                return null;

            String name = null;
            try {
                // The name is trimmed and URL-encoded as UTF-8 so spaces and non-ASCII letters
                // survive in the query string.
                name = URLEncoder.encode(params[0].trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Stops when the fragment has left its activity, since getString below needs it
            // attached.
            if (!isAdded()) {
                return null;
            }

            if (!isDetached()) {
                // The search resource string is a format with one slot for the encoded name;
                // filter parameters and the page follow it.
                String url = String.format(getString(R.string.api_search_places), name);

                url = buildOptionalParameters(url);

                // The page counter is advanced before sending, so the first request of a new
                // search asks for page 1.
                url = url + "&page=" + (++mPaginationCurrentPage);

                TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String response = new String(responseBody);

                        try {
                            places = Place.fromJsonArray(mDbHelper, new JSONArray(response));
                            // Pagination headers overwrite the local counters with the server's
                            // current page and page count, which searchPlaces uses to decide
                            // whether to ask for more.
                            for (Header h : headers) {
                                if (h.getName().equals("X-Pagination-Current-Page")) {
                                    mPaginationCurrentPage = Integer.parseInt(h.getValue());
                                } else if (h.getName().equals("X-Pagination-Page-Count")) {
                                    mPaginationTotalPages = Integer.parseInt(h.getValue());
                                }
                            }

                        } catch (final JSONException | SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                        // The toast is shown on the UI thread, and not at all once the fragment has
                        // left its activity.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(ConnectionErrorHandler.getLocalizedMessage(activity, statusCode, error));
                            }
                        });
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fragment removed meanwhile gets no list or panel update.
            if (!isAdded() || isDetached()) {
                return;
            }

            // Resetting preLast once the request is done lets the next time the list end comes into
            // view ask again; while it runs, onScroll asks no second time.
            preLast = 0;
            // Pages accumulate in mPlaces and the adapter is given the whole list each time; an
            // empty total after this page means nothing matched.
            if (places != null) {
                mPlaces.addAll(places);
                mAdapter.setData(mPlaces);
                if (mPlaces.size() == 0) {
                    showToast(R.string.nothing_found);
                    setEmptyText(getString(R.string.nothing_found));
                } else {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            }

            dismissProgressDialog();
        }
    }

    /**
     * Does nothing while the fragment is not visible; with offset 0 or no adapter it installs a
     * new adapter, otherwise it appends the places and refreshes the list.
     */
    private void setAdapter(List<Place> places) {
        if (!isVisible()) {
            return;
        }
        if (mAdapter == null || offset == 0) {
            mAdapter = new PlaceAdapter(getActivity(), places);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.addData(places);
            mAdapter.notifyDataSetChanged();

        }
        if (mAdapter.getCount() == 0) {
            setEmptyText(getString(R.string.nothing_found));
        }
    }

    /**
     * Item count at which the list end last triggered a load; 0 after a new search or a finished
     * request so the end can trigger again.
     */
    int preLast;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 15 with 5 visible of 20 gives lastItem 20, equal to the total, so
        // the end is in view; a repeat call with the same values finds preLast 20 and is skipped.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) { //to avoid multiple calls for last item
                preLast = lastItem;
                searchPlaces(false);
            }
        }
    }

    /**
     * Every loaded page of the current search, cleared when a new search starts.
     */
    private List<Place> mPlaces = new ArrayList<>();
    /**
     * Page numbers as reported in the X-Pagination headers; both 0 before the first page of a
     * search.
     */
    private int mPaginationCurrentPage = 0;
    private int mPaginationTotalPages = 0;

    @Override
    public String getToolbarTitle(Context context) {
        return getString(R.string.places);
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    /**
     * Set to 0 by searchPlaces and read by setAdapter to choose between replacing and appending.
     */
    long offset = 0;

    /**
     * Appends categories, then services, then city; e.g. categories 3 and 7 with city 12 add
     * "&category_id[]=3&category_id[]=7&city_id=12".
     */
    private String buildOptionalParameters(String url) {
        return addCitySearchParameters(addServicesSearchParameters(addCategoriesSearchParameters(url)));
    }

    /**
     * Each selected category adds one repeated array-style parameter; an empty selection adds
     * nothing.
     */
    private String addCategoriesSearchParameters(String url) {
        if (mSelectedCategories != null) {
            String parameterName = "&category_id[]=";
            for (Category c : mSelectedCategories) {
                url = url + parameterName + c.getServerId();
                parameterName = "&category_id[]=";
            }
        }

        return url;
    }

    private String addServicesSearchParameters(String url) {
        if (mSelectedServices != null) {
            String parameterName = "&service_id[]=";
            for (Service c : mSelectedServices) {
                url = url + parameterName + c.getServerId();
                parameterName = "&service_id[]=";
            }
        }

        return url;
    }

    /**
     * Adds a single city_id, only when a city is chosen.
     */
    private String addCitySearchParameters(String url) {
        if (mSelectedCity != null) {
            String parameterName = "&city_id=";
            url = url + parameterName + mSelectedCity.getServerId();
        }

        return url;
    }
}
