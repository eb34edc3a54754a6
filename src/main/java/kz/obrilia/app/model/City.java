/*
 * Stores cities in an ORMLite "cities" table and moves them between server JSON, the database and
 * Android parcels. fromJson builds an unsaved City with lastChange set to 0. createOrUpdate then
 * tries update, which matches the row by server id and rereads it, and falls back to
 * createIfNotExists when update returns null. The query helpers log any SQLException through NLog
 * and return null, 0 or an empty list instead of throwing. getNearestCity works on a list already
 * in memory. A parcelled city carries only its scalar fields, so it arrives without its country or
 * lastChange.
 */
package kz.obrilia.app.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.DistanceUtil;
import kz.obrilia.app.utils.NLog;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "cities")
public class City extends BaseObject implements Serializable,
        Comparable<City>, Parcelable {

    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_LAST_CHANGE = "last_change";
    public static final String FIELD_COUNT_PLACES = "count_places";

    public static final String FIELD_COUNTRY_ID = "country_id";

    /**
     * Unique and non-null; update, updateLastChange and getByServerId all key on this column
     * rather than on the local "_id".
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false)
    private long serverId;
    @DatabaseField(columnName = FIELD_NAME, canBeNull = false)
    private String name;
    @DatabaseField(columnName = FIELD_LATITUDE)
    private double latitude;
    @DatabaseField(columnName = FIELD_LONGITUDE)
    private double longitude;

    /**
     * foreignAutoRefresh fills the Country's fields whenever a city is read. foreignAutoCreate
     * makes ORMLite insert a country that has no id yet when the city is created.
     */
    @DatabaseField(columnName = FIELD_COUNTRY_ID, canBeNull = false, foreign = true,
            foreignAutoRefresh = true, foreignAutoCreate = true)
    private Country country;

    /**
     * fromJson always leaves this at 0 and update never writes it. Only updateLastChange changes
     * the stored value, so syncing a city through createOrUpdate keeps the previous lastChange.
     */
    @DatabaseField(columnName = FIELD_LAST_CHANGE)
    private long lastChange;

    /**
     * A count of 0 is what getNotEmptyCities and Country.getNotEmptyCities filter out.
     */
    @DatabaseField(columnName = FIELD_COUNT_PLACES)
    private int countPlaces;

    public City() {
    }

    public City(final long serverId, final String name, final double latitude,
                final double longitude, final Country country, final long lastChange,
                final int countPlaces) {
        this.serverId = serverId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.lastChange = lastChange;
        this.countPlaces = countPlaces;
    }

    /**
     * "id", "name" and "count_places" are required, and a missing one throws JSONException.
     * optDouble yields NaN when a coordinate is absent, and that NaN is kept as the coordinate.
     */
    public static City fromJson(final JSONObject jsonObject,
                                final Country country) throws JSONException {
        final long serverId = jsonObject.getLong("id");
        final String name = jsonObject.getString("name");
        final double lat = jsonObject.optDouble("latitude");
        final double lng = jsonObject.optDouble("longitude");
        final int countPlaces = jsonObject.getInt(FIELD_COUNT_PLACES);

        return new City(serverId, name, lat, lng, country, 0, countPlaces);
    }

    /**
     * Returns the row as reread from the database after an update, or the result of
     * createIfNotExists when update returned null, either because no row matched or because an
     * SQLException was logged there. Returns null if the create itself fails.
     */
    public static City createOrUpdate(
            final DBHelper dbHelper, final City city) {
        final Dao<City, Integer> cityDao = dbHelper.getCityDao();

        City result = null;
        try {
            result = City.update(dbHelper, city);
            if (result == null) {
                result = cityDao.createIfNotExists(city);
            }
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    /**
     * Rewrites every synced column except lastChange for the row with this server id.
     * city.getCountry() must not be null, because a NullPointerException there is not caught.
     */
    public static City update(
            final DBHelper dbHelper, final City city) {
        final UpdateBuilder<City, Integer> updateBuilder =
                dbHelper.getCityDao().updateBuilder();

        try {
            updateBuilder.where().eq(FIELD_SERVER_ID, city.getServerId());
            updateBuilder.updateColumnValue(FIELD_NAME, city.getName());
            updateBuilder.updateColumnValue(FIELD_LATITUDE, city.getLatitude());
            updateBuilder.updateColumnValue(FIELD_LONGITUDE, city.getLongitude());
            updateBuilder.updateColumnValue(FIELD_COUNTRY_ID,
                    city.getCountry().getId());
            updateBuilder.updateColumnValue(FIELD_COUNT_PLACES, city.getCountPlaces());

            // serverId is unique, so the count is 0 or 1. A count of 0 means the city is new, and
            // the null returned below tells createOrUpdate to insert it.
            if (updateBuilder.update() == 1) {
                return City.getByServerId(dbHelper, city.getServerId());
            }
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return null;
    }

    /**
     * Writes only last_change. Returns the number of rows changed: 0 when no city has this server
     * id or when the update fails.
     */
    public static int updateLastChange(final DBHelper dbHelper, final City city) {
        final UpdateBuilder<City, Integer> updateBuilder =
                dbHelper.getCityDao().updateBuilder();

        int result = 0;
        try {
            updateBuilder.where().eq(FIELD_SERVER_ID, city.getServerId());
            updateBuilder.updateColumnValue(FIELD_LAST_CHANGE,
                    city.getLastChange());

            result = updateBuilder.update();
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    /**
     * Looks up by the local "_id" primary key, not by the server id used by getByServerId.
     */
    public static City getById(
            final DBHelper dbHelper, final long id) {
        final Dao<City, Integer> cityDao = dbHelper.getCityDao();

        City result = null;
        try {
            PreparedQuery<City> preparedQuery = cityDao.queryBuilder().where()
                    .eq("_id", id).prepare();
            result = cityDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    /**
     * No ordering is applied, so which row comes back is up to the database. Returns null on an
     * empty table.
     */
    public static City getFirst(final DBHelper dbHelper) {
        final Dao<City, Integer> cityDao = dbHelper.getCityDao();

        City result = null;
        try {
            result = cityDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    public static City getByServerId(
            final DBHelper dbHelper, final long serverId) {
        final Dao<City, Integer> cityDao = dbHelper.getCityDao();

        City result = null;
        try {
            PreparedQuery<City> preparedQuery = cityDao.queryBuilder().where()
                    .eq(FIELD_SERVER_ID, serverId).prepare();
            result = cityDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    /**
     * The empty LinkedList is returned only if the query throws; otherwise ORMLite's own list
     * replaces it.
     */
    public static List<City> getAll(final DBHelper dbHelper) {
        List<City> result = new LinkedList<City>();
        final Dao<City, Integer> cityDao = dbHelper.getCityDao();

        try {
            result = cityDao.queryBuilder().query();
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    /**
     * Keeps any non-zero count, negative ones included, whereas Country.getNotEmptyCities keeps
     * only counts above 0.
     */
    public static List<City> getNotEmptyCities(final DBHelper dbHelper) {
        List<City> result = new LinkedList<City>();
        final Dao<City, Integer> cityDao = dbHelper.getCityDao();

        try {
            result = cityDao.queryBuilder().where()
                    .ne(FIELD_COUNT_PLACES, 0).query();
        } catch (SQLException e) {
            NLog.e(City.class, e);
        }

        return result;
    }

    /**
     * Linear scan with a strict less-than, so on a tie the earlier city wins: for distances 5, 3
     * and 3 the second city is returned. Returns null when the list or point is null or the list
     * is empty.
     */
    public static City getNearestCity(final List<City> cities,
                                      final Location point) {
        City result = null;
        if (cities != null && point != null) {
            double leastDistance = Double.MAX_VALUE;
            for (City city : cities) {
                double currentDistance = DistanceUtil.calcDistance(
                        point.getLatitude(), point.getLongitude(),
                        city.getLatitude(), city.getLongitude());
                if (currentDistance < leastDistance) {
                    leastDistance = currentDistance;
                    result = city;
                }
            }
        }
        return result;
    }

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Builds a new LatLng on each call from the stored coordinates.
     */
    public LatLng getPoint() {
        return new LatLng(latitude, longitude);
    }

    public Country getCountry() {
        return country;
    }

    public long getLastChange() {
        return lastChange;
    }

    public void setLastChange(final long lastChange) {
        this.lastChange = lastChange;
    }

    public int getCountPlaces() {
        return countPlaces;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Orders by name using case-sensitive String.compareTo, so "Zhezkazgan" sorts before "aktau"
     * because 'Z' is 90 and 'a' is 97. A null name throws NullPointerException.
     */
    @Override
    public int compareTo(final City another) {
        return this.toString().compareTo(another.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the reads in City(Parcel). country and lastChange are not
     * written.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeLong(this.id);
        out.writeLong(this.serverId);
        out.writeString(this.name);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeInt(this.countPlaces);
    }

    /**
     * Android looks up this static CREATOR field by name when it unparcels a City.
     */
    public static final Parcelable.Creator<City> CREATOR =
            new Parcelable.Creator<City>() {
                @Override
                public City createFromParcel(Parcel in) {
                    return new City(in);
                }

                @Override
                public City[] newArray(int size) {
                    return new City[size];
                }
            };

    /**
     * Reads the fields in the order writeToParcel wrote them. country stays null and lastChange
     * stays 0 on the restored object.
     */
    City(final Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.countPlaces = in.readInt();
    }
}
