/*
 * Keeps chat rooms in a local ORMLite table with one row per server room id. Each row is tied to
 * an interlocutor Person, an optional last Note, a draft of entered text, an empty-room flag and a
 * lastUpdate time in milliseconds. The parse methods save server JSON in a fixed order: first the
 * interlocutor through Person.createOrUpdate, then the room through createOrUpdate, then its notes
 * through Note.createOrUpdate, and finally a Room.update that records the last note and sets
 * lastUpdate to 0. createOrUpdate first tries an update by server id and inserts only when no row
 * matched. Database errors are caught and reported, and they turn into null, false, 0 or an empty
 * list instead of exceptions.
 */
package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "rooms")
public class Room extends BaseObject {
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_LAST_NOTE_ID = "last_note_id";
    public static final String FIELD_INTERLOCUTOR_ID = "interlocutor_id";
    public static final String FIELD_LAST_UPDATE = "last_update";
    public static final String FIELD_ENTERED_TEXT = "entered_text";
    public static final String FIELD_IS_EMPTY_ROOM = "is_empty_room";

    public static final String KEY_JSON_MESSAGES = "messages";
    public static final String KEY_JSON_PROFILE = "profile";
    private static final String KEY_JSON_LAST_MESSAGE = "last_msg";
    public static final String JSON_KEY_ID = "_id";

    /**
     * Server-side room key, stored as text. It is unique, so lookups and updates by server id
     * touch at most one row.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_SERVER_ID, unique = true)
    protected String serverId;

    @DatabaseField(canBeNull = false, columnName = FIELD_INTERLOCUTOR_ID, foreign = true, foreignAutoRefresh = true)
    private Person interlocutor;

    @DatabaseField(columnName = FIELD_LAST_NOTE_ID, foreign = true, foreignAutoRefresh = true)
    private Note lastNote;

    @ForeignCollectionField(eager = false)
    private Collection<Note> notes = new ArrayList<Note>();

    @DatabaseField(columnName = FIELD_ENTERED_TEXT, defaultValue = "")
    private String enteredText;

    @DatabaseField(columnName = FIELD_IS_EMPTY_ROOM, defaultValue = "true")
    public boolean isEmptyRoom;

    /**
     * Milliseconds written by update. createOrUpdate sets the current time on an existing row, and
     * the parse methods reset it to 0 in their final update.
     */
    @DatabaseField(columnName = FIELD_LAST_UPDATE, defaultValue = "0")
    public long lastUpdate;

    public Room() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Room(String serverId,
                Person interlocutor) throws JSONException {

        this.serverId = serverId;
        this.interlocutor = interlocutor;
    }

    /**
     * Reads only the "_id" key, so the notes, last note and entered text stay empty and
     * createOrUpdate can fill them from the stored row.
     */
    public static Room fromJsonObject(JSONObject object, Person interlocutor) throws JSONException {
        return new Room(
                object.getString(Room.JSON_KEY_ID),
                interlocutor
        );
    }

    /**
     * Sorts by the last_note_id foreign-key column, highest first, so rooms whose last note has a
     * higher stored id come first. A query error leaves the empty list.
     */
    public static List<Room> getAll(DBHelper dbHelper) {
        List<Room> result = new LinkedList<>();
        Dao<Room, Integer> dao = dbHelper.getRoomDao();

        try {
            PreparedQuery<Room> preparedQuery = dao.queryBuilder()
                    .orderBy(FIELD_LAST_NOTE_ID, false)
                    .prepare();

            result = dao.query(preparedQuery);
        } catch (SQLException e) {
            NLog.e(Room.class, e);
        }

        return result;
    }

    /**
     * Counts all rows; an error is logged and reported as false.
     */
    public static boolean hasRecords(DBHelper dbHelper) {
        boolean hasRecords = false;

        Dao<Room, Integer> dao = dbHelper.getRoomDao();

        try {
            QueryBuilder<Room, Integer> queryBuilder = dao.queryBuilder();
            final long count = queryBuilder.countOf();

            hasRecords = count != 0;
        } catch (SQLException e) {
            NLog.e(Room.class, e);
        }

        return hasRecords;
    }

    /**
     * Returns the first match, or null when no row matches or the query fails.
     */
    public static Room getByServerId(DBHelper dbHelper, String serverId) {
        Room room = null;

        Dao<Room, Integer> dao = dbHelper.getRoomDao();

        try {
            PreparedQuery<Room> preparedQuery = dao.queryBuilder()
                    .where()
                    .eq(Room.FIELD_SERVER_ID, serverId)
                    .prepare();
            room = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(Room.class, e);
        }

        return room;
    }

