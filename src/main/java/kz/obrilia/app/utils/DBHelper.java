/*
 * Keeps one shared ORMLite SQLite helper for the app's local copy of server data, opened by
 * reference-counted init and release calls and reached through getHelper. It builds the fifteen
 * entity tables on first install and upgrades older schemas with ALTER TABLE steps, or else drops
 * and rebuilds everything. It hands out one cached DAO per entity class. Each populate method
 * parses a server JSON payload and applies it in one transaction. Sync stamps go to shared
 * preferences, or to the city row for places, and are wiped whenever tables are dropped or
 * cleared.
 */
package kz.obrilia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Category;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Country;
import kz.obrilia.app.model.Note;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.PersonFriend;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.model.PictureAttachment;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.PlaceService;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.model.Service;
import kz.obrilia.app.model.WallItem;
import kz.obrilia.app.model.WallPictureAttachment;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extending OrmLiteSqliteOpenHelper supplies the inherited connectionSource field and getDao,
 * which every table, clear and DAO method below relies on.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private final static String THIS_FILE = "DBHelper";
    /**
     * Held so that dropTables, clearAllTables and the populate methods can open the same shared
     * preferences file that stores the sync stamps.
     */
    private Context context;

    private static final String DATABASE_NAME = "TotalStep.db";
    /**
     * Raising this number makes SQLite call onUpgrade with the installed number as oldVersion. An
     * old number with no case in that switch drops and rebuilds every table.
     */
    private static final int DATABASE_VERSION = 78;
    /**
     * Column name matched in deleteRecord, and also the key read from each object in a payload's
     * removed array, so a server id and the local id column are compared directly.
     */
    private static final String FIELD_SERVER_ID = "id";

    /**
     * Payload keys shared by the countries, cities, categories, services and places syncs.
     * getJSONArray and getLong throw when one of them is absent.
     */
    private static final String JSON_KEY_NEW = "new";
    private static final String JSON_KEY_UPDATED = "updated";
    private static final String JSON_KEY_REMOVED = "removed";
    private static final String JSON_KEY_LAST_CHANGE = "last_change";

    /**
     * Process-wide singleton with the number of init calls not yet released. Both are changed only
     * inside the synchronized init and release.
     */
    private static DBHelper instance = null;
    private static int instanceCount = 0;

    /**
     * Second lock, taken inside the class lock by init and release around the actual open and
     * close.
     */
    private static Object locker = new Object();

    /**
     * Opens the helper on the first call only; later calls just raise the reference count. Init and
     * release hold the class lock, so concurrent callers share one instance and one count.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    // OpenHelperManager builds the helper reflectively through the Context
                    // constructor below. It is asked only once per open, and release hands it back
                    // once, so the manager's own use count stays at one while instanceCount tracks
                    // callers.
                    instance = OpenHelperManager.getHelper(context, DBHelper.class);
                }
            }
        }
        instanceCount++;
    }

    public static synchronized void release() {
        // Each init needs one matching release. At zero the helper is closed and the reference
        // cleared, so getHelper throws until init runs again.
        instanceCount--;
        if (instanceCount == 0) {
            synchronized (locker) {
                if(instanceCount==0) {
                    instance.close();
                    OpenHelperManager.releaseHelper();
                    instance = null;
                }
            }
        }
    }

    /**
     * Not synchronized. It only reads the static reference, so it works between an init and its
     * final release and throws outside that window.
     */
    public static DBHelper getHelper() {
        if (instance == null) {
            throw new IllegalStateException("DBHelper should be inited with DBHelper.init(context) before using");
        } else {
            return instance;
        }
    }

    /**
     * Called by OpenHelperManager, not by app code. It passes the fixed database name and version,
     * so the version check and onCreate or onUpgrade run when the database is first opened.
     */
    public DBHelper(Context context) throws PackageManager.NameNotFoundException {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Runs only when no database file exists yet, so a fresh install gets every table at the
        // current schema with no upgrade steps.
        createTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each case runs the step for that exact old version; 76 falls through to 77, so an
        // install at 76 gets both steps. The other cases break after their one step. Any old
        // version without a case loses all tables and the shared preferences.
        switch (oldVersion) {
            case (49):
                updateFromVersion49();
                break;
            case (50):
                updateFromVersion50();
                break;
            case (53):
                updateFromVersion53();
                break;
            case (54):
                updateFromVersion54();
                break;
            case (76):
                updateFromVersion76();
                // Falls through: an install at 76 also needs the step from 77.
            case (77):
                updateFromVersion77();
                break;
            default:
                // Example: an install at version 60 has no case, so every table is dropped and
                // recreated empty. The sync stamps are cleared too, which leaves no stored
                // last-change values.
                dropTables(connectionSource);
                createTables(connectionSource);
                break;
        }
    }

    /**
     * Adds the per-city last_change column that populatePlaces later writes through
     * City.updateLastChange. Existing rows get 0. A failure such as the column already existing is
     * logged and the upgrade goes on.
     */
    private void updateFromVersion49() {
        Dao<City, Integer> cityDao = getCityDao();
        try {
            cityDao.executeRaw(String.format("ALTER TABLE '%s' ADD COLUMN %s LONG DEFAULT 0;", "cities", JSON_KEY_LAST_CHANGE));
        } catch (SQLException e) {
            NLog.e(DBHelper.class, e);
        }
    }

    /**
     * Adds category_id to places with default 0 for existing rows. Errors are logged, not thrown,
     * so onUpgrade still completes.
     */
    private void updateFromVersion50() {
        Dao<Place, Integer> placeDao = getPlaceDao();
        try {
            placeDao.executeRaw(String.format("ALTER TABLE '%s' ADD COLUMN %s LONG DEFAULT 0;", "places", "category_id"));
        } catch (SQLException e) {
            NLog.e(DBHelper.class, e);
        }
    }

    /**
     * Adds a nullable folder text column to albums. It has no default, so existing rows read null.
     */
    private void updateFromVersion53() {
        Dao<Album, Integer> dao = getAlbumDao();
        try {
            dao.executeRaw(String.format("ALTER TABLE '%s' ADD COLUMN %s TEXT", "albums", "folder"));
        } catch (SQLException e) {
            NLog.e(DBHelper.class, e);
        }
    }

    /**
     * Adds total_photos to albums, with 0 for rows already present.
     */
    private void updateFromVersion54() {
        Dao<Album, Integer> dao = getAlbumDao();
        try {
            dao.executeRaw(String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER DEFAULT 0;", "albums", "total_photos"));
        } catch (SQLException e) {
            NLog.e(DBHelper.class, e);
        }
    }

    /**
     * Raw SQL runs on whatever table the statement names, so the album DAO here only serves as a
     * channel while the column goes onto categories. Existing categories get a radius of 500.
     */
    private void updateFromVersion76() {
        Dao<Album, Integer> dao = getAlbumDao();
        try {
            dao.executeRaw(String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER DEFAULT 500;", "categories", "radius"));
        } catch (SQLException e) {
            NLog.e(DBHelper.class, e);
        }
    }

    /**
     * Adds local_status to notes. Every existing note starts at -1.
     */
    private void updateFromVersion77() {
        Dao<Album, Integer> dao = getAlbumDao();
        try {
            dao.executeRaw(String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER DEFAULT -1;", "notes", "local_status"));
        } catch (SQLException e) {
            NLog.e(DBHelper.class, e);
        }
    }

    /**
     * A single try covers all fifteen creates, so the first failure logs and leaves the later
     * tables uncreated.
     */
    private void createTables(ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Country.class);
            TableUtils.createTable(connectionSource, City.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Place.class);
            TableUtils.createTable(connectionSource, Person.class);
            TableUtils.createTable(connectionSource, Album.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, WallItem.class);
            TableUtils.createTable(connectionSource, PersonFriend.class);
            TableUtils.createTable(connectionSource, Room.class);
            TableUtils.createTable(connectionSource, Note.class);
            TableUtils.createTable(connectionSource, PictureAttachment.class);
            TableUtils.createTable(connectionSource, WallPictureAttachment.class);
            TableUtils.createTable(connectionSource, Service.class);
            TableUtils.createTable(connectionSource, PlaceService.class);
        } catch (SQLException e) {
            Log.e(THIS_FILE, "SQLException", e);
        }
    }

    private void dropTables(ConnectionSource connectionSource) {
        // Wiping the preferences first removes the last-change stamps written by the populate
        // methods, so they no longer describe data that is about to be deleted.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear().apply();

        try {
            // The ignoreErrors flag is true, so a table that does not exist yet does not stop the
            // tables after it from being dropped.
            TableUtils.dropTable(connectionSource, Country.class, true);
            TableUtils.dropTable(connectionSource, City.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, Place.class, true);
            TableUtils.dropTable(connectionSource, Person.class, true);
            TableUtils.dropTable(connectionSource, Photo.class, true);
            TableUtils.dropTable(connectionSource, Album.class, true);
            TableUtils.dropTable(connectionSource, WallItem.class, true);
            TableUtils.dropTable(connectionSource, PersonFriend.class, true);
            TableUtils.dropTable(connectionSource, Room.class, true);
            TableUtils.dropTable(connectionSource, Note.class, true);
            TableUtils.dropTable(connectionSource, PictureAttachment.class, true);
            TableUtils.dropTable(connectionSource, WallPictureAttachment.class, true);
            TableUtils.dropTable(connectionSource, Service.class, true);
            TableUtils.dropTable(connectionSource, PlaceService.class, true);
        } catch (SQLException e) {
            Log.e(THIS_FILE, "SQLException", e);
        }
    }

    /**
     * Empties every table but keeps the schema, and first wipes all shared preferences, including
     * the sync stamps. Per-city last_change values vanish with the cities table. A failure stops
     * the remaining clears and is only logged.
     */
    public void clearAllTables() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear().apply();
        try {
            TableUtils.clearTable(connectionSource, Country.class);
            TableUtils.clearTable(connectionSource, City.class);
            TableUtils.clearTable(connectionSource, Category.class);
            TableUtils.clearTable(connectionSource, Place.class);
            TableUtils.clearTable(connectionSource, Person.class);
            TableUtils.clearTable(connectionSource, Photo.class);
            TableUtils.clearTable(connectionSource, Album.class);
            TableUtils.clearTable(connectionSource, WallItem.class);
            TableUtils.clearTable(connectionSource, PersonFriend.class);
            TableUtils.clearTable(connectionSource, Room.class);
            TableUtils.clearTable(connectionSource, Note.class);
            TableUtils.clearTable(connectionSource, PictureAttachment.class);
            TableUtils.clearTable(connectionSource, WallPictureAttachment.class);
            TableUtils.clearTable(connectionSource, Service.class);
            TableUtils.clearTable(connectionSource, PlaceService.class);
        } catch (SQLException e) {
            Log.e(THIS_FILE, "SQLException", e);
        }
    }

    /**
     * Empties only places. Any stamp stored for cities is kept, and failures are printed rather
     * than reported to the caller.
     */
    public void clearPlaces() {
        try {
            TableUtils.clearTable(connectionSource, Place.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the table of any entity class passed in. It gives no success signal, because
     * exceptions are only printed.
     */
    public void clearTable(Class clazz) {
        try {
            TableUtils.clearTable(connectionSource, clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every getter below goes through getCachedDao, so repeated calls return the same DAO object,
     * or null if ORMLite could not build it.
     */
    public Dao<Service, Integer> getServiceDao() {
        return getCachedDao(Service.class);
    }

    public Dao<Country, Integer> getCountryDao() {
        return getCachedDao(Country.class);
    }

    public Dao<City, Integer> getCityDao() {
        return getCachedDao(City.class);
    }

    public Dao<Person, Integer> getPersonDao() {
        return getCachedDao(Person.class);
    }

    public Dao<WallItem, Integer> getWallItemDao() {
        return getCachedDao(WallItem.class);
    }

    public Dao<Category, Integer> getCategoryDao() {
        return getCachedDao(Category.class);
    }

    public Dao<Place, Integer> getPlaceDao() {
        return getCachedDao(Place.class);
    }

    public Dao<Album, Integer> getAlbumDao() {
        return getCachedDao(Album.class);
    }

    public Dao<Photo, Integer> getPhotoDao() {
        return getCachedDao(Photo.class);
    }

    public Dao<PersonFriend, Integer> getPersonFriendDao() {
        return getCachedDao(PersonFriend.class);
    }

    public Dao<PlaceService, Integer> getPlaceServiceDao() {
        return getCachedDao(PlaceService.class);
    }

    public Dao<Room, Integer> getRoomDao() {
        return getCachedDao(Room.class);
    }

    public Dao<Note, Integer> getNoteDao() {
        return getCachedDao(Note.class);
    }

    public Dao<WallPictureAttachment, Integer> getWallPictureAttachment() {
        return getCachedDao(WallPictureAttachment.class);
    }

    public Dao<PictureAttachment, Integer> getPictureAttachment() {
        return getCachedDao(PictureAttachment.class);
    }

    /**
     * One DAO per entity class, owned by this helper instance. A new instance after a full release
     * starts with an empty map.
     */
    private HashMap<Class<?>, Dao<?, ?>> daos = new HashMap<Class<?>, Dao<?, ?>>();

    /**
     * Looks up the class in the map first. On a miss it asks ORMLite and stores the result. If
     * getDao throws, the error is logged, null is returned and nothing is cached, so the next call
     * tries again.
     */
    private <D extends Dao<T, ?>, T> D getCachedDao(Class<T> clazz) {
        D dao;
        if (!daos.containsKey(clazz)) {
            dao = null;
            try {
                dao = getDao(clazz);
                daos.put(clazz, dao);
            } catch (SQLException e) {
                Log.e(THIS_FILE, "SQLException", e);
            }
        } else {
            // The stored value comes from getDao for this same class, which is what makes the
            // unchecked cast to the caller's DAO type line up.
            dao = (D) daos.get(clazz);
        }
        return dao;
    }

    /**
     * Both steps log their own failures and return nothing, so the result is true even when a drop
     * or create failed. Preferences are wiped as part of dropTables.
     */
    public boolean dropAndCreateTables() {
        dropTables(connectionSource);
        createTables(connectionSource);
        return true;
    }

    /**
     * Applies the payload's new, updated and removed arrays in that order inside one transaction.
     * ORMLite's callInTransaction rolls back if the callable throws and reports the error as an
     * SQLException, so bad JSON or a failed insert also returns false.
     */
    public boolean populateCountries(final String jsonString) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // All three arrays and last_change must be present. An empty array is fine and
                    // just logs a count of 0.
                    JSONObject rootObject = new JSONObject(jsonString);
                    JSONArray newObjects = rootObject.getJSONArray(JSON_KEY_NEW);
                    int i;
                    for (i = 0; i < newObjects.length(); i++) {
                        createRecord(Country.fromJson(newObjects.getJSONObject(i)), Country.class);
                    }
                    NLog.i(DBHelper.class, "Created countries, count = " + newObjects.length());
                    JSONArray updatedObjects = rootObject.getJSONArray(JSON_KEY_UPDATED);
                    for (i = 0; i < updatedObjects.length(); i++) {
                        Country.update(DBHelper.this, Country.fromJson(updatedObjects.getJSONObject(i)));
                    }
                    NLog.i(DBHelper.class, "Updated countries, count = " + updatedObjects.length());
                    JSONArray deletedObjects = rootObject.getJSONArray(JSON_KEY_REMOVED);
                    for (i = 0; i < deletedObjects.length(); i++) {
                        // Removed entries need only the server id, read under the id key, and
                        // deleteRecord matches it against the id column.
                        long id = deletedObjects.getJSONObject(i).getLong(FIELD_SERVER_ID);
                        deleteRecord(id, Country.class);
                    }
                    NLog.i(DBHelper.class, "Deleted countries, count = " + deletedObjects.length());

                    SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stamps are written last, only after every array was applied. Along with the
                    // server's last_change value, this sync also records the device time in
                    // milliseconds as the countries-and-cities update time.
                    editor.putLong(Const.KEY_LAST_CHANGE_COUNTRIES, rootObject.getLong(JSON_KEY_LAST_CHANGE));
                    editor.putLong(Const.KEY_LAST_UPDATE_COUNTRIES_AND_CITIES, DateTime.now().getMillis());
                    editor.apply();
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }

        return true;
    }

    /**
     * Same new, updated and removed flow as countries, plus the parent country. The lookup runs
     * against rows already stored, so populateCountries must have stored that country earlier for
     * the link to find it.
     */
    public boolean populateCities(final String jsonString) {
        try {

            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONObject rootObject = new JSONObject(jsonString);
                    JSONArray newObjects = rootObject.getJSONArray(JSON_KEY_NEW);
                    int i;
                    for (i = 0; i < newObjects.length(); i++) {
                        JSONObject jsonObject = newObjects.getJSONObject(i);
                        // The country_id value is the server id, and it is resolved to a local
                        // Country before City.fromJson builds the row.
                        Country country = Country.getByServerId(DBHelper.this, jsonObject.getLong("country_id"));
                        createRecord(City.fromJson(jsonObject, country), City.class);
                    }
                    NLog.i(DBHelper.class, "Created cities, count = " + newObjects.length());
                    JSONArray updatedObjects = rootObject.getJSONArray(JSON_KEY_UPDATED);
                    for (i = 0; i < updatedObjects.length(); i++) {
                        JSONObject jsonObject = updatedObjects.getJSONObject(i);
                        Country country = Country.getByServerId(DBHelper.this, jsonObject.getLong("country_id"));
                        City.update(DBHelper.this, City.fromJson(jsonObject, country));
                    }
                    NLog.i(DBHelper.class, "Updated cities, count = " + updatedObjects.length());
                    JSONArray deletedObjects = rootObject.getJSONArray(JSON_KEY_REMOVED);
                    for (i = 0; i < deletedObjects.length(); i++) {
                        long id = deletedObjects.getJSONObject(i).getLong(FIELD_SERVER_ID);
                        deleteRecord(id, City.class);
                    }
                    NLog.i(DBHelper.class, "Deleted cities, count = " + deletedObjects.length());

                    SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Only the cities stamp is written here. The combined countries-and-cities
                    // time is set by populateCountries alone.
                    editor.putLong(Const.KEY_LAST_CHANGE_CITIES, rootObject.getLong(JSON_KEY_LAST_CHANGE));
                    editor.apply();
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }

        return true;
    }

    public boolean populateCategories(final String jsonString) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONObject rootObject = new JSONObject(jsonString);
                    JSONArray newObjects = rootObject.getJSONArray(JSON_KEY_NEW);
                    int i;
                    for (i = 0; i < newObjects.length(); i++) {
                        createRecord(Category.fromJson(newObjects.getJSONObject(i)), Category.class);
                    }
                    NLog.i(DBHelper.class, "Created categories, count = " + newObjects.length());
                    JSONArray updatedObjects = rootObject.getJSONArray(JSON_KEY_UPDATED);
                    for (i = 0; i < updatedObjects.length(); i++) {
                        Category.update(DBHelper.this, Category.fromJson(updatedObjects.getJSONObject(i)));
                    }
                    NLog.i(DBHelper.class, "Updated categories, count = " + updatedObjects.length());
                    JSONArray deletedObjects = rootObject.getJSONArray(JSON_KEY_REMOVED);
                    for (i = 0; i < deletedObjects.length(); i++) {
                        long id = deletedObjects.getJSONObject(i).getLong(FIELD_SERVER_ID);
                        deleteRecord(id, Category.class);
                    }
                    NLog.i(DBHelper.class, "Deleted categories, count = " + deletedObjects.length());

                    SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong(Const.KEY_LAST_CHANGE_CATEGORIES, rootObject.getLong(JSON_KEY_LAST_CHANGE));
                    editor.apply();
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }

        return true;
    }

    public boolean populateServices(final String jsonString) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONObject rootObject = new JSONObject(jsonString);
                    JSONArray newObjects = rootObject.getJSONArray(JSON_KEY_NEW);
                    int i;
                    for (i = 0; i < newObjects.length(); i++) {
                        createRecord(Service.fromJson(newObjects.getJSONObject(i)), Service.class);
                    }
                    NLog.i(DBHelper.class, "Created services, count = " + newObjects.length());
                    JSONArray updatedObjects = rootObject.getJSONArray(JSON_KEY_UPDATED);
                    for (i = 0; i < updatedObjects.length(); i++) {
                        Service.update(DBHelper.this, Service.fromJson(updatedObjects.getJSONObject(i)));
                    }
                    NLog.i(DBHelper.class, "Updated services, count = " + updatedObjects.length());
                    JSONArray deletedObjects = rootObject.getJSONArray(JSON_KEY_REMOVED);
                    for (i = 0; i < deletedObjects.length(); i++) {
                        long id = deletedObjects.getJSONObject(i).getLong(FIELD_SERVER_ID);
                        deleteRecord(id, Service.class);
                    }
                    NLog.i(DBHelper.class, "Deleted services, count = " + deletedObjects.length());

                    SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong(Const.KEY_LAST_CHANGE_SERVICES, rootObject.getLong(JSON_KEY_LAST_CHANGE));
                    editor.apply();
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }

        return true;
    }

    /**
     * Places come with an optional services array. The city's last_change is stored on the city
     * row through City.updateLastChange instead of in preferences, so each city keeps its own
     * stamp.
     */
    public boolean populatePlaces(final City city, final String jsonString) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONObject rootObject = new JSONObject(jsonString);
                    JSONArray newObjects = rootObject.getJSONArray(JSON_KEY_NEW);
                    int i;
                    for (i = 0; i < newObjects.length(); i++) {
                        JSONObject json = newObjects.getJSONObject(i);
                        Place newPlace = Place.fromJson(DBHelper.this, json);
                        // An insert failure here is logged and swallowed, so the loop carries on
                        // to this place's services and to the next place rather than rolling back
                        // the transaction.
                        try {
                            createRecord(newPlace, Place.class);
                        } catch (SQLException e) {
                            NLog.e(DBHelper.class, e);
                        }
                        JSONArray arrayServices = json.optJSONArray("services");
                        if (arrayServices != null) {
                            // The place is read back by server id before links are made, so each
                            // PlaceService points at the stored row rather than at the object
                            // parsed from JSON.
                            newPlace = Place.getByServerId(DBHelper.this, newPlace.getServerId());
                            for (int j = 0; j < arrayServices.length(); j++) {
                                JSONObject objectService = arrayServices.getJSONObject(j);
                                // In each service entry, category_id holds the Service server id.
                                // Entries with no matching local service are skipped, so
                                // populateServices must have run first for those links to be made.
                                Service service = Service.getByServerId(DBHelper.this, objectService.getLong("category_id"));
                                if (service != null) {
                                    // The entry's own id becomes the link's id, and
                                    // PlaceService.create stores it.
                                    PlaceService.create(DBHelper.this, new PlaceService(objectService.getLong("id"), newPlace, service));
                                }
                            }
                        }
                    }
                    NLog.i(DBHelper.class, "Created places, count = " + newObjects.length());
                    JSONArray updatedObjects = rootObject.getJSONArray(JSON_KEY_UPDATED);
                    for (i = 0; i < updatedObjects.length(); i++) {
                        JSONObject json = updatedObjects.getJSONObject(i);
                        Place newPlace = Place.fromJson(DBHelper.this, json);
                        // Updated places get their service links handled the same way after
                        // Place.update.
                        Place.update(DBHelper.this, newPlace);
                        JSONArray arrayServices = json.optJSONArray("services");
                        if (arrayServices != null) {
                            newPlace = Place.getByServerId(DBHelper.this, newPlace.getServerId());
                            for (int j = 0; j < arrayServices.length(); j++) {
                                JSONObject objectService = arrayServices.getJSONObject(j);
                                Service service = Service.getByServerId(DBHelper.this, objectService.getLong("category_id"));
                                if (service != null) {
                                    PlaceService.create(DBHelper.this, new PlaceService(objectService.getLong("id"), newPlace, service));
                                }
                            }
                        }
                    }
                    NLog.i(DBHelper.class, "Updated places, count = " + updatedObjects.length());
                    JSONArray deletedObjects = rootObject.getJSONArray(JSON_KEY_REMOVED);
                    for (i = 0; i < deletedObjects.length(); i++) {
                        long id = deletedObjects.getJSONObject(i).getLong(FIELD_SERVER_ID);
                        deleteRecord(id, Place.class);
                    }
                    NLog.i(DBHelper.class, "Deleted places, count = " + deletedObjects.length());

                    // Mutates the caller's City object and then persists its stamp, so the caller
                    // sees the new last_change value even without reloading.
                    city.setLastChange(rootObject.getLong(JSON_KEY_LAST_CHANGE));
                    City.updateLastChange(DBHelper.this, city);
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }

        return true;
    }

    /**
     * Here the payload is a bare JSON array of albums with no new, updated or removed split, and
     * every album is inserted. One failed insert rolls back the whole batch and returns false.
     */
    public boolean populateAlbums(final String jsonString) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONArray array = new JSONArray(jsonString);
                    createCollection(Album.fromJsonArray(array), Album.class);
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }
        return true;
    }

    /**
     * Each photo is matched to its album through album_id as a server id, so albums must already
     * be stored. Photos whose album is not found are skipped without error.
     */
    public boolean populatePhotos(final String jsonString) {
        try {
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONArray array = new JSONArray(jsonString);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Album album = Album.getByServerId(DBHelper.this, object.getLong("album_id"));
                        if (album != null) {
                            Photo photo = Photo.fromJson(object, album);
                            createRecord(photo, Photo.class);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            return false;
        }
        return true;
    }

    /**
     * Inserts each item with the cached DAO. A failure is logged and rethrown so that the
     * surrounding transaction rolls back, and the size is logged only when every insert succeeded.
     */
    private <T> void createCollection(Iterable<T> collection, Class<T> clazz) throws SQLException {
        Log.i(DATABASE_NAME, "Create Collection for " + clazz.getName());
        int count;
        Dao<T, Integer> dao = getCachedDao(clazz);

        try {

            count = 0;
            for (T item : collection) {
                // The count is raised before the insert, so it equals the number of items created
                // once the loop ends normally.
                count++;
                dao.create(item);
            }
        } catch (SQLException e) {
            NLog.e(DBHelper.class, "Failed to populate DB", e);
            throw e;
        }


        NLog.i(THIS_FILE, String.format("Created collection with %s. Size: %s", clazz.getSimpleName(), count));
    }


    /**
     * Thin pass-through to the cached DAO's create. Any SQLException reaches the caller, which
     * inside a populate transaction means a rollback, except where populatePlaces catches it.
     */
    public <T> void createRecord(T item, Class<T> clazz) throws SQLException {
        Dao<T, Integer> dao = getCachedDao(clazz);

        try {
            dao.create(item);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Deletes every row whose id column equals the given server id. Matching zero rows is no
     * error, so a removal the device never received is ignored.
     */
    public <T> void deleteRecord(long serverId, Class<T> clazz) throws SQLException {
        Dao<T, Integer> dao = getCachedDao(clazz);
        try {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            // The column is the literal FIELD_SERVER_ID name, so each entity passed here must
            // store its server id in a column named id.
            deleteBuilder.where().eq(FIELD_SERVER_ID, serverId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw e;
        }
    }
}
