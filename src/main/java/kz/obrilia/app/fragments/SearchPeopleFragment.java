/*
 * Searches people on the server by name, age range, gender and city, and shows the results as a
 * paged list. A sliding panel, opened by the floating button, holds the filter fields. Apply
 * validates the name and starts a fresh search, and scrolling to the list's end requests the next
 * page. Each page's server headers update the shared page counters that decide whether another
 * page exists. Picking a city goes through a separate activity, and its result comes back through
 * onActivityResult.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melnykov.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.SelectCountryAndCityActivity;
import kz.obrilia.app.adapters.PersonAdapter;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchPeopleFragment extends GenericFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final int REQUEST_SELECT_COUNTRY_AND_CITY = 10;
    /**
     * Spinner positions map to these codes in buildOptionalParameters: position 0 sends 1,
     * position 1 sends 2, and position 2 sends no gender at all.
     */
    private static final int GENDER_MALE_CODE = 1;
    private static final int GENDER_FEMALE_CODE = 2;
    private static final int MIN_NAME_LENGTH = 2;

    @InjectView(R.id.sliding_layout)
    SlidingUpPanelLayout mLayout;
    @InjectView(android.R.id.list)
    ListView mListView;

    @InjectView(R.id.et_name)
    EditText etName;
    @InjectView(R.id.et_age_from)
    EditText etAgeFrom;
    @InjectView(R.id.et_age_to)
    EditText etAgeTo;
    @InjectView(R.id.spinnerGender)
    Spinner spinnerGender;
    @InjectView(R.id.tv_city)
    TextView tvCity;

    @InjectView(android.R.id.empty)
    View emptyView;

    @InjectView(R.id.fab)
    FloatingActionButton btnFilter;
    /**
     * Last list end that already triggered a page load, so that repeated scroll callbacks at the
     * same end ask for that page only once; reset to 0 by a fresh search.
     */
    int preLast;

    private PersonAdapter mAdapter;
    private City mSelectedCity;
    private List<Person> mPersons = new ArrayList<>();
    /**
     * Current page is the last page requested or reported by the server; total pages comes from
     * the response headers. Both at 0 mean no page has been fetched yet.
     */
    private int mPaginationCurrentPage = 0;
    private int mPaginationTotalPages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new PersonAdapter(getActivity(), new ArrayList<Person>());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_people, container, false);
        // Views must be injected before any of them is touched below; ButterKnife.reset in
        // onDestroyView undoes this.
        ButterKnife.inject(this, rootView);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(emptyView);
        setEmptyText(getString(R.string.nothing_found));
        // The fragment is passed as the list's scroll listener through the button's attach call,
        // which is the only place onScroll is registered here.
        btnFilter.attachToListView(mListView, null, this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_genders,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(adapter);
        // Position 2 is the "no gender filter" choice, so a new screen searches both genders until
        // the user changes it.
        spinnerGender.setSelection(2);

        // The search starts filtered by the logged-in person's own city; resetCity later clears
        // it.
        Person self = Person.getLoggedInPerson(mDbHelper);
        fillCityAndCountryInfo(self.getCity());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_empty, menu);
        // Inflating and then clearing leaves this fragment with no menu items of its own.
        menu.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Person p = (Person) parent.getAdapter().getItem(position);
        // The adapter item is a Person, and its server id, not its list position, selects the
        // profile to open.
        addFragment(PersonProfileFragment.newInstance(p.getServerId()));
    }

    public void setEmptyText(CharSequence message) {
        View emptyView = mListView.getEmptyView();
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(message);
        }
    }

    @OnClick(R.id.fab)
    public void showFilterPanel() {
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @OnClick(R.id.btn_cancel)
    public void hideFilterPanel() {
        hideKeyboardAndHidePanel();
    }

    @OnClick(R.id.btn_apply)
    public void runNewSearch() {

        if (!InternetConnectionHelper.isOnline(getActivity())) {
            showToast(R.string.no_internet_connection);
            return;
        }
        // Network availability is checked first, so an offline user sees the connection message
        // even when the name is also too short.
        if (isValidFields()) {
            hideKeyboard(getActivity());
            searchPeople(true);
        } else {
            showToast(R.string.enter_two_chars);
        }

    }

    @OnClick(R.id.btn_reset)
    public void resetCity() {
        fillCityAndCountryInfo(null);
    }

    @OnClick(R.id.city_view)
    public void runCitySelectActivity() {
        Intent i = new Intent(getActivity(), SelectCountryAndCityActivity.class);
        if (mSelectedCity != null) {
            // Sends the current city's local id so the picker can start from it; with no city
            // chosen the extra is left out.
            i.putExtra(SelectCountryAndCityFragment.KEY_CITY_ID, mSelectedCity.getId());
        }
        startActivityForResult(i, REQUEST_SELECT_COUNTRY_AND_CITY);
    }

    private void hideKeyboardAndHidePanel() {
        hideKeyboard(getActivity());
        // The panel is hidden 500 ms after the keyboard hide request, not straight away.
        mLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }, 500);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Nothing to do
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example: with 20 rows, first visible 12 and 8 visible, lastItem is 20, which equals the
        // total, so the end is reached. On an empty list all three values are 0, and lastItem 0
        // equals preLast 0, so no load fires.
        final int lastItem = firstVisibleItem + visibleItemCount;

        if (lastItem == totalItemCount) {
            if (preLast != lastItem) { //to avoid multiple calls for last item
                preLast = lastItem;
                searchPeople(false);
            }
        }
    }

    @Override
    public String getToolbarTitle(Context context) {
        return getActivity().getTitle().toString();
    }

    @Override
    public boolean isShadowEnabled() {
        return false;
    }

    /**
     * With isReset true the counters, the scroll marker and the accumulated people are cleared
     * before the request, so the next page fetched is page 1 and the results replace the old ones.
     * With isReset false the next page is appended.
     */
    private void searchPeople(boolean isReset) {

        if(isReset) {
            preLast = 0;
            mPaginationCurrentPage = 0;
            mPaginationTotalPages = 0;
            mPersons.clear();
        }

        // Example: after the server reports page 3 of 3, 3 + 1 > 3 and no request is made. Page 0
        // always passes, because no total is known before the first response.
        if(mPaginationCurrentPage != 0 && mPaginationCurrentPage + 1 > mPaginationTotalPages) {
            return;
        }

        String name = null;
        try {
            name = URLEncoder.encode(etName.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The format string takes the encoded name plus the optional "&key=value" filters as one
        // argument, and the page number as the other; the pre-increment requests the page after
        // the last one recorded.
        String urlAddress = String.format(getString(R.string.api_search_persons_with_city_checkin),
                name + buildOptionalParameters(),
                ++mPaginationCurrentPage);

        showProgressDialog(R.string.search);

        TotalStepRestClient.get(urlAddress, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                String searchResult = new String(responseBody);
                List<Person> persons = parsePersons(searchResult);

                // Parse headers
                for(Header header : headers) {
                    if(header.getName().equals("X-Pagination-Current-Page")) {
                        // The server's page headers override the locally incremented values, so
                        // the next scroll asks for the page after the one actually returned.
                        mPaginationCurrentPage = Integer.parseInt(header.getValue());
                    } else if (header.getName().equals("X-Pagination-Page-Count")) {
                        mPaginationTotalPages = Integer.parseInt(header.getValue());
                    }
                }

                if(persons != null) {
                    mPersons.addAll(persons);
                    // The adapter always gets the whole accumulated list, so each page adds to the
                    // rows already shown.
                    mAdapter.setData(mPersons);
                }
                // The user may have left the screen meanwhile, and its views are gone.
                if(!isAdded()) {
                    return;
                }

                if(mPersons.size() == 0) {
                    showToast(R.string.nothing_found);
                    setEmptyText(getString(R.string.nothing_found));
                } else {
                    // Once there are results the filter panel is hidden to show the list.
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }

                dismissProgressDialog();
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable throwable) {
                dismissProgressDialog();
                showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, throwable));
            }
        });
    }

    /**
     * Returns an empty list for an empty body. If the JSON is malformed it keeps only the people
     * parsed before the error.
     */
    private List<Person> parsePersons(String serverResponse) {
        final List<Person> persons = new ArrayList<>();
        if (!TextUtils.isEmpty(serverResponse)) {
            JSONArray jArr;
            try {
                jArr = new JSONArray(serverResponse);
                for (int i = 0; i < jArr.length(); i++) {
                    Person person = Person.fromJsonObjectDetailed(jArr.getJSONObject(i));
                    persons.add(person);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return persons;
    }

    /**
     * Alternative search path: the progress dialog is shown before the request and closed after
     * it. The request URL is built from params[0] the same way as in searchPeople, and it advances
     * the same page counters.
     */
    private class SearchAsyncTask extends AsyncTask<String, Void, Void> {

        List<Person> persons;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.search);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (params.length != 0) {
                String name = null;
                try {
                    name = URLEncoder.encode(params[0].trim(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String urlAddress = String.format(getString(R.string.api_search_persons_with_city_checkin),
                        name + buildOptionalParameters(),
                        ++mPaginationCurrentPage);

                TotalStepRestClient.get(urlAddress, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                        String searchResult = new String(responseBody);
                        // Stored on the task so that onPostExecute can merge it into the shared
                        // list.
                        persons = parsePersons(searchResult);

                        // Parse headers
                        for(Header header : headers) {
                            if(header.getName().equals("X-Pagination-Current-Page")) {
                                mPaginationCurrentPage = Integer.parseInt(header.getValue());
                            } else if (header.getName().equals("X-Pagination-Page-Count")) {
                                mPaginationTotalPages = Integer.parseInt(header.getValue());
                            }
                        }
                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable throwable) {
                        showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, throwable));
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(persons != null) {
                mPersons.addAll(persons);
                mAdapter.setData(mPersons);
            }

            if (mPersons.size() == 0) {
                setEmptyText(getString(R.string.nothing_found));
            }
            dismissProgressDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_SELECT_COUNTRY_AND_CITY:
                    // Defaults to -1 when the picker returns no id.
                    long selectedCityId = data.getLongExtra(SelectCountryAndCityFragment.KEY_CITY_ID, -1);
                    fillCityAndCountryInfo(City.getById(mDbHelper, selectedCityId));
                    break;
                default:
                    break;
            }
        }
    }

    private void fillCityAndCountryInfo(City city) {
        mSelectedCity = city;
        // A null city shows the "select city" prompt and drops the city filter. Otherwise the
        // label reads "City, Country".
        tvCity.setText(
                city == null ? getString(R.string.select_city) :
                        String.format("%s, %s", city.getName(), city.getCountry().getName()));
    }

    /**
     * Example: age from "20", age to empty, spinner at position 1 and a city with server id 5 give
     * "&age_from=20&gender=2&city_id=5"; an empty form gives "".
     */
    private String buildOptionalParameters() {
        StringBuilder sb = new StringBuilder();
        String ageFrom = etAgeFrom.getText().toString();
        String ageTo = etAgeTo.getText().toString();
        if (!TextUtils.isEmpty(ageFrom)) {
            // The age text is appended as typed, and an empty field adds no parameter at all.
            sb.append("&age_from=").append(ageFrom);
        }
        if (!TextUtils.isEmpty(ageTo)) {
            sb.append("&age_to=").append(ageTo);
        }
        if (spinnerGender.getSelectedItemPosition() != 2) {
            sb.append("&gender=").append(spinnerGender.getSelectedItemPosition() == 0 ? GENDER_MALE_CODE : GENDER_FEMALE_CODE);
        }
        if (mSelectedCity != null) {
            // The query uses the city's server id, while the picker intent uses its local id.
            sb.append("&city_id=").append(mSelectedCity.getServerId());
        }
        return sb.toString();
    }

    /**
     * An empty or blank name is accepted, so the search can run on the filters alone. Otherwise at
     * least two characters are needed after trimming: "a" fails, while " ab " trims to "ab" and
     * passes.
     */
    boolean isValidFields() {
        String name = etName.getText().toString().trim();
        return name.length() == 0 || name.length() >= MIN_NAME_LENGTH;
    }
}
