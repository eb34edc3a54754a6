/*
 * Keeps notes, each tied to a Room, in an ORMLite "notes" table and turns server JSON into Note
 * objects. The server's string id is the table's primary key. createOrUpdate first runs update,
 * which rewrites only text and server status, and calls create only when update returns null.
 * Incoming notes with STATUS_NEW drive the unread queries: getUnreadNotes also requires isNotified
 * to be false and groups results by room, while getUnreadNotesCount ignores the notified flag.
 * localStatus, isNotified and isDelivered change only through setters, and of the update queries
 * only updateStatus writes isNotified back.
 */
package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "notes")
public class Note implements Comparable<Note> {

    public static final String FIELD_NOTE_DATE = "date";
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_IS_INCOMING = "incoming";
    public static final String FIELD_SERVER_STATUS = "status";
    public static final String FIELD_LOCAL_STATUS = "local_status";
    public static final String FIELD_ROOM_ID = "room_id";
    public static final String FIELD_IS_NOTIFIED = "is_notified";
    public static final String FIELD_IS_DELIVERED = "is_delivered";

    public static final int STATUS_NEW = 0;
    public static final int STATUS_WAS_READ = 1;

    public static final int LOCAL_STATUS_NEW = 0;
    public static final int LOCAL_STATUS_SENT = 1;

    /**
     * The JSON id key is "_id", while the column it is stored in is "id".
     */
    public static final String JSON_KEY_ID = "_id";

    // DateTime format for saving date to db
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @DatabaseField(canBeNull = true, columnName = FIELD_NOTE_DATE, dataType = DataType.DATE_TIME,
            format = DATE_TIME_FORMAT)
    private DateTime noteDate;

    /**
     * serverId is the primary key, so createIfNotExists and delete find the row by this string.
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false, id = true)
    private String serverId;

    @DatabaseField(columnName = FIELD_TEXT, canBeNull = true)
    private String text;

    /**
     * There is no foreignAutoCreate, unlike City.country, so creating a note writes only the
     * room's id and never inserts the room.
     */
    @DatabaseField(columnName = FIELD_ROOM_ID, canBeNull = false, foreign = true,
            foreignAutoRefresh = true)
    private Room room;

    @DatabaseField(columnName = FIELD_IS_INCOMING, canBeNull = true)
    private boolean isIncoming;

    /**
     * Holds STATUS_NEW or STATUS_WAS_READ; fromJson uses 0, which is STATUS_NEW, when "status" is
     * absent.
     */
    @DatabaseField(columnName = FIELD_SERVER_STATUS, defaultValue = "0")
    private int serverStatus;

    /**
     * Uses the LOCAL_STATUS_* constants; the column default of -1 matches neither of them.
     */
    @DatabaseField(columnName = FIELD_LOCAL_STATUS, defaultValue = "-1")
    private int localStatus;

    @DatabaseField(columnName = FIELD_IS_NOTIFIED, defaultValue = "false")
    private boolean isNotified;

    @DatabaseField(columnName = FIELD_IS_DELIVERED, defaultValue = "false")
    private boolean isDelivered;

    public Note() {
    }

    /**
     * text must not be null. Each apostrophe becomes a backquote, so "it's" is stored as "it`s".
     */
    public Note(final String serverId, final String text, final DateTime noteDate,
                final boolean isIncoming, final int status, final Room room) {

        this.serverId = serverId;
        this.text = text.replace("'", "`");
        this.noteDate = noteDate;
        this.isIncoming = isIncoming;
        this.serverStatus = status;
        this.room = room;
    }

    /**
     * Takes the incoming flag from the required "incoming" key.
     */
    public static Note fromJson(final JSONObject jsonObject,
                                final Room room) throws JSONException {
        return fromJson(jsonObject, room, jsonObject.getBoolean("incoming"));
    }

    /**
     * "_id", "text" and "date" are required. date is epoch milliseconds and becomes an instant
     * shown in the device's default time zone.
     */
    public static Note fromJson(final JSONObject jsonObject, final Room room, boolean isIncoming)
            throws JSONException {
        final String serverId = jsonObject.getString(JSON_KEY_ID);
        final String text = jsonObject.getString("text");
        final long date = jsonObject.getLong("date");
        final int status = jsonObject.optInt("status");

        DateTime noteDate = new DateTime(date, DateTimeZone.forTimeZone(TimeZone.getDefault()));

        return new Note(serverId, text, noteDate, isIncoming, status, room);
    }

