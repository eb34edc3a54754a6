/*
 * Maps photo albums between server JSON, the local "albums" table and the albums REST endpoint.
 * The static JSON parsers build Album objects; the static DB helpers read and write them through
 * the DBHelper's album DAO, logging SQL errors and returning empty, null or 0 instead of throwing.
 * deleteFromServer and putTitle first call the server, and only on a matching success status
 * change the local table and then call the listener. Instances hold the row fields and build a
 * cover URL from the cover file name, or from the first loaded photo when there is none.
 */
package kz.obrilia.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.net.HttpURLConnection;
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "albums")
public class Album extends BaseObject implements Serializable{
    /**
     * Base of cover URLs, read from the "obrilia.image.host" system property, with a fixed
     * fallback when the property is unset.
     */
    private static final String IMAGE_HOST = System.getProperty("obrilia.image.host", "http://img.app.example");

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_FOLDER = "folder";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_TOTAL_PHOTOS = "total_photos";
    public static final String FIELD_COVER_SRC = "cover_url";

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @DatabaseField(canBeNull = true, columnName = FIELD_TITLE)
    private String title;

    /**
     * Unique, so lookups and updates keyed by serverId match at most one row.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_SERVER_ID, unique = true)
    private long serverId;

    @DatabaseField(canBeNull = false, columnName = FIELD_FOLDER)
    private String folder;

    @DatabaseField(canBeNull = true, columnName = FIELD_CREATED_AT, dataType = DataType.DATE_TIME,
                    format = DATE_TIME_FORMAT)
    private DateTime createdAt;

    /**
     * Photo rows linked to this album are loaded lazily by ORMLite; the initial empty list only
     * serves albums built in code.
     */
    @ForeignCollectionField(eager = false)
    private Collection<Photo> photos = new ArrayList<>();

    @DatabaseField(columnName = FIELD_TOTAL_PHOTOS)
    private int totalPhotos;

    @DatabaseField(columnName = FIELD_COVER_SRC)
    private String coverSrc;

    public Album() {
    }

    public Album(long serverId, String title, String folder, DateTime createdAt, int totalPhotos, String cover) {
        this.serverId = serverId;
        this.title = title;
        this.folder = folder;
        this.createdAt = createdAt;
        this.totalPhotos = totalPhotos;
        this.coverSrc = cover;
    }

    /**
     * created_at is read as seconds and multiplied by 1000, so 1700 becomes 1700000 ms; a missing
     * value gives 0, the epoch, in the device's default zone. A JSON null cover arrives from
     * getString as the text "null" and is stored as an empty string, so getCoverUrl falls back to
     * the photos. Missing id, title, folder, cover or total_photos throws JSONException.
     */
    public static Album fromJson(JSONObject jsonObject) throws JSONException {
        String coverSrc = jsonObject.getString(FIELD_COVER_SRC);

        // created_at comes in seconds
        return new Album(
                jsonObject.getLong(FIELD_SERVER_ID),
                jsonObject.getString(FIELD_TITLE),
                jsonObject.getString(FIELD_FOLDER),
                new DateTime(jsonObject.optLong(FIELD_CREATED_AT, 0) * 1000,
                        DateTimeZone.forTimeZone(TimeZone.getDefault())),
                jsonObject.getInt(FIELD_TOTAL_PHOTOS),
                coverSrc.equals("null") ? "" : coverSrc);
    }

    /**
     * Keeps the array order; one bad element aborts the whole parse with JSONException, so no
     * partial list is returned.
     */
    public static List<Album> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<Album> result = new LinkedList<>();
        JSONObject d;
        for (int i = 0; i < jsonArray.length(); i++) {
            d = jsonArray.getJSONObject(i);
            result.add(Album.fromJson(d));
        }

