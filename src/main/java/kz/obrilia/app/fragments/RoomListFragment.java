/*
 * Shows the stored chat rooms in a list and keeps that list current from ChatService. Rooms are
 * read from the database by LoadRoomsAsyncTask off the UI thread when the view is created and when
 * a child activity reports a change. The service is bound in onResume and unbound in onPause, and
 * while bound this fragment is its rooms listener; the callbacks post their list changes to the UI
 * thread. Tapping a room, picking a person in search, or a room server id in the arguments each
 * opens a ChatFragment through addFragment, and search text filters the adapter.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.melnykov.fab.FloatingActionButton;

import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.SearchPersonsForChatActivity;
import kz.obrilia.app.adapters.RoomAdapter;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.services.ChatService;

public class RoomListFragment extends GenericListFragment implements ChatService.ChatRoomsInterface {

    /**
     * Request codes let onActivityResult tell the person-picker result apart from the ask to
     * reload the rooms.
     */
    public static final int REQUEST_PERSON_FOR_CONVERSATION = 1;
    public static final String KEY_PERSON_ID = "key_person_id";
    public static final int REQUEST_NEED_UPDATE_ADAPTER = 2;
    @InjectView(R.id.btn_write_message)
    FloatingActionButton btnWriteMessage;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * mService may be used only while mBound is true; both are set on connect and cleared in
     * onPause.
     */
    ChatService mService;
    boolean mBound = false;

    @InjectView(android.R.id.empty)
    View emptyView;

    @InjectView(android.R.id.list)
    ListView mListView;

    /**
     * index and top hold the scroll position saved in setAdapter, so a reload does not jump the
     * list back to the first row.
     */
    int index;
    int top;
    /**
     * Stays null until the first load finishes, so every user of it must handle that case.
     */
    RoomAdapter mAdapter;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to ChatService: cast the IBinder and get the ChatService instance
            ChatService.ChatBinder binder = (ChatService.ChatBinder) service;
            mService = binder.getService();
            mBound = true;
            // Registering here is what routes onMessage, onNewRoomCreated and onConnectionError to
            // this fragment.
            mService.setRoomsListener(RoomListFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With mBound false, onPause skips clearing the listener.
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // When opened with a room server id, the chat for that room is pushed on top right away;
        // a fragment restored with its activity finds that chat restored too.
        if (savedInstanceState == null && args != null && args.containsKey("key_room_server_id")) {
            String roomServerId = args.getString("key_room_server_id");
            Room room = Room.getByServerId(mDbHelper, roomServerId);

            Fragment fragment = ChatFragment.newInstance(room);
            addFragment(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.room_list_fragment, container, false);
        ButterKnife.inject(this, rootView);

        setToolbarTitle(getString(R.string.messages));

        // Pull-to-refresh is turned off, so the list reloads only through the loads started in
        // this class.
        rootView.findViewById(R.id.swipe_refresh_layout).setEnabled(false);
        // Without this, onCreateOptionsMenu is never called and the search action does not appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list shows emptyView whenever its adapter has zero items, and setEmptyText relies on
        // it.
        mListView.setEmptyView(emptyView);

        // Runs on each view creation, so a view rebuilt from the back stack also reloads the
        // rooms.
        new LoadRoomsAsyncTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PERSON_FOR_CONVERSATION) {
                // An absent extra gives -1; if no person matches, Person.getById returns null and
                // no chat is opened.
                long personId = data.getLongExtra(KEY_PERSON_ID, -1);
                Person person = Person.getById(mDbHelper, personId);
                if (person != null) {
                    addFragment(ChatFragment.newInstance(mDbHelper, person));
                }
            } else if (requestCode == REQUEST_NEED_UPDATE_ADAPTER) {
                new LoadRoomsAsyncTask().execute();
            }
        }

        // Called for every request and result code, so other result handlers still get them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(getActivity(), ChatService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected fires later, not in
        // this call.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mBound) {
            mService.setRoomsListener(null);
            mBound = false;
        }
        // Unbound even when the connection has not come yet or was lost, so that it does not
        // outlive the pause.
        getActivity().unbindService(mConnection);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected views, because the fragment can outlive its view while on the back
        // stack.
        ButterKnife.reset(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The room is taken from the list's adapter at the tapped position.
        Room room = (Room) l.getAdapter().getItem(position);

        Fragment fragment = ChatFragment.newInstance(room);
        addFragment(fragment);
    }

    @OnClick(R.id.btn_write_message)
    public void openSearchPersonForChatActivity() {
        Intent intent = new Intent(getActivity(), SearchPersonsForChatActivity.class);
        startActivityForResult(intent, REQUEST_PERSON_FOR_CONVERSATION);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_rooms_list, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        mSearchView.setQueryHint(getString(R.string.search_dots));
        mSearchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextChange(String newText) {
                // Before the first load there is nothing to filter; returning false leaves the
                // text change to the SearchView.
                if (mAdapter == null)
                    return false;
                mAdapter.getFilter().filter(newText);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle the submit by its default, using the
                // searchable info set above.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    private class LoadRoomsAsyncTask extends AsyncTask<Void, Void, List<Room>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown here and hidden in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Room> doInBackground(Void... voids) {
            // Runs on a background thread, keeping the database read off the UI thread.
            return Room.getAll(mDbHelper);
        }

        @Override
        protected void onPostExecute(List<Room> result) {
            super.onPostExecute(result);

            // The fragment may be detached by the time the load ends, and its views may already be
            // null.
            if (isAdded()) {
                if (result != null)
                    setAdapter(result);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replacing the adapter resets the scroll position, so the first visible row and its offset
     * are saved first and then restored. Example: first visible row 5 whose top is 30 with list
     * padding 8 gives top 22 and setSelectionFromTop(5, 22).
     */
    private void setAdapter(List<Room> rooms) {
        if (isAdded()) {
            mAdapter = new RoomAdapter(getActivity(), rooms);

            // With no rooms, only the placeholder text and image are set; the button is not tied
            // to list scrolling.
            if (rooms.size() == 0) {
                setListAdapter(mAdapter);
                setEmptyText(getString(R.string.no_chats));

            } else {
                index = mListView.getFirstVisiblePosition();
                View v = mListView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
                setListAdapter(mAdapter);
                mListView.setSelectionFromTop(index, top);
                // Makes the floating button react to the list's scrolling.
                btnWriteMessage.attachToListView(mListView);
            }
        }
    }

    /**
     * Replaces the room whose id matches updatedRoom in place, keeping its position. Only the
     * first match changes, and nothing changes if none matches.
     */
    public void updateAdapter(final Room updatedRoom) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Room> data = mAdapter.data;
                for (int i = 0; i < data.size(); i++) {
                    Room room = data.get(i);
                    if (room.getId() == updatedRoom.getId()) {
                        mAdapter.set(updatedRoom, i);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // Acts only when the empty view is a TextView, which gets the text plus the placeholder
        // image above it.
        View empty = mListView.getEmptyView();
        if (empty instanceof TextView) {
            ((TextView) empty).setText(text);
            ((TextView) empty).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.placeholder_empty_rooms, 0, 0);
        }
    }

    /***
     * ChatService.ChatRoomsInterface callbacks
     */

    @Override
    public void onMessage() {
        // The database read runs on the thread that delivers the callback, before the list is
        // posted to the UI thread.
        final List<Room> rooms = Room.getAll(mDbHelper);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAdapter(rooms);
            }
        });

    }

    @Override
    public void onNewRoomCreated(final Room room) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the first load has set the adapter there is no list yet; that load reads
                // the stored rooms.
                if (mAdapter == null) return;
                // Position 0 puts the new room at the top of the list.
                mAdapter.insert(room, 0);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onConnectionError(Exception e) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public String getToolbarTitle(Context context) {
        // The title comes from the context that is passed in, not from the fragment's own.
        return context.getString(R.string.messages);
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }
}
