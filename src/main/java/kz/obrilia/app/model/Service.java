/*
 * Stores services in a local ORMLite table keyed by a unique server id, each with a name. fromJson
 * builds a service from server JSON, and getByServerId and getAll read stored rows. update
 * rewrites the name of the row with a given server id without inserting, and the count it returns
 * tells the caller whether a row matched. Services sort and print by name.
 */
package kz.obrilia.app.model;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "services")
public class Service extends BaseObject implements Serializable, Comparable<Service> {
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_NAME = "name";

    @DatabaseField(canBeNull = false, columnName = FIELD_SERVER_ID, unique = true)
    private long serverId;

    @DatabaseField(canBeNull = false, columnName = FIELD_NAME)
    private String name;

    public Service() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Service(long serverId,
                   String name) {

        this.serverId = serverId;
        this.name = name;
    }

    public static Service fromJson(JSONObject object) throws JSONException {
        return new Service(object.getLong(FIELD_SERVER_ID), object.getString(FIELD_NAME));
    }

    public long getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first row with this server id, or null when none exists or the query fails.
     */
    public static Service getByServerId(DBHelper dbHelper, long serverId) {
        Service result = null;
        Dao<Service, Integer> dao = dbHelper.getServiceDao();

        try {
            PreparedQuery<Service> preparedQuery = dao.queryBuilder()
                    .where()
                    .eq(Service.FIELD_SERVER_ID, serverId)
                    .prepare();

            result = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns every stored row; a query error is swallowed and leaves the empty list.
     */
    public static List<Service> getAll(DBHelper dbHelper) {
        List<Service> result = new LinkedList<>();
        Dao<Service, Integer> dao = dbHelper.getServiceDao();
        try {
            result = dao.queryBuilder().query();
        } catch (SQLException ignored) {}
        return result;
    }

    /**
     * Only builds services and stores nothing. One malformed element aborts the whole array with
     * JSONException.
     */
    public List<Service> fromJsonArray(JSONArray values) throws JSONException, SQLException {
        List<Service> result = new LinkedList<>();
        for(int i = 0; i < values.length(); i++) {
            JSONObject object = values.getJSONObject(i);
            Service service = Service.fromJson(object);
            result.add(service);
        }
        return result;
    }

    /**
     * Returns the number of rows changed: 0 when no row has this server id or the update failed,
     * otherwise 1 because the server id is unique.
     */
    public static int update(DBHelper dbHelper, Service service) {
        final Dao<Service, Integer> dao = dbHelper.getServiceDao();
        final UpdateBuilder<Service, Integer> updateBuilder = dao.updateBuilder();

        int updatedRecordsCount = 0;
        try {
            updateBuilder.where().eq(Service.FIELD_SERVER_ID, service.getServerId());
            updateBuilder.updateColumnValue(Service.FIELD_NAME, service.getName());

            updatedRecordsCount = updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return updatedRecordsCount;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Compares names with String.compareTo, so the order is case-sensitive: "Zeta" sorts before
     * "alpha" because upper-case letters come first.
     */
    @Override
    public int compareTo(Service another) {
        return toString().compareTo(another.toString());
    }
}