        return result;
    }

    /**
     * Returns an empty list when the query fails.
     */
    public static List<Album> getAll(DBHelper helper) {
        List<Album> result = new LinkedList<>();
        Dao<Album, Integer> dao = helper.getAlbumDao();
        try {
            result = dao.queryForAll();
        } catch (SQLException e) {
            NLog.e(Album.class, e);
        }

        return result;
    }

    /**
     * Returns null when no row has this server id or the query fails.
     */
    public static Album getByServerId(DBHelper helper, long serverId) {
        Album album = null;
        Dao<Album, Integer> dao = helper.getAlbumDao();
        try {
            PreparedQuery<Album> query = dao.queryBuilder()
                    .where()
                    .eq(Album.FIELD_SERVER_ID, serverId)
                    .prepare();
            album = dao.queryForFirst(query);
        } catch (SQLException e) {
            NLog.e(Album.class, e);
        }
        return album;
    }

    /**
     * Returns the number of rows inserted, or 0 when the insert fails.
     */
    public static int create(DBHelper helper, Album album) {
        int result = 0;
        Dao<Album, Integer> dao = helper.getAlbumDao();
        try {
            result = dao.create(album);
        } catch (SQLException e) {
            NLog.e(Album.class, e);
        }
        return result;
    }

    /**
     * Matches on serverId rather than the local _id, so an album parsed from JSON, which has no
     * local id, can update its stored row. Only title, cover and total photos are written; folder
     * and created_at keep their stored values. Returns the changed row count, 0 on failure.
     */
    public static int update(DBHelper helper, Album album) {
        int result = 0;
        UpdateBuilder<Album, Integer> b = helper.getAlbumDao().updateBuilder();
        try {
            b.where().eq(FIELD_SERVER_ID, album.getServerId());
            b.updateColumnValue(FIELD_TITLE, album.getTitle());
            b.updateColumnValue(FIELD_COVER_SRC, album.coverSrc);
            b.updateColumnValue(FIELD_TOTAL_PHOTOS, album.getTotalPhotos());
            result = b.update();
        } catch (SQLException e) {
            NLog.e(Album.class, e);
        }

        return result;
    }

    /**
     * Matches on the local _id and removes the album's photos before the album row. If any step
     * throws SQLException the later steps are skipped and 0 is returned.
     */
    public static int delete(DBHelper helper, Album album) {
        int result = 0;
        DeleteBuilder<Album, Integer> b = helper.getAlbumDao().deleteBuilder();
        try {
            b.where().eq(FIELD_ID, album.getId());
            Photo.deleteByAlbum(helper, album);
            result = b.delete();
        } catch (SQLException e) {
            NLog.e(Album.class, e);
        }

        return result;
    }

    /**
     * The URL is the api_albums string, a slash and the server id, so a base ending in "/albums"
     * with id 42 gives ".../albums/42".
     */
    public static void deleteFromServer(
            final Context context,
            final DBHelper helper,
            final Album album,
            final DeleteAlbumListener listener
    ) {
        final String url = String.format("%s/%d", context.getString(R.string.api_albums),
                album.getServerId());
        TotalStepRestClient.delete(context, url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 204 counts as success, and onFinish fires only when exactly one local row
                // was deleted; any other success status or row count calls neither listener
                // method.
                if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (delete(helper, album) == 1) {
                        listener.onFinish(album);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onError(statusCode, error);
            }
        });
    }

    public static void putTitle(
            final Context context,
            final DBHelper helper,
            final Album album,
            String newTitle,
            final UpdateAlbumListener listener
    ) {
        // Same URL scheme as deleteFromServer; the new title is trimmed before it is sent.
        final String url = String.format("%s/%d", context.getString(R.string.api_albums),
                album.getServerId());
        RequestParams params = new RequestParams();
        params.put(FIELD_TITLE, newTitle.trim());
        TotalStepRestClient.put(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 is handled. The stored row is updated from the server's copy keyed by
                // its serverId, while the passed-in album only receives the new title. A JSON
                // error is printed and passed to onError.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String json = new String(responseBody);
                    try {
                        JSONObject responseObj = new JSONObject(json);
                        Album newAlbum = fromJson(responseObj);
                        if (update(helper, newAlbum) == 1) {
                            album.setTitle(newAlbum.getTitle());
                            listener.onFinish(album);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(statusCode, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onError(statusCode, error);
            }
        });
    }

    public long getServerId() {
        return serverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFolder() {
        return folder;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns a copy, so changes to the returned list do not touch the album's collection.
     */
    public List<Photo> getPhotos() {
        return new ArrayList<>(photos);
    }

    public int getTotalPhotos() {
        return totalPhotos;
    }

    public void setTotalPhotos(int totalPhotos) {
        this.totalPhotos = totalPhotos;
    }

    /**
     * Replaces the collection that getCoverUrl falls back to when there is no cover file name.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    /**
     * A non-empty cover name wins: with folder "abc" and cover "c.jpg" the result is the image
     * host followed by "/uploads/albums/abc/c.jpg". Otherwise the first photo's URL is used, and
     * with no photos the result is null.
     */
    public String getCoverUrl() {
        String src;
        if (!TextUtils.isEmpty(coverSrc)) {
            src = String.format("%s/uploads/albums/%s/%s",
                    IMAGE_HOST,
                    folder,
                    coverSrc);
        } else if (this.photos != null && this.photos.size() != 0){
            Photo cover = this.photos.iterator().next();
            src = cover.getUrl();
        } else {
            src = null;
        }
        return src;
    }

    public String getCoverSrc() {
        return this.coverSrc;
    }

    public void setCoverSrc(String coverSrc) {
        this.coverSrc = coverSrc;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * onError receives the HTTP status and the failure's throwable.
     */
    public interface DeleteAlbumListener {
        void onFinish(Album album);
        void onError(int statusCode, Throwable error);
    }

    /**
     * onError receives the HTTP status with either the request's throwable or the JSONException
     * from parsing the reply.
     */
    public interface UpdateAlbumListener {
        void onFinish(Album album);
        void onError(int statusCode, Throwable error);
    }
}
