/*
 * Exercises the chat screens under Robolectric against a restarted backend, with a second account
 * connected through the socket.io client as the other side. Tests log in, open the room list and a
 * chat through helpers, then compare the views, the local notes through DBHelper, and the server
 * through Backend.api. Peer stores every event it receives in a list that its await consumes in
 * order, so a test can wait for what the app emitted. The chat service is reached by binding it as
 * a screen does. After each test the peer and the service's socket are both disconnected, so no
 * connection carries into the next test.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.R;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.Wait;
import kz.obrilia.app.adapters.NoteAdapter;
import kz.obrilia.app.fragments.ChatFragment;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.fragments.RoomListFragment;
import kz.obrilia.app.model.Note;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.utils.DBHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: conversations, a new one, the chat itself, notifications; Bob is the other side (a socket.io client). */
public class ChatTest extends AppTest {
    /**
     * Only tests that need the other side set this, which is why the teardown checks for null.
     */
    private Peer peer;

    /** The other side of a conversation: an account on the chat server through the app's socket.io client. */
    static final class Peer {
        final Socket socket;
        /**
         * Socket callbacks add events from the client's own threads while await iterates and
         * removes on the test thread; a copy-on-write list allows both without locking.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        Peer(String email, String password) throws Exception {
            String token = Backend.token(email, password);
            // The chat server's address comes from a system property.
            String chat = System.getProperty("obrilia.chat.host");
            IO.Options opts = new IO.Options();
            // forceNew gives this account its own connection rather than sharing a manager with
            // the app's socket in the same JVM.
            opts.forceNew = true;
            // The backend token is exchanged at the chat server's /login for a chat token, which
            // is sent in the connection query.
            opts.query = "token=" + new JSONObject(post(chat + "/login", "auth_key=" + token)).getString("token");
            socket = IO.socket(chat, opts);
            for (String event : new String[] {"joined", "res msg", "isTyping", "deleted msg"}) {
                // Each event is stored as its name, a space and its first argument's string form;
                // await relies on that layout.
                socket.on(event, args -> events.add(event + " " + args[0]));
            }
            socket.connect();
            // connect returns at once, so the test waits for the connection before anything is
            // emitted.
            Wait.until(socket::connected);
        }

        /** Waits for an event and returns its payload. */
        JSONObject await(String event) throws Exception {
            String[] found = new String[1];
            Wait.until(() -> {
                // The first matching event is removed, so two awaits for the same name get
                // successive events, e.g. isTyping true and then false.
                for (String e : events) if (e.startsWith(event + " ")) { events.remove(e); found[0] = e; return true; }
                return false;
            });
            // Dropping the name and its space leaves the payload, which must be a JSON object or
            // this throws.
            return new JSONObject(found[0].substring(event.length() + 1));
        }

