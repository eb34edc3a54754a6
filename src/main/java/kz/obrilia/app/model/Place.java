/*
 * Defines the places table and its ORMLite mapping, together with the static queries that read and
 * write it through the DBHelper DAOs. JSON from the server becomes a Place through fromJson, which
 * resolves category and city from the local database before calling the constructor; fetch
 * downloads one place, inserts it and reloads it by server id for the listener. Queries filter by
 * city, category, linked services or text, and each one catches SQLException, logs it and returns
 * its preset default. A Place can also travel between components as a Parcelable, and getServices
 * resolves its services through the placeServices link table.
 */
package kz.obrilia.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "places")
public class Place extends BaseObject implements Serializable, Comparable<Place>, Parcelable {
    /**
     * Read from a system property when set, otherwise the default host; getIcon prefixes every
     * icon path with it.
     */
    private static final String IMAGE_HOST = System.getProperty("obrilia.image.host", "http://img.sample-host.example");
    public static final String FIELD_SERVER_ID = "id";

    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TITLE_LOWER_CASE = "title_lower_case";
    public static final String FIELD_CATEGORY_NAME_LOWER_CASE = "category_name_lower_case";
    public static final String FIELD_STATUS_TEXT = "status_text";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_BUILDING_NUMBER = "number_building";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_CATEGORY_ID = "category_id";
    public static final String FIELD_CITY_ID = "city_id";
    public static final String FIELD_ICON = "icon";
    public static final String FIELD_RATING = "rating";
    public static final String FIELD_PEOPLE_COUNT = "people_count";


    //From Json
    public static final String JSON_KEY_PLACE_ID = "place_id";

    public static String TRANSLITERATE_LATIN = "Latin";
    public static String TRANSLITERATE_CYRILLIC = "Cyrillic";
    /**
     * An ICU transliterator ID template in which %s is replaced by one of the two constants above,
     * e.g. "NFD; Any-Latin; NFC; NFD; [:Nonspacing Mark:] Remove; NFC", which converts script and
     * then strips combining marks.
     */
    public static String TRANSLITERATE_ID_PATTERN = "NFD; Any-%s; NFC; NFD; [:Nonspacing Mark:] Remove; NFC";
    /**
     * Built on the first call to getServices and reused on later calls on the same instance; it is
     * not persisted.
     */
    private PreparedQuery<Service> placeServicesQuery = null;

    /**
     * Server-side id, unique in the table; getByServerId and update both match rows by this column
     * rather than by the local id.
     */
    @DatabaseField(columnName = Place.FIELD_SERVER_ID, unique = true, canBeNull = false)
    private long serverId;

    @DatabaseField(columnName = FIELD_TITLE, canBeNull = false)
    private String title;

    /**
     * Lower-cased copy of the trimmed title, kept so getByText can run a case-insensitive LIKE
     * without lowering the column in SQL.
     */
    @DatabaseField(columnName = FIELD_TITLE_LOWER_CASE, canBeNull = false)
    private String titleLowerCase;

    // Optional
    @DatabaseField(columnName = FIELD_STATUS_TEXT)
    private String status;

    // Optional
    @DatabaseField(columnName = FIELD_DESCRIPTION, canBeNull = true)
    private String description;

    // Optional
    @DatabaseField(columnName = FIELD_ADDRESS, canBeNull = true)
    private String address;

    // Optional
    @DatabaseField(columnName = FIELD_BUILDING_NUMBER, canBeNull = true)
    private String buildingNumber;

    @DatabaseField(columnName = FIELD_LATITUDE, defaultValue = "0.0")
    private double latitude;

    @DatabaseField(columnName = FIELD_LONGITUDE, defaultValue = "0.0")
    private double longitude;

    @DatabaseField(columnName = FIELD_ICON, canBeNull = true)
    private String icon;

    @DatabaseField(columnName = FIELD_RATING)
    private double rating;

    @DatabaseField(columnName = FIELD_PEOPLE_COUNT)
    private int peopleCount;