    /**
     * interlocutorId is compared with the value stored in the interlocutor foreign-key column.
     * Returns null when nothing matches or the query fails.
     */
    public static Room getByInterlocutorId(DBHelper dbHelper, long interlocutorId) {
        Room room = null;

        Dao<Room, Integer> dao = dbHelper.getRoomDao();

        try {
            PreparedQuery<Room> preparedQuery = dao.queryBuilder()
                    .where()
                    .eq(Room.FIELD_INTERLOCUTOR_ID, interlocutorId)
                    .prepare();
            room = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return room;
    }

    /**
     * Parse room and room messages from json and save to database
     *
     * @param roomObject room json object
     * @param mePerson   user's account
     */
    public static Room parseAndSaveWithMessages(DBHelper dbHelper, JSONObject roomObject, Person mePerson) {
        // This value is returned as it stands when a JSONException stops parsing: null if the
        // profile fails, the unsaved parsed room if messages is missing, and otherwise the room as
        // last saved.
        Room room = null;

        try {
            JSONObject interlocutorObject = roomObject.getJSONObject(KEY_JSON_PROFILE);
            Person interlocutor = Person.fromJsonParticle(interlocutorObject);
            interlocutor = Person.createOrUpdate(dbHelper, interlocutor);

            room = Room.fromJsonObject(roomObject, interlocutor);

            JSONArray messages = roomObject.getJSONArray(KEY_JSON_MESSAGES);

            // The room is saved before any note, so each Note.fromJson receives the stored room
            // rather than the freshly parsed one.
            room = Room.createOrUpdate(dbHelper, room);

            Note lastNote = null;
            // The element at index 0 is the one recorded as the room's last note. A note counts as
            // incoming when its user_id differs from the signed-in user's id.
            if (messages.length() > 0) {
                JSONObject jsonNote = messages.getJSONObject(0);
                lastNote = Note.fromJson(jsonNote, room, mePerson.getUserId() != jsonNote.getInt("user_id"));
                lastNote = Note.createOrUpdate(dbHelper, lastNote);
            }

            // Starts at 1 because the element at index 0 was already saved above.
            for (int j = 1; j < messages.length(); j++) {
                JSONObject jsonObject = messages.getJSONObject(j);
                Note note = Note.fromJson(jsonObject, room, mePerson.getUserId() != jsonObject.getInt("user_id"));
                note = Note.createOrUpdate(dbHelper, note);
            }
            if (lastNote != null) {
                room.setLastNote(lastNote);
            }
            // Writes the last note and resets lastUpdate to 0, replacing the current time that
            // createOrUpdate set.
            room = Room.update(dbHelper, room, 0L);

            NLog.i(Room.class, "Room created");
        } catch (JSONException e) {
            NLog.e(Room.class, e);
        }

        return room;
    }


    /**
     * Parse room object from json and save to database
     *
     * @param roomObject   json object of room
     */
    public static Room parseAndSave(DBHelper dbHelper, JSONObject roomObject, Person authorPerson) {
        Room room = null;

        try {
            JSONObject interlocutorObject = roomObject.optJSONObject(KEY_JSON_PROFILE);

            // Without a profile no interlocutor can be saved, so the method stores nothing and
            // returns null.
            if (interlocutorObject == null) {
                NLog.i(Room.class, "interlocutorObject is null");
                return room;
            }

            Person interlocutor = Person.fromJsonParticle(interlocutorObject);

            interlocutor = Person.createOrUpdate(dbHelper, interlocutor);

            room = Room.fromJsonObject(roomObject, interlocutor);

            JSONObject jsonLastMessage = roomObject.optJSONObject(KEY_JSON_LAST_MESSAGE);

            // Update writes the columns from this freshly parsed object, keeping the stored last
            // note and entered text. An existing room gets last_update set to now. A new room is
            // inserted with last_update 0.
            room = Room.createOrUpdate(dbHelper, room);
            // When last_msg is missing, the room keeps the stored last note that createOrUpdate
            // copied in and the lastUpdate value it set.
            if (jsonLastMessage != null) {
                // The note counts as incoming when its user_id differs from authorPerson's user
                // id.
                Note note = Note.fromJson(jsonLastMessage, room, authorPerson.getUserId() != jsonLastMessage.getInt("user_id"));
                note = Note.createOrUpdate(dbHelper, note);
                room.setLastNote(note);
                room = Room.update(dbHelper, room, 0L);
            }

            NLog.i(Room.class, "Room created with last message");
        } catch (JSONException e) {
            NLog.e(Room.class, e);
        }

        return room;
    }

    /**
     * The signed-in person is looked up once and used for every room. parseAndSave catches its own
     * JSONException, so a bad room is skipped. An unparsable array or an element that is not an
     * object ends the loop, and the rooms already saved stay saved.
     */
    public static void parseAndSaveArray(DBHelper dbHelper, String jsonString) {
        Person mePerson = Person.getLoggedInPerson(dbHelper);

        JSONObject roomObject;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                roomObject = jsonArray.getJSONObject(i);

                Room.parseAndSave(dbHelper, roomObject, mePerson);
            }
        } catch (JSONException e) {
            NLog.e(Room.class, e);
        }
    }

    /**
     * Updates the room in db, or creates it as an empty room when it doesn't exist yet. A room
     * parsed from the server carries no entered text or last note: the stored ones are kept.
     */
    public static Room createOrUpdate(DBHelper dbHelper, Room room) {
        Dao<Room, Integer> dao = dbHelper.getRoomDao();

        Room result;
        try {
            // A parsed room has a null entered text and last note, so the stored values are copied
            // in first; otherwise the update below would clear them.
            Room storedRoom = getByServerId(dbHelper, room.getServerId());
            if (storedRoom != null) {
                if (room.enteredText == null) room.setEnteredText(storedRoom.getEnteredText());
                if (room.lastNote == null) room.setLastNote(storedRoom.getLastNote());
            }
            // The update is tried first. A null result means no row matched the server id or the
            // update failed, and only then is the room inserted and marked empty. A room built by
            // fromJsonObject has isEmptyRoom false, so an existing row is updated to false.
            result = Room.update(dbHelper, room, DateTime.now().getMillis());
            if (result == null) {
                room.isEmptyRoom = true;
                result = dao.createIfNotExists(room);
            }
        } catch (SQLException e) {
            NLog.e(Room.class, e);
            result = null;
        }

        return result;
    }

    /**
     * Shortcut for update room lastUpdated as now
     */
    public static Room update(DBHelper dbHelper, Room room) {
        return update(dbHelper, room, DateTime.now().getMillis());
    }

    /**
     * Writes the last note, lastUpdate, entered text and empty flag to the row with this server
     * id, then reloads that row. Returns null unless exactly one row changed, so a missing row and
     * an SQL error look the same to the caller.
     */
    public static Room update(DBHelper dbHelper, Room room, long lastUpdated) {
        UpdateBuilder<Room, Integer> updateBuilder = dbHelper.getRoomDao().updateBuilder();

        boolean roomWasUpdated = false;

        try {
            updateBuilder.where().eq(Room.FIELD_SERVER_ID, room.getServerId());
            updateBuilder.updateColumnValue(Room.FIELD_LAST_NOTE_ID, room.getLastNote());
            updateBuilder.updateColumnValue(Room.FIELD_LAST_UPDATE, lastUpdated);
            // getEnteredText turns null into "", so this column is never written as null.
            updateBuilder.updateColumnValue(Room.FIELD_ENTERED_TEXT, room.getEnteredText());
            updateBuilder.updateColumnValue(Room.FIELD_IS_EMPTY_ROOM, room.isEmptyRoom);

            int updatedRecordsCount = updateBuilder.update();

            if (updatedRecordsCount == 1) roomWasUpdated = true;
        } catch (SQLException e) {
            NLog.e(Room.class, e);
        }

        return roomWasUpdated ? getByServerId(dbHelper, room.getServerId()) : null;
    }

    /**
     * Works like update but writes only lastUpdate and the entered text, leaving the stored last
     * note and empty flag as they are.
     */
    public static Room updateEnteredText(DBHelper dbHelper, Room room, long lastUpdated) {
        UpdateBuilder<Room, Integer> updateBuilder = dbHelper.getRoomDao().updateBuilder();

        boolean roomWasUpdated = false;

        try {
            updateBuilder.where().eq(Room.FIELD_SERVER_ID, room.getServerId());
            updateBuilder.updateColumnValue(Room.FIELD_LAST_UPDATE, lastUpdated);
            updateBuilder.updateColumnValue(Room.FIELD_ENTERED_TEXT, room.getEnteredText());

            int updatedRecordsCount = updateBuilder.update();

            if (updatedRecordsCount == 1) roomWasUpdated = true;
        } catch (SQLException e) {
            NLog.e(Room.class, e);
        }

        return roomWasUpdated ? getByServerId(dbHelper, room.getServerId()) : null;
    }

    public String getServerId() {
        return serverId;
    }

    public Note getLastNote() {
        return lastNote;
    }

    public void setLastNote(Note lastNote) {
        this.lastNote = lastNote;
    }

    public String getEnteredText() {
        return enteredText == null ? "" : enteredText;
    }

    public void setEnteredText(String enteredText) {
        this.enteredText = enteredText;
    }

    /**
     * Iterating the lazy collection reads the notes from the database, and the copy is sorted by
     * Note's natural ordering.
     */
    public List<Note> getNotes() {
        List<Note> notes = new ArrayList<>(this.notes);
        Collections.sort(notes);
        return notes;
    }

    public Person getInterlocutor() {
        return interlocutor;
    }

    /**
     * Counts this room's incoming notes whose status is Note.STATUS_NEW, matching room_id against
     * this room's id, so the room must already be stored. An error gives 0.
     */
    public long getNotReadNotesCount(DBHelper dbHelper) {
        Dao<Note, Integer> dao = dbHelper.getNoteDao();
        QueryBuilder<Note, Integer> queryBuilder = dao.queryBuilder();
        Where<Note, Integer> where = queryBuilder.where();
        long result = 0;
        try {
            where.eq("room_id", getId())
                    .and().eq("incoming", true)
                    .and().eq("status", Note.STATUS_NEW);
            result = where.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
