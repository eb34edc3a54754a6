/*
 * Stores countries in ORMLite's default table for this class and converts server JSON into Country
 * objects. Each country has a lazily loaded collection of the cities that point at it. Codes are
 * lower-cased both in the constructor and in getByCode, so lookups ignore the case the server or
 * caller used. The static helpers read, count and update rows by server id. All of them except
 * update log SQLException through NLog and fall back to null, 0 or an empty list; update prints
 * the stack trace and returns 0.
 */
package kz.obrilia.app.model;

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

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Country extends BaseObject implements Serializable,
        Comparable<Country> {

    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CODE = "code";

    /**
     * With eager false, ORMLite replaces this list with a lazy collection that queries cities when
     * iterated. The ArrayList initializer only serves objects built in code.
     */
    @ForeignCollectionField(eager = false)
    private Collection<City> cities = new ArrayList<City>();
    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false)
    private long serverId;
    @DatabaseField(columnName = FIELD_NAME, canBeNull = false)
    private String name;
    @DatabaseField(columnName = FIELD_CODE)
    private String code;

    public Country() {
    }

    /**
     * code must not be null. It is lower-cased with the default locale to match the lookup in
     * getByCode.
     */
    public Country(final long serverId, final String name,
                   final String code) {
        this.serverId = serverId;
        this.name = name;
        this.code = code.toLowerCase();
    }

    /**
     * All three keys are required, and a missing one throws JSONException.
     */
    public static Country fromJson(final JSONObject jsonObject)
            throws JSONException {
        final long serverId = jsonObject.getLong("id");
        final String name = jsonObject.getString("name");
        final String code = jsonObject.getString("code");

        return new Country(serverId, name, code);
    }

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Copies into a new ArrayList, which for a lazy collection loads every city at this point.
     * Changes to the returned list do not reach the country.
     */
    public ArrayList<City> getCities() {
        return new ArrayList<City>(cities);
    }

    /**
     * Filters in memory for counts above 0 and returns an empty list when there are none.
     */
    public List<City> getNotEmptyCities() {
        List<City> result = new ArrayList<City>();

        if (cities != null && cities.size() != 0) {
            for (City city : cities) {
                if (city.getCountPlaces() > 0) {
                    result.add(city);
                }
            }
        }

        return result;
    }

    public static List<Country> getAll(final DBHelper dbHelper) {
        List<Country> result = new LinkedList<Country>();

        final Dao<Country, Integer> countryDao = dbHelper.getCountryDao();
        try {
            result = countryDao.queryForAll();
        } catch (SQLException e) {
            NLog.e(Country.class, e);
        }

        return result;
    }

    /**
     * Returns 0 both for an empty table and when the count fails.
     */
    public static long getCount(final DBHelper dbHelper) {
        long result = 0;

        final Dao<Country, Integer> countryDao = dbHelper.getCountryDao();
        try {
            result = countryDao.countOf();
        } catch (SQLException e) {
            NLog.e(Country.class, e);
        }

        return result;
    }

    public static Country getByServerId(
            final DBHelper dbHelper, final long serverId) {
        final Dao<Country, Integer> countryDao = dbHelper.getCountryDao();

        Country result = null;
        try {
            PreparedQuery<Country> preparedQuery = countryDao.queryBuilder()
                    .where().eq(FIELD_SERVER_ID, serverId).prepare();
            result = countryDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(Country.class, "SQLException", e);
        }

        return result;
    }

    /**
     * code must not be null. It is lower-cased so "KZ" and "kz" find the same row.
     */
    public static Country getByCode(
            final DBHelper dbHelper, final String code) {
        final Dao<Country, Integer> countryDao = dbHelper.getCountryDao();

        Country result = null;
        try {
            PreparedQuery<Country> preparedQuery = countryDao.queryBuilder()
                    .where().eq(FIELD_CODE, code.toLowerCase()).prepare();
            result = countryDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            NLog.e(Country.class, "SQLException", e);
        }

        return result;
    }

    /**
     * Updates name and code only; the cities are left as they are. Returns the number of rows
     * changed, so 0 means no country has this server id, and no row is created here.
     */
    public static int update(
            final DBHelper dbHelper, final Country country) {
        UpdateBuilder<Country, Integer> updateBuilder = dbHelper
                .getCountryDao().updateBuilder();

        int result = 0;
        try {
            updateBuilder.where().eq(FIELD_SERVER_ID, country.getServerId());
            updateBuilder.updateColumnValue(FIELD_NAME,
                    country.getName());
            updateBuilder.updateColumnValue(FIELD_CODE,
                    country.getCode());

            result = updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Case-sensitive comparison of names; a null name throws NullPointerException.
     */
    @Override
    public int compareTo(final Country another) {
        return this.toString().compareTo(another.toString());
    }
}
