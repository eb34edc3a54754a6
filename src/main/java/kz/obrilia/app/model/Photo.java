/*
 * Maps uploaded album photos to a local ORMLite table and keeps each owning Album's photo count
 * and cover image in step with inserts and deletes. Server JSON is turned into Photo objects by
 * fromJson and fromJsonArray. postPhotos uploads files and, on a 201 reply, parses the returned
 * array and stores each photo through create. The static DBHelper methods swallow SQLException
 * after logging it and return an empty list, 0 or null instead, so callers can't tell a failure
 * from an empty result. getUrl and getThumbUrl build image addresses from a configurable host, the
 * album folder and the stored file name.
 */
package kz.obrilia.app.model;

import android.content.Context;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.sql.SQLException;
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

@DatabaseTable(tableName = "photos")
public class Photo extends BaseObject implements Serializable {
    /**
     * Host prefix for image URLs, read from the obrilia.image.host system property with a built-in
     * default when the property is unset.
     */
    private static final String IMAGE_HOST = System.getProperty("obrilia.image.host", "http://img.photos.example");
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_SRC = "src";
    public static final String FIELD_ALBUM_ID = "album_id";
    public static final String FIELD_CREATED_AT = "created_at";

    /**
     * Identifier assigned by the server, distinct from the local row id in BaseObject; unique, so
     * update and getByServerId match on it.
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false)
    private long serverId;

    @DatabaseField(columnName = FIELD_TITLE, canBeNull = false)
    private String title;

    @DatabaseField(columnName = FIELD_SRC, canBeNull = false)
    private String src;

    @DatabaseField(columnName = FIELD_CREATED_AT,
            dataType = DataType.DATE_TIME,
            canBeNull = true,
            format = DATE_TIME_FORMAT)
    private DateTime createdAt;

    /**
     * Stored as the album's local id; foreignAutoRefresh loads the full Album whenever a Photo is
     * read, which getUrl, create and delete rely on.
     */
    @DatabaseField(columnName = FIELD_ALBUM_ID, canBeNull = false,
            foreign = true, foreignAutoRefresh = true)
    private Album album;


    public Photo() {
    }


    public Photo(long serverId, String title, String src, DateTime createdAt, Album album) {
        this.serverId = serverId;
        this.title = title;
        this.createdAt = createdAt;
        this.src = src;
        this.album = album;
    }


    /**
     * created_at is epoch seconds scaled to milliseconds, e.g. 1500 becomes 1,500,000 ms in the
     * device's default zone; a missing value falls back to 0, the epoch itself, never null.
     * Missing id, title or src throws JSONException.
     */
    public static Photo fromJson(JSONObject json, Album album) throws JSONException {
        return new Photo(
                json.getLong("id"),
                json.getString("title"),
                json.getString("src"),
                new DateTime(json.optLong("created_at", 0) * 1000,
                        DateTimeZone.forTimeZone(TimeZone.getDefault())),
                album);
    }


