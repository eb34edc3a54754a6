/*
 * Represents place categories parsed from server JSON, stored in the local "categories" table and
 * passed between Android components as a Parcelable. The JSON constructor normalises the image key
 * and radius, and the getters turn that key into drawable resource names for list icons and map
 * markers. Static helpers read and update rows through the DBHelper's category DAO, printing or
 * logging SQL errors and returning null, empty or 0. Categories sort by name.
 */
package kz.obrilia.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "categories")
public class Category implements Serializable, Comparable<Category>, Parcelable {

    /**
     * Declared here because Category does not extend BaseObject.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NAME_LOWER_CASE = "name_lower_case";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_IS_CLOSED = "close";

    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false)
    private long serverId;

    @DatabaseField(columnName = FIELD_NAME, canBeNull = false)
    private String name;

    /**
     * Filled only by the JSON constructor, from the name lower-cased in the default locale.
     */
    @DatabaseField(columnName = FIELD_NAME_LOWER_CASE, canBeNull = false)
    private String nameLowerCase;

    @DatabaseField(columnName = FIELD_IMAGE)
    private String image;

    /**
     * Column defaults apply only when the inserted row has no value for the column.
     */
    @DatabaseField(columnName = FIELD_IS_CLOSED, defaultValue = "false")
    private boolean isClosed;

    @DatabaseField(columnName = FIELD_RADIUS, defaultValue = "500")
    private int radius;

    @ForeignCollectionField(eager = false)
    private Collection<Place> places;

    /**
     * Used when the server sends a radius of zero or less.
     */
    private final int DEFAULT_RADIUS = 500;

    /**
     * Reads the fields in the exact order writeToParcel writes them; the lower-case name is not
     * carried in the parcel, and places start empty.
     */
    Category(Parcel in) {
        this.places = new ArrayList<>();
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.name = in.readString();
        this.image = in.readString();
        this.isClosed = in.readByte() != 0;
        this.radius = in.readInt();
    }

    public Category() {
        this.places = new ArrayList<>();
    }

    /**
     * The text "null" becomes a null image; otherwise hyphens turn into underscores, so
     * "fast-food" is stored as "fast_food". A radius of 0 or -5 becomes 500. A null name or image
     * throws NullPointerException.
     */
    public Category(long serverId, String name, String image, boolean isClosed, int radius) {
        this.places = new ArrayList<>();
        this.serverId = serverId;
        this.name = name;
        this.nameLowerCase = name.toLowerCase();
        this.image = image.equals("null") ? null : image.replace("-", "_");
        this.isClosed = isClosed;
        this.radius = radius <= 0 ? DEFAULT_RADIUS : radius;
    }

    /**
     * All five keys are required; the closed flag is read from the "close" key.
     */
    public static Category fromJson(JSONObject jsonObject) throws JSONException {
        return new Category(
                jsonObject.getLong(FIELD_SERVER_ID),
                jsonObject.getString(FIELD_NAME),
                jsonObject.getString(FIELD_IMAGE),
                jsonObject.getBoolean(FIELD_IS_CLOSED),
                jsonObject.getInt(FIELD_RADIUS));
    }

    /**
     * Returns a copy, so edits to the list do not reach the lazily loaded collection.
     */
    public ArrayList<Place> getPlaces() {
        return new ArrayList<>(places);
    }

    public long getId() {
        return id;
    }

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    /**
     * Resource-style name built from the stored key: image "fast_food" gives
     * "ic_category_fast_food".
     */
    public String getImage() {
        return "ic_category_" + image;
    }

    /**
     * A null or empty image key gives "ic_marker_category_default"; "fast_food" gives
     * "ic_marker_category_fast_food".
     */
    public String getMarkerIcon() {
        return "ic_marker_category_" + (!TextUtils.isEmpty(this.image) ? this.image : "default");
    }

    public String getMarkerSelectedIcon() {
        return getMarkerIcon() + "_selected";
    }

    /**
     * Same key under the "ic_category_icon_" prefix.
     */
    public String getIcon() {
        return "ic_category_icon_" + image;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Returns an empty list when the query fails.
     */
    public static List<Category> getAll(DBHelper helper) {
        List<Category> result = new LinkedList<>();
        Dao<Category, Integer> dao = helper.getCategoryDao();
        try {
            result = dao.queryForAll();
        } catch (SQLException e) {
            NLog.e(Category.class, e);
        }

        return result;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Keeps the array order; one bad element aborts the parse with JSONException.
     */
    public static List<Category> fromJsonArray(JSONArray jsonArray) throws JSONException, java.sql.SQLException {
        List<Category> result = new LinkedList<>();
        JSONObject d;
        for (int i = 0; i < jsonArray.length(); i++) {
            d = jsonArray.getJSONObject(i);
            result.add(Category.fromJson(d));
        }

        return result;
    }

    /**
     * Looks up by the local _id; null when no row matches or the query fails.
     */
    public static Category getById(DBHelper helper, long id) {
        Category category = null;
        Dao<Category, Integer> dao = helper.getCategoryDao();
        try {
            PreparedQuery<Category> query = dao.queryBuilder()
                    .where()
                    .eq(FIELD_ID, id)
                    .prepare();
            category = dao.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * Looks up by the server id column; null when no row matches or the query fails.
     */
    public static Category getByServerId(DBHelper helper, long id) {
        Category category = null;
        Dao<Category, Integer> dao = helper.getCategoryDao();
        try {
            PreparedQuery<Category> query = dao.queryBuilder()
                    .where()
                    .eq(FIELD_SERVER_ID, id)
                    .prepare();
            category = dao.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * Matches on serverId and writes only the name and image; the lower-case name, radius and
     * closed flag keep their stored values. Returns the changed row count, 0 on failure.
     */
    public static int update(DBHelper helper, Category category) {
        int result = 0;
        UpdateBuilder<Category, Integer> b = helper.getCategoryDao().updateBuilder();
        try {
            b.where().eq(FIELD_SERVER_ID, category.getServerId());
            b.updateColumnValue(FIELD_NAME, category.getName());
            b.updateColumnValue(FIELD_IMAGE, category.image);

            result = b.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Case-sensitive ordering by name, so "Zoo" sorts before "bar".
     */
    @Override
    public int compareTo(Category another) {
        return this.getName().compareTo(another.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeByte((byte) (this.isClosed ? 1 : 0));
        dest.writeInt(radius);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild categories from a parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