        static String post(String url, String body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes the whole body a single token. An HTTP error status
                // throws from getInputStream, and an empty body throws from next.
                return s.useDelimiter("\\A").next();
            }
        }
    }

    /** Each test starts from the seed's rooms and messages. */
    @Before
    public void freshBackend() throws Exception {
        Backend.restart();
    }

    @After
    public void disconnect() throws Exception {
        if (peer != null) peer.socket.disconnect();
        // chatService binds afresh to reach the running service and close its socket.
        chatService().socketDisconnect();
    }

    /** The app's chat service, as a screen binds it. */
    private static ChatService chatService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatService[] service = new ChatService[1];
        // The connection callback arrives on the main looper, which Wait.until idles, so the
        // result is filled in there.
        app.bindService(new Intent(app, ChatService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((ChatService.ChatBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        Wait.until(() -> service[0] != null);
        return service[0];
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static RoomListFragment openRooms(MainActivity main) throws Exception {
        StartTest.pickDrawerItem(main, MainActivity.MENU_ROOMS);
        Wait.until(() -> top(main) instanceof RoomListFragment);
        return (RoomListFragment) top(main);
    }

    /** Opens the drawer, which counts the unread messages, reads its entry of conversations and closes it. */
    private static String drawerRooms(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The unread count is computed when the drawer opens. Opening and closing without
        // animation (false) makes both take effect at once.
        drawer.openDrawer(main.findViewById(R.id.left_drawer), false);
        // The entry carries the unread count, e.g. "Messages +1" with one unread and "Messages"
        // with none.
        String entry = (String) ((ListView) main.findViewById(R.id.left_menu)).getAdapter().getItem(MainActivity.MENU_ROOMS);
        drawer.closeDrawer(main.findViewById(R.id.left_drawer), false);
        return entry;
    }

    /** Whether the first room's last message shows in the colour of unread ones. */
    private static boolean unread(ListView rooms) {
        // A row is built fresh from the adapter, so the colour reflects the data now, not a stale
        // laid-out view.
        TextView last = (TextView) rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.tv_last_note);
        return last.getCurrentTextColor() == rooms.getResources().getColor(R.color.room_not_read_message);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the conversations, the room with Bob, and waits for its messages. */
    private static ChatFragment openChatWithBob(MainActivity main) throws Exception {
        ListView list = openRooms(main).getListView();
        // The seed has a single room, so the adapter must be present and hold exactly one row.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Wait.until(() -> top(main) instanceof ChatFragment);
        ChatFragment chat = (ChatFragment) top(main);
        // The chat counts as open only once its three seed messages are shown.
        Wait.until(() -> notes(chat).getCount() == 3);
        return chat;
    }

    private static NoteAdapter notes(ChatFragment chat) {
        return (NoteAdapter) ((StickyListHeadersListView) chat.getView().findViewById(R.id.listview)).getAdapter();
    }

    private static String lastNote(ChatFragment chat) {
        NoteAdapter notes = notes(chat);
        // Reads the newest message; with an empty adapter this would ask for index -1.
        return notes.getItem(notes.getCount() - 1).getText();
    }

    @Test
    public void conversationsShowLastMessageUnreadUntilTheChatIsOpened() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        ListView list = openRooms(main).getListView();
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Brown", text(row, R.id.tv_title));
        assertEquals("See you at six.", text(row, R.id.tv_last_note));
        assertTrue(unread(list));
        // The seed leaves one message from the other side unread.
        assertEquals("Messages +1", drawerRooms(main));

        list.performItemClick(row, 0, 0);
        Wait.until(() -> top(main) instanceof ChatFragment && notes((ChatFragment) top(main)).getCount() == 3);
        // Shown, Bob's message is read: the server confirms it.
        Wait.until(() -> Note.getByServerId(DBHelper.getHelper(), "655405000000000000000003").getServerStatus() == Note.STATUS_WAS_READ);
        main.onBackPressed();
        // Back returns to the list, where the message is no longer drawn as unread and the drawer
        // shows no count.
        Wait.until(() -> top(main) instanceof RoomListFragment && !unread(list));
        assertEquals("Messages", drawerRooms(main));
    }

    @Test
    public void newConversationFindsTheRoomOfAFriendOrCreatesOneWithAPersonFound() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        Person bob = Person.getByUserId(DBHelper.getHelper(), 102);
        // User 102 is made a friend locally, so he is listed without a search query; the second
        // name is found only by searching.
        bob.setFriendStatus(Person.STATUS_FRIEND);
        Person.update(DBHelper.getHelper(), bob);
        RoomListFragment rooms = openRooms(main);
        for (String name : new String[] {"Bob Brown", "Carol White"}) {
            rooms.getView().findViewById(R.id.btn_write_message).performClick();
            // The search screen is built from the intent the app actually started, so its result
            // can be matched later.
            Intent started = Wait.startedIntent(SearchPersonsForChatActivity.class);
            SearchPersonsForChatActivity search = Robolectric.buildActivity(SearchPersonsForChatActivity.class, started).setup().get();
            StickyListHeadersListView persons = (StickyListHeadersListView) search.findViewById(R.id.list_view);
            if (name.startsWith("Carol")) {
                Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
                ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("carol", false);
            }
            Wait.until(() -> persons.getAdapter().getCount() == 1
                    && name.equals(((Person) persons.getAdapter().getItem(0)).getFullName()));
            persons.getWrappedList().performItemClick(null, 0, 0);
            // Tapping the only person picks them and finishes the search screen with a result.
            assertTrue(search.isFinishing());
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
            // The room is set on the socket's thread and its name shown after, on the UI thread.
            Wait.until(() -> top(main) instanceof ChatFragment && ((ChatFragment) top(main)).getRoom() != null
                    && name.equals(((TextView) main.findViewById(R.id.tv_title)).getText().toString()));
            main.onBackPressed();
            // Back must return to the very same room list fragment before the next round.
            Wait.until(() -> top(main) == rooms);
        }
        ListView list = rooms.getListView();
        // The seed room plus one created room make two, both in the list and on the server.
        Wait.until(() -> list.getAdapter().getCount() == 2);
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < 2; i++) names.add(((Room) list.getAdapter().getItem(i)).getInterlocutor().getFullName());
        assertEquals("[Bob Brown, Carol White]", names.toString());
        assertEquals(2, new JSONArray(Backend.api("GET", "/rooms", TotalStepApplication.getInstance().getToken(), null)).length());
    }

    @Test
    public void chatSendsTypesReadsAndDeletesBetweenTwoAccounts() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        ChatFragment chat = openChatWithBob(main);
        peer = new Peer("bob@example.com", "secret2");
        peer.socket.emit("join room", new JSONObject().put("room_id", "r1"));
        // The peer joins room r1 and waits for the confirmation, or events sent to that room could
        // be missed.
        peer.await("joined");

        EditText message = (EditText) chat.getView().findViewById(R.id.et_message);
        message.setText("Hello Bob");
        // Typing in the field makes the app emit isTyping true.
        assertTrue(peer.await("isTyping").getBoolean("isTyping"));
        chat.getView().findViewById(R.id.btn_send_message).performClick();
        JSONObject sent = peer.await("res msg");
        assertEquals("Hello Bob", sent.getString("text"));
        Wait.until(() -> "Hello Bob".equals(lastNote(chat)));
        // After sending, the field is cleared and the app emits isTyping false.
        assertEquals("", message.getText().toString());
        assertFalse(peer.await("isTyping").getBoolean("isTyping"));

        peer.socket.emit("typing", true);
        TextView subtitle = (TextView) main.findViewById(R.id.tv_subtitle);
        // The peer's typing event shows as the typing text in the toolbar subtitle.
        Wait.until(() -> main.getString(R.string.typing).equals(subtitle.getText().toString()));
        String sentId = sent.getString("_id");
        peer.socket.emit("read", new JSONObject().put("msg_id", sentId));
        // The peer's read receipt for the sent message marks the local note as read.
        Wait.until(() -> Note.getByServerId(DBHelper.getHelper(), sentId).getServerStatus() == Note.STATUS_WAS_READ);
        peer.socket.emit("send msg", new JSONObject().put("room_id", "r1").put("text", "Hi Alice"));
        Wait.until(() -> "Hi Alice".equals(lastNote(chat)));

        ListView rows = ((StickyListHeadersListView) chat.getView().findViewById(R.id.listview)).getWrappedList();
        View mine = null;
        // The row is found among laid-out children by its text; if it is off screen, mine stays
        // null and the long click throws.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView tv = (TextView) rows.getChildAt(i).findViewById(R.id.tv_text);
            if (tv != null && "Hello Bob".equals(tv.getText().toString())) mine = rows.getChildAt(i);
        }
        mine.performLongClick();
        // Idling lets the long click show its menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's second entry, index 1, deletes the message, and the peer receives its id.
        menu.getListView().performItemClick(null, 1, 1);
        assertEquals(sentId, peer.await("deleted msg").getString("msg_id"));
        // Three seed messages, plus the one sent and the one received, minus the deleted one,
        // leave four.
        Wait.until(() -> notes(chat).getCount() == 4 && "Hi Alice".equals(lastNote(chat)));
    }

    @Test
    public void emojiPopupInsertsAtTheCursorAndToolbarOpensTheProfile() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        ChatFragment chat = openChatWithBob(main);
        EditText message = (EditText) chat.getView().findViewById(R.id.et_message);
        message.setText("Hi !");
        // The cursor sits at index 3, between "Hi " and "!".
        message.setSelection(3);
        chat.getView().findViewById(R.id.btn_smiles).performClick();
        // The soft keyboard opens: the visible display frame loses its height.
        View root = chat.getView();
        // Making the display 300 pixels shorter than the root view and then dispatching a global
        // layout is read by the app as the keyboard opening.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getRootView().getHeight() - 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The emoji grid is the second child of the popup's content.
        GridView grid = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        grid.performItemClick(null, 0, 0);
        // The grid's first item is inserted at the cursor, between "Hi " and "!", not appended.
        assertEquals("Hi \uD83D\uDE00!", message.getText().toString());

        main.findViewById(R.id.toolbar).performClick();
        Wait.until(() -> top(main) instanceof PersonProfileFragment);
        // Tapping the toolbar opens the other person's profile, server id 2.
        assertEquals(2, top(main).getArguments().getLong(PersonProfileFragment.KEY_PERSON_SERVER_ID));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bubblesKeepTheirSideMarginOnADenseScreen() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        ChatFragment chat = openChatWithBob(main);
        ListView rows = ((StickyListHeadersListView) chat.getView().findViewById(R.id.listview)).getWrappedList();
        ViewGroup.MarginLayoutParams bubble = (ViewGroup.MarginLayoutParams)
                notes(chat).getView(0, null, rows).findViewById(R.id.view_note).getLayoutParams();
        // The bubble's left and right margins together must equal note_side_margin in pixels at
        // this density.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.note_side_margin), bubble.leftMargin + bubble.rightMargin);
    }

    @Test
    public void messageForARoomNotOpenNotifiesCountsAndOpensThatRoom() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        // Waiting for the service's socket means the message arrives over the app's live
        // connection.
        Wait.until(chatService()::isSocketConnected);
        peer = new Peer("bob@example.com", "secret2");
        peer.socket.emit("send msg", new JSONObject().put("room_id", "r1").put("text", "Are you free?"));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification a room, showing the newest message.
        Wait.until(() -> shadowOf(manager).size() == 1
                && "Are you free?".equals(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText()));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob Brown", shadowOf(notification).getContentTitle());

        // The seed's unread message plus the new one give +2.
        assertEquals("Messages +2", drawerRooms(main));

        // The notification's pending intent holds the intent it would launch; building
        // MainActivity with it checks that the intent opens room r1 with four notes.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Wait.until(() -> top(opened) instanceof ChatFragment && notes((ChatFragment) top(opened)).getCount() == 4);
        assertEquals("r1", ((ChatFragment) top(opened)).getRoom().getServerId());
        assertEquals("Are you free?", lastNote((ChatFragment) top(opened)));
    }

    @Test
    public void messagesSentWhileOfflineArriveWhenTheServiceConnects() throws Exception {
        peer = new Peer("bob@example.com", "secret2");
        peer.socket.emit("join room", new JSONObject().put("room_id", "r1"));
        peer.await("joined");
        peer.socket.emit("send msg", new JSONObject().put("room_id", "r1").put("text", "Call me"));
        // The message is sent before the app logs in; awaiting its echo means the server has
        // stored it.
        peer.await("res msg");

        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the service connects, the waiting message is notified and the seed note is stored
        // locally.
        Wait.until(() -> shadowOf(manager).size() == 1 && Note.getByServerId(DBHelper.getHelper(), "655405000000000000000003") != null);
        assertEquals("Messages +2", drawerRooms(main));
    }

    @Test
    public void blankOrOverlongMessagesAreNotSent() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        ChatFragment chat = openChatWithBob(main);
        EditText message = (EditText) chat.getView().findViewById(R.id.et_message);
        View send = chat.getView().findViewById(R.id.btn_send_message);
        message.setText("   ");
        // Whitespace alone keeps the send button disabled.
        assertFalse(send.isEnabled());
        // A message of 256 'a' characters, long enough to be refused on send.
        message.setText(new String(new char[256]).replace('\0', 'a'));
        send.performClick();
        assertEquals(main.getString(R.string.wrong_message_length_max), ShadowToast.getTextOfLatestToast());
        // The refused text stays in the field for editing.
        assertEquals(256, message.getText().length());
        // The server still holds only the three seed messages.
        assertEquals(3, new JSONObject(Backend.api("GET", "/rooms/r1", TotalStepApplication.getInstance().getToken(), null)).getJSONArray("messages").length());
    }

    @Test
    public void failedChatLoginIsRecordedAndTheServiceConnectsWhenTheNetworkIsBack() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        SharedPreferences prefs = main.getSharedPreferences("ts_key_shared_preferences", Context.MODE_MULTI_PROCESS);
        // Stopping the backend makes the chat login fail, which the service records in its
        // preferences.
        Backend.stop();
        try {
            Wait.until(() -> prefs.getBoolean(ChatService.KEY_PREFS_CONNECTION_FAILED, false));
        } finally {
            // The backend restarts in finally, even if the wait times out, so the rest of the test
            // and later tests have a server.
            Backend.start();
        }
        assertFalse(chatService().isSocketConnected());
        // The connectivity broadcast stands for the network coming back and makes the service
        // connect again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until(chatService()::isSocketConnected);
        // The default here is true, so only a flag explicitly reset to false passes.
        assertFalse(prefs.getBoolean(ChatService.KEY_PREFS_CONNECTION_FAILED, true));
    }
}