    /**
     * Returns the list from queryForAll, or an empty list if the query fails.
     */
    public static List<Photo> getAll(DBHelper helper) {
        List<Photo> result = new LinkedList<Photo>();
        Dao<Photo, Integer> photoDao = helper.getPhotoDao();
        try {
            result = photoDao.queryForAll();
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return result;
    }


    public static long getCount(DBHelper helper) {
        long result = 0;
        Dao<Photo, Integer> photoDao = helper.getPhotoDao();
        try {
            result = photoDao.countOf();
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return result;
    }


    /**
     * Returns the first row whose server id matches, or null when none matches or the query fails.
     */
    public static Photo getByServerId(DBHelper helper, long serverId) {
        Dao<Photo, Integer> photoDao = helper.getPhotoDao();
        Photo result = null;
        try {
            QueryBuilder<Photo, Integer> queryBuilder = photoDao.queryBuilder();
            Where<Photo, Integer> where = queryBuilder.where();
            where.eq(FIELD_SERVER_ID, serverId);
            PreparedQuery<Photo> preparedQuery = queryBuilder.prepare();
            result = photoDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return result;
    }


    /**
     * The album is updated before the photo row is written: its cover is set to this photo's src
     * only when it was empty, and its count goes up by one. If createIfNotExists then throws, the
     * album change has already been saved.
     */
    public static Photo create(DBHelper dbHelper, Photo photo) {
        Dao<Photo, Integer> photoDao = dbHelper.getPhotoDao();
        Photo result = null;
        try {
            Album album = photo.getAlbum();
            if (TextUtils.isEmpty(album.getCoverSrc())) {
                album.setCoverSrc(photo.getSrc());
            }
            album.setTotalPhotos(album.getTotalPhotos() + 1);
            Album.update(dbHelper, album);
            result = photoDao.createIfNotExists(photo);
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return result;
    }


    /**
     * Only the title column is written, on rows matched by server id; returns the number of rows
     * changed, 0 on error.
     */
    public static int update(DBHelper dbHelper, Photo photo) {
        Dao<Photo, Integer> photoDao = dbHelper.getPhotoDao();
        int result = 0;
        UpdateBuilder<Photo, Integer> updateBuilder = photoDao.updateBuilder();
        try {
            updateBuilder.where().eq(FIELD_SERVER_ID, photo.getServerId());
            updateBuilder.updateColumnValue(FIELD_TITLE, photo.getTitle());
            result = updateBuilder.update();
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return result;
    }


    /**
     * The row is deleted by local id, then the album is adjusted: with 3 photos and this one as
     * cover, the count drops to 2 and the cover becomes the src of the first photo getPhotos
     * returns; with 1 photo the count drops to 0 and the cover is cleared.
     */
    public static int delete(DBHelper dbHelper, Photo photo) {
        Dao<Photo, Integer> photoDao = dbHelper.getPhotoDao();
        DeleteBuilder<Photo, Integer> deleteBuilder = photoDao.deleteBuilder();
        try {
            deleteBuilder.where().eq(BaseColumns._ID, photo.getId());
            int result = deleteBuilder.delete();

            // Keep the album's photo count and cover in step with the removal
            Album album = photo.getAlbum();
            album.setTotalPhotos(album.getTotalPhotos() - 1);
            if (album.getCoverSrc().equals(photo.getSrc()) && album.getTotalPhotos() > 0) {
                Photo firstPhoto = album.getPhotos().get(0);
                album.setCoverSrc(firstPhoto.getSrc());
            } else if (album.getTotalPhotos() == 0) {
                album.setCoverSrc("");
            }
            Album.update(dbHelper, album);

            return result;
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return 0;
    }


    /**
     * Deletes by the album's local id, the value stored in the foreign column, and leaves the
     * album's count and cover untouched; returns rows deleted, 0 on error.
     */
    public static int deleteByAlbum(DBHelper dbHelper, Album album) {
        Dao<Photo, Integer> photoDao = dbHelper.getPhotoDao();
        DeleteBuilder<Photo, Integer> deleteBuilder = photoDao.deleteBuilder();
        try {
            deleteBuilder.where().eq(FIELD_ALBUM_ID, album.getId());
            return deleteBuilder.delete();
        } catch (SQLException e) {
            NLog.e(Photo.class, e);
        }
        return 0;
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


    public String getSrc() {
        return src;
    }


    /**
     * Without an album the stored src is returned as is; otherwise it is joined as
     * host/uploads/albums/folder/src, e.g. folder f and src a.jpg give
     * host/uploads/albums/f/a.jpg.
     */
    public String getUrl() {
        return album == null ? src : String.format("%s/uploads/albums/%s/%s", IMAGE_HOST, album.getFolder(), src);
    }


    /**
     * Same layout as getUrl with thumb_200_ prefixed to the file name, and no branch for a missing
     * album.
     */
    public String getThumbUrl() {
        return String.format("%s/uploads/albums/%s/thumb_200_%s", IMAGE_HOST, album.getFolder(), src);
    }


    public DateTime getCreatedAt() {
        return createdAt;
    }


    public Album getAlbum() {
        return album;
    }


    /**
     * Order of the JSON array is kept, and every photo gets the same album.
     */
    public static List<Photo> fromJsonArray(JSONArray jsonArray, Album album) throws JSONException {
        List<Photo> photos = new LinkedList<Photo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject photoData = jsonArray.getJSONObject(i);
            Photo photo = Photo.fromJson(photoData, album);
            photos.add(photo);
        }
        return photos;
    }


    /**
     * Title and the album's server id go as form fields, and all files under the single array key
     * src[]. If any path can't be opened the method returns before any request is made and the
     * listener is never called.
     */
    public static void postPhotos(Context context, final DBHelper dbHelper, final Album album, String title,
                                  List<String> filePathList, final PhotoUploadListener listener) {
        File srcList[] = new File[filePathList.size()];
        for (int i = 0; i < filePathList.size(); i++) {
            srcList[i] = new File(filePathList.get(i));
        }

        RequestParams params = new RequestParams();
        params.add(FIELD_TITLE, title);
        params.add(FIELD_ALBUM_ID, String.valueOf(album.getServerId()));
        try {
            params.put("src[]", srcList);
        } catch (FileNotFoundException e) {
            return;
        }

        // The request uses the api_photos string resource as its endpoint and passes 30000 as the
        // timeout argument.
        TotalStepRestClient.syncPost(context.getString(R.string.api_photos),
                params,
                30000,
                new TotalStepRestClient.MyAsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Only a 201 reply is handled; any other success code leaves the listener
                        // without onFinish or onError.
                        if (statusCode == HttpURLConnection.HTTP_CREATED) {
                            try {
                                JSONArray jsonArray = new JSONArray(responseString);
                                List<Photo> photos = Photo.fromJsonArray(jsonArray, album);
                                // Each returned photo is stored through create, so the album's
                                // count and cover are updated once per photo.
                                for (Photo photo : photos) {
                                    Photo.create(dbHelper, photo);
                                }

                                listener.onFinish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        listener.onError(error.getMessage());
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // Progress is passed to the base handler first, then forwarded unchanged
                        // to the listener.
                        super.onProgress(bytesWritten, totalSize);
                        listener.onProgress(bytesWritten, totalSize);
                    }
                });
    }


    /**
     * Callbacks for postPhotos: onError with a message on failure or unparsable JSON, onFinish
     * after all returned photos are stored, and onProgress with byte counts during the upload.
     */
    public interface PhotoUploadListener {
        public void onError(String error);

        public void onFinish();

        public void onProgress(long bytesWritten, long totalSize);
    }

}
