/*
 * Maps the placeServices link table that ties each Place to a Service, for many-to-many lookups.
 * Place uses this table to join on service_id when filtering places by service and to select the
 * services of one place.
 */
package kz.obrilia.app.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

@DatabaseTable(tableName = "placeServices")
public class PlaceService extends BaseObject {
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_PLACE_ID = "place_id";
    public static final String FIELD_SERVICE_ID = "service_id";

    /**
     * Server-side id of the link itself, unique in the table.
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false)
    private long serverId;

    @DatabaseField(columnName = FIELD_PLACE_ID, foreign = true, foreignAutoRefresh = true)
    public Place place;

    @DatabaseField(columnName = FIELD_SERVICE_ID, foreign = true, foreignAutoRefresh = true)
    public Service service;

    public PlaceService() {
    }

    public PlaceService(
            long serverId,
            Place place,
            Service service) {
        this.serverId = serverId;
        this.place = place;
        this.service = service;
    }


    /**
     * Returns an empty list when the query fails, without logging.
     */
    public static List<PlaceService> getAll(DBHelper dbHelper) {
        List<PlaceService> result = new LinkedList<PlaceService>();
        Dao<PlaceService, Integer> placeServiceDao = dbHelper.getPlaceServiceDao();
        try {
            result = placeServiceDao.queryForAll();
        } catch (SQLException e) {
        }

        return result;
    }

    /**
     * Uses createIfNotExists, so it returns either the inserted object or the row already stored
     * with the same id; null after an SQLException.
     */
    public static PlaceService create(DBHelper dbHelper, PlaceService object) {
        Dao<PlaceService, Integer> dao = dbHelper.getPlaceServiceDao();
        PlaceService placeService = null;
        try {
            placeService = dao.createIfNotExists(object);
        } catch (SQLException e) {
            NLog.e(PlaceService.class, e);
        }

        return placeService;
    }
}
