/*
 * Shows one wall post with its replies, lets the user add replies, and lets them edit or delete
 * the post or a reply. The activity adds a single fragment whose arguments are the activity's own
 * intent extras. The fragment gets the post from those extras, or fetches it by server id, fills
 * the toolbar and header from it, then loads replies from the server into a WallAdapter. Sending,
 * editing and deleting all end by building an Intent with the action, the post and its position,
 * and passing it to the hosting activity through OnWallItemChangedListener. The activity hands
 * that Intent to the profile shown over it if one is present, or else sets it as its own result.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.WallAdapter;
import kz.obrilia.app.fragments.DeleteWallItemDialogFragment;
import kz.obrilia.app.fragments.GenericListFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.interfaces.FragmentInterface;
import kz.obrilia.app.interfaces.FriendsInterface;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.interfaces.OnWallItemChangedListener;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.WallItem;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallItemActivity extends GenericActivity implements OnWallItemChangedListener, FriendsInterface {

    /**
     * The extras set by startForResult become the fragment's arguments unchanged, so this key is
     * both an intent extra name and an argument name.
     */
    private static final String KEY_WALL_ITEM = "key_wall_item";
    private static final String KEY_WALL_ITEM_SERVER_ID = "key_wall_item_server_id";

    private WallItemFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // first creation and found again by the same tag afterwards.
        if (savedInstanceState == null) {
            mFragment = new WallItemFragment();

            Bundle arguments = getIntent().getExtras();
            mFragment.setArguments(arguments);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, mFragment, WallItemFragment.class.getSimpleName())
                    .commit();
        } else {
            mFragment = (WallItemFragment) getSupportFragmentManager()
                    .findFragmentByTag(WallItemFragment.class.getSimpleName());
        }
    }

    @Override
    protected void onToolbarClicked() {
        // After recreation from saved state mFragment is the restored fragment.
        if (mFragment != null)
            mFragment.onToolbarClicked();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    /**
     * A change goes to the profile opened over this screen if one is shown, else back to the
     * caller as this activity's result.
     */
    @Override
    public void onWallItemChanged(Intent data, Class fragmentClass) {
        if (getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName()) != null) {
            super.onWallItemChanged(data, fragmentClass);
        } else {
            setResult(RESULT_OK, data);
        }
    }

    /**
     * REQUEST_EDIT_RECORD is the same code the fragment uses for its own edit requests. The position
     * reaches the fragment's arguments and is echoed back in every change result as
     * key_editable_wall_item_position.
     */
    public static void startForResult(Fragment fragment, WallItem feedItem, int position) {
        Intent i = new Intent(fragment.getActivity(), WallItemActivity.class);
        i.putExtra(KEY_WALL_ITEM, feedItem);
        i.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, position);
        fragment.startActivityForResult(i, PersonProfileFragment.REQUEST_EDIT_RECORD);
    }

    /**
     * Arguments are either a WallItem plus its position in the caller's list, or a server id only,
     * and onCreate handles the two cases differently.
     */
    public static class WallItemFragment
            extends GenericListFragment
            implements SwipeRefreshLayout.OnRefreshListener,
            OnToolbarClickListener, FragmentInterface,
            DeleteWallItemDialogFragment.DeleteWallItemInterface {

        /**
         * Menu.FIRST is 1, so these are 1 and 3; both are added to the fragment's hashCode to form
         * the context menu item ids.
         */
        public static final int CM_DELETE_ID = Menu.FIRST;
        public static final int CM_EDIT_ID = Menu.FIRST + 2;

        @InjectView(android.R.id.list)
        ListView mListView;
        @InjectView(R.id.swipe_refresh_layout)
        SwipeRefreshLayout mSwipeRefreshLayout;
        @InjectView(R.id.et_comment)
        EditText etComment;
        @InjectView(R.id.btn_send_comment)
        ImageButton btnSendComment;

        /**
         * The footer is visible only while the adapter has no replies; the header holds the post
         * text and is put into the list once.
         */
        View footerEmptyView;
        View headerView;
        @InjectView(R.id.progressBar)
        ProgressBar progressBar;

        HeaderViewHolder headerViewHolder;

        WallAdapter mAdapter;
        /**
         * Null while a post opened by server id is still loading; the post whose replies are shown
         * otherwise.
         */
        WallItem mWallItem;
        /**
         * Set just before the delete dialog opens and cleared when the delete request finishes,
         * either way.
         */
        WallItem mWallItemForDelete;

        OnWallItemChangedListener mListener;
        Person mAuthorizedPerson;
        /**
         * Makes the centre progress bar appear only for the first load; later refreshes show only
         * the swipe indicator.
         */
        boolean isFirstRun = true;

        public static Fragment newInstance(WallItem feedItem, int positionInAdapter) {
            Bundle args = new Bundle();
            args.putSerializable(KEY_WALL_ITEM, feedItem);
            args.putInt(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION,
                    positionInAdapter);

            Fragment f = new WallItemFragment();
            f.setArguments(args);
            return f;
        }

        /**
         * The post is then fetched in onCreate, so views and menus stay empty until it arrives.
         */
        public static Fragment newInstance(long wallItemServerId) {
            Bundle args = new Bundle();
            args.putLong(KEY_WALL_ITEM_SERVER_ID, wallItemServerId);

            Fragment f = new WallItemFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The logged-in person decides which menu actions show and whether a new reply is
            // stored locally.
            mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);

            Bundle args = getArguments();
            if (args != null) {
                // If both keys are present, the full WallItem wins and the server id is ignored.
                if (args.containsKey(KEY_WALL_ITEM)) {
                    this.mWallItem = (WallItem) args.getSerializable(KEY_WALL_ITEM);
                } else if (args.containsKey(KEY_WALL_ITEM_SERVER_ID)) {
                    long serverId = args.getLong(KEY_WALL_ITEM_SERVER_ID);
                    WallItem.fetchWallItem(getActivity(), mDbHelper, serverId, new WallItem.WallItemLoadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish(WallItem wallItem) {
                            // Once the post arrives it fills the header, starts loading replies,
                            // and rebuilds the menu, which onCreateOptionsMenu leaves empty while
                            // mWallItem is null.
                            mWallItem = wallItem;
                            fillContent(wallItem);
                            onRefresh();
                            getActivity().invalidateOptionsMenu();
                        }

                        @Override
                        public void onError(int statusCode, Throwable error) {

                        }
                    });
                }
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clears the creation date that fillContent put in the toolbar subtitle.
            setToolbarSubTitle("");
        }

        @Override
        public String getToolbarTitle(Context context) {
            // An empty title is returned until the post is loaded; afterwards the call also
            // refreshes the avatar, subtitle and header text through fillContent.
            if (this.mWallItem == null) {
                return "";
            }
            fillContent(mWallItem);
            return mWallItem.getWriterPerson().getFullName();
        }

        @Override
        public boolean isShadowEnabled() {
            return true;
        }

        @Override
        public GenericActivity.ToolbarType getToolbarType() {
            return GenericActivity.ToolbarType.CHAT;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_wall_item, container, false);
            // Footer and header are inflated without a parent because the list adds them, not the
            // fragment layout.
            footerEmptyView = inflater.inflate(R.layout.wall_item_footer_empty, null);
            headerView = inflater.inflate(R.layout.fragment_wall_item_header, null);
            headerViewHolder = new HeaderViewHolder();
            ButterKnife.inject(headerViewHolder, headerView);
            ButterKnife.inject(this, rootView);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    R.color.yellow,
                    R.color.red
            );
            // The send button starts disabled and is enabled only while the trimmed text is
            // non-empty, so "   " keeps it off and " a " turns it on.
            btnSendComment.setEnabled(false);
            etComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    btnSendComment.setEnabled(s.toString().trim().length() != 0);
                }
            });
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (mWallItem != null) {
                // The footer goes in before any adapter is set, and setAdapter adds the header
                // before setListAdapter, so both are in place when replies appear.
                mListView.addFooterView(footerEmptyView, null, false);
                fillContent(mWallItem);
                // An empty adapter first shows the header and the empty footer until fetched
                // replies replace it.
                setAdapter(new ArrayList<WallItem>());
                onRefresh();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Nulls the five injected fields; headerViewHolder keeps its own reference.
            ButterKnife.reset(this);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // A host that does not implement the listener fails at attach time with a message
                // naming it.
                mListener = (OnWallItemChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnWallItemChangedListener");
            }
        }

        @Override
        public void onToolbarClicked() {
            // Opens the post author's profile over this screen, hiding the keyboard first.
            if (this.mWallItem != null && this.mWallItem.getWriterPerson() != null) {
                hideKeyboard(this.etComment);
                addFragment(PersonProfileFragment.newInstance(this.mWallItem.getWriterPerson().getServerId()));
            }
        }

        @Override
        public void onRefresh() {
            // Both the initial load and every pull-to-refresh come through here.
            if (isFirstRun) {
                progressBar.setVisibility(View.VISIBLE);       //only on the first run
                isFirstRun = false;
            }
            fetchWallItemReplies(mWallItem);
        }

        @OnClick(R.id.btn_send_comment)
        public void sendComment() {
            // The text is trimmed, and the button is only enabled for non-blank text, so a button
            // click always sends something.
            String text = etComment.getText().toString().trim();

            hideKeyboard(etComment);
            showProgressDialog(R.string.loading);

            RequestParams params = new RequestParams();
            params.add("text", text);
            // Sending the post's server id as parent makes the new record a reply to it on the
            // owner's wall.
            params.add("wall_item_parent_id", String.valueOf(mWallItem.getServerId()));
            params.add("wall_owner_profile_id", String.valueOf(mWallItem.getWallOwnerProfileId()));

            TotalStepRestClient.post(getString(R.string.api_wall_of_person), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Only a 201 response is parsed; parse errors are only printed.
                    if (statusCode == 201) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));

                            WallItem wallItem = WallItem.fromJson(jsonObject);
                            WallItem parentWallItem = WallItem.getByServerId(mDbHelper, jsonObject.getLong("wall_item_parent_id"));
                            Person writerPerson = Person.getByServerId(mDbHelper, jsonObject.getLong("writer_profile_id"));
                            wallItem.setWriterPerson(writerPerson);
                            wallItem.setParentWallItem(parentWallItem);

                            // The reply is stored locally only when the logged-in user owns the
                            // wall, and then re-read so the adapter gets the stored copy.
                            if (mAuthorizedPerson.getServerId() == wallItem.getWallOwnerProfileId()) {
                                WallItem.create(mDbHelper, wallItem);
                                wallItem = WallItem.getByServerId(mDbHelper, wallItem.getServerId());
                            }
                            mAdapter.add(wallItem);
                            mAdapter.notifyDataSetChanged();
                            // The footer is toggled after each change to the reply list, here and
                            // in the other handlers.
                            footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                            dismissProgressDialog();
                            showToast(R.string.record_created);
                            etComment.getText().clear();

                            Intent data = new Intent();
                            // The parent's reply count goes up by one and is sent as EDITED with
                            // the position from the arguments, or -1 if none was given.
                            mWallItem.setRepliesCount(mWallItem.getRepliesCount() + 1);
                            data.putExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM, mWallItem);
                            data.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);
                            data.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION,
                                    getArguments().getInt(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                            mListener.onWallItemChanged(data, PersonProfileFragment.class);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String errorMessage = String.format("Status code: %s, %s", statusCode, error.getMessage());
                    // Status 0 swaps the generic text for the no-connection message; otherwise,
                    // for 500 the toast reads "Status code: 500, " followed by the error message.
                    switch (statusCode) {
                        case 0:
                            errorMessage = getString(R.string.no_internet_connection);
                            break;
                    }
                    showToast(errorMessage);
                    dismissProgressDialog();
                }
            });
        }

        private void setAdapter(List<WallItem> list) {
            if (isAdded()) {
                // A null list becomes an empty one; a new adapter replaces the old on every load.
                mAdapter = new WallAdapter(getActivity(), list == null ? new ArrayList<WallItem>() : list, false);
                footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                // The header is added only when none is present, so repeated refreshes do not
                // stack headers.
                if (mListView.getHeaderViewsCount() == 0)
                    mListView.addHeaderView(headerView, null, false);
                setListAdapter(mAdapter);
                registerForContextMenu(mListView);
            }
        }

        private void fillContent(WallItem feedItem) {
            // A null post changes nothing, including the options menu flag.
            if (feedItem != null) {
                Picasso.with(getActivity())
                        .load(feedItem.getWriterPerson().getAvatarUrl())
                        .placeholder(R.drawable.no_avatar)
                        .into(getToolbarImageView());

                setToolbarTitle(feedItem.getWriterPerson().getFullName());
                setToolbarSubTitle(feedItem.getCreationDateFormatted());

                headerViewHolder.tvWallItemText.setText(feedItem.getText());

                // The options menu is enabled only once a post has filled the screen.
                setHasOptionsMenu(true);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            if (mWallItem != null) {
                inflater.inflate(R.menu.menu_wall_item_fragment, menu);
                // Edit is shown only to the post's writer; delete to the writer or the wall's
                // owner.
                menu.findItem(R.id.action_edit).setVisible(mWallItem.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId());
                menu.findItem(R.id.action_delete).setVisible(mWallItem.getWallOwnerProfileId() == mAuthorizedPerson.getServerId()
                        || mWallItem.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId());

                super.onCreateOptionsMenu(menu, inflater);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    // Same request code as the reply edit. onActivityResult tells the parent
                    // from a reply by server id.
                    Intent i = new Intent(getActivity(), NewPersonWallItemActivity.class);
                    i.putExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM, mWallItem);
                    i.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION,
                            getArguments().getInt(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                    i.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);
                    startActivityForResult(i, PersonProfileFragment.REQUEST_EDIT_RECORD);
                    break;
                case R.id.action_delete:
                    // The post itself is marked for deletion; deleteWallItem recognises it by
                    // server id and leaves the screen.
                    this.mWallItemForDelete = mWallItem;
                    showDeleteWallItemDialog();
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // List positions count the header, so with one header, position 1 is adapter item 0.
            int itemPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - mListView.getHeaderViewsCount();
            WallItem item = mAdapter.getItem(itemPosition);
            if(item.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId()) {
                // Ids are offset from hashCode so they differ from other fragments' context items,
                // since context selections are offered to every fragment. CM_EDIT_ID is edit and
                // CM_DELETE_ID is delete, matching onContextItemSelected.
                menu.add(0, (this.hashCode() + CM_EDIT_ID), 0, getString(R.string.edit));
                menu.add(0, (this.hashCode() + CM_DELETE_ID), 0, getString(R.string.delete));
            } else if(item.getWallOwnerProfileId() == mAuthorizedPerson.getServerId()) {
                menu.add(0, (this.hashCode() + CM_DELETE_ID), 0, getString(R.string.delete));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // REQUEST_EDIT_RECORD comes from both the toolbar edit and a reply edit.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case PersonProfileFragment.REQUEST_EDIT_RECORD:
                        if (data != null) {
                            final WallItem wallItem = (WallItem) data.getSerializableExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM);
                            //if this is parent wall item
                            if (wallItem.getServerId() == this.mWallItem.getServerId()) {
                                this.mWallItem = wallItem;
                                fillContent(this.mWallItem);

                                // The result Intent is passed on unchanged, so it carries the
                                // position set when the edit started.
                                mListener.onWallItemChanged(data, PersonProfileFragment.class);
                            } else {
                                // A reply edit uses the adapter index stored by
                                // onContextItemSelected; -1 means no index and the list is left as
                                // is.
                                int itemPosition = data.getIntExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1);
                                if (itemPosition != -1) {
                                    mAdapter.insert(wallItem, itemPosition);
                                    mAdapter.notifyDataSetChanged();
                                    footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                        break;
                }
            }
            // The base class gets every result, whether handled here or not.
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Only the two ids built from this fragment's hashCode are handled here; any other
            // item goes to the base class.
            boolean result = true;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (item.getItemId() == (this.hashCode() + CM_EDIT_ID)) {
                int itemPosition = info.position - mListView.getHeaderViewsCount();
                Intent i = new Intent(getActivity(), NewPersonWallItemActivity.class);
                i.putExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM, mAdapter.getItem(itemPosition));
                i.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, itemPosition);
                startActivityForResult(i, PersonProfileFragment.REQUEST_EDIT_RECORD);
            } else if (item.getItemId() == (this.hashCode() + CM_DELETE_ID)) {
                int itemPosition = info.position - mListView.getHeaderViewsCount();
                this.mWallItemForDelete = mAdapter.getItem(itemPosition);
                showDeleteWallItemDialog();
            } else
                result = super.onContextItemSelected(item);

            return result;
        }

        @Override
        public void deleteWallItem() {
            // Nothing happens without a marked item, and no request is sent while offline.
            if (this.mWallItemForDelete != null) {
                if (!InternetConnectionHelper.isOnline(getActivity())) {
                    showToast(R.string.no_internet_connection);
                } else {
                    showProgressDialog(R.string.loading);
                    // The request path is the wall endpoint followed by "/" and the item's server
                    // id.
                    String uri = String.format("%s/%s", getString(R.string.api_wall_of_person), mWallItemForDelete.getServerId());
                    TotalStepRestClient.delete(getActivity(), uri, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // Only a 204 response deletes the item locally and updates the screen;
                            // the dialog closes and the mark clears for any status.
                            if (statusCode == 204) {
                                WallItem.delete(mDbHelper, mWallItemForDelete);
                                // Deleting the post itself sends DELETED with its position and
                                // then leaves this screen.
                                if (mWallItemForDelete.getServerId() == mWallItem.getServerId()) {
                                    Intent data = new Intent();
                                    data.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.DELETED);
                                    data.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION,
                                            getArguments().getInt(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                                    mListener.onWallItemChanged(data, PersonProfileFragment.class);

                                    getActivity().onBackPressed();
                                } else {
                                    mAdapter.remove(mWallItemForDelete);
                                    mAdapter.notifyDataSetChanged();
                                    footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

                                    Intent data = new Intent();
                                    // Deleting a reply drops the parent's reply count by one and
                                    // sends the parent as EDITED.
                                    mWallItem.setRepliesCount(mWallItem.getRepliesCount() - 1);
                                    data.putExtra(NewPersonWallItemActivity.KEY_EDITABLE_WALL_ITEM, mWallItem);
                                    data.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);
                                    data.putExtra(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION,
                                            getArguments().getInt(PersonProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                                    mListener.onWallItemChanged(data, PersonProfileFragment.class);

                                }
                                showToast(R.string.record_deleted);
                            }
                            dismissProgressDialog();
                            mWallItemForDelete = null;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            dismissProgressDialog();
                            showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, error));
                            mWallItemForDelete = null;
                        }
                    });
                }
            }
        }

        private void fetchWallItemReplies(final WallItem rootWallItem) {
            // The query filters by wall owner and parent post, and expand=profile embeds each
            // reply writer's profile.
            String uri = String.format("%s?profile_id=%s&wall_item_parent_id=%s&expand=profile",
                    getString(R.string.api_wall_of_person),
                    rootWallItem.getWallOwnerProfileId(),
                    rootWallItem.getServerId());

            TotalStepRestClient.get(uri, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Responses arriving after the fragment is detached leave its views untouched.
                    if (isAdded()) {
                        if (statusCode == 200) {
                            try {
                                JSONArray jsonArray = new JSONArray(new String(responseBody));
                                List<WallItem> list = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    WallItem wallItem = WallItem.fromJson(object);
                                    JSONObject jsonObjectProfile = object.getJSONObject("profile");
                                    Person writerPerson = Person.getByServerId(mDbHelper, jsonObjectProfile.getLong("id"));
                                    // A writer known locally is reused, otherwise parsed from the
                                    // embedded profile; either way createOrUpdate stores it and
                                    // its return value is used.
                                    writerPerson = Person.createOrUpdate(mDbHelper, writerPerson == null ? Person.fromJsonObjectDetailed(jsonObjectProfile) : writerPerson);
                                    wallItem.setWriterPerson(writerPerson);
                                    // Every reply gets the post passed in as its parent.
                                    wallItem.setParentWallItem(rootWallItem);
                                    list.add(wallItem);
                                }
                                setAdapter(list);
                            } catch (JSONException e) {
                                NLog.e(WallItemActivity.class, e);
                            }
                        }
                        // Both indicators are cleared for any success status, even when the body
                        // was not 200 or failed to parse.
                        progressBar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // As on success, a detached fragment's views are left untouched.
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, error));
                    }
                }
            });
        }

        private void showDeleteWallItemDialog() {
            // The dialog gets this fragment, which implements its interface through
            // deleteWallItem, and is shown in the child fragment manager.
            DeleteWallItemDialogFragment dialog = DeleteWallItemDialogFragment.newInstance(this);
            dialog.show(getChildFragmentManager(), "questionDialog");
        }

        /**
         * Its one view is assigned by ButterKnife.inject in onCreateView and then filled with the
         * post text by fillContent.
         */
        public class HeaderViewHolder {
            @InjectView(R.id.tv_wall_item_text) TextView tvWallItemText;
        }
    }
}
