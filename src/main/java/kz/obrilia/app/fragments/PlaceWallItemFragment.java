/*
 * Shows one place-wall item as a list header with its replies listed below it, and lets the user
 * post replies, edit or delete their own replies, and edit or delete the root item if they wrote
 * it. newInstance stores the root item and its row in the caller's list. onCreate reads the root
 * back, onViewCreated draws it and installs an empty adapter, and onRefresh loads the replies from
 * the server into a new adapter. Each change to the root, including a change in its reply count,
 * goes to the host activity through OnWallItemChangedListener as an intent with the item, the
 * action and the original row. Context-menu positions are reduced by the list's header count to
 * get adapter indexes.
 */
package kz.obrilia.app.fragments;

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
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.activities.NewPlaceWallItemActivity;
import kz.obrilia.app.adapters.PlaceWallAdapter;
import kz.obrilia.app.interfaces.FragmentInterface;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.interfaces.OnWallItemChangedListener;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.PlaceWallItem;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnWallItemChangedListener, and onAttach enforces this; every
 * change is reported to it.
 */
public class PlaceWallItemFragment extends GenericListFragment implements
        SwipeRefreshLayout.OnRefreshListener, OnToolbarClickListener, FragmentInterface {

    /**
     * Item ids for the per-reply context menu; onContextItemSelected checks them to choose between
     * deleting and editing.
     */
    public static final int CM_DELETE_ID = 8713;
    public static final int CM_EDIT_ID = 8715;
    private static final int MENU_ID = 8712;

    /**
     * Argument key for the root item. KEY_EDITABLE_WALL_ITEM_POSITION is the root's row in the
     * calling list, and -1 when absent. It is echoed back in every change intent so the caller can
     * find that row.
     */
    private static final String KEY_WALL_ITEM = "key_wall_item_server_id";
    /**
     * These views are bound in onCreateView and nulled in onDestroyView, so they exist only while
     * the fragment has a view.
     */
    @InjectView(R.id.btn_send_comment)
    ImageButton btnSendComment;
    @InjectView(R.id.et_comment)
    EditText etComment;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    @InjectView(android.R.id.list)
    ListView mListView;
    @InjectView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Both are inflated without a parent so the list can own them: the footer is added in
     * onViewCreated, and the header is added the first time setAdapter runs.
     */
    View headerView,footerEmptyView;
    HeaderViewHolder headerViewHolder;
    Person mAuthorizedPerson;

    /**
     * The root item; it is replaced after an edit, and its reply count is changed locally whenever
     * a reply is added or deleted.
     */
    PlaceWallItem mWallItem;
    OnWallItemChangedListener mListener;
    PlaceWallAdapter mAdapter;
    /**
     * Only the first refresh shows the central progress bar; later pull-to-refresh loads show only
     * the swipe indicator.
     */
    boolean isFirstRun = true;

    /**
     * positionInAdapter is the root's row in the caller's list, and every change intent sent back
     * carries it.
     */
    public static Fragment newInstance(PlaceWallItem wallItem, int positionInAdapter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_WALL_ITEM, wallItem);
        bundle.putInt(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, positionInAdapter);
        Fragment fragment = new PlaceWallItemFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Server ids are compared against this person to decide whether the edit and delete menus
        // are shown.
        mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(KEY_WALL_ITEM))
            mWallItem = (PlaceWallItem) bundle.getSerializable(KEY_WALL_ITEM);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // fillContent sets the subtitle to the item's creation date, so it is cleared here to keep
        // it from staying on the toolbar after this fragment leaves.
        setToolbarSubTitle("");
    }

    @Override
    public String getToolbarTitle(Context context) {
        // Asking for the title also redraws the avatar, title, subtitle and header text from
        // mWallItem.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wall_item, container, false);
        footerEmptyView = inflater.inflate(R.layout.wall_item_footer_empty, null);
        headerView = inflater.inflate(R.layout.fragment_wall_item_header, null);
        headerViewHolder = new HeaderViewHolder();
        // The header holder is bound to its own layout, separately from the fragment's fields.
        ButterKnife.inject(headerViewHolder, headerView);
        ButterKnife.inject(this, view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                R.color.yellow,
                R.color.red
        );
        // The send button starts disabled and is enabled only while the trimmed text is non-empty;
        // for example, typing "  " keeps it disabled.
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
                btnSendComment.setEnabled(s.toString().trim().length() == 0 ? false : true);
            }
        });
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mWallItem != null) {
            // The footer is not selectable. The empty adapter makes the header and footer visible
            // at once, and onRefresh then loads the real replies.
            mListView.addFooterView(footerEmptyView,null,false);
            fillContent(mWallItem);
            setAdapter(new ArrayList<PlaceWallItem>());
            onRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a clear message, before
            // any callback can be made.
            mListener = (OnWallItemChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWallItemChangedListener");
        }
    }

    @Override
    public void onToolbarClicked() {
        // Tapping the toolbar hides the keyboard and opens the writer's profile, but only when the
        // writer is known.
        if (mWallItem != null && mWallItem.getWriterPerson() != null) {
            hideKeyboard(etComment);
            addFragment(PersonProfileFragment.newInstance(mWallItem.getWriterPerson().getServerId()));
        }
    }


    @Override
    public void onRefresh() {
        if (isFirstRun) {
            progressBar.setVisibility(View.VISIBLE);
            isFirstRun = false;
        }
        // Runs both on pull-to-refresh and once from onViewCreated.
        fetchWallItemReplies(mWallItem);
    }


    @OnClick(R.id.btn_send_comment)
    public void sendComment() {
        // The reply is sent with the root's server id as its parent and the root's owner id as the
        // place.
        String text = etComment.getText().toString().trim();
        hideKeyboard(etComment);
        showProgressDialog(R.string.loading);
        RequestParams params = new RequestParams();
        params.add("text", text);
        params.add("wall_item_parent_id", String.valueOf(mWallItem.getServerId()));
        params.add("wall_owner_place_id", String.valueOf(mWallItem.getOwnerProfileId()));

        TotalStepRestClient.post(getString(R.string.api_wall_of_place), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 201 response is processed; the new reply is added at the end of the
                // adapter and the input is cleared.
                if (statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        PlaceWallItem wallItem = PlaceWallItem.fromJson(jsonObject);
                        Person writer = Person.getByServerId(mDbHelper,
                                jsonObject.getLong("writer_profile_id"));
                        wallItem.setWriterPerson(writer);
                        mAdapter.add(wallItem);
                        mAdapter.notifyDataSetChanged();
                        footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                        dismissProgressDialog();
                        showToast(R.string.record_created);
                        etComment.getText().clear();
                        Intent intent = new Intent();
                        // The root's reply count goes up by one (for example 3 to 4) and is
                        // reported as EDITED at the root's original row, so the caller can update
                        // that row.
                        mWallItem.setRepliesCount(mWallItem.getRepliesCount() + 1);
                        intent.putExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM, mWallItem);
                        intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);
                        intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, getArguments().getInt(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));

                        mListener.onWallItemChanged(intent, PlaceProfileFragment.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A message such as "Status code: 500, ..." is built from the status and error;
                // status 0 is shown as the no-connection message instead.
                String message = String.format("Status code: %s, %s", statusCode, error.getMessage());
                switch (statusCode) {
                    case 0:
                        message = getString(R.string.no_internet_connection);
                        break;
                }
                showToast(message);
                dismissProgressDialog();
            }
        });
    }



    /**
     * The whole adapter is replaced on each load, and a null list becomes empty. isAdded guards
     * the call from network callbacks, and the header count check keeps repeated refreshes from
     * adding more headers.
     */
    private void setAdapter(List<PlaceWallItem> wallItems) {
        if (isAdded()) {
            mAdapter = new PlaceWallAdapter(getActivity(), wallItems == null ? new ArrayList<PlaceWallItem>() : wallItems, false);
            footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            if (mListView.getHeaderViewsCount() == 0)
                mListView.addHeaderView(headerView,null,false);
            setListAdapter(mAdapter);
            registerForContextMenu(mListView);
        }
    }

    private void fillContent(PlaceWallItem wallItem) {
        if (wallItem != null) {
            // The toolbar image and text come from the writer; setHasOptionsMenu makes
            // onCreateOptionsMenu run again, so the owner check is redone.
            Picasso.with(getActivity()).load(wallItem.getWriterPerson().getAvatarUrl()).placeholder(R.drawable.no_avatar).into(getToolbarImageView());
            setToolbarTitle(wallItem.getWriterPerson().getFullName());
            setToolbarSubTitle(wallItem.getCreationDateFormatted());
            headerViewHolder.tvWallItemText.setText(wallItem.getText());
            setHasOptionsMenu(true);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The edit and delete menu is shown only when the logged-in person wrote the root item.
        if (mWallItem != null && mWallItem.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId())
            inflater.inflate(R.menu.menu_wall_item_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent intent = new Intent(getActivity(), NewPlaceWallItemActivity.class);
                intent.putExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM, mWallItem);
                // The root's original row and the EDITED action go with the item, so the result
                // can be forwarded unchanged in onActivityResult.
                intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, getArguments().getInt(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);

                // REQUEST_EDIT_RECORD is shared with reply editing; onActivityResult tells them
                // apart by server id.
                startActivityForResult(intent, PlaceProfileFragment.REQUEST_EDIT_RECORD);
                break;
            case R.id.action_delete:
                deleteWallItem(mWallItem);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // List positions include the header row; for example, the first reply sits at list
        // position 1 with one header, which gives adapter index 0.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - mListView.getHeaderViewsCount();
        PlaceWallItem wallItem = mAdapter.getItem(position);
        // The menu is populated only for replies written by the logged-in person.
        if (wallItem.getWriterPerson().getServerId() == mAuthorizedPerson.getServerId()) {
            menu.add(0, CM_EDIT_ID, 0, getString(R.string.edit));
            menu.add(0, CM_DELETE_ID, 0, getString(R.string.delete));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo itemMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = itemMenuInfo.position - mListView.getHeaderViewsCount();
        PlaceWallItem wallItem = mAdapter.getItem(position);
        switch (item.getItemId()) {
            case CM_DELETE_ID:
                deleteWallItem(wallItem);
                break;
            case CM_EDIT_ID:
                Intent intent = new Intent(getActivity(), NewPlaceWallItemActivity.class);
                intent.putExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM, wallItem);
                // For a reply, the adapter index is stored instead of the caller's row;
                // onActivityResult uses it to put the returned item into this list.
                intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, position);
                startActivityForResult(intent, PlaceProfileFragment.REQUEST_EDIT_RECORD);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PlaceProfileFragment.REQUEST_EDIT_RECORD:
                    if (data != null) {
                        PlaceWallItem wallItem = (PlaceWallItem) data.getSerializableExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM);
                        // the root item itself was edited, otherwise one of its replies
                        if (wallItem.getServerId() == mWallItem.getServerId()) {
                            mWallItem = wallItem;
                            fillContent(mWallItem);
                            // A root edit redraws the toolbar and header and passes the result
                            // intent on to the host.
                            mListener.onWallItemChanged(data, PlaceProfileFragment.class);
                        } else {
                            // A reply edit inserts the returned item into the adapter at the
                            // stored index; a missing index (-1) leaves the list as it is.
                            int position = data.getIntExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1);
                            if (position != -1) {
                                mAdapter.insert(wallItem, position);
                                mAdapter.notifyDataSetChanged();
                                footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void deleteWallItem(final PlaceWallItem wallItem) {
        showProgressDialog(R.string.loading);

        PlaceWallItem.delete(getActivity(), wallItem, new PlaceWallItem.PostWallItemInterface() {
            @Override
            public void onFinish(PlaceWallItem placeWallItem) {
                // Deleting the root reports DELETED with its original row on the activity's own
                // intent, then leaves the screen with a back press.
                if (wallItem.getServerId() == mWallItem.getServerId()) {
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.DELETED);
                    intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, getArguments().getInt(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                    mListener.onWallItemChanged(intent, PlaceProfileFragment.class);
                    getActivity().onBackPressed();

                } else {
                    // Deleting a reply removes it from the adapter, lowers the root's count (for
                    // example 4 to 3) and reports the root as EDITED.
                    mAdapter.remove(wallItem);
                    mAdapter.notifyDataSetChanged();
                    footerEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

                    Intent intent = new Intent();
                    mWallItem.setRepliesCount(mWallItem.getRepliesCount() - 1);
                    intent.putExtra(NewPlaceWallItemActivity.KEY_EDITABLE_WALL_ITEM, mWallItem);
                    intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_ACTION, PersonProfileFragment.WallItemAction.EDITED);
                    intent.putExtra(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, getArguments().getInt(PlaceProfileFragment.KEY_EDITABLE_WALL_ITEM_POSITION, -1));
                    mListener.onWallItemChanged(intent, PlaceProfileFragment.class);
                }

                showToast(R.string.record_deleted);
                dismissProgressDialog();
            }

            @Override
            public void onError(String errorMessage) {
                // On a delete error the list stays as it is; the dialog is closed and a failure
                // toast is shown.
                dismissProgressDialog();
                showToast(R.string.record_not_deleted);
            }
        });
    }


    /**
     * Requests the root's replies with their profiles expanded; an item with owner 5 and id 42
     * gives "...?place_id=5&wall_item_parent_id=42&expand=profile".
     */
    private void fetchWallItemReplies(final PlaceWallItem rootWallItem) {
        String url = String.format("%s?place_id=%s&wall_item_parent_id=%s&expand=profile",
                getString(R.string.api_wall_of_place), rootWallItem.getOwnerProfileId(), rootWallItem.getServerId());
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Nothing is touched once the fragment has left its activity, because the views
                // and getActivity may be gone by then.
                if (isAdded()) {
                    if (statusCode == 200) {
                        try {
                            JSONArray jsonArray = new JSONArray(new String(responseBody));
                            List<PlaceWallItem> wallItems = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                PlaceWallItem wallItem = PlaceWallItem.fromJson(jsonObject);
                                JSONObject jsonProfile = jsonObject.getJSONObject("profile");
                                Person writer = Person.getByServerId(mDbHelper, jsonProfile.getLong("id"));
                                // A writer stored locally is reused; otherwise one is built from
                                // the "profile" object, and either way it is saved through
                                // createOrUpdate.
                                writer = Person.createOrUpdate(mDbHelper, writer == null ? Person.fromJsonObjectDetailed(jsonProfile) : writer);
                                wallItem.setWriterPerson(writer);
                                // Each reply keeps a reference to the root it belongs to.
                                wallItem.setParentWallItem(rootWallItem);
                                wallItems.add(wallItem);
                            }
                            setAdapter(wallItems);
                        } catch (JSONException e) {
                            // If parsing fails, the error is logged and the old adapter is kept,
                            // but the spinners below are still stopped.
                            NLog.e(PlaceWallItemFragment.class, e);
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // As on success, nothing is touched once the fragment has left its activity.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    showToast(R.string.no_internet_connection);
                }
            }
        });
    }



    /**
     * An inner holder for the header's text view, which is bound by its own injector in
     * onCreateView.
     */
    public class HeaderViewHolder{
        @InjectView(R.id.tv_wall_item_text) TextView tvWallItemText;
    }
}
