/*
 * Maps a wall post to the ORMLite table "wallItems" and builds posts from server JSON. Posts form
 * a tree through a nullable parent reference: top-level posts have no parent, and replies point to
 * their parent and appear in its lazily loaded children. The static helpers wrap the DAO from
 * DBHelper and log any SQLException instead of throwing, so failures come back as null, 0 or the
 * initial empty list. fetchWallItem downloads one post, stores or refreshes its writer Person in
 * the database, and hands the post, which is not saved, to a listener.
 */
package kz.obrilia.app.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import kz.obrilia.app.R;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "wallItems")
public class WallItem extends BaseObject implements Serializable, Comparable<WallItem> {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String JSON_KEY_WRITER_PROFILE = "profile";
    public static final String JSON_KEY_WRITER_PROFILE_ID = "writer_profile_id";
    public static final String JSON_KEY_PARENT_ID = "wall_item_parent_id";

    public static final String FIELD_TEXT = "text";
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_WALL_OWNER_PROFILE_ID = "wall_owner_profile_id";
    public static final String FIELD_PARENT_ID = "parent_id";
    public static final String FIELD_REPLIES_COUNT = "replies_count";
    public static final String FIELD_CREATION_DATE = "creation_date";

    /**
     * The server's id is stored in column "id" and kept unique, so getByServerId finds at most one
     * row. This field is separate from the id returned by getId.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_SERVER_ID, unique = true)
    private long serverId;

    @DatabaseField(canBeNull = true, columnName = FIELD_TEXT)
    private String text;

    /**
     * The date is stored as text in DATE_TIME_FORMAT, so only whole seconds survive a database
     * round trip.
     */
    @DatabaseField(canBeNull = true, columnName = FIELD_CREATION_DATE, dataType = DataType.DATE_TIME, format = DATE_TIME_FORMAT)
    private DateTime creationDate;