    /**
     * Returns null when no note has this id and also when the query fails, so callers cannot tell
     * the two apart.
     */
    public static Note getByServerId(
            final DBHelper dbHelper, final String serverId) {
        final Dao<Note, Integer> noteDao = dbHelper.getNoteDao();

        Note result = null;
        try {
            PreparedQuery<Note> preparedQuery = noteDao.queryBuilder().where()
                    .eq(FIELD_SERVER_ID, serverId).prepare();
            result = noteDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks by server id only, with one query.
     */
    public static boolean isExists(
            final DBHelper dbHelper, final Note note) {

        Note result = Note.getByServerId(dbHelper, note.getServerId());
        return (result != null);
    }

    public String getServerId() {
        return serverId;
    }

    public String getText() {
        return text;
    }

    public DateTime getNoteDate() {
        return noteDate;
    }

    /**
     * Day plus full month name in the default locale, or "" when there is no date.
     */
    public String getNoteDateFormatted() {
        return (noteDate == null) ? "" : noteDate.toString("dd MMMM");
    }

    /**
     * 24-hour time, or "" when there is no date.
     */
    public String getNoteTimeFormatted() {
        return (noteDate == null) ? "" : noteDate.toString("HH:mm");
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIsIncoming(final boolean value) {
        isIncoming = value;
    }

    public int getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(final int status) {
        this.serverStatus = status;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(final int localStatus) {
        this.localStatus = localStatus;
    }

    public boolean isNotified() {
        return isNotified;
    }

    public void setIsNotified(final boolean value) {
        isNotified = value;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setIsDelivered(final boolean value) {
        isDelivered = value;
    }

    public Room getRoom() {
        return room;
    }

    /**
     * Sorting by room id ascending keeps the notes of each room next to one another. Returns an
     * empty list on error.
     */
    public static List<Note> getUnreadNotes(final DBHelper dbHelper) {
        List<Note> result = new LinkedList<Note>();
        final Dao<Note, Integer> noteDao = dbHelper.getNoteDao();
        try {
            PreparedQuery<Note> preparedQuery = noteDao.queryBuilder()
                    .orderBy(FIELD_ROOM_ID, true).where()
                    .eq(FIELD_IS_INCOMING, true).and().eq(FIELD_SERVER_STATUS, STATUS_NEW)
                    .and().eq(FIELD_IS_NOTIFIED, false).prepare();
            result = noteDao.query(preparedQuery);
        } catch (SQLException e) {
            NLog.e(Note.class, e);
        }
        return result;
    }

    /**
     * Unlike getUnreadNotes this does not filter on is_notified, so the count can exceed that
     * list's size.
     */
    public static long getUnreadNotesCount(final DBHelper dbHelper) {
        long result = 0;
        final Dao<Note, Integer> noteDao = dbHelper.getNoteDao();
        try {
            result = noteDao.queryBuilder().where()
                    .eq(FIELD_IS_INCOMING, true).and().eq(FIELD_SERVER_STATUS, STATUS_NEW)
                    .countOf();
        } catch (SQLException e) {
            NLog.e(Note.class, e);
        }

        return result;
    }

    /**
     * update returns null both when no row matched and when it caught an SQLException; either way
     * create is tried next.
     */
    public static Note createOrUpdate(
            final DBHelper dbHelper, final Note note) {
        Note result = Note.update(dbHelper, note);
        if (result == null) {
            result = Note.create(dbHelper, note);
        }
        return result;
    }

    /**
     * If a row with the same server id already exists, createIfNotExists returns that stored row
     * unchanged. Returns null on failure.
     */
    public static Note create(
            final DBHelper dbHelper, final Note note) {
        final Dao<Note, Integer> noteDao = dbHelper.getNoteDao();

        Note result = null;
        try {
            result = noteDao.createIfNotExists(note);
        } catch (SQLException e) {
            NLog.e(Note.class, e);
        }

        return result;
    }

    /**
     * Changes only text and server status. Date, room, incoming and the local flags keep their
     * stored values. Returns the reread row, or null when no row matched or the update failed.
     */
    public static Note update(
            final DBHelper dbHelper, final Note note) {
        final UpdateBuilder<Note, Integer> updateBuilder = dbHelper
                .getNoteDao().updateBuilder();

        try {
            updateBuilder.where().eq(FIELD_SERVER_ID, note.getServerId());
            updateBuilder.updateColumnValue(FIELD_TEXT, note.getText());
            updateBuilder.updateColumnValue(FIELD_SERVER_STATUS, note.getServerStatus());

            if (updateBuilder.update() == 1) {
                return Note.getByServerId(dbHelper, note.getServerId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes by primary key and returns the rows removed, 0 on error.
     */
    public static int delete(final DBHelper dbHelper, final Note note) {
        final Dao<Note, Integer> noteDao = dbHelper.getNoteDao();

        int result = 0;
        try {
            result = noteDao.delete(note);
        } catch (SQLException e) {
            NLog.e(Note.class, "SQLException", e);
        }

        return result;
    }

    /**
     * Writes server status and isNotified together, so one call both marks a note read and records
     * that it was notified. Returns the reread row, or null when no row matched.
     */
    public static Note updateStatus(
            final DBHelper dbHelper, final Note note) {
        final UpdateBuilder<Note, Integer> updateBuilder = dbHelper
                .getNoteDao().updateBuilder();

        try {
            updateBuilder.where().eq(FIELD_SERVER_ID, note.getServerId());
            updateBuilder.updateColumnValue(FIELD_SERVER_STATUS, note.getServerStatus());
            updateBuilder.updateColumnValue(FIELD_IS_NOTIFIED, note.isNotified());

            if (updateBuilder.update() == 1) {
                return Note.getByServerId(dbHelper, note.getServerId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Orders server ids as strings, not by date or number, so "10" sorts before "9".
     */
    @Override
    public int compareTo(final Note another) {
        return this.getServerId().compareTo(another.getServerId());
    }
}