    @DatabaseField(columnName = FIELD_CATEGORY_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private Category category;

    /**
     * Lower-cased category name copied at construction, so text search can match on category
     * without a join.
     */
    @DatabaseField(columnName = FIELD_CATEGORY_NAME_LOWER_CASE)
    private String categoryName;

    @DatabaseField(columnName = FIELD_CITY_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private City city;

    public Place() {
    }

    public Place(
            long serverId,
            String title,
            String status,
            String description,
            String address,
            String buildingNumber,
            double latitude,
            double longitude,
            String icon,
            double rating,
            int peopleCount,
            Category category,
            City city) {
        this.serverId = serverId;
        // Title is trimmed before both copies are stored, so " Cafe " is stored as "Cafe" and
        // "cafe".
        this.title = title.trim();
        this.titleLowerCase = title.trim().toLowerCase();

        // Must not be null; fromJson supplies optString, which gives an empty string when the key
        // is absent.
        this.status = status.trim();
        this.description = description;
        this.address = address;
        this.buildingNumber = buildingNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.icon = icon;
        // optDouble yields NaN for a missing rating, so a place without one is stored with rating
        // 0.
        this.rating = Double.isNaN(rating) ? 0 : rating;
        this.peopleCount = peopleCount;
        this.category = category;
        // Requires a non-null category with a non-null name, because the name is lowered here for
        // the search column.
        this.categoryName = category.getName().toLowerCase();
        this.city = city;
    }

    /**
     * Resolves the category and city rows by their server ids before building the Place, so both
     * must already be stored locally.
     */
    public static Place fromJson(DBHelper dbHelper, JSONObject json) throws JSONException {
        Category category = Category.getByServerId(dbHelper, json.getLong("category_id"));
        City city = City.getByServerId(dbHelper, json.getLong("city_id"));
        return Place.fromJson(json, category, city);
    }

    /**
     * Required keys are read with get* and throw JSONException when absent; status_text, icon,
     * rating and people_count use opt* and fall back to "", "", NaN and 0.
     */
    public static Place fromJson(JSONObject json, Category category, City city) throws JSONException {
        return new Place(
                json.getLong("id"),
                json.getString("title"),
                json.optString("status_text"),
                json.getString("description"),
                json.getString("address"),
                json.getString("number_building"),
                json.getDouble("latitude"),
                json.getDouble("longitude"),
                json.optString("icon"),
                json.optDouble("rating"),
                json.optInt("people_count"),
                category,
                city
        );
    }

    /**
     * Returns an empty list if the query fails.
     */
    public static List<Place> getAll(DBHelper dbHelper) {
        List<Place> result = new LinkedList<Place>();
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        try {
            result = placeDao.queryForAll();
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    public static List<Place> getAllForCity(DBHelper dbHelper, long cityId) {
        List<Place> result = new LinkedList<>();
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        try {
            PreparedQuery<Place> query = placeDao.queryBuilder().where()
                    .eq("city_id", cityId)
                    .prepare();
            result = placeDao.query(query);
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    /**
     * Returns one page of places in a city, sorted by title, with offset and limit applied in SQL;
     * an empty categories or services list means that filter is not applied.
     */
    public static List<Place> getPlaces(DBHelper dbHelper, long cityId, List<Category> categories, List<Service> services, long offset, long limit) {

        List<Place> result = new LinkedList<>();
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        try {

            // distinct() is needed because joining placeServices yields one row per matching
            // service, so a place with two selected services would otherwise appear twice.
            QueryBuilder<Place, Integer> mainQb = placeDao.queryBuilder()
                    .orderBy("title", true)
                    .distinct()
                    .offset(offset)
                    .limit(limit);
            // Each service adds an eq clause, and or(n) merges the last n clauses into one OR, so
            // a place qualifies if it has any of the selected services.
            if (services.size() > 0) {
                QueryBuilder<PlaceService, Integer> placeServiceQb = dbHelper.getPlaceServiceDao().queryBuilder();
                Where<PlaceService, Integer> wherePlaceService = placeServiceQb.where();
                for (Service service : services) {
                    wherePlaceService.eq("service_id", service.getId());
                }

                if (services.size() >= 1) {
                    wherePlaceService.or(services.size());
                }
                // The join links each place to its placeServices rows, so the service conditions
                // restrict which places are returned.
                mainQb.join(placeServiceQb);
            }

            Where<Place, Integer> where = mainQb.where();
            where.eq("city_id", cityId);
            // Category clauses are likewise folded with or(n), so any of the selected categories
            // matches, alongside the city condition.
            for (Category category : categories) {
                where.eq("category_id", category.getId());
            }
            if (categories.size() >= 1) {
                where.or(categories.size());
                mainQb.setWhere(where.and(where, where));
            } else {
                mainQb.setWhere(where);
            }

            PreparedQuery<Place> query = mainQb.prepare();
            result = placeDao.query(query);
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    /**
     * Takes the first limit rows with no ORDER BY, so the database decides which rows come back.
     */
    public static List<Place> getTop(DBHelper dbHelper, long limit) {
        List<Place> result = new LinkedList<>();
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        try {
            PreparedQuery<Place> query = placeDao.queryBuilder()
                    .limit(limit)
                    .prepare();
            result = placeDao.query(query);
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    /**
     * Returns null when no row has this server id or the query fails.
     */
    public static Place getByServerId(DBHelper dbHelper, long serverId) {
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        Place object = null;
        try {
            PreparedQuery<Place> query = placeDao.queryBuilder().where()
                    .eq("id", serverId).prepare();
            object = placeDao.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return object;
    }

    public static List<Place> getByText(DBHelper dbHelper, String text) {
        return getByText(dbHelper, text, null);
    }

    /**
     * Searches for the text anywhere in the lowered title or lowered category name, e.g. " Cafe"
     * becomes the pattern "%cafe%"; results are capped at 100, and a non-null city adds an and()
     * condition on the city id.
     */
    public static List<Place> getByText(DBHelper dbHelper, String text, City city) {
        String searchText = text.toLowerCase().trim();
        List<Place> result = new LinkedList<>();
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        try {
            Where<Place, Integer> where = placeDao.queryBuilder()
                    .limit((long) 100)
                    .distinct()
                    .where()
                    .like(FIELD_TITLE_LOWER_CASE, String.format("%%%s%%", searchText)).or()
                    .like(FIELD_CATEGORY_NAME_LOWER_CASE, String.format("%%%s%%", searchText))
            ;

            if (city != null) {
                where.and().eq(FIELD_CITY_ID, city.getId());
            }

            result = placeDao.query(where.prepare());
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    /**
     * Returns the count from the DAO insert, which fetch expects to be 1, or -1 after an
     * SQLException.
     */
    public static int create(DBHelper dbHelper, Place object) {
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        int result = -1;
        try {
            result = placeDao.create(object);
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    /**
     * Finds the row by server id and overwrites only the columns listed below; status, people
     * count, category and the category name column keep their stored values.
     */
    public static int update(DBHelper dbHelper, Place object) {
        int result = 0;
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        UpdateBuilder<Place, Integer> updateBuilder = placeDao.updateBuilder();
        try {
            updateBuilder
                    .where()
                    .eq(FIELD_SERVER_ID, object.getServerId())
            ;

            updateBuilder.updateColumnValue(FIELD_TITLE, object.getTitle());
            // Wrapped in a SelectArg so the value is bound as a query argument rather than written
            // into the SQL text.
            updateBuilder.updateColumnValue(FIELD_TITLE_LOWER_CASE, new SelectArg(object.titleLowerCase));
            updateBuilder.updateColumnValue(FIELD_ADDRESS, object.getAddress());
            updateBuilder.updateColumnValue(FIELD_BUILDING_NUMBER, object.getBuildingNumber());
            updateBuilder.updateColumnValue(FIELD_DESCRIPTION, object.getDescription());
            updateBuilder.updateColumnValue(FIELD_ICON, object.icon);
            updateBuilder.updateColumnValue(FIELD_RATING, object.getRating());
            updateBuilder.updateColumnValue(FIELD_LATITUDE, object.getLatitude());
            updateBuilder.updateColumnValue(FIELD_LONGITUDE, object.getLongitude());
            // Needs a non-null city; the foreign column stores the city's local id.
            updateBuilder.updateColumnValue(FIELD_CITY_ID, object.getCity().getId());

            result = updateBuilder.update();
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    /**
     * Fetches at most the first row and reports whether one exists.
     */
    public static boolean hasRecords(DBHelper dbHelper) {
        boolean result = false;
        Dao<Place, Integer> placeDao = dbHelper.getPlaceDao();
        try {
            QueryBuilder<Place, Integer> queryBuilder = placeDao.queryBuilder();
            Place place = queryBuilder.queryForFirst();

            if (place != null) {
                result = true;
            }
        } catch (SQLException e) {
            NLog.e(Place.class, e);
        }

        return result;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * True once the local id inherited from BaseObject is non-zero.
     */
    public boolean isSavedInLocalDb() {
        return id != 0;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getGooglePoint() {
        return new LatLng(this.latitude, this.longitude);
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatusText() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Joins street and building with a comma, e.g. "Abay Ave" and "12" give "Abay Ave, 12".
     */
    public String getFullAddress() {
        return String.format("%s, %s", address, buildingNumber);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public double getRating() {
        return rating;
    }

    public int getPeopleCount() {
        return peopleCount;
    }

    /**
     * Builds the full image URL, e.g. icon "a.png" gives IMAGE_HOST +
     * "/public/uploads/places/a.png"; an empty icon leaves a trailing slash.
     */
    public String getIcon() {
        return String.format("%s/%s/%s", IMAGE_HOST, "public/uploads/places", icon);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Converts each element in order; a JSONException on any element aborts the whole conversion.
     */
    public static List<Place> fromJsonArray(DBHelper dbHelper, JSONArray responseJsonArray) throws JSONException, SQLException {
        List<Place> places = new LinkedList<>();
        for (int i = 0; i < responseJsonArray.length(); i++) {
            JSONObject json = responseJsonArray.getJSONObject(i);
            Place place = Place.fromJson(dbHelper, json);
            places.add(place);
        }

        return places;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing either method requires
     * the same change in the other.
     */
    Place(Parcel in) {
        this.id = in.readLong();
        this.serverId = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.address = in.readString();
        this.buildingNumber = in.readString();
        this.icon = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.rating = in.readDouble();
        this.peopleCount = in.readInt();
        this.category = in.readParcelable(Category.class.getClassLoader());
        this.city = in.readParcelable(City.class.getClassLoader());
    }

    /**
     * Loads the services linked to this place via the shared DBHelper; returns null, not an empty
     * list, when the query fails.
     */
    public List<Service> getServices() {
        List<Service> result = null;
        DBHelper dbHelper = DBHelper.getHelper();
        Dao<Service, Integer> serviceDao = dbHelper.getServiceDao();
        try {
            if (placeServicesQuery == null) {
                placeServicesQuery = getPlaceServicesQuery(dbHelper);
            }
            // Fills the single SelectArg of the subquery with this place, so the cached query can
            // be reused for each call.
            placeServicesQuery.setArgumentHolderValue(0, this);
            result = serviceDao.query(placeServicesQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds "services whose _id is in (service_id from placeServices where place_id = ?)",
     * leaving the place as an unset argument for getServices to fill.
     */
    private PreparedQuery<Service> getPlaceServicesQuery(DBHelper dbHelper) throws SQLException {
        QueryBuilder<PlaceService, Integer> placeServiceQb = dbHelper.getPlaceServiceDao().queryBuilder();
        placeServiceQb.selectColumns(PlaceService.FIELD_SERVICE_ID);
        SelectArg placeSelectArg = new SelectArg();
        placeServiceQb.where().eq("place_id", placeSelectArg);

        QueryBuilder<Service, Integer> serviceQb = dbHelper.getServiceDao().queryBuilder();
        serviceQb.where().in("_id", placeServiceQb);
        return serviceQb.prepare();
    }

    @Override
    public int compareTo(Place another) {
        // Orders by the trimmed title using case-sensitive String.compareTo, so upper-case titles
        // sort before lower-case ones.
        return this.title.compareTo(another.title);
    }

    public City getCity() {
        return city;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; category and city must themselves be
     * Parcelable.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.serverId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.address);
        dest.writeString(this.buildingNumber);
        dest.writeString(this.icon);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.rating);
        dest.writeInt(this.peopleCount);
        dest.writeParcelable(this.category, 1);
        dest.writeParcelable(this.city, 1);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Requests one place by server id from the URL built from the api_places resource, then parses
     * it, inserts it and passes the stored row to the listener.
     */
    public static void fetch(Context context, final DBHelper dbHelper, final long serverId, final FetchObjectListener listener) {
        String url = String.format(context.getString(R.string.api_places), serverId);
        TotalStepRestClient.get(url, null, new TotalStepRestClient.MyAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        Place place = Place.fromJson(dbHelper, json);

                        // The listener gets a reloaded copy only when exactly one row was
                        // inserted; otherwise, and on a JSON error, no callback is made.
                        if (Place.create(dbHelper, place) == 1) {
                            listener.onFinish(Place.getByServerId(dbHelper, serverId));
                        }
                    } catch (JSONException e) {
                        NLog.e(Person.class, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP failure is reported through onError without status details.
                listener.onError();
            }
        });
    }
}
