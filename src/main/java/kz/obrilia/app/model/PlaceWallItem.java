/*
 * Represents one post on a place's wall, stored locally through ORMLite and exchanged with the
 * server as JSON. fromJson turns a server object into an item that has no writer or parent set.
 * The static post, put and delete methods send a REST request through TotalStepRestClient. On
 * success, post and put rebuild the item from the response, look up its writer by server id in the
 * local database and pass it to the caller's PostWallItemInterface. A reply links to its parent
 * through the foreign parent column, and the children collection is the reverse side of that link.
 */
package kz.obrilia.app.model;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import kz.obrilia.app.R;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "placeWallItems")
public class PlaceWallItem extends BaseObject implements Serializable, Comparable<PlaceWallItem> {
    /**
     * Pattern ORMLite uses to store creationDate as text in the creation_date column.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String FIELD_TEXT                 = "text";
    public static final String FIELD_SERVER_ID            = "id";
    public static final String FIELD_CREATION_DATE        = "creation_date";
    public static final String FIELD_WALL_OWNER_PROFILE_ID = "wall_owner_place_id";
    public static final String FIELD_PARENT_ID            = "parent_id";
    public static final String FIELD_REPLIES_COUNT        = "replies_count";
    public static final String JSON_KEY_WRITER_PROFILE_ID = "writer_profile_id";
    public static final String JSON_KEY_PARENT_ID         = "wall_item_parent_id";
    public static final String JSON_KEY_WRITER_PROFILE    = "profile";

    @DatabaseField(canBeNull = false, columnName = FIELD_SERVER_ID, unique = true)
    private long serverId;

    @DatabaseField(canBeNull = true, columnName = FIELD_TEXT)
    private String text;

    @DatabaseField(canBeNull = true, columnName = FIELD_CREATION_DATE, dataType = DataType.DATE_TIME, format = DATE_TIME_FORMAT)
    private DateTime creationDate;

    @DatabaseField(canBeNull = false, columnName = FIELD_WALL_OWNER_PROFILE_ID)
    private long ownerProfileId;

    /**
     * Points to the item this one replies to. foreignAutoRefresh loads the parent when this item
     * is read, and foreignAutoCreate inserts a parent that has no id yet when this item is
     * created.
     */
    @DatabaseField(columnName = FIELD_PARENT_ID, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private PlaceWallItem parentWallItem;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Person writerPerson;

    /**
     * Lazy ORMLite collection of the items whose parent column points here; it is read from the
     * database when iterated.
     */
    @ForeignCollectionField(eager = false)
    private Collection<PlaceWallItem> children = new ArrayList<PlaceWallItem>();

    /**
     * Has no DatabaseField annotation, so ORMLite does not store it; it only holds the count
     * parsed by fromJson or set by the caller.
     */
    private int repliesCount;

    /**
     * Callback shared by post, put and delete. onFinish receives the item rebuilt from the
     * response, or null after a delete; onError receives a message built from the failed response.
     */
    public interface PostWallItemInterface {
        public void onFinish(PlaceWallItem wallItem);
        public void onError(String errorMessage);
    }

    public PlaceWallItem() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    /**
     * Leaves parentWallItem and writerPerson unset, so callers must attach them afterwards.
     */
    private PlaceWallItem(long serverId,
                           String text,
                           DateTime creationDate,
                           long ownerProfileId,
                           int repliesCount) throws JSONException {

        this.serverId = serverId;
        this.text = text;
        this.creationDate = creationDate;
        this.ownerProfileId = ownerProfileId;
        this.repliesCount = repliesCount;
    }

    /**
     * The id, text, creation date and owner id keys are required, so a missing one throws
     * JSONException; a missing replies_count becomes 0. The server date is in seconds and is
     * multiplied by 1000 to get Joda's milliseconds (90 becomes 90000), then placed in the
     * device's default time zone.
     */
    public static PlaceWallItem fromJson(JSONObject object) throws JSONException {
        return new PlaceWallItem
                (
                        object.getLong(FIELD_SERVER_ID),
                        object.getString(FIELD_TEXT),
                        new DateTime(object.getLong(FIELD_CREATION_DATE) * 1000, DateTimeZone.forTimeZone(TimeZone.getDefault())),
                        object.getLong(FIELD_WALL_OWNER_PROFILE_ID),
                        object.optInt(FIELD_REPLIES_COUNT)
                );
    }

    @Override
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

    /**
     * Formats the day as two digits, the month as its full name in the default locale, and the
     * time on a 24-hour clock. The column allows null, and a null creationDate throws
     * NullPointerException here.
     */
    public String getCreationDateFormatted() {
        return creationDate.toString("dd MMMM HH:mm");
    }

    public long getOwnerProfileId() {
        return ownerProfileId;
    }

    public PlaceWallItem getParentWallItem() {
        return parentWallItem;
    }

    public void setParentWallItem(PlaceWallItem wallItem) {
        this.parentWallItem = wallItem;
    }

    /**
     * Copying the lazy collection runs its database read, and callers can change the returned list
     * without touching the ORMLite collection.
     */
    public ArrayList<PlaceWallItem> getChildren() {
        return new ArrayList<>(children);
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

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Parses the elements in array order through fromJson and writes nothing to the database. An
     * empty array gives an empty list, and one malformed element aborts the whole call with
     * JSONException.
     */
    public List<PlaceWallItem> fromJsonArray(JSONArray values) throws JSONException, SQLException {
        List<PlaceWallItem> result = new LinkedList<>();
        for(int i = 0; i < values.length(); i++) {
            JSONObject object = values.getJSONObject(i);
            PlaceWallItem placeWallItem = PlaceWallItem.fromJson(object);
            result.add(placeWallItem);
        }
        return result;
    }

    /**
     * A null place or writerPerson throws NullPointerException before any request is sent. The
     * owner parameter is the place's server id, and the parent id is always sent as 0.
     */
    public static void post(final Context context, final DBHelper dbHelper, String text, Place place, Person writerPerson, final PostWallItemInterface listener) {
        if (place == null) throw new NullPointerException("Place can't be null");
        if (writerPerson == null) throw new NullPointerException("WriterPerson can't be null");

        RequestParams parameters = new RequestParams();
        parameters.add(PlaceWallItem.FIELD_TEXT, text);
        parameters.add(PlaceWallItem.JSON_KEY_PARENT_ID, String.valueOf(0));
        parameters.add(PlaceWallItem.FIELD_WALL_OWNER_PROFILE_ID, String.valueOf(place.getServerId()));


        TotalStepRestClient.post(context.getString(R.string.api_wall_of_place), parameters, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 201 is handled as a created item, and any other success status
                // produces no listener call. The writer is taken from the local Person table using
                // the response's writer_profile_id, not from the writerPerson argument.
                if (statusCode == 201) try {
                    JSONObject responseObject = new JSONObject(new String(responseBody));
                    PlaceWallItem newWallItem = PlaceWallItem.fromJson(responseObject);

                    Person writerPerson = Person.getByServerId(dbHelper, responseObject.getLong(JSON_KEY_WRITER_PROFILE_ID));
                    newWallItem.setWriterPerson(writerPerson);

                    listener.onFinish(newWallItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Status 0 means no HTTP response arrived and is shown as the no-connection
                // string. Any other status yields text such as "Status code: 500, " followed by
                // the error's message.
                String message = String.format("Status code: %s, %s", statusCode, error.getMessage());
                switch (statusCode) {
                    case 0:
                        message = context.getString(R.string.no_internet_connection);
                        break;
                }
                listener.onError(message);

            }
        });

    }

    /**
     * Targets the item's own URL, which is the wall endpoint followed by "/42" for server id 42,
     * and sends only the new text. A null wallItem throws before any request is sent.
     */
    public static void put(final Context context, final DBHelper dbHelper, String text, PlaceWallItem wallItem, final PostWallItemInterface listener) {
        if (wallItem == null) throw new NullPointerException("WallItem can't be null");

        RequestParams parameters = new RequestParams();
        parameters.add(PlaceWallItem.FIELD_TEXT, text);

        String url = String.format("%s/%s", context.getString(R.string.api_wall_of_place), wallItem.getServerId());
        TotalStepRestClient.put(url, parameters, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 counts as a successful edit. The caller gets a new object
                // rebuilt from the response, not the wallItem that was passed in.
                if (statusCode == 200) try {
                    JSONObject responseObject = new JSONObject(new String(responseBody));
                    PlaceWallItem newWallItem = PlaceWallItem.fromJson(responseObject);

                    Person writerPerson = Person.getByServerId(dbHelper, responseObject.getLong(JSON_KEY_WRITER_PROFILE_ID));
                    newWallItem.setWriterPerson(writerPerson);

                    listener.onFinish(newWallItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = String.format("Status code: %s, %s", statusCode, error.getMessage());
                switch (statusCode) {
                    case 0:
                        message = context.getString(R.string.no_internet_connection);
                        break;
                }
                listener.onError(message);

            }
        });

    }

    /**
     * Any success status calls onFinish(null), because there is no item to return; the local row
     * is not removed here.
     */
    public static void delete(final Context context, PlaceWallItem wallItem, final PostWallItemInterface listener) {
        String url = String.format("%s/%s", context.getString(R.string.api_wall_of_place), wallItem.getServerId());

        TotalStepRestClient.delete(context, url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                listener.onFinish(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = String.format("Status code: %s, %s", statusCode, error.getMessage());
                switch (statusCode) {
                    case 0:
                        message = context.getString(R.string.no_internet_connection);
                        break;
                }
                listener.onError(message);
            }
        });

    }

    @Override
    public int compareTo(PlaceWallItem another) {
        // Orders items by server id, ascending, so 5 comes before 12. Long.compare avoids the
        // overflow that subtracting two longs could cause.
        return Long.compare(this.getServerId(), another.getServerId());
    }
}
