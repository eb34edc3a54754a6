/*
 * Shows a swipe-to-refresh, paged list of people of one kind, loaded from the server: friends,
 * friend requests, subscribers, visitors of a place, or friends to pick for a new conversation.
 * onCreateView reads the kind and the owner (a place or a person) from the arguments, and
 * onViewCreated starts the first load through onRefresh. Each fetch method builds a URL, parses
 * the JSON reply into Person objects and passes them to setAdapter, which appends them to mPersons
 * and shows them. The paged kinds share mPaginationCurrentPage and mPaginationTotalPages: a fetch
 * pre-increments the page, the reply's pagination headers overwrite both counters, onScroll asks
 * for the next page at the list end, and a failure steps the page back and shows a retry button in
 * the footer. The flags isRefreshing, mIsDownloading and preLast keep a swipe or repeated scroll
 * events from starting another request while one is running.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.PersonAdapter;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonsListFragment extends GenericListFragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for the Type value, read in onCreateView.
     */
    public static final String KEY_TYPE = "type";
    PersonAdapter mAdapter;
    @InjectView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(android.R.id.list)
    ListView mListView;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    @InjectView(R.id.view_connection_error)
    View viewConnectionError;
    /**
     * Mirrors the spinner state set through setRefreshing; onRefresh does nothing while it is
     * true.
     */
    boolean isRefreshing;
    /**
     * True only when an owner person exists and is authorized. In that case fetched persons are
     * written to the local database with a friend status; otherwise they are only parsed.
     */
    boolean isAuthorizedPerson;
    /**
     * Footer under the list, holding a progress view and a retry button. It is added while a later
     * page loads and removed once that page is shown.
     */
    View viewFooter;
    FooterViewHolder mFooterViewHolder;
    /**
     * Set while a paged request is in flight, so onScroll won't start another one.
     */
    boolean mIsDownloading;
    /**
     * Only the first onRefresh shows the central progress bar; later refreshes rely on the swipe
     * spinner alone.
     */
    boolean isFirstRun = true;
    private String mToolbarTitle;
    /**
     * A value of 0 means nothing is loaded. The current page is pre-incremented before a request
     * and replaced by the header values after a successful reply.
     */
    private int mPaginationCurrentPage = 0;
    private int mPaginationTotalPages = 0;
    /**
     * Переменная, хранящая номер последнего объекта на экране (для метода onScroll)
     */
    int preLast = 0;
    /**
     * Список отображаемых профилей
     */
    private List<Person> mPersons = new ArrayList<>();
    /**
     * Тип отображаемого списка профилей
     */
    private Type mType = Type.NONE;
    /**
     * Профиль владельца данного списка
     */
    Person mPerson;
    /**
     * Место, посетителей которого хотим выбрать
     */
    Place mPlace;

    /**
     * Создает фрагмент со списком профилей, которые находятся в данном месте
     *
     * @param place Место для которого хотим получить посетителей
     */
    public static PersonsListFragment newInstance(Place place) {
        // The place goes under KEY_PLACE, so onCreateView takes its place branch and titles the
        // toolbar with the place's title.
        Bundle bundle = new Bundle();
        bundle.putParcelable(PlaceProfileFragment.KEY_PLACE, place);
        bundle.putSerializable(KEY_TYPE, Type.PLACE_VISITORS);
        return newInstance(bundle);
    }

    /**
     * Arguments must hold KEY_TYPE. PlaceProfileFragment.KEY_PLACE or Person.KEY_SERVER_ID
     * choose whose list is shown; without either, the logged-in person's list is shown.
     */
    public static PersonsListFragment newInstance(Bundle bundle) {
        PersonsListFragment fragment = new PersonsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be bound before any field below is touched.
        View view = inflater.inflate(R.layout.person_list_fragment, container, false);
        ButterKnife.inject(this, view);
        // The footer is inflated and bound to its own holder here, but is added to the list only
        // when a second or later page is being loaded.
        viewFooter = inflater.inflate(R.layout.wall_list_footer, null);
        mFooterViewHolder = new FooterViewHolder();
        ButterKnife.inject(mFooterViewHolder, viewFooter);
        // The adapter starts empty; setAdapter attaches it to the list only when the first
        // non-empty batch arrives.
        mAdapter = new PersonAdapter(getActivity(), new ArrayList<Person>());
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color
                        .holo_green_light,
                R.color.yellow, R.color.red);
        Bundle arg = getArguments();
        if (arg != null) {
            mType = (Type) arg.getSerializable(KEY_TYPE);
            // Если надо получить виды профилей

            if (mType != Type.NONE) {
                // Если это посетители данного места
                if (arg.containsKey(PlaceProfileFragment.KEY_PLACE)) {
                    mPlace = arg.getParcelable(PlaceProfileFragment.KEY_PLACE);
                    // The toolbar title is set here only for place visitors;
                    // FRIENDS_FOR_CONVERSATION sets its own title in onRefresh, and the other
                    // kinds leave it null.
                    mToolbarTitle = String.format(getString(R.string.visitors_of), mPlace.getTitle());
                } else if (arg.containsKey(Person.KEY_SERVER_ID)) {
                    // Профиль какого человека следует показать
                    long personServerId = arg.getLong(Person.KEY_SERVER_ID);
                    // The owner is looked up in the local database by server id, not fetched from
                    // the server.
                    mPerson = Person.getByServerId(mDbHelper, personServerId);
                } else {
                    mPerson = Person.getLoggedInPerson(mDbHelper);
                }
                // Turns the spinner on directly on the layout, not through setRefreshing.
                // isRefreshing therefore stays false, and the onRefresh call from onViewCreated
                // still starts the load.
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }
        // Computed only after the owner is chosen; for place visitors mPerson is null, so this is
        // false.
        isAuthorizedPerson = mPerson != null && mPerson.isAuthorized();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view must be set before onRefresh runs, because onRefresh and setEmptyText
        // both read it back through getEmptyView.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // The first load is started here rather than by a swipe.
        onRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the four view fields bound in onCreateView; the footer holder keeps its own
        // views.
        ButterKnife.reset(this);
    }

    @Override
    public String getToolbarTitle(Context context) {
        return mToolbarTitle;
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Asking the list's adapter instead of mAdapter keeps positions right once a footer is
        // added, since the list then wraps mAdapter.
        Person p = (Person) listView.getAdapter().getItem(position);
        // Если выбираем друга для начала диалога
        if (mType == Type.FRIENDS_FOR_CONVERSATION) {
            Activity activity = getActivity();
            // Returns the person's local id (getId), not the server id, to the calling activity,
            // then closes that activity.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(RoomListFragment.KEY_PERSON_ID, p.getId()));
            activity.finish();
        } else {
            // Every other kind opens the chosen person's profile by server id.
            addFragment(PersonProfileFragment.newInstance(p.getServerId()));
        }
    }

    @Override
    public void setEmptyText(CharSequence emptyText) {
        // The empty view is made visible again because the first onRefresh hid it; the text is
        // only set when that view is a TextView.
        View emptyView = mListView.getEmptyView();
        emptyView.setVisibility(View.VISIBLE);

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * NONE loads nothing. FRIENDS_FOR_CONVERSATION loads friends like FRIENDS, but picking one
     * returns a result to the caller instead of opening a profile.
     */
    public enum Type {
        NONE,
        FRIENDS,
        FRIEND_REQUESTS,
        SUBSCRIBERS,
        PLACE_VISITORS,
        FRIENDS_FOR_CONVERSATION;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before this list's own menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_persons_list, menu);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setQueryHint(getString(R.string.search_dots));
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Each text change filters the adapter, and the method reports true only when an adapter
        // exists. Returning false on submit leaves submission to the SearchView's default
        // handling.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                boolean isExecuted = false;
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s);
                    isExecuted = true;
                }
                return isExecuted;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads the owner's next page of friends. Trace: the counters start at 0/0, so page 1 is
     * requested; the headers then say current 1 of 3, so later scrolls request pages 2 and 3. At
     * page 3 the check 3+1<=3 fails and nothing is sent.
     */
    private void fetchFriends() {
        // Если еще ничего не загружено или есть следующая страница
        if (mPaginationCurrentPage == 0 || mPaginationCurrentPage + 1 <= mPaginationTotalPages) {
            // Если футер еще не добавлен
            if (mPaginationCurrentPage > 0 && mListView.getFooterViewsCount() == 0) {
                // The footer is added only when page 2 or later is loading, and it is not
                // selectable. The first page shows only the spinner and progress bar.
                mListView.addFooterView(viewFooter, null, false);
            }
            // A new attempt hides any retry button left by an earlier failure and shows the footer
            // progress instead.
            mFooterViewHolder.btnRepeatLoad.setVisibility(View.GONE);
            mFooterViewHolder.viewFooterProgress.setVisibility(View.VISIBLE);
            setRefreshing(true);
            // The page counter is incremented before the request, so the URL carries the new page,
            // e.g. 0 becomes page 1.
            final String url = String.format(getString(R.string.api_get_friends_by_user_id), mPerson.getUserId(),
                    ++mPaginationCurrentPage);
            mIsDownloading = true;

            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    if (!TextUtils.isEmpty(responseString)) {
                        List<Person> friends = new ArrayList<>();
                        try {
                            JSONArray friendsJson = new JSONArray(responseString);
                            for (int i = 0; i < friendsJson.length(); i++) {
                                JSONObject friendJsonObject = friendsJson.getJSONObject(i);
                                Person friend;
                                // For the authorized owner, the FRIEND status is written into the
                                // JSON before parsing so the stored record carries it;
                                // createOrUpdate returns the stored person.
                                if (isAuthorizedPerson) {
                                    friendJsonObject.put(Person.FIELD_FRIEND_STATUS, Person.STATUS_FRIEND);
                                    friend = Person.createOrUpdate(mDbHelper,
                                            Person.fromJsonObjectDetailed(friendJsonObject));
                                } else {
                                    friend = Person.fromJsonObjectDetailed(friendJsonObject);
                                }
                                friends.add(friend);
                            }
                            // The header values overwrite both counters. If the headers are
                            // absent, current stays at the pre-incremented value and total at 0,
                            // e.g. 1 and 0, so 2<=0 fails and no further page is requested.
                            for (Header header : headers) {
                                if (header.getName().equals("X-Pagination-Current-Page")) {
                                    mPaginationCurrentPage = Integer.parseInt(header.getValue());
                                } else if (header.getName().equals("X-Pagination-Page-Count")) {
                                    mPaginationTotalPages = Integer.parseInt(header.getValue());
                                }
                            }
                            // Cleared only after the page has parsed, just before it is shown.
                            mIsDownloading = false;
                            setAdapter(friends);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Views are only touched while the fragment is still shown, since its views
                    // may already be reset.
                    if (isAdded() && isVisible()) {
                        mIsDownloading = false;
                        // Undoing the pre-increment makes a retry ask for the same page again,
                        // e.g. a failed page 2 steps back to 1. onScroll will not load while the
                        // retry button is visible.
                        mPaginationCurrentPage--;
                        mFooterViewHolder.btnRepeatLoad.setVisibility(View.VISIBLE);
                        mFooterViewHolder.viewFooterProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        setRefreshing(false);
                        // Zero here means the first page failed and nothing is shown, so the full
                        // connection-error view is shown instead of just the footer button.
                        if (mPaginationCurrentPage == 0) {
                            viewConnectionError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same paging flow as fetchFriends. The URL carries only the page number, with no owner id,
     * and authorized results are stored with the add-request status.
     */
    private void fetchMyFriendRequests() {
        // Если еще ничего не загружено или есть следующая страница
        if (mPaginationCurrentPage == 0 || mPaginationCurrentPage + 1 <= mPaginationTotalPages) {
            // Если футер еще не добавлен
            if (mPaginationCurrentPage > 0 && mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(viewFooter, null, false);
            }
            mFooterViewHolder.btnRepeatLoad.setVisibility(View.GONE);
            mFooterViewHolder.viewFooterProgress.setVisibility(View.VISIBLE);
            setRefreshing(true);
            final String url = String.format(getString(R.string.api_get_my_friend_requests), ++mPaginationCurrentPage);
            mIsDownloading = true;

            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    if (!TextUtils.isEmpty(responseString)) {
                        List<Person> friendRequests = new ArrayList<>();
                        try {
                            JSONArray friendRequestsJson = new JSONArray(responseString);
                            for (int i = 0; i < friendRequestsJson.length(); i++) {
                                JSONObject friendRequestJson = friendRequestsJson.getJSONObject(i);
                                Person person;

                                // Если мы проверяем друзей своего профиля
                                if (isAuthorizedPerson) {
                                    friendRequestJson.put(Person.FIELD_FRIEND_STATUS, Person.STATUS_REQUEST_FOR_ADD);
                                    person = Person.createOrUpdate(mDbHelper,
                                            Person.fromJsonObjectDetailed(friendRequestJson));
                                } else {
                                    person = Person.fromJsonObjectDetailed(friendRequestJson);
                                }
                                friendRequests.add(person);
                            }
                            for (Header header : headers) {
                                if (header.getName().equals("X-Pagination-Current-Page")) {
                                    mPaginationCurrentPage = Integer.parseInt(header.getValue());
                                } else if (header.getName().equals("X-Pagination-Page-Count")) {
                                    mPaginationTotalPages = Integer.parseInt(header.getValue());
                                }
                            }
                            mIsDownloading = false;
                            // After the list updates, the parent is cast to FriendsFragment, so
                            // this list kind must be hosted inside a FriendsFragment. A fragment
                            // already left has no parent to tell.
                            setAdapter(friendRequests);
                            if (isAdded()) {
                                ((FriendsFragment) getParentFragment()).notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (isAdded() && isVisible()) {
                        mIsDownloading = false;
                        mPaginationCurrentPage--;
                        mFooterViewHolder.btnRepeatLoad.setVisibility(View.VISIBLE);
                        mFooterViewHolder.viewFooterProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        setRefreshing(false);
                        if (mPaginationCurrentPage == 0) {
                            viewConnectionError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same paging flow as fetchFriends for the owner's subscribers; authorized results are stored
     * with the subscriber status.
     */
    private void fetchSubscribers() {
        // Если еще ничего не загружено или есть следующая страница
        if (mPaginationCurrentPage == 0 || mPaginationCurrentPage + 1 <= mPaginationTotalPages) {
            // Если футер еще не добавлен
            if (mPaginationCurrentPage > 0 && mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(viewFooter, null, false);
            }
            mFooterViewHolder.btnRepeatLoad.setVisibility(View.GONE);
            mFooterViewHolder.viewFooterProgress.setVisibility(View.VISIBLE);
            setRefreshing(true);
            final String url = String.format(getString(R.string.api_get_subscribers_by_user_id), mPerson.getUserId(),
                    ++mPaginationCurrentPage);
            mIsDownloading = true;

            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    if (!TextUtils.isEmpty(responseString)) {
                        List<Person> friends = new ArrayList<>();
                        try {
                            JSONArray friendsJson = new JSONArray(responseString);
                            for (int i = 0; i < friendsJson.length(); i++) {
                                JSONObject friendJsonObject = friendsJson.getJSONObject(i);
                                Person subscriber;
                                // Если мы проверяем подписчиков своего профиля
                                if (isAuthorizedPerson) {
                                    friendJsonObject.put(Person.FIELD_FRIEND_STATUS, Person.STATUS_SUBSCRIBER);
                                    subscriber = Person.createOrUpdate(mDbHelper,
                                            Person.fromJsonObjectDetailed(friendJsonObject));
                                } else {
                                    subscriber = Person.fromJsonObjectDetailed(friendJsonObject);
                                }
                                friends.add(subscriber);
                            }
                            for (Header header : headers) {
                                if (header.getName().equals("X-Pagination-Current-Page")) {
                                    mPaginationCurrentPage = Integer.parseInt(header.getValue());
                                } else if (header.getName().equals("X-Pagination-Page-Count")) {
                                    mPaginationTotalPages = Integer.parseInt(header.getValue());
                                }
                            }
                            mIsDownloading = false;
                            setAdapter(friends);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (isAdded() && isVisible()) {
                        mIsDownloading = false;
                        mPaginationCurrentPage--;
                        mFooterViewHolder.btnRepeatLoad.setVisibility(View.VISIBLE);
                        mFooterViewHolder.viewFooterProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        setRefreshing(false);
                        if (mPaginationCurrentPage == 0) {
                            viewConnectionError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Not paged: the page argument is always 0, the pagination counters and mIsDownloading are
     * left alone, and the reply is an object whose "results" array holds the people.
     */
    private void fetchPlaceVisitors() {
        setRefreshing(true);
        final String url = String.format(getString(R.string.api_get_persons_in_place), mPlace.getServerId(), 0);

        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response);
                if (!TextUtils.isEmpty(responseString)) {
                    List<Person> personsInPlace = new ArrayList<>();
                    try {
                        JSONObject getPersonsInPlace = new JSONObject(responseString);
                        getPersonsInPlace.getInt("total_count");
                        JSONArray getPersonsInPlaceArray = getPersonsInPlace.getJSONArray("results");
                        // Парсится список людей
                        for (int i = 0; i < getPersonsInPlaceArray.length(); i++) {
                            JSONObject jsonObject = getPersonsInPlaceArray.getJSONObject(i);
                            City city = null;
                            // The city is optional; when present, it is looked up in the local
                            // database by its server id, otherwise the person is parsed with a
                            // null city.
                            JSONObject cityRaw = jsonObject.optJSONObject("city");
                            if (cityRaw != null) {
                                city = City.getByServerId(mDbHelper, cityRaw.getLong("id"));
                            }
                            // Visitors are always stored in the database, whatever the value of
                            // isAuthorizedPerson.
                            Person person = Person.createOrUpdate(mDbHelper,
                                    Person.fromJsonObjectDetailed(jsonObject, city));
                            personsInPlace.add(person);
                        }
                        setAdapter(personsInPlace);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Только если фрагмент все еще отображается
                if (isAdded() && isVisible()) {
                    // The connection-error view is shown only for status 0, i.e. when no HTTP
                    // status was received; other failures just stop the progress indicators.
                    if (statusCode == 0) {
                        viewConnectionError.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                    setRefreshing(false);
                }
            }
        });
    }

    private void setAdapter(List<Person> persons) {
        // Если этот фрагмент не виден наглядно (например, назад нажали во время загрузки)
        if (!isAdded() || !isVisible()) {
            return;
        }
        progressBar.setVisibility(View.GONE);

        // For an empty batch, a message is chosen per kind; PLACE_VISITORS and
        // FRIENDS_FOR_CONVERSATION leave the empty text as it is.
        if (persons.isEmpty()) {
            // Если список загруженных друзей пустой
            switch (mType) {
                case FRIENDS:
                    setEmptyText(getString(isAuthorizedPerson ? R.string.you_not_have_friends : R.string.no_friends));
                    break;
                case SUBSCRIBERS:
                    setEmptyText(getString(R.string.no_subscribers));
                    break;
                case FRIEND_REQUESTS:
                    setEmptyText(getString(R.string.no_friend_requests));
                    break;
                default:
                    break;
            }
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // То настраиваем адаптер
            mPersons.addAll(persons);

            // Если адаптер еще пуст
            if (mAdapter.getCount() == 0) {
                mAdapter.setData(mPersons);
                mListView.setAdapter(mAdapter);
            } else {
                // Убираем футер, если не показана кнопка повторной загрузки
                if (mFooterViewHolder.btnRepeatLoad.getVisibility() != View.VISIBLE) {
                    mListView.removeFooterView(viewFooter);
                }
                mAdapter.setData(mPersons);
            }

            // Перемещение ListView на сохраненную позицию
            Parcelable state = null;
            if (mAdapter != null) {
                state = mListView.onSaveInstanceState();
            }
            if (state != null) {
                mListView.onRestoreInstanceState(state);
            }
            // The scroll listener is registered only once data is shown, so onScroll paging cannot
            // start before a first page arrives.
            mListView.setOnScrollListener(this);
        }
    }

    public void setRefreshing(boolean refreshing) {
        // The spinner and isRefreshing are left untouched once the fragment is no longer added and
        // visible.
        if (!isAdded() || !isVisible()) {
            return;
        }
        isRefreshing = refreshing;
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Puts paging back to the start, so the next fetch requests page 1 into an empty list.
     */
    private void resetAdapterAndPagination() {
        mPaginationCurrentPage = 0;
        mPaginationTotalPages = 0;
        preLast = 0;
        mPersons.clear();
        mListView.removeFooterView(viewFooter);
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.btn_repeat_load)
    public void onRepeatLoadClick() {
        repeatLoad(false);
    }

    /**
     * With clearAdapter true, everything loaded is dropped first. Unlike onRefresh, this sends
     * FRIENDS_FOR_CONVERSATION to fetchFriends without setting a title.
     */
    public void repeatLoad(boolean clearAdapter) {
        if (clearAdapter) {
            resetAdapterAndPagination();
        }
        viewConnectionError.setVisibility(View.GONE);
        switch (mType) {
            case FRIENDS:
            case FRIENDS_FOR_CONVERSATION:
                fetchFriends();
                break;
            case SUBSCRIBERS:
                fetchSubscribers();
                break;
            case FRIEND_REQUESTS:
                fetchMyFriendRequests();
                break;
            case PLACE_VISITORS:
                fetchPlaceVisitors();
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            resetAdapterAndPagination();
            if (isFirstRun) {
                progressBar.setVisibility(View.VISIBLE);
                mListView.getEmptyView().setVisibility(View.GONE);
                isFirstRun = false;
            }
            switch (mType) {
                case FRIENDS:
                    fetchFriends();
                    break;
                case SUBSCRIBERS:
                    fetchSubscribers();
                    break;
                case FRIEND_REQUESTS:
                    fetchMyFriendRequests();
                    break;
                case PLACE_VISITORS:
                    fetchPlaceVisitors();
                    break;
                case FRIENDS_FOR_CONVERSATION:
                    // This kind gets its toolbar title here rather than in onCreateView.
                    mToolbarTitle = getString(R.string.write_message);
                    fetchFriends();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Проверяем, дошел ли скролл до конца списка
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount && preLast != lastItem) {
            // No fetch starts while a request is in flight or the retry button is showing.
            // Scrolling fetches further pages only for FRIENDS, SUBSCRIBERS and FRIEND_REQUESTS.
            if (!mIsDownloading && mFooterViewHolder.btnRepeatLoad.getVisibility() != View.VISIBLE) {
                preLast = lastItem;
                switch (mType) {
                    case FRIENDS:
                        fetchFriends();
                        break;
                    case SUBSCRIBERS:
                        fetchSubscribers();
                        break;
                    case FRIEND_REQUESTS:
                        fetchMyFriendRequests();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Holds the footer's views, bound in onCreateView; its button leads to the same retry path as
     * the fragment's own retry button.
     */
    public class FooterViewHolder {

        @InjectView(R.id.view_progress)
        View viewFooterProgress;
        @InjectView(R.id.btn_repeat_load)
        Button btnRepeatLoad;

        @OnClick(R.id.btn_repeat_load)
        public void onClick() {
            onRepeatLoadClick();
        }
    }
}