    /**
     * With auto-create, saving a post also inserts a writer Person that has no row yet; with
     * auto-refresh, loading a post loads the full Person.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Person writerPerson;
    @DatabaseField(canBeNull = false, columnName = FIELD_WALL_OWNER_PROFILE_ID)
    private long wallOwnerProfileId;

    /**
     * A null parent marks a top-level post; getAll returns only these.
     */
    @DatabaseField(columnName = FIELD_PARENT_ID, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private WallItem parentWallItem;

    private int repliesCount;

    /**
     * This collection is lazy, so rows are read from the database only when it is iterated, for
     * example by the copy made in getChildren.
     */
    @ForeignCollectionField(eager = false)
    private Collection<WallItem> children = new ArrayList<WallItem>();

    public WallItem() {
    }

    private WallItem(long serverId, String text, DateTime creationDate, long wallOwnerProfileId, int repliesCount) throws JSONException {
        this.serverId = serverId;
        this.text = text;
        this.creationDate = creationDate;
        this.wallOwnerProfileId = wallOwnerProfileId;
        this.repliesCount = repliesCount;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static WallItem fromJson(JSONObject jsonObject) throws JSONException {
        // creation date arrives as seconds since the epoch
        return new WallItem(jsonObject.getLong(FIELD_SERVER_ID),
                jsonObject.getString(FIELD_TEXT),
                new DateTime(jsonObject.getLong(FIELD_CREATION_DATE) * 1000, DateTimeZone.forTimeZone(TimeZone.getDefault())),
                jsonObject.getLong(FIELD_WALL_OWNER_PROFILE_ID),
                jsonObject.optInt(FIELD_REPLIES_COUNT));
    }

    /**
     * Builds a post that has only its text, used for partial JSON: the server id is -1, the date
     * is null and the owner id is 0 when absent. getCreationDateFormatted must not be called on
     * such a post, because it needs a non-null date.
     */
    public static WallItem fromJsonParticle(JSONObject jsonObject) throws JSONException {
        return new WallItem(-1,
                jsonObject.getString(FIELD_TEXT),
                null,
                jsonObject.optLong(FIELD_WALL_OWNER_PROFILE_ID),
                0);
    }

    public long getId() {
        return id;
    }

    public long getServerId() {
        return serverId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public String getCreationDateFormatted() {
        // The pattern gives the day, the full month name in the default locale, then 24-hour time,
        // for example "05 March 14:07".
        return creationDate.toString("dd MMMM HH:mm");
    }

    public long getWallOwnerProfileId() {
        return wallOwnerProfileId;
    }

    public WallItem getParentWallItem() {
        return parentWallItem;
    }

    public void setParentWallItem(WallItem parentWallItem) {
        this.parentWallItem = parentWallItem;
    }

    public ArrayList<WallItem> getChildren() {
        // Returns a copy, so adding or removing entries does not change the lazy collection behind
        // it.
        return new ArrayList<WallItem>(children);
    }

    public Person getWriterPerson() {
        return writerPerson;
    }

    public void setWriterPerson(Person writerPerson) {
        this.writerPerson = writerPerson;
    }

    public void setRepliesCount(int repliesCount) {
        this.repliesCount = repliesCount;
    }

    public int getRepliesCount() {
        return repliesCount;
    }

    public static List<WallItem> getAll(final DBHelper dbHelper) {
        List<WallItem> result = new LinkedList<WallItem>();
        Dao<WallItem, Integer> wallItemDao = dbHelper.getWallItemDao();
        try {
            // Newest first by server id, and replies are excluded by the parent_id IS NULL filter.
            // On SQLException the initial empty list is returned.
            result = wallItemDao.queryBuilder().orderBy(FIELD_SERVER_ID, false).where().isNull(FIELD_PARENT_ID).query();
        } catch (SQLException e) {
            NLog.e(WallItem.class, e);
        }

        return result;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Parses each element with fromJson, in array order. It only builds the list and does not
     * write to the database. An element that is not an object, or that lacks a required key, stops
     * the loop with JSONException.
     */
    public List<WallItem> fromJsonArray(JSONArray jsonArray) throws JSONException, SQLException {
        List<WallItem> result = new LinkedList<WallItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            WallItem wallItem = WallItem.fromJson(jsonObject);
            result.add(wallItem);
        }
        return result;
    }

    public static WallItem getByServerId(final DBHelper dbHelper, final long serverId) {
        Dao<WallItem, Integer> wallItemDao = dbHelper.getWallItemDao();
        WallItem wallItem = null;
        try {
            PreparedQuery<WallItem> preparedQuery = wallItemDao.queryBuilder()
                    .where()
                    .eq(FIELD_SERVER_ID, serverId)
                    .prepare();
            // queryForFirst yields null when no row matches; a SQLException also leaves the result
            // null, so callers cannot tell the two cases apart.
            wallItem = wallItemDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(WallItem.class, e);
        }
        return wallItem;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int create(final DBHelper dbHelper, final WallItem wallItem) {
        Dao<WallItem, Integer> d = dbHelper.getWallItemDao();
        int status = 0;
        try {
            // The DAO returns the number of rows changed, so 0 means either nothing was written or
            // the write failed and was logged.
            status = d.create(wallItem);
        } catch (SQLException e) {
            NLog.e(WallItem.class, e);
        }
        return status;
    }

    public static int update(final DBHelper dbHelper, final WallItem wallItem) {
        Dao<WallItem, Integer> d = dbHelper.getWallItemDao();
        int status = 0;
        try {
            status = d.update(wallItem);
        } catch (SQLException e) {
            NLog.e(WallItem.class, e);
        }
        return status;
    }

    public static int delete(final DBHelper dbHelper, final WallItem wallItem) {
        Dao<WallItem, Integer> d = dbHelper.getWallItemDao();
        int status = 0;
        try {
            status = d.delete(wallItem);
        } catch (SQLException e) {
            NLog.e(WallItem.class, e);
        }
        return status;
    }

    public static Dao.CreateOrUpdateStatus createOrUpdate(final DBHelper dbHelper, final WallItem wallItem) {
        Dao<WallItem, Integer> d = dbHelper.getWallItemDao();
        Dao.CreateOrUpdateStatus status = null;
        try {
            // The result is null only when the DAO throws.
            status = d.createOrUpdate(wallItem);
        } catch (SQLException e) {
            NLog.e(WallItem.class, e);
        }
        return status;
    }

    /**
     * onStart is called on the calling thread before the request is sent; onFinish or onError
     * follow from the HTTP callback.
     */
    public interface WallItemLoadListener {
        void onStart();
        void onFinish(WallItem wallItem);
        void onError(int statusCode, Throwable error);
    }

    public static void fetchWallItem(final Context context, final DBHelper dbHelper,
                                    final long serverId,  final WallItemLoadListener listener) {

        // For serverId 42 the URL is the configured wall endpoint followed by
        // "/42?expand=profile", which asks the server to embed the writer profile that the parser
        // reads below.
        final String url = String.format("%s/%d?expand=profile", context.getString(R.string.api_wall_of_person), serverId);
        listener.onStart();
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // A success callback with any status other than 200 calls neither onFinish nor
                // onError.
                if (statusCode == HttpStatus.SC_OK) {
                    // The bytes are decoded with the platform default charset.
                    String response = new String(responseBytes);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        WallItem wallItem = WallItem.fromJson(jsonObject);

                        JSONObject writerProfile = jsonObject.getJSONObject(WallItem.JSON_KEY_WRITER_PROFILE);
                        // An existing local Person is reused, and a new one is built from the
                        // embedded profile only when none is found. Either way it goes through
                        // createOrUpdate, and the returned object becomes the post's writer.
                        Person writerPerson = Person.getByServerId(dbHelper, writerProfile.getLong("id"));
                        if (writerPerson == null) {
                            writerPerson = Person.fromJsonObjectDetailed(writerProfile);
                        }
                        writerPerson = Person.createOrUpdate(dbHelper, writerPerson);

                        wallItem.setWriterPerson(writerPerson);
                        listener.onFinish(wallItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse errors are reported with status code 0, which tells them apart
                        // from HTTP failures that carry a real status.
                        listener.onError(0, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                listener.onError(statusCode, error);
            }
        });
    }

    @Override
    public int compareTo(WallItem another) {
        // Orders posts by ascending server id; Long.compare avoids the overflow that subtracting
        // two longs could cause. Posts built by fromJsonParticle all have -1 and compare as equal.
        return Long.compare(this.getServerId(), another.getServerId());
    }
}
