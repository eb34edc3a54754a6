/*
 * A sticky Android service that keeps one Socket.IO connection to the chat server, stores incoming
 * chat traffic in the local database through DBHelper, and either hands it to the screens
 * currently registered as listeners or posts system notifications. Startup posts the app's auth
 * token to the server's login endpoint, reads a socket token from the JSON reply, builds a TLS
 * context from a bundled keystore, registers every event handler and only then connects. Bound
 * clients get the instance through ChatBinder, register ChatInterface or ChatRoomsInterface
 * listeners, and call emitters such as findRoom, joinRoom and sendMessage, whose results come back
 * later as socket events. State shared across handlers includes mSocket, the listener fields, two
 * flags that hold pending refreshes until a listener registers, and a per-room notification
 * counter.
 */
package kz.obrilia.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kz.obrilia.app.R;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.activities.MainActivity;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Note;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.utils.Const;
import kz.obrilia.app.utils.ConvertUtils;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service {

    /**
     * LED settings for message notifications: the light blinks on for 3000 ms and off for 2000 ms.
     */
    private final int NOTIFICATION_LED_COLOR = Color.WHITE;
    private final int NOTIFICATION_ON_MS = 3000;
    private final int NOTIFICATION_OFF_MS = 2000;

    /**
     * Cause codes passed to ChatInterface.onMessageNotSent; sendMessage passes CAUSE_NOT_CONNECTED
     * when the socket is down.
     */
    public static final int CAUSE_NOT_JOINED = 0;
    public static final int CAUSE_NOT_CONNECTED = 1;

    /**
     * Base URL for both the HTTP login request and the socket connection; it can be overridden
     * with the obrilia.chat.host system property.
     */
    public static final String CHAT_HOST = System.getProperty("obrilia.chat.host", "http://chat-server.example:3000");
    /**
     * JSON field names used in socket payloads, both in requests the service builds and in events
     * it parses.
     */
    public static final String KEY_JSON_ROOM_ID = "room_id";
    public static final String KEY_JSON_USER_ID = "user_id";
    public static final String KEY_JSON_INTERLOCUTOR_ID = "send_user_id";
    public static final String KEY_JSON_TYPING_USER = "typing_user_id";
    public static final String KEY_JSON_TEXT = "text";
    public static final String KEY_JSON_STATUS = "status";
    public static final String KEY_JSON_MSG_ID = "msg_id";
    /**
     * EMIT_ names are events this service sends and EVENT_ names are events it listens for;
     * EVENT_TYPING also serves as the JSON key of the boolean inside typing payloads.
     */
    public static final String EMIT_CONNECTED = "connected";
    public static final String EMIT_FIND_ROOM = "find room";
    public static final String EVENT_ROOM_FOUND = "get room";
    public static final String EMIT_JOIN_ROOM = "join room";
    public static final String EMIT_LEAVE_ROOM = "leave room";
    public static final String EVENT_JOINED_TO_ROOM = "joined";
    public static final String EVENT_NEW_NOTIFICATION = "new notification";
    public static final String EMIT_SEND_MESSAGE = "send msg";
    public static final String EVENT_NEW_MSG = "res msg";
    public static final String EVENT_TYPING = "isTyping";
    public static final String EVENT_LIST_MESSAGES = "list msg";
    public static final String EMIT_DELETE_MESSAGE = "delete msg";
    public static final String EVENT_MESSAGE_DELETED = "deleted msg";
    public static final String EMIT_GET_NOT_READ_MESSAGES = "get status msg";
    public static final String EMIT_READ_MESSAGE = "read";
    public static final String EMIT_TYPING = "typing";
    public static final String EVENT_READ_STATUS = "read status";

    /**
     * Preference flag written as true when the login request fails; this service only ever writes
     * true to it.
     */
    public static final String KEY_PREFS_CONNECTION_FAILED = "key_prefs_connection_failed";

    DBHelper mDbHelper;
    private final IBinder mBinder = new ChatBinder();
    Socket mSocket;
    /**
     * The screen showing a single room; while it is null, most incoming messages become system
     * notifications instead of callbacks.
     */
    ChatInterface mChatListener;
    ChatRoomsInterface mRoomsListener;
    PersonProfileInterface mPersonProfileListener;
    /**
     * Set when data changed while no matching listener was registered; setRoom and
     * setRoomsListener replay the refresh and clear the flag.
     */
    boolean mNeedUpdateMessages;
    boolean mNeedUpdateRooms;

    SharedPreferences.Editor mEditor;
    /**
     * The note most recently passed to deleteMessage, kept so the deleted msg event can be matched
     * to it by server id.
     */
    Note removedNote;
    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Maps a room's server id to the number of notifications shown for it since its last cancel;
     * the value becomes the notification badge number.
     */
    private Map<String, Integer> roomMessagesCountMap = new HashMap<>();
    NotificationManagerCompat notificationManager;
    /**
     * The logged-in user, loaded before each login request so handlers can tell the user's own
     * messages and joins from the interlocutor's.
     */
    private Person mAuthorizedPerson;
    /**
     * Text of the last login failure; setRoomsListener reports it to every rooms listener that
     * registers, and nothing in this class clears it.
     */
    private String mErrorMessage;
    /**
     * True only after a joined event naming the logged-in user; reset on disconnect, leave, find
     * and each join request.
     */
    boolean mIsJoined;

    /**
     * When the app's task is removed, schedules a one-shot alarm that restarts this service about
     * one second later on the elapsed-realtime clock, which does not wake a sleeping device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NLog.i(ChatService.class, "onTaskRemoved");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    public ChatService() {
        NLog.i(ChatService.class, "ctor");
    }

    /**
     * Runs on every start request: it recreates the preferences editor, database helper and
     * notification manager, then tries to connect. MODE_MULTI_PROCESS makes the preferences reread
     * between processes, and START_STICKY asks the system to recreate the service after it is
     * killed. Repeated starts while the socket is connected do not open a second one, because
     * fetchTokenAndStartSocket returns early in that case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.i(ChatService.class, "onStartCommand");
        SharedPreferences preferences = getSharedPreferences(Const.KEY_SHARED_PREFERENCES, MODE_MULTI_PROCESS);
        mEditor = preferences.edit();
        DBHelper.init(this);
        mDbHelper = DBHelper.getHelper();
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        fetchTokenAndStartSocket();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        NLog.v(ChatService.class, "onDestroy()");
        // The socket is shut down before the database helper is released, since its handlers write
        // through mDbHelper.
        socketDisconnect();
        DBHelper.release();
        super.onDestroy();
    }

    /**
     * Loads a BKS keystore from a raw resource and uses it both as the key store and as the trust
     * store, so the TLS context presents the bundled client key and trusts the certificates in
     * that keystore. Passing null as the SecureRandom makes the platform default be used.
     */
    private SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("BKS");
        ks.load(getResources().openRawResource(R.raw.keystore), "<keystore-password>".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(ks, "<key-password>".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Logs in over HTTP and then builds and connects a new socket. With an empty app token it
     * returns without doing anything, so no socket exists until a later call finds a token. If a
     * socket object exists but is not connected, a fresh one replaces it.
     */
    private void fetchTokenAndStartSocket() {
        NLog.i(ChatService.class, "fetchTokenAndStartSocket()");

        if (mSocket != null && mSocket.connected()) {
            NLog.i(ChatService.class, "Socket already connected");
            return;
        }

        String authKeyUrl = CHAT_HOST + "/login";
        String authKey = TotalStepApplication.getInstance().getToken();

        if (TextUtils.isEmpty(authKey)) {
            return;
        }

        mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);

        RequestParams params = new RequestParams();
        params.put("auth_key", authKey);
        TotalStepRestClient.postWithFullUrl(authKeyUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply must be JSON holding a token field; a missing field throws
                // JSONException, which the outer catch logs, and no socket is created.
                String response = new String(responseBody);

                try {
                    SSLContext ctx = null;
                    try {
                        ctx = createSSLContext();
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    JSONObject obj = new JSONObject(response);
                    String token = obj.getString("token");
                    // Installing the context as the library default as well makes other sockets
                    // created through IO use the same keystore.
                    IO.setDefaultSSLContext(ctx);
                    IO.Options opts = new IO.Options();
                    // forceNew gives a fresh connection manager instead of reusing a cached one
                    // for the same host; the token goes to the server as a query parameter, and
                    // 30000 ms is the connect timeout.
                    opts.forceNew = true;
                    opts.query = "token=" + token;
                    opts.timeout = 30000;
                    opts.secure = true;
                    opts.sslContext = ctx;

                    mSocket = IO.socket(CHAT_HOST, opts);

                    mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "connect");
                            mSocket.emit(EMIT_CONNECTED);

                            if (mChatListener != null) {
                                mChatListener.onSocketConnected();
                            }

                            fetchNotReadMessages();
                        }
                    }).on(EVENT_ROOM_FOUND, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "get room -- " + args[0].toString());

                            try {
                                JSONObject jsonObject = new JSONObject(args[0].toString());
                                String roomServerId = jsonObject.getString(KEY_JSON_ROOM_ID);

                                Room room = Room.getByServerId(mDbHelper, roomServerId);
                                if (room == null) {
                                    room = fetchRoomByServerId(roomServerId);
                                    if (mRoomsListener != null) {
                                        mRoomsListener.onNewRoomCreated(room);
                                    }
                                }

                                if (mChatListener != null) {
                                    mChatListener.onRoomFound(room);
                                }
                            } catch (JSONException e) {
                                NLog.e(ChatService.class, e);
                            }
                        }
                    }).on(EVENT_JOINED_TO_ROOM, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "joined -- " + args[0].toString());

                            if (mChatListener != null) {
                                try {
                                    JSONObject interlocutorObject = new JSONObject(args[0].toString()).getJSONObject("profile");
                                    Person person = Person.fromJsonParticle(interlocutorObject);

                                    if (person.getServerId() == mAuthorizedPerson.getServerId()) {
                                        mChatListener.onRoomJoined();
                                        ChatService.this.loadMessages(mChatListener.getRoom());
                                        mIsJoined = true;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).on(EVENT_NEW_NOTIFICATION, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "new notification -- " + args[0].toString());

                            ChatService.this.handleSocketNotification(args[0].toString());
                        }
                    }).on(EVENT_NEW_MSG, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "res msg -- " + args[0].toString());

                            try {
                                JSONObject jsonObject = new JSONObject(args[0].toString());
                                String roomServerId = jsonObject.getString(KEY_JSON_ROOM_ID);
                                Room room = Room.getByServerId(mDbHelper, roomServerId);

                                if (room != null) {
                                    boolean isIncoming = mAuthorizedPerson.getUserId() == jsonObject.getInt(KEY_JSON_USER_ID) ? false : true;
                                    Note note = Note.fromJson(jsonObject, room, isIncoming);
                                    note.setIsDelivered(isIncoming ? false : true);
                                    note = Note.create(mDbHelper, note);
                                    room.setLastNote(note);
                                    Room.update(mDbHelper, room);

                                    if (mChatListener != null) {
                                        mChatListener.onMessage(note);
                                    } else {
                                        showMessageNotification(note, true);
                                    }

                                    if (mRoomsListener != null) {
                                        mRoomsListener.onMessage();
                                    }
                                }
                            } catch (JSONException e) {
                                NLog.e(ChatService.class, e);
                            }
                        }
                    }).on(EVENT_READ_STATUS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "read status -- " + args[0].toString());

                            try {
                                JSONObject jsonObject = new JSONObject(args[0].toString());
                                Note note = Note.getByServerId(mDbHelper, jsonObject.getString(KEY_JSON_MSG_ID));
                                if (note != null) {
                                    note.setServerStatus(jsonObject.getInt(KEY_JSON_STATUS));
                                    Note.updateStatus(mDbHelper, note);

                                    if (mChatListener != null) {
                                        mChatListener.onSentMessageWasRead(note);
                                    }

                                    if (mRoomsListener != null) {
                                        mRoomsListener.onMessage();
                                    }
                                }
                            } catch (JSONException e) {
                                NLog.e(ChatService.class, e);
                            }
                        }
                    }).on(EVENT_TYPING, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "isTyping -- " + args[0].toString());

                            try {
                                JSONObject jsonObject = new JSONObject(args[0].toString());
                                long typingUserId = jsonObject.getLong(KEY_JSON_TYPING_USER);

                                if (mChatListener != null) {
                                    mChatListener.onTyping(typingUserId, jsonObject.getBoolean(EVENT_TYPING));
                                }
                            } catch (JSONException e) {
                                NLog.e(ChatService.class, e);
                            }
                        }
                    }).on(EVENT_MESSAGE_DELETED, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "deleted msg -- " + args[0].toString());

                            try {
                                JSONObject jsonObject = new JSONObject(args[0].toString());
                                if (mChatListener != null
                                        && removedNote != null
                                        && removedNote.getServerId().equals(jsonObject.getString(KEY_JSON_MSG_ID))) {
                                    mChatListener.onMessageDeleted(removedNote);
                                }
                            } catch (JSONException e) {
                                NLog.e(ChatService.class, e);
                            }
                        }
                    }).on(EVENT_LIST_MESSAGES, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "list msg -- " + args[0].toString());

                            try {
                                JSONArray arrayJson = new JSONArray(args[0].toString());
                                for (int i = 0; i < arrayJson.length(); i++) {

                                    JSONObject jsonObject = arrayJson.getJSONObject(i);
                                    String roomServerId = jsonObject.getString(KEY_JSON_ROOM_ID);
                                    Room room = Room.getByServerId(mDbHelper, roomServerId);
                                    if (room == null) {
                                        room = fetchRoomByServerId(roomServerId);
                                    }
                                    if (room != null) {
                                        boolean isIncoming = mAuthorizedPerson.getUserId() == jsonObject.getInt(KEY_JSON_USER_ID) ? false : true;
                                        Note note = Note.fromJson(jsonObject, room, isIncoming);

                                        if (!Note.isExists(mDbHelper, note)) {
                                            note.setIsDelivered(!isIncoming);
                                            note.setServerStatus(Note.STATUS_NEW);
                                            Note.create(mDbHelper, note);
                                        }
                                    }
                                }

                                List<Note> notes = Note.getUnreadNotes(mDbHelper);
                                long lastRoomId = 0;

                                for (Note note : notes) {
                                    // Sound plays only when the room differs from the previous
                                    // note's: notes from rooms A, A, B give sound, silence, sound.
                                    // lastRoomId starts at 0, so the first note sounds unless its
                                    // room id is 0.
                                    boolean playAlarm = lastRoomId != note.getRoom().getId() ? true : false;
                                    lastRoomId = note.getRoom().getId();

                                    if (mChatListener != null && mChatListener.getRoom() != null && mChatListener.getRoom().getId() == lastRoomId) {
                                        mChatListener.onMessage(note);
                                    } else {
                                        showMessageNotification(note, playAlarm);
                                        note.getRoom().setLastNote(note);
                                        Room.update(mDbHelper, note.getRoom());

                                        if (mRoomsListener != null) {
                                            mRoomsListener.onMessage();
                                        } else {
                                            // With no rooms screen, the refresh is deferred until
                                            // a listener registers through setRoomsListener or
                                            // setRoom.
                                            mNeedUpdateMessages = true;
                                            mNeedUpdateRooms = true;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                NLog.e(ChatService.class, e);
                            }
                        }
                    }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "disconnect -- " + args[0].toString());
                            mIsJoined = false;

                            if (mChatListener != null) {
                                mChatListener.onSocketDisconnected();
                            }
                        }
                    }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "reconnect -- " + args[0].toString());
                        }
                    }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "reconnect_failed");
                            mSocket.connect();
                        }
                    }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "connect_error -- " + args[0].toString());

                            if (mChatListener != null) {
                                mChatListener.onConnectionError((Exception) args[0]);
                            }

                            if (mRoomsListener != null) {
                                mRoomsListener.onConnectionError((Exception) args[0]);
                            }
                        }
                    }).on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            NLog.i(ChatService.class, "message -- " + args[0].toString());
                        }
                    });

                    NLog.i(ChatService.class, "Socket connect attempt");
                    // Connecting only after every handler is registered means early events such as
                    // connect are not missed.
                    mSocket.connect();

                } catch (JSONException |URISyntaxException e) {
                    NLog.e(ChatService.class, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                NLog.i(ChatService.class, String.format("onFailure in fetchTokenAndStartSocket() %s -- %s",
                        statusCode, error.getMessage()));
                mEditor.putBoolean(KEY_PREFS_CONNECTION_FAILED, true).apply();
                mErrorMessage = String.format("onFailure in fetchTokenAndStartSocket() %s -- %s",
                        statusCode, error.getMessage());
            }
        });
    }

    /**
     * Requests a room with its messages over HTTP and parses and saves it through
     * Room.parseAndSaveWithMessages. The result goes through a one-element array because the
     * anonymous handler cannot assign a local variable.
     */
    private Room fetchRoomByServerId(String roomServerId) {
        final Room[] room = new Room[1];
        String url = String.format(getString(R.string.api_get_rooms_with_messages), roomServerId);
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (!TextUtils.isEmpty(response)) {

                    try {
                        room[0] = Room.parseAndSaveWithMessages(mDbHelper, new JSONObject(response), mAuthorizedPerson);
                    } catch (JSONException e) {
                        NLog.e(ChatService.class, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
        return room[0];
    }

    /**
     * Requests a profile over HTTP, resolves the person's city from the local database by its id
     * when the JSON has a city object, then creates or updates the detailed person. Like
     * fetchRoomByServerId, it returns the result through a one-element array.
     */
    private Person fetchPersonByServerId(final long personServerId) {
        final Person[] persons = new Person[1];
        String url = String.format(getString(R.string.api_get_profile), personServerId);
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (!TextUtils.isEmpty(response)) {

                    JSONObject personJson;
                    try {
                        personJson = new JSONObject(response);
                        JSONObject cityJsonObject = personJson.optJSONObject("city");
                        City city = null;
                        if (cityJsonObject != null) {
                            long cityServerId = cityJsonObject.getLong("id");
                            city = City.getByServerId(mDbHelper, cityServerId);
                        }
                        Person person = Person.fromJsonObjectDetailed(personJson, city);
                        person = Person.createOrUpdate(mDbHelper, person);
                        persons[0] = person;
                    } catch (JSONException e) {
                        NLog.e(ChatService.class, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
        return persons[0];
    }

    /**
     * Handles a new notification event, which carries a room id, the sender's profile and the
     * message fields. It is processed even when no chat screen is open, and every message it
     * stores is marked incoming.
     */
    private void handleSocketNotification(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            String roomServerId = jsonObject.getString(KEY_JSON_ROOM_ID);
            Room room = Room.getByServerId(mDbHelper, roomServerId);
            JSONObject interlocutorObject = jsonObject.getJSONObject("profile");

            // For an unknown room, the interlocutor and the room are created locally from the
            // profile in the payload.
            if (room == null) {
                Person interlocutor = Person.createOrUpdate(mDbHelper, Person.fromJsonParticle(interlocutorObject));
                room = new Room(roomServerId, interlocutor);
                room = Room.createOrUpdate(mDbHelper, room);
            }
            if (room != null) {
                Note note = Note.create(mDbHelper, Note.fromJson(jsonObject, room, true));
                if (note != null) {
                    // The stored interlocutor's name, surname and avatar are refreshed from the
                    // payload so the notification shows current details.
                    Person personFromJson = Person.fromJsonParticle(interlocutorObject);
                    Person localPerson = note.getRoom().getInterlocutor();
                    localPerson.setName(personFromJson.getName());
                    localPerson.setSurname(personFromJson.getSurname());
                    localPerson.setAvatarName(personFromJson.getAvatarName());
                    Person.update(mDbHelper, localPerson);
                    showMessageNotification(note, true);
                    room.setLastNote(note);
                    Room.update(mDbHelper, room);

                    if (mRoomsListener != null) {
                        mRoomsListener.onMessage();
                    }

                    if (mChatListener != null) {
                        mChatListener.onMessageInOtherRoom();
                    } else {
                        mNeedUpdateMessages = true;
                    }
                }
            }
        } catch (JSONException e) {
            NLog.e(ChatService.class, e);
        }
    }

    /**
     * Posts or updates one notification per room. Both the notification id and the PendingIntent
     * request code come from the room's server id through ConvertUtils.strToInt, so later messages
     * replace the room's notification and each room gets its own PendingIntent. Tapping opens
     * MainActivity with key_room_server_id; NEW_TASK is needed to start an activity from a
     * service.
     */
    private void showMessageNotification(Note note, boolean playAlarm) {
        Intent viewIntent = new Intent(this, MainActivity.class);
        String roomServerId = note.getRoom().getServerId();
        viewIntent.putExtra("key_room_server_id", roomServerId);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(this, ConvertUtils.strToInt(roomServerId), viewIntent, PendingIntent.FLAG_ONE_SHOT);
        Bitmap icon = null;
        if (note.getRoom() != null && note.getRoom().getInterlocutor() != null) {
            String avatarUrl = note.getRoom().getInterlocutor().getAvatarUrl();
            // The avatar is downloaded synchronously on the calling thread; without one, the
            // bundled no_avatar image is used.
            icon = getBitmapForUrl(avatarUrl);
        }

        // Counts notifications per room: the first message in a room shows 1 and the third shows
        // 3, until cancelNotificationsForRoom removes the entry.
        int notificationsCountForRoom = 1;
        if (roomMessagesCountMap.containsKey(roomServerId)) {
            notificationsCountForRoom = roomMessagesCountMap.get(roomServerId) + 1;
        }

        roomMessagesCountMap.put(roomServerId, notificationsCountForRoom);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(icon == null ? BitmapFactory.decodeResource(getResources(), R.drawable.no_avatar) : icon)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(note.getRoom().getInterlocutor().getFullName())
                .setSound(playAlarm ? alarmSound : null)
                .setContentText(note.getText()).setContentIntent(viewPendingIntent)
                .setLights(NOTIFICATION_LED_COLOR, NOTIFICATION_ON_MS, NOTIFICATION_OFF_MS)
                .setAutoCancel(true)
                .setNumber(notificationsCountForRoom);

        notificationManager.notify(ConvertUtils.strToInt(roomServerId), notificationBuilder.build());
        // Marking the note notified and saving it records that this note has already been shown.
        note.setIsNotified(true);
        Note.updateStatus(mDbHelper, note);
    }

    public boolean isSocketConnected() {
        return mSocket != null && mSocket.connected();
    }

    /**
     * Always clears the chat listener, so later messages for the room become notifications. The
     * leave request carries no room id and is sent only while connected; offline, mIsJoined keeps
     * its value.
     */
    public void leaveRoom() {

        final Room room = mChatListener != null ? mChatListener.getRoom() : null;

        if (room == null) {
            mChatListener = null;
            NLog.i(ChatService.class, "leave room -- room is null. Not leaved");
            return;
        }

        NLog.i(ChatService.class, "leave room attempt -- " + room.getServerId());
        mChatListener = null;

        if (mSocket == null || !mSocket.connected()) {
            NLog.i(ChatService.class, "leave room. Socket not connected");
            return;
        }

        mSocket.emit(EMIT_LEAVE_ROOM);
        mIsJoined = false;
    }

    /**
     * Requests the room shared with the given user; the answer arrives as a get room event. When
     * the socket exists but is offline, mChatListener must already be set, because it is told
     * directly.
     */
    public void findRoom(long interlocutorUserId) {
        NLog.i(ChatService.class, String.format("%s attempt. Interlocutor userId = %s", EMIT_FIND_ROOM,
                interlocutorUserId));
        mIsJoined = false;
        if (mSocket == null) {
            // The socket comes later; its connect calls onSocketConnected, which finds the room.
            fetchTokenAndStartSocket();
            return;
        } else if (!mSocket.connected()) {
            mChatListener.onSocketNotConnected(EMIT_FIND_ROOM);
            return;
        }

        final JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(KEY_JSON_USER_ID, interlocutorUserId);
            mSocket.emit(EMIT_FIND_ROOM, requestObject);
        } catch (JSONException e) {
            NLog.e(ChatService.class, e);
        }
    }

    /**
     * Needs an existing socket, since mSocket is dereferenced without a null check. mIsJoined
     * stays false until the joined event for the logged-in user arrives.
     */
    public void joinRoom(Room room) {
        NLog.i(ChatService.class, "join room attempt -- " + room.getServerId());

        if (!mSocket.connected()) {
            NLog.i(ChatService.class, "join room. Socket not connected. Not joined");
            return;
        }

        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put(KEY_JSON_ROOM_ID, room.getServerId());
            mSocket.emit(EMIT_JOIN_ROOM, requestObject);
            mIsJoined = false;
        } catch (JSONException e) {
            NLog.e(ChatService.class, e);
        }
    }

    /**
     * Needs a registered chat listener, whose room decides where the text goes; send_user_id
     * carries the interlocutor's user id. Nothing is written to the database here; the res msg
     * handler stores messages whose user id matches the logged-in user as delivered.
     */
    public void sendMessage(String message) {
        Room room = mChatListener.getRoom();

        if (room == null) {
            return;
        }

        NLog.i(ChatService.class, String.format("%s. Text='%s'. RoomId=%s", EMIT_SEND_MESSAGE,
                message, room.getServerId()));
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put(KEY_JSON_TEXT, message);
            requestObject.put(KEY_JSON_ROOM_ID, room.getServerId());
            requestObject.put(KEY_JSON_INTERLOCUTOR_ID, room.getInterlocutor().getUserId());

            if (mSocket != null && mSocket.connected()) {
                mSocket.emit(EMIT_SEND_MESSAGE, requestObject);
                // Sending ends the typing state on the other side.
                sendTyping(false);
            } else {
                mChatListener.onMessageNotSent(message, CAUSE_NOT_CONNECTED);
            }
        } catch (JSONException e) {
            NLog.e(ChatService.class, e);
        }
    }

    /**
     * Null rooms and rooms not marked empty are reported as loaded straight away from local data;
     * only rooms flagged isEmptyRoom are fetched over HTTP.
     */
    private void loadMessages(final Room room) {
        if (room == null || !room.isEmptyRoom) {
            mChatListener.onMessagesLoaded(room);
            return;
        }

        if (mChatListener != null) {
            mChatListener.onMessagesLoadingStart();
        }

        String url = String.format(getString(R.string.api_get_rooms_with_messages), room.getServerId());

        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int httpStatus, Header[] headers, byte[] result) {
                // Only HTTP 200 replies are processed; other success codes leave the screen
                // without a result.
                switch (httpStatus) {
                    case 200:
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(new String(result));
                            JSONArray arrayJson = jsonObject.getJSONArray("messages");

                            Note lastNote = null;
                            // The element at index 0 is treated as the newest and becomes the
                            // room's last note; the remaining elements are only created or
                            // updated.
                            if (arrayJson.length() > 0) {
                                lastNote = Note.createOrUpdate(mDbHelper, Note.fromJson(arrayJson.getJSONObject(0), room));
                            }
                            for (int i = 1; i < arrayJson.length(); i++) {
                                Note.createOrUpdate(mDbHelper, Note.fromJson(arrayJson.getJSONObject(i), room));
                            }

                            if (lastNote != null) {
                                room.setLastNote(lastNote);
                            }

                            // Clearing the flag makes later loads for this room skip the HTTP
                            // request.
                            room.isEmptyRoom = false;
                            Room updatedRoom = Room.update(mDbHelper, room, 0L);
                            if (mChatListener != null) {
                                mChatListener.onMessagesLoaded(updatedRoom);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (mChatListener != null) {
                    // The listener receives the failure text from a string resource, not an event
                    // name.
                    mChatListener.onMessagesLoadingFailed(getString(R.string.failed_load_messages));
                }
            }
        });
    }

    /**
     * The note is remembered before the request goes out, so a later deleted msg event can be
     * matched to it; when offline, the screen is told the request was not sent.
     */
    public void deleteMessage(final Note note) {
        removedNote = note;
        NLog.i(ChatService.class, String.format("%s. NoteId = %s", EMIT_DELETE_MESSAGE, note.getServerId()));
        final JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(KEY_JSON_MSG_ID, note.getServerId());
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit(EMIT_DELETE_MESSAGE, requestObject);
            } else {
                mChatListener.onSocketNotConnected(EMIT_DELETE_MESSAGE);
            }
        } catch (JSONException e) {
            NLog.e(ChatService.class, e);
        }
    }

    /**
     * The read receipt carries only msg_id and is dropped without notice while offline.
     */
    public void sendMessageWasRead(Note note) {
        if (mSocket == null || !mSocket.connected()) {
            NLog.i(ChatService.class, "sendMessageWasRead(). socket null OR not connected");
            return;
        }

        NLog.i(ChatService.class, String.format("%s. NoteId = %s", EMIT_READ_MESSAGE, note.getServerId()));

        final JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(KEY_JSON_MSG_ID, note.getServerId());
            mSocket.emit(EMIT_READ_MESSAGE, requestObject);
        } catch (JSONException e) {
            NLog.e(ChatService.class, e);
        }
    }

    /**
     * The boolean is emitted bare, not wrapped in a JSON object.
     */
    public void sendTyping(boolean value) {
        if (mSocket == null || !mSocket.connected()) {
            NLog.i(ChatService.class, "typing. Socket not connected");
            return;
        }

        mSocket.emit(EMIT_TYPING, value);
    }

    /**
     * Asks the server for unread messages; the reply is handled by the list msg handler.
     */
    private void fetchNotReadMessages() {
        NLog.i(ChatService.class, EMIT_GET_NOT_READ_MESSAGES);

        if (mSocket == null || !mSocket.connected()) {
            NLog.i(ChatService.class, EMIT_GET_NOT_READ_MESSAGES + ". Socket not connected");
            return;
        }

        mSocket.emit(EMIT_GET_NOT_READ_MESSAGES);
    }

    /**
     * Uses the same strToInt id as showMessageNotification, and removing the counter means the
     * room's next notification shows 1 again.
     */
    private void cancelNotificationsForRoom(Room room) {
        if (room == null) {
            return;
        }
        if (notificationManager != null) {
            notificationManager.cancel(ConvertUtils.strToInt(room.getServerId()));
            roomMessagesCountMap.remove(room.getServerId());
        }
    }

    private void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Clears notifications first. Only a connected socket is disconnected, stripped of its
     * handlers and dropped; a disconnected socket object is kept, and fetchTokenAndStartSocket
     * then builds a replacement on its next call.
     */
    public void socketDisconnect() {
        cancelAllNotifications();
        NLog.i(ChatService.class, "Socket disconnect attempt");
        if (mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
            mSocket.off();
            mSocket = null;
        } else {
            NLog.i(ChatService.class, "Socket is null or already disconnected");
        }
    }

    /**
     * chatListener must be non-null, because its room is read at once to clear that room's
     * notifications. The branches are: no socket yet starts the login flow; a connected socket
     * tells the listener right away; with automatic reconnection turned off, a manual connect is
     * started; otherwise the client's own reconnection is already at work and nothing is done.
     */
    public void setChatListener(ChatInterface chatListener) {
        NLog.i(ChatService.class, "setChatListener()");
        cancelNotificationsForRoom(chatListener.getRoom());
        mChatListener = chatListener;

        if (mSocket == null) {
            fetchTokenAndStartSocket();
        } else if (mSocket.connected()) {

            mChatListener.onSocketConnected();
        } else if (!mSocket.io().reconnection()) {
            mSocket.connect();
        } else if (!mSocket.connected()){
        }
    }

    /**
     * Replays a deferred message refresh as onMessage(null), so the listener must accept a null
     * note.
     */
    public void setRoom(Room room) {
        if (mNeedUpdateMessages && mChatListener != null) {
            mChatListener.onMessage(null);
            mNeedUpdateMessages = false;
        }
    }

    /**
     * Replays a deferred rooms refresh, and also reports any stored login error again on every
     * registration.
     */
    public void setRoomsListener(ChatRoomsInterface roomsListener) {
        mRoomsListener = roomsListener;
        if (mNeedUpdateRooms && mRoomsListener != null) {
            mRoomsListener.onMessage();
            mNeedUpdateRooms = false;
        }
        if (mRoomsListener != null && mErrorMessage != null) {
            mRoomsListener.onConnectionError(new Exception(mErrorMessage));
        }
    }

    public void setPersonProfileListener(PersonProfileInterface listener) {
        mPersonProfileListener = listener;
    }

    /**
     * Downloads and decodes an image on the calling thread. It returns null for an empty URL, for
     * an IOException, or when the data cannot be decoded.
     */
    public static Bitmap getBitmapForUrl(String urlReceived) {
        Bitmap bmp = null;
        if (!TextUtils.isEmpty(urlReceived)) {
            try {
                URL imageUrl = new URL(urlReceived);
                bmp = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Every bind gets the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        NLog.i(ChatService.class, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NLog.i(ChatService.class, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Lets bound clients in the same process reach the service instance directly and call its
     * public methods.
     */
    public class ChatBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }

    public interface PersonProfileInterface {
        void onFriendStatusChanged(Person person);
    }

    /**
     * Callbacks for the room list screen; onMessage takes no argument and just signals that room
     * data changed.
     */
    public interface ChatRoomsInterface {
        void onMessage();

        void onConnectionError(Exception exception);

        void onNewRoomCreated(Room room);
    }

    /**
     * Callbacks for the screen showing one room. getRoom supplies the room that the service uses
     * for sending, loading and routing messages, and may return null.
     */
    public interface ChatInterface {
        void onMessage(Note note);

        void onConnectionError(Exception exception);

        void onMessagesLoadingStart();

        void onMessagesLoaded(Room room);

        void onMessagesLoadingFailed(String eventName);

        void onSocketConnected();

        void onRoomFound(Room room);

        Room getRoom();

        void onRoomJoined();

        void onSocketDisconnected();

        void onMessageNotSent(String message, int cause);

        void onSocketNotConnected(String eventName);

        void onMessageDeleted(Note note);

        void onSentMessageWasRead(Note note);

        void onMessageInOtherRoom();

        void onTyping(long typingUserId, boolean value);
    }
}
