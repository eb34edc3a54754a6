/*
 * Shows people to start a chat with: local friends while the search box is empty, and paged server
 * results while it holds text. Each change to the toolbar SearchView clears all paging state, then
 * either reloads friends or requests page one. Reaching the end of the list asks for the next page
 * while the server's pagination headers say one remains. Pages are appended through setAdapter,
 * which builds the adapter on first use and afterwards swaps in the growing mSearchPersons list
 * while keeping the scroll position. A failed request shows a retry button in the list footer.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.squareup.okhttp.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.PersonAdapter;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.MyOkHttpClient;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lets the user pick a person to chat with. An empty query lists local friends. A non-empty query
 * lists server results page by page. The chosen person's local id goes back to the calling
 * activity under RoomListFragment.KEY_PERSON_ID.
 */
public class SearchPersonsForChatFragment extends GenericFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Filled by the generated view injector during onCreateView and set to null again in
     * onDestroyView.
     */
    @InjectView(R.id.list_view)
    StickyListHeadersListView mListView;
    /**
     * Null means the next setAdapter call starts a fresh list instead of appending a page.
     */
    PersonAdapter mAdapter;
    /**
     * The footer is added to the list only for pages after the first. It holds a progress view and
     * a retry button.
     */
    View viewFooter;
    View viewFooterProgress;
    /**
     * Being visible means the last page request failed. While visible it stops onScroll from
     * loading and keeps setAdapter from removing the footer.
     */
    Button btnRepeatLoadWall;
    /**
     * True from the moment a page request starts until it succeeds or fails. onScroll does not
     * start another load while it is true.
     */
    boolean mIsDownloading;

    /**
     * Item count at which the last scroll-triggered load began, so that repeated scroll events at
     * the same list end start only one request.
     */
    int preLast = 0;

    private RequestHandle mRequestHandle;
    /**
     * Trimmed query text that fetchPersons URL-encodes into the request.
     */
    String mSearchText;

    /**
     * All persons shown so far for the current query, in page order. Appended pages are shown by
     * handing this whole list to the adapter.
     */
    List<Person> mSearchPersons = new ArrayList<>();

    //parameter for paginations
    private int mPaginationCurrentPage = 0;
    /**
     * Page count reported by the server. It stays 0 until a response carries the header, which
     * then allows no further pages.
     */
    private int mPaginationTotalPages = 0;


    public static SearchPersonsForChatFragment newInstance(Bundle bundle)
    {
        SearchPersonsForChatFragment fragment = new SearchPersonsForChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public SearchPersonsForChatFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_persons_for_chat_fragment, container, false);
        ButterKnife.inject(this, view);

        mListView.setOnItemClickListener(this);

        viewFooter = inflater.inflate(R.layout.wall_list_footer, null);
        viewFooterProgress = viewFooter.findViewById(R.id.view_progress);
        btnRepeatLoadWall = (Button) viewFooter.findViewById(R.id.btn_repeat_load);
        btnRepeatLoadWall.setOnClickListener(this);

        // Friends come from the local database and are shown without a scroll listener, so this
        // list never asks the server for more pages.
        List<Person> friends = Person.getFriends(mDbHelper);
        setAdapter(friends, false);

        setToolbarTitle(getToolbarTitle(getActivity()));

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The empty view is attached here, after onCreateView has returned the layout that
        // contains android.R.id.empty.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Changes only an empty view that is a TextView. Any other empty view is left as it is.
     */
    public void setEmptyText(CharSequence emptyText)
    {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView)
        {
            ((TextView) emptyView).setText(emptyText);
            ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.placeholder_empty_album, 0, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_persons_list, menu);

        // Retrieve the SearchView and plug it into SearchManager
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        mSearchView.setQueryHint(getString(R.string.search_dots));
        // Searchable info comes from the hosting activity's component, so the activity's
        // searchable configuration sets up the SearchView.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // Returning false leaves submit handling to the SearchView's default action.
                // Results already load on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Reported as handled only when the device is online and the query was acted upon.
                boolean result = false;

                // After resetSearchParams, mAdapter stays null until the first page arrives or
                // fails. Query changes made during that time are ignored.
                if(mAdapter!=null)
                {
                    if (!InternetConnectionHelper.isOnline(getActivity()))
                    {
                        showToast(R.string.no_internet_connection, true);
                    }
                    else
                    {
                        result = true;
                        // Because of the trim, a query of only spaces counts as empty and brings
                        // back the friends list.
                        mSearchText = s.trim();

                        if (!TextUtils.isEmpty(mSearchText))
                        {
                            // Paging state and the running request are cleared before page one of
                            // the new query is requested.
                            resetSearchParams();
                            fetchPersons();
                        }
                        else
                        {
                            // The adapter must be nulled by the reset so that the friends list
                            // replaces the search results instead of being appended to them.
                            resetSearchParams();

                            List<Person> friends = Person.getFriends(mDbHelper);
                            setAdapter(friends, false);
                        }
                    }
                }

                return result;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Detaching the scroll listener and cancelling the running request stop the old query from
     * loading more pages. Nulling mAdapter makes the next setAdapter build a new adapter instead
     * of appending.
     */
    private void resetSearchParams()
    {
        mPaginationCurrentPage = 0;
        mPaginationTotalPages = 0;
        preLast = 0;
        if (mRequestHandle != null)
        {
            mRequestHandle.cancel(true);
        }
        mIsDownloading = false;
        mListView.setOnScrollListener(null);
        mSearchPersons.clear();
        mAdapter = null;
    }

    /**
     * Adds persons to the accumulated list. The first call after a reset builds an adapter from
     * this page alone; later calls re-set the adapter with the whole accumulated list. If the
     * fragment is not attached, the page is dropped completely.
     */
    private void setAdapter(List<Person> persons, boolean needSetScrollListener)
    {
        if (isAdded())
        {
            mSearchPersons.addAll(persons);

            if (mAdapter == null)
            {
                mAdapter = new PersonAdapter(getActivity(), persons);
                mListView.setAdapter(mAdapter);
            }
            else
            {
                // Setting the adapter again scrolls the list back to the top, so the list state is
                // saved first and restored afterwards to keep the user's place.
                Parcelable state = mListView.onSaveInstanceState();
                mAdapter.setData(mSearchPersons);
                mListView.setAdapter(mAdapter);
                mListView.onRestoreInstanceState(state);

                // After a successful append the loading footer is removed, unless a failed request
                // left the retry button showing.
                if (btnRepeatLoadWall.getVisibility() != View.VISIBLE) {
                    mListView.removeFooterView(viewFooter);
                }
            }

            // Only server results pass true, so only they load further pages while scrolling.
            if(needSetScrollListener)
            {
                mListView.setOnScrollListener(this);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Person person = (Person) mListView.getAdapter().getItem(position);

        // A person with id 0 is saved through createOrUpdate first, so the id returned comes from
        // the stored record.
        if (person.getId() == 0)
        {
            person = Person.createOrUpdate(mDbHelper, person);
        }

        Activity activity = getActivity();
        // The calling activity receives the person's id under RoomListFragment.KEY_PERSON_ID and
        // is then closed.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(RoomListFragment.KEY_PERSON_ID, person.getId()));
        activity.finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Example: first visible item 10, 5 visible, 15 in total gives lastItem 15, which equals
        // the total, so the list end is on screen.
        int lastItem = firstVisibleItem + visibleItemCount;

        if(lastItem == totalItemCount)
        {
            // preLast becomes 15 in that example, and later events at the same end are ignored
            // until a new page raises the total.
            if (preLast != lastItem) //to avoid multiple calls for last item
            {
                // After a failure, automatic loading waits until the retry button is pressed.
                if (!mIsDownloading && btnRepeatLoadWall.getVisibility() != View.VISIBLE)
                {
                    preLast = lastItem;
                    fetchPersons();
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_repeat_load:
                // Failure stepped the page counter back, so this requests the same page again.
                fetchPersons();
                break;
        }
    }

    private void fetchPersons()
    {
        String url = null;

        // Page one is always allowed. Later pages need the next number to be within the count, for
        // example current 2 of 3 fetches page 3, and current 3 of 3 fetches nothing.
        if (mPaginationCurrentPage == 0 || mPaginationCurrentPage + 1 <= mPaginationTotalPages)
        {
            // The footer is added once, and only for follow-up pages. Page one shows no footer.
            if(mPaginationCurrentPage > 0 && mListView.getFooterViewsCount() == 0)
            {
                mListView.addFooterView(viewFooter, null, false);
            }

            btnRepeatLoadWall.setVisibility(View.GONE);
            viewFooterProgress.setVisibility(View.VISIBLE);

            try
            {
                // The pre-increment puts the next page number into the URL and advances the
                // counter before the request starts. Every Java platform must support UTF-8, so
                // the catch is not expected to run.
                url = String.format(getString(R.string.api_search_persons), URLEncoder.encode(mSearchText, "UTF-8"), ++mPaginationCurrentPage);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // Cancelling a request that is still running keeps an older response from appending to
            // the list.
            if (mRequestHandle != null && !mRequestHandle.isFinished())
            {
                mRequestHandle.cancel(true);
            }

            mIsDownloading = true;
            mRequestHandle = TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    // Server headers override the counter. If a header is absent, the locally
                    // advanced page number and the previous total stay.
                    for (Header header : headers)
                    {
                        if (header.getName().equals("X-Pagination-Current-Page"))
                            mPaginationCurrentPage = Integer.parseInt(header.getValue());
                        else if (header.getName().equals("X-Pagination-Page-Count"))
                            mPaginationTotalPages = Integer.parseInt(header.getValue());
                    }

                    mIsDownloading = false;

                    try
                    {
                        List<Person> webPersons = Person.fromJsonArray(new JSONArray(new String(responseBody)));

                        List<Person> persons = new ArrayList<>();
                        persons.addAll(webPersons);

                        // The logged-in user is removed from the results. If the user's server id
                        // appears more than once, only the last match is removed. For example, a
                        // match at index 3 of 10 leaves 9 persons to append.
                        int myPosition = -1;
                        Person authorizedPerson = Person.getLoggedInPerson(mDbHelper);

                        for(int i=0; i<persons.size(); i++)
                        {
                            if(persons.get(i).getServerId() == authorizedPerson.getServerId())
                            {
                                myPosition = i;
                            }
                        }

                        if(myPosition != -1)
                        {
                            persons.remove(myPosition);
                        }


                        // Passing true attaches the scroll listener so that reaching the end can
                        // load the next page.
                        setAdapter(persons, true);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    mIsDownloading = false;
                    // Undoes the pre-increment from fetchPersons. For example, a failed page 3
                    // sets the counter back to 2, and a retry asks for page 3 again.
                    mPaginationCurrentPage--;

                    if (isAdded())
                    {
                        // A failed first page leaves an empty list, so that a new query is taken.
                        if (mAdapter == null)
                        {
                            setAdapter(new ArrayList<Person>(), false);
                        }
                        // The retry button replaces the spinner. Its visibility also pauses
                        // loading from onScroll.
                        btnRepeatLoadWall.setVisibility(View.VISIBLE);
                        viewFooterProgress.setVisibility(View.GONE);

                        // A status of 0 means no HTTP response arrived at all, so the failure is
                        // reported as a lost connection.
                        if (statusCode == 0)
                        {
                            showToast(R.string.no_internet_connection);
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getToolbarTitle(Context context)
    {
        return getActivity().getTitle().toString();
    }

    @Override
    public boolean isShadowEnabled()
    {
        return true;
    }

    /**
     * Fetches one page through MyOkHttpClient.syncGet inside doInBackground. The persons it
     * collects are appended by onPostExecute on the main thread with the scroll listener enabled.
     * It uses the same page counters and loading flag as fetchPersons.
     */
    private class SearchAsyncTask extends AsyncTask<String, Void, Void>
    {
        List<Person> persons = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mIsDownloading = true;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String searchTerm = params[0].trim();

            String url = null;

            try
            {
                // Advances the shared page counter before the request, in the same way as
                // fetchPersons.
                url = String.format(getString(R.string.api_search_persons), URLEncoder.encode(searchTerm, "UTF-8"), ++mPaginationCurrentPage);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            MyOkHttpClient.syncGet(url, new MyOkHttpClient.OkHttpResponseHandler()
            {
                @Override
                public void onFailure(final int statusCode, Headers headers, String body)
                {
                    mIsDownloading = false;
                    mPaginationCurrentPage--;

                    if (isAdded())
                    {
                        // The retry button and progress view are changed through runOnUiThread,
                        // because this handler is reached from doInBackground.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                btnRepeatLoadWall.setVisibility(View.VISIBLE);
                                viewFooterProgress.setVisibility(View.GONE);

                                if (statusCode == 0)
                                {
                                    showToast(R.string.no_internet_connection);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(int statusCode, Headers headers, String responseBody)
                {
                    // A cancelled task skips reading the headers and building the list, so
                    // onPostExecute has nothing to append.
                    if (!isCancelled())
                    {
                        mPaginationCurrentPage = Integer.parseInt(headers.get("X-Pagination-Current-Page"));
                        mPaginationTotalPages = Integer.parseInt(headers.get("X-Pagination-Page-Count"));
                        mIsDownloading = false;

                        try
                        {
                            List<Person> webPersons = Person.fromJsonArray(new JSONArray(responseBody));
                            persons.addAll(webPersons);

                            // Removes the logged-in user the same way as the fetchPersons success
                            // handler: only the last matching index is dropped.
                            int myPosition = -1;
                            Person authorizedPerson = Person.getLoggedInPerson(mDbHelper);

                            for(int i=0; i<persons.size(); i++)
                            {
                                if(persons.get(i).getServerId() == authorizedPerson.getServerId())
                                {
                                    myPosition = i;
                                }
                            }

                            if(myPosition != -1)
                            {
                                persons.remove(myPosition);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Only a task that was not cancelled appends its persons. After a failure the list is
            // empty, so nothing is added.
            if (!isCancelled() && persons != null)
            {
                setAdapter(persons, true);
            }
        }
    }
}
