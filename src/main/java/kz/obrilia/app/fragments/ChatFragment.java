/*
 * Shows one chat conversation: a sticky-header list of notes, a message box with an emoji popup,
 * and a send button, all driven by a bound ChatService. The fragment starts from either a stored
 * room's server id or, for a chat with no stored room, the interlocutor's user id, and onCreate
 * resolves that. onStart binds the service, and onServiceConnected registers this fragment as its
 * listener. The service then calls back with socket state, room lookup, join, messages, typing and
 * deletions, and view work in those callbacks is posted through runOnUiThread. onStop, or a
 * toolbar tap, saves the draft, stops typing, leaves the room and unbinds.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.adapters.NoteAdapter;
import kz.obrilia.app.interfaces.OnRoomListChangedListener;
import kz.obrilia.app.interfaces.OnToolbarClickListener;
import kz.obrilia.app.model.Note;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.NLog;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Plays four roles: list item click handler, toolbar tap handler, ChatService listener and
 * NoteAdapter read notifier. After onCreateView, most screen changes arrive through the service
 * callbacks.
 */
public class ChatFragment extends GenericFragment implements AdapterView.OnItemClickListener,
        OnToolbarClickListener,
        ChatService.ChatInterface,
        NoteAdapter.NoteInterface {

    /**
     * The two newInstance variants set exactly one of these keys. onCreate checks the room key
     * first.
     */
    public static final String KEY_INTERLOCUTOR_USER_ID = "key_room_interlocutor_id";
    public static final String KEY_ROOM_SERVER_ID = "key_room_server_id";
    @InjectView(R.id.et_message)
    EmojiconEditText etMessage;
    @InjectView(R.id.btn_send_message)
    ImageButton btnSendMessage;
    @InjectView(R.id.btn_smiles)
    ImageButton btnSmiles;
    @InjectView(R.id.view_connection)
    View tvConnection;
    @InjectView(R.id.listview)
    StickyListHeadersListView mListView;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Null when the chat was opened by interlocutor, or when the stored room id was not found.
     * onRoomFound fills it in later, and much of the code branches on it.
     */
    Room mRoom;
    /**
     * Only set when no stored room exists. It is used while mRoom is null to find the room, to
     * name the interlocutor and to open the profile.
     */
    long mInterlocutorUserId;
    /**
     * Raised by onMessagesLoadingStart and cleared by onMessagesLoaded, which ignores a load
     * result that arrives without a preceding start.
     */
    boolean mIsLoadingMessages;
    NoteAdapter mAdapter;
    Person mCurrentUser;
    OnRoomListChangedListener mRoomListChangedListener;
    Vibrator mVibrator;
    /**
     * Context menu item ids, matched in onContextItemSelected.
     */
    private final int CM_DELETE_ID = 1;
    private final int CM_COPY_ID = 2;
    /**
     * True when no stop-typing check is scheduled, so at most one delayed check chain runs at a
     * time.
     */
    boolean typingHandlerIsFree = true;
    /**
     * The last typing state sent to the service. It makes "typing" go out once per burst of edits
     * rather than on every keystroke.
     */
    boolean lastTypingValue = false;
    /**
     * Time of the latest edit in milliseconds. The delayed check treats more than 500 ms without
     * an edit as stopped typing.
     */
    long lastModified;
    /**
     * True only while sendMessage clears the box, so that clearing sends no typing events.
     */
    boolean isEditTextClear;

    public static Fragment newInstance(Room room) {
        Fragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        // A null room stores an empty id. onCreate then finds no room and logs it.
        bundle.putString(KEY_ROOM_SERVER_ID, room == null ? "" : room.getServerId());
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newInstance(DBHelper dbHelper, Person interlocutor) {
        // The lookup uses interlocutor.getId(). The fallback bundle carries getUserId(), the value
        // later passed to findRoom and Person.getByUserId.
        Room room = Room.getByInterlocutorId(dbHelper, interlocutor.getId());
        if (room != null) {
            return newInstance(room);
        } else {
            Fragment fragment = new ChatFragment();
            Bundle bundle = new Bundle();
            bundle.putLong(KEY_INTERLOCUTOR_USER_ID, interlocutor.getUserId());
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(KEY_ROOM_SERVER_ID)) {
                //Если открыли уже существ чат
                String roomServerId = bundle.getString(KEY_ROOM_SERVER_ID);
                mRoom = Room.getByServerId(mDbHelper, roomServerId);
                if (mRoom == null)
                    NLog.e(ChatFragment.class, "room not found. id = " + roomServerId);
            } else if (bundle.containsKey(KEY_INTERLOCUTOR_USER_ID)) {
                // Открываем только что созданный чат
                mInterlocutorUserId = bundle.getLong(KEY_INTERLOCUTOR_USER_ID, -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        ButterKnife.inject(this, view);
        setHasOptionsMenu(true);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mCurrentUser = Person.getLoggedInPerson(mDbHelper);
        // Stacks rows from the bottom so the newest notes sit next to the input box.
        mListView.getWrappedList().setStackFromBottom(true);
        // The popup hangs off the fragment's root view and is sized to the soft keyboard's height.
        final EmojiconsPopup popup = new EmojiconsPopup(view, getActivity());
        popup.setSizeForSoftKeyboard();
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(btnSmiles, R.drawable.ic_smile);
            }
        });
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also closes the emoji popup, which takes the keyboard's
                // place on screen.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (etMessage == null || emojicon == null) {
                    return;
                }

                // Inserts the emoji over the current selection in either direction. For example,
                // start 5 and end 2 replace the range 2 to 5. A negative start means there is no
                // cursor, so the emoji is appended.
                int start = etMessage.getSelectionStart();
                int end = etMessage.getSelectionEnd();
                if (start < 0) {
                    etMessage.append(emojicon.getEmoji());
                } else {
                    etMessage.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Dispatches a synthetic DEL key event so the box deletes as if backspace had been
                // pressed.
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                etMessage.dispatchKeyEvent(event);
            }
        });

        btnSmiles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // There are three cases. If the popup is showing, it is dismissed and onDismiss
                // restores the smile icon. If the keyboard is open, the popup is shown over it at
                // once. Otherwise the box is focused, the popup is queued to appear, and the
                // keyboard is requested.
                if (!popup.isShowing()) {
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                        changeEmojiKeyboardIcon(btnSmiles, R.drawable.ic_keyboard);
                    } else {
                        etMessage.setFocusableInTouchMode(true);
                        etMessage.requestFocus();
                        popup.showAtBottomPending();
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(btnSmiles, R.drawable.ic_keyboard);
                    }
                } else {
                    popup.dismiss();
                }
            }
        });
        etMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // After a tap on the box, waits 500 ms for the keyboard to open and the list
                    // to shrink, then scrolls to the last row. Returning false lets the box still
                    // handle the touch normally.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(mListView.getAdapter().getCount() - 1);
                        }
                    }, 500);
                }
                return false;
            }
        });
        // Send stays disabled until the box holds non-blank text. afterTextChanged and
        // onSocketConnected re-enable it.
        btnSendMessage.setEnabled(false);
        if (mRoom != null) {
            // Restores the saved draft. The text watcher is only added further down, so this fires
            // no typing event and leaves send disabled.
            etMessage.setText(mRoom.getEnteredText());
            List<Note> messages = mRoom.getNotes();
            mAdapter = new NoteAdapter(getActivity(), messages, this);
            // Walks from the newest note back, skipping outgoing notes. It selects the earliest
            // incoming note in the trailing run of STATUS_NEW ones and stops at the first incoming
            // note that is not new. For example, with incoming read, incoming new, outgoing,
            // incoming new, position 1 is selected. An empty list gives -1.
            int selectPosition = messages.size() - 1;
            for (int i = messages.size() - 1; i >= 0; i--) {
                Note message = messages.get(i);
                if (message.isIncoming()) {
                    if (message.getServerStatus() == Note.STATUS_NEW) {
                        selectPosition = i;
                    } else {
                        break;
                    }
                }
            }
            mListView.setAdapter(mAdapter);
            mListView.setSelection(selectPosition);
        } else {
            mAdapter = new NoteAdapter(getActivity(), new ArrayList<Note>(), this);
            mListView.setAdapter(mAdapter);
            btnSendMessage.setEnabled(false);
        }
        registerForContextMenu(mListView);
        mListView.setSelection(mListView.getCount() - 1);
        mListView.setOnItemClickListener(this);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stamps the time of every edit for the delayed stop-typing check.
                lastModified = System.currentTimeMillis();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends typing=true once per burst, only when the service is bound and the change
                // is not the programmatic clear.
                if (!isEditTextClear)
                    if (!lastTypingValue)
                        if (mService != null) {
                            lastTypingValue = true;
                            mService.sendTyping(true);
                        }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank input such as "   " trims to empty and disables send.
                btnSendMessage.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                if(!isEditTextClear)
                    if(typingHandlerIsFree) {
                        typingHandlerIsFree = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NLog.i(ChatService.class, String.valueOf(System.currentTimeMillis() - lastModified));
                                if (System.currentTimeMillis() - lastModified > 500) {
                                    lastTypingValue = false;
                                    if (mService != null)
                                        mService.sendTyping(lastTypingValue);
                                    typingHandlerIsFree = true;
                                } else {
                                    // Still typing: check again later, so the stop is
                                    // sent once it ends.
                                    new Handler().postDelayed(this, 4000);
                                }
                            }
                        }, 4000);
                    }
            }
        });
        return view;
    }

    private void changeEmojiKeyboardIcon(ImageButton iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement the listener. onSentMessageWasRead uses it to
            // report room changes.
            mRoomListChangedListener = (OnRoomListChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRoomListChangedListener");
        }
    }

    /**
     * Assigned in onServiceConnected and not cleared on disconnect, so it is null only before the
     * first connection. Several methods guard on that.
     */
    ChatService mService;
    /**
     * Tracks whether unbindService is still due, so unbinding happens at most once per bind.
     */
    boolean mBound = false;

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), ChatService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection result arrives
        // later through mConnection.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only for the local binder that ChatService returns in this process.
            ChatService.ChatBinder binder = (ChatService.ChatBinder) service;
            mService = binder.getService();
            mBound = true;
            // The listener is registered before the header is filled. fillInterlocutorInfo throws
            // if neither the room's interlocutor nor the person with this user id is found.
            mService.setChatListener(ChatFragment.this);

            fillInterlocutorInfo(mRoom != null ? mRoom.getInterlocutor() :
                    Person.getByUserId(mDbHelper, mInterlocutorUserId));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private void leaveRoomAndUnbindService() {
        // If the service never connected, there is nothing to leave and nothing to unbind.
        if (mService == null)
            return;
        if (mRoom != null) {
            // The trimmed draft is written to the database only when it differs from the stored
            // one.
            String enteredText = etMessage.getText().toString().trim();
            if (!enteredText.equals(mRoom.getEnteredText())) {
                mRoom.setEnteredText(enteredText);
                Room.updateEnteredText(mDbHelper, mRoom, mRoom.lastUpdate);
            }
            // The typing stop is sent only when there is a room, while leaveRoom is called in both
            // cases.
            mService.sendTyping(false);
        }
        mService.leaveRoom();
        setToolbarSubtitle("");
        // After onToolbarClicked has already unbound, a later onStop still calls leaveRoom but
        // skips the second unbind because mBound is false.
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        leaveRoomAndUnbindService();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items the host added, so the chat screen shows no options menu items.
        menu.clear();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Copy is listed first, then delete. The ids are handled in onContextItemSelected.
        menu.add(0, CM_COPY_ID, 0, getString(R.string.copy));
        menu.add(0, CM_DELETE_ID, 0, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        final Note note = mAdapter.getItem(info.position);
        switch (item.getItemId()) {
            case CM_DELETE_ID:
                // Only asks the service to delete. The database and list removal happen in
                // onMessageDeleted once the service reports back.
                mService.deleteMessage(note);
                break;
            case CM_COPY_ID:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("TotalStep note", note.getText());
                clipboard.setPrimaryClip(clip);
                showToast(R.string.message_copied_to_clipboard);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @OnClick(R.id.btn_send_message)
    public void sendMessage() {
        // Checks run in order. Offline shows a toast. A disconnected socket disables send until
        // onSocketConnected. Blank text does nothing. Text over 255 characters shows a toast and
        // stays in the box.
        if (!InternetConnectionHelper.isOnline(getActivity())) {
            showToast(R.string.no_internet_connection);
            return;
        }
        if (!mService.isSocketConnected()) {
            btnSendMessage.setEnabled(false);
            return;
        }
        String message = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message))
            return;
        if (message.length() > 255) {
            showToast(R.string.wrong_message_length_max);
            return;
        }
        Note note = new Note("", message, DateTime.now(), false, Note.STATUS_NEW, mRoom);
        note.setLocalStatus(Note.LOCAL_STATUS_NEW);
        // The flag brackets the clear so the watcher sends no typing events. afterTextChanged
        // still runs and disables send because the box is now empty.
        isEditTextClear = true;
        etMessage.getText().clear();
        isEditTextClear = false;
        // Only the text is passed to the service. The list is updated when the service reports
        // messages through onMessage.
        mService.sendMessage(message);
    }

    private void fillInterlocutorInfo(Person interlocutor) {
        if (interlocutor == null)
            throw new NullPointerException("Interlocutor can not be null");
        setToolbarTitle(interlocutor.getFullName());
        String avatarUrl = interlocutor.getAvatarUrl();
        // Loads the avatar into the host activity's toolbar image, showing a placeholder until it
        // arrives. The host must be a GenericActivity.
        Picasso.with(getActivity())
                .load(avatarUrl)
                .placeholder(R.drawable.no_avatar)
                .into(((GenericActivity) getActivity()).getToolbarImageView());
    }

    @Override
    public String getToolbarTitle(Context context) {
        // Falls back to the generic chat title until a room with an interlocutor is known.
        return mRoom != null && mRoom.getInterlocutor() != null ?
                mRoom.getInterlocutor().getFullName() : getString(R.string.chat);
    }

    @Override
    public GenericActivity.ToolbarType getToolbarType() {
        return GenericActivity.ToolbarType.CHAT;
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onToolbarClicked() {
        // Uses the interlocutor's server id when a room is known, and the stored user id
        // otherwise.
        long interlocutorId = mInterlocutorUserId;
        if (mRoom != null && mRoom.getInterlocutor() != null) {
            interlocutorId = mRoom.getInterlocutor().getServerId();
        }
        hideKeyboard(getActivity());
        // Leaves the room and unbinds before the profile is shown. A later onStop then skips the
        // unbind.
        leaveRoomAndUnbindService();
        addFragment(PersonProfileFragment.newInstance(interlocutorId));
    }

    @Override
    public Room getRoom() {
        return mRoom;
    }

    @Override
    public void onRoomFound(final Room room) {
        // When both the current room and the found room are null, nothing is adopted or joined.
        // Otherwise the found room is adopted only if none was held, and the held room is joined.
        if (mRoom == null && room == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            if (mRoom == null) {
                mRoom = room;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillInterlocutorInfo(mRoom.getInterlocutor());
                    }
                });
            }
            mService.joinRoom(mRoom);
        }
    }

    @Override
    public void onRoomJoined() {
        // Once the join is confirmed, the service is told which room is current.
        mService.setRoom(mRoom);
    }

    @Override
    public void onMessage(Note note) {
        // Vibrates for 400 ms for incoming notes only, on devices with a vibrator. A null note
        // means the whole list is reloaded from the room.
        if (note != null && note.isIncoming())
            if (mVibrator.hasVibrator())
                mVibrator.vibrate(400);
        updateAdapter(note);
    }

    @Override
    public void onMessageInOtherRoom() {
    }

    @Override
    public void onSocketConnected() {
        // On each socket connect, asks the service for the room by the interlocutor's user id. The
        // answer comes back through onRoomFound.
        mService.findRoom(mRoom == null ? mInterlocutorUserId : mRoom.getInterlocutor().getUserId());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvConnection.setVisibility(View.GONE);
                // Re-enables send when the box is not empty after the reconnect.
                btnSendMessage.setEnabled(!TextUtils.isEmpty(etMessage.getText().toString()));
            }
        });
    }

    @Override
    public void onSocketDisconnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onSocketNotConnected(final String emit) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast("Socket not connected: " + emit, Toast.LENGTH_SHORT, false);
            }
        });
    }

    @Override
    public void onTyping(final long typingUserId, final boolean value) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Typing events from the logged-in user are ignored. Others set the subtitle to
                // the typing text, or clear it.
                if (typingUserId != mCurrentUser.getUserId())
                    setToolbarSubtitle(value ? getString(R.string.typing) : "");
            }
        });
    }

    @Override
    public void onMessageNotSent(final String message, final int causeCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Puts the unsent text back in the box with the cursor at its end and shows the
                // cause code.
                etMessage.setText(message);
                etMessage.setSelection(message.length());
                showToast(causeCode + ". not sent = " + message);
            }
        });
    }

    @Override
    public void onMessageDeleted(final Note note) {
        if (note == null)
            return;
        // Only when exactly one row was deleted are the room and list updated. The room's last
        // note becomes the newest remaining one, and a room left empty keeps its last note
        // unchanged.
        if (Note.delete(mDbHelper, note) == 1) {
            Room room = note.getRoom();
            List<Note> messages = room.getNotes();
            if (messages.size() > 0) {
                room.setLastNote(messages.get(messages.size() - 1));
                Room.update(mDbHelper, room);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Saves the list's scroll state before the removal and restores it afterwards,
                    // so the visible rows do not jump.
                    Parcelable listState = mListView.onSaveInstanceState();
                    mAdapter.remove(note);
                    mAdapter.notifyDataSetChanged();
                    mListView.onRestoreInstanceState(listState);
                }
            });
        }
    }

    @Override
    public void onSentMessageWasRead(Note note) {
        // Tells the host activity so its room list can refresh.
        mRoomListChangedListener.onRoomChanged(note.getRoom());
    }

    @Override
    public void onMessagesLoadingStart() {
        mIsLoadingMessages = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onMessagesLoaded(Room room) {
        if (!mIsLoadingMessages)
            return;
        mIsLoadingMessages = false;
        // Builds the new adapter from mRoom's notes, then attaches it and hides the progress bar
        // on the UI thread.
        mAdapter = new NoteAdapter(getActivity(), mRoom.getNotes(), this);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.setAdapter(mAdapter);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onMessagesLoadingFailed(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConnectionError(Exception ex) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvConnection.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateAdapter(final Note note) {

        // A null note rebuilds the adapter from the room's notes and scrolls to the bottom. A real
        // note is appended and the list scrolls to it.
        if (note == null) {
            List<Note> messages = mRoom.getNotes();
            mAdapter = new NoteAdapter(getActivity(), messages, this);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListView.setAdapter(mAdapter);
                    mListView.setSelection(mListView.getCount() - 1);
                }
            });
        } else {
            // The adapter shown now takes the note, on the UI thread; one that a reload builds
            // meanwhile reads it from the room already.
            final NoteAdapter adapter = mAdapter;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.add(note);
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(mListView.getCount() - 1);
                }
            });
        }
    }

    @Override
    public void onNoteWasRead(Note note) {
        // Read receipts are forwarded only once the service is bound.
        if (mService != null)
            mService.sendMessageWasRead(note);
    }
}
