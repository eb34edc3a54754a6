package kz.obrilia.app.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents Person entity
 *
 */
@DatabaseTable(tableName = "persons")
public class Person extends BaseObject implements Serializable, Comparable<Person> {
    private static final String IMAGE_HOST = System.getProperty("obrilia.image.host", "http://img.photos.example");

    /**
     * Holds the local row id of the logged-in person, compared with "_id" and with the inherited
     * id.
     */
    public static final String KEY_AUTHORIZED_PERSON_ID = "key_authorized_user_person_id";

    public static final String KEY_SERVER_ID = "key_person_server_id";

    public static final int GENDER_NOT_SET = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /**
     * Values of the friend_status column. The column default is -1, outside this range.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_FRIEND = 1;
    public static final int STATUS_SUBSCRIBER = 2;
    public static final int STATUS_I_SUBSCRIBE = 3;
    public static final int STATUS_REQUEST_FOR_ADD_BY_ME = 4;
    public static final int STATUS_REQUEST_FOR_ADD = 5;

    public static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Server placeholder for a missing birth date, treated like an empty value when parsing.
     */
    public static final String DATE_NULL = "0000-00-00";

    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SURNAME = "surname";
    public static final String FIELD_AVATAR = "avatar";
    public static final String FIELD_BIRTH_DATE = "birth_date";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_MARITAL = "marital";
    public static final String FIELD_CITY_ID = "city_id";
    public static final String FIELD_FRIEND_STATUS = "friend_status";
    public static final String FIELD_ABOUT = "about";
    public static final String FIELD_HOBBY = "hobby";
    public static final String FIELD_COUNT_FRIENDS = "count_friends";
    public static final String FIELD_COUNT_FRIEND_REQUESTS = "count_friend_requests";
    public static final String FIELD_COUNT_PHOTOS = "count_photos";
    public static final String FIELD_COUNT_CHECK_IN = "count_checkins";

    public static final String FIELD_FULL_NAME_LOWER_CASE = "full_name_lower_case";

    public static final String FIELD_EDUCATION = "education";
    public static final String FIELD_ACTIVITIES = "activities";
    public static final String FIELD_CONTACTS = "contacts";
    public static final String FIELD_WEBSITE = "site";

    private static final String JSON_KEY_CHECK_IN = "checkin";

    public static final String JSON_KEY_FILE_NAME = "filename";
    public static final String JSON_KEY_COUNTER = "counter";

    /**
     * The server id is stored in a column literally named "id". The local primary key is "_id",
     * and the queries in this class use both.
     */
    @DatabaseField(columnName = FIELD_SERVER_ID, unique = true, canBeNull = false)
    protected long serverId;

    @DatabaseField(columnName = FIELD_USER_ID, unique = true, canBeNull = false)
    protected long userId;

    @DatabaseField(columnName = FIELD_NAME, canBeNull = true)
    protected String name;

    @DatabaseField(columnName = FIELD_SURNAME, canBeNull = true)
    protected String surname;

    @DatabaseField(columnName = FIELD_FULL_NAME_LOWER_CASE)
    protected String fullNameLowerCase;

    @DatabaseField(columnName = FIELD_AVATAR, canBeNull = true)
    protected String avatar;

    /**
     * The column default of -1 lies outside the STATUS_* values and differs from STATUS_NONE (0).
     */
    @DatabaseField(columnName = FIELD_FRIEND_STATUS, defaultValue = "-1")
    private int friendStatus;

    /**
     * Stored as text in yyyy-MM-dd form, and null when unknown.
     */
    @DatabaseField(columnName = FIELD_BIRTH_DATE, dataType = DataType.DATE_TIME, format = "yyyy-MM-dd", canBeNull = true)
    protected DateTime birthDate;

    @DatabaseField(columnName = FIELD_GENDER, canBeNull = true)
    protected int gender;

    @DatabaseField(columnName = FIELD_MARITAL, canBeNull = true)
    protected int maritalStatus;

    /**
     * Foreign key to the city row. foreignAutoRefresh loads the full City whenever a person is
     * read.
     */
    @DatabaseField(columnName = FIELD_CITY_ID, foreign = true,
            foreignAutoRefresh = true, canBeNull = true)
    private City city;

    @DatabaseField(columnName = FIELD_ABOUT, canBeNull = true)
    private String aboutSelf;

    @DatabaseField(columnName = FIELD_HOBBY, canBeNull = true)
    private String hobby;

    @DatabaseField(columnName = FIELD_COUNT_FRIENDS)
    private int countFriends;

    @DatabaseField(columnName = FIELD_COUNT_FRIEND_REQUESTS)
    private int countFriendRequests;

    /**
     * Stored as long, while both constructors and the JSON parser pass an int.
     */
    @DatabaseField(columnName = FIELD_COUNT_PHOTOS)
    private long countPhotos;

    @DatabaseField(columnName = FIELD_COUNT_CHECK_IN)
    private int countCheckIns;

    /**
     * Not a database field. It is set only in memory by fetchPerson and never saved.
     */
    private CheckIn checkIn;

    @DatabaseField(columnName = FIELD_EDUCATION, canBeNull = true)
    private String education;

    @DatabaseField(columnName = FIELD_ACTIVITIES, canBeNull = true)
    private String activity;

    @DatabaseField(columnName = FIELD_CONTACTS, canBeNull = true)
    private String phone;

    @DatabaseField(columnName = FIELD_WEBSITE, canBeNull = true)
    private String webSite;
    /**
     * photos and wallItems are not persisted and start empty.
     */
    private Collection<Photo> photos = new ArrayList<Photo>();

    private Collection<WallItem> wallItems = new ArrayList<WallItem>();

    /**
     * Built lazily by getFriends() on first use and reused afterwards.
     */
    private PreparedQuery<Person> personFriendsQuery = null;

    /**
     * Default constructor for ORMlite
     */
    public Person() {

    }

    public Person(long serverId, long userId, String name, String surname, String avatar) {
        this.serverId = serverId;
        this.userId = userId;
        this.name = name;
        this.surname = surname;
        // Name and surname are joined without a space, so "Anna" and "Lee" give "annalee".
        // getByText searches this column, so a query with the space between the two parts finds
        // nothing. Both arguments must be non-null.
        this.fullNameLowerCase = name.toLowerCase() + surname.toLowerCase();
        this.avatar = avatar;
        this.friendStatus = STATUS_NONE;
    }

    public Person(long serverId, long userId, String name, String surname, String avatar,
                  DateTime birthDate, int gender, int maritalStatus, City city, int friendStatus,
                  String aboutSelf, String hobby, int countFriends, int countFriendRequests,
                  int countPhotos, int countCheckIns) {

        this.serverId = serverId;
        this.userId = userId;
        this.name = name;
        this.surname = surname;
        // Same joined lower-case form as the short constructor, and name and surname must likewise
        // be non-null.
        this.fullNameLowerCase = name.toLowerCase() + surname.toLowerCase();
        this.avatar = avatar;
        this.birthDate = birthDate;
        this.gender = gender;
        this.maritalStatus = maritalStatus;
        this.city = city;
        this.friendStatus = friendStatus;
        // aboutSelf and hobby must be non-null. Every apostrophe becomes a backtick, so "it's" is
        // stored as "it`s".
        this.aboutSelf = aboutSelf.replace("'", "`");
        this.hobby = hobby.replace("'", "`");
        this.countFriends = countFriends;
        this.countFriendRequests = countFriendRequests;
        this.countPhotos = countPhotos;
        this.countCheckIns = countCheckIns;
    }

    /**
     * Updates person entity in local DB if it
     * exists or creates new row.
     *
     * @param dbHelper    Helper for DB
     * @param personToAdd Person to add to local DB
     * @return Copy of person (same as given) that was created or updated
     */
    public static Person createOrUpdate(DBHelper dbHelper, Person personToAdd) {
        Dao<Person, Integer> dao = dbHelper.getPersonDao();
        Person person = null;
        try {
            // Update is tried first, and a new row is inserted only when update reports no match.
            // Returns null if a SQLException is thrown at any step.
            person = update(dbHelper, personToAdd);
            if (person == null) {
                person = dao.createIfNotExists(personToAdd);
            }
        } catch (SQLException e) {
            NLog.e(Person.class, "SQLException", e);
        }
        return person;
    }

    /**
     * Returns the number of inserted rows, which is 1 on success. Returns 0 on SQLException, which
     * is only logged.
     */
    public static int create(DBHelper dbHelper, Person person) {
        Dao<Person, Integer> dao = dbHelper.getPersonDao();
        int code = 0;
        try {
            code = dao.create(person);
        } catch (SQLException e) {
            NLog.e(Person.class, "SQLException", e);
        }

        return code;
    }

    /**
     * Updates a person with supplied person data
     *
     * @param dbHelper    Helper class for ORMlite
     * @param personToAdd Person with new data
     * @return Updated Person if person was found, null otherwise
     */
    public static Person update(DBHelper dbHelper, Person personToAdd) {
        Dao<Person, Integer> dao = dbHelper.getPersonDao();
        UpdateBuilder<Person, Integer> updateBuilder = dao.updateBuilder();
        try {
            // The column named "id" holds the server id, while the local row key is "_id". Only a
            // row stored under the same server id is matched.
            updateBuilder.where().eq("id", personToAdd.getServerId());
            // Every column below is overwritten from personToAdd, null and zero values included. A
            // Person from fromJsonParticle therefore clears the stored birth date, city, gender,
            // marital status, counters and friend status. User id, full_name_lower_case,
            // education, activities, contacts and site are never written and keep their stored
            // values.
            updateBuilder.updateColumnValue(FIELD_NAME, personToAdd.getName());
            updateBuilder.updateColumnValue(FIELD_SURNAME, personToAdd.getSurname());
            updateBuilder.updateColumnValue(FIELD_AVATAR, personToAdd.getAvatarName());
            updateBuilder.updateColumnValue(FIELD_ABOUT, personToAdd.getAboutSelf());
            updateBuilder.updateColumnValue(FIELD_HOBBY, personToAdd.getHobby());
            updateBuilder.updateColumnValue(FIELD_MARITAL, personToAdd.getMaritalStatus());
            updateBuilder.updateColumnValue(FIELD_GENDER, personToAdd.getGender());
            updateBuilder.updateColumnValue(FIELD_BIRTH_DATE, personToAdd.getBirthDate());
            updateBuilder.updateColumnValue(FIELD_COUNT_FRIENDS, personToAdd.getCountFriends());
            updateBuilder.updateColumnValue(FIELD_COUNT_FRIEND_REQUESTS,
                    personToAdd.getCountFriendRequests());
            updateBuilder.updateColumnValue(FIELD_COUNT_PHOTOS, personToAdd.getCountPhotos());
            updateBuilder.updateColumnValue(FIELD_COUNT_CHECK_IN, personToAdd.getCountCheckIns());
            updateBuilder.updateColumnValue(FIELD_CITY_ID, personToAdd.getCity());
            updateBuilder.updateColumnValue(FIELD_FRIEND_STATUS, personToAdd.getFriendStatus());
            int updatedRows = updateBuilder.update();
            // The row is read back only when exactly one row changed. Zero matches returns null,
            // which createOrUpdate and fetchPerson treat as "not stored yet".
            if (updatedRows == 1) {
                return Person.getByServerId(dbHelper, personToAdd.getServerId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts JSONArray to List of Person entities with
     * detailed info
     *
     * @param json JSONArray received from server
     * @return List of Person entities with detailed info
     */
    public static List<Person> fromJsonArray(JSONArray json) throws JSONException {
        List<Person> list = new LinkedList<Person>();
        // Each element is parsed in detailed form. One malformed element throws, and no list is
        // returned.
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.getJSONObject(i);
            list.add(fromJsonObjectDetailed(jsonObject));
        }
        return list;
    }

    /**
     * Parses JSON object received from server as response to request for
     * profile information
     *
     * @param json JSON object containing info about a person
     * @param city City to assign to the parsed person
     * @return Parsed Person instance with detailed info
     * @throws JSONException if parsing fails
     */
    public static Person fromJsonObjectDetailed(JSONObject json, City city) throws JSONException {
        // The given city replaces the null city set by the parser and may itself be null.
        Person person = fromJsonObjectDetailed(json);
        person.setCity(city);
        return person;
    }
    /**
     * Parses JSON object received from server as response to request for
     * profile information
     *
     * @param json JSON object containing info about a person
     * @return Parsed Person instance with detailed info
     * @throws JSONException if parsing fails
     */
    public static Person fromJsonObjectDetailed(JSONObject json) throws JSONException {
        // org.json returns a JSON null as the text "null", which is why the check below also tests
        // for that string. The key itself must be present, or JSONException is thrown.
        String date = json.getString(FIELD_BIRTH_DATE);
        JSONObject counterJson = json.optJSONObject(JSON_KEY_COUNTER);

        int countFriends = 0;
        int countFriendRequests = 0;
        int countPhotos = 0;
        int countCheckIns = 0;
        // Counters sit in the nested "counter" object. A missing object, or a missing key inside
        // it, leaves that count at 0.
        if (counterJson != null) {
            countFriends = counterJson.optInt(FIELD_COUNT_FRIENDS);
            countFriendRequests = counterJson.optInt(FIELD_COUNT_FRIEND_REQUESTS);
            countPhotos = counterJson.optInt(FIELD_COUNT_PHOTOS);
            countCheckIns = counterJson.optInt(FIELD_COUNT_CHECK_IN);
        }

        // Empty, "null" in any letter case, and DATE_NULL all mean no birth date. Any other value
        // goes to DateTime.parse and must be in ISO form.
        boolean isDateEmpty = TextUtils.isEmpty(date) ||
                date.toLowerCase().equals("null") ||
                date.equals(DATE_NULL);
        String avatarName = json.getString(FIELD_AVATAR);
        // An empty avatar or the literal "null" is kept as null, so getAvatarUrl returns null for
        // it.
        if (!TextUtils.isEmpty(avatarName) &&
                !avatarName.equals("null")) {
            avatarName = json.getString(FIELD_AVATAR);
        } else avatarName = null;

        // City is always null here, and the overload that takes a City sets it afterwards. A
        // missing friend_status gives 0 (STATUS_NONE), and missing about or hobby give "". Id,
        // user_id, name, surname, gender and marital are required.
        return new Person(json.getLong(FIELD_SERVER_ID), json.getLong(FIELD_USER_ID),
                json.getString(FIELD_NAME), json.getString(FIELD_SURNAME), avatarName,
                isDateEmpty ? null : DateTime.parse(date),
                json.getInt(FIELD_GENDER),
                json.getInt(FIELD_MARITAL),
                null,
                json.optInt(FIELD_FRIEND_STATUS),
                json.optString(FIELD_ABOUT),
                json.optString(FIELD_HOBBY),
                countFriends, countFriendRequests, countPhotos, countCheckIns);
    }

    /**
     * Parses the short form of a person, where only id, name, surname and avatar are required and
     * a missing user_id becomes -1. All other fields stay at their defaults, with friend status
     * STATUS_NONE.
     */
    public static Person fromJsonParticle(JSONObject friendJson) throws JSONException {
        String avatarName = friendJson.getString(FIELD_AVATAR);
        if (!TextUtils.isEmpty(avatarName) &&
                !avatarName.equals("null")) {
            avatarName = friendJson.getString(FIELD_AVATAR);
        } else avatarName = null;
        return new Person(friendJson.getLong(FIELD_SERVER_ID),
                friendJson.optLong(FIELD_USER_ID, -1),
                friendJson.getString(FIELD_NAME), friendJson.getString(FIELD_SURNAME), avatarName);
    }

    /**
     * Returns all persons saved in database.
     *
     * @param dbHelper             DBHelper
     * @param excludeMyProfile if true then only persons without logged in will be fetched
     * @return List of persons
     */
    public static List<Person> getAll(DBHelper dbHelper, boolean excludeMyProfile) {
        // Results are sorted by first name only, ascending. The empty list is returned on
        // SQLException.
        List<Person> persons = new LinkedList<Person>();
        Dao<Person, Integer> dao = dbHelper.getPersonDao();
        try {
            QueryBuilder<Person, Integer> qb = dao.queryBuilder().orderBy(FIELD_NAME, true);
            if (excludeMyProfile) {
                // The preference holds the local row id, which is matched against "_id". When
                // nobody is logged in, the fallback is -1.
                long id = Prefs.getLong(Person.KEY_AUTHORIZED_PERSON_ID, -1);
                qb.where().ne("_id", id);
            }
            persons = qb.query();
        } catch (SQLException e) {
            NLog.e(Person.class, e);
        }
        return persons;
    }

    /**
     * @return Full name of this person i.e. "Name Surname"
     */
    public String getFullName() {
        // getName returns null for an empty name, which String.format prints as "null", e.g. "null
        // Lee".
        return String.format("%s %s", getName(), getSurname());
    }

    /**
     * @return name of this person
     */
    public String getName() {
        // An empty name is returned as null, so callers, including toString, may receive null.
        return TextUtils.isEmpty(name) ? null : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return surname of this person
     */
    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getAvatarUrl() {
        String filePath = IMAGE_HOST + "/uploads/avatars/";
        // Returns null for both a null and an empty avatar name. Otherwise the file name is
        // appended to the fixed avatar folder.
        return TextUtils.isEmpty(avatar) ? null : filePath + avatar;
    }

    /**
     * @return File name of person's avatar picture
     */
    public String getAvatarName() {
        return avatar;
    }

    public void setAvatarName(String avatarName) {
        this.avatar = avatarName;
    }

    /**
     * Server id of Person is its unique id
     * for this particular entity on a server
     *
     * @return Server id for current entity
     */
    public long getServerId() {
        return serverId;
    }

    /**
     * @return Id of user for current person
     */
    public long getUserId() {
        return userId;
    }

    /**
     * @return City this person currently resides in
     */
    public City getCity() {
        return city;
    }

    /**
     * @param city City this person currently resides in
     */
    public void setCity(City city) {
        this.city = city;
    }

    public CheckIn getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(CheckIn checkIn) {
        this.checkIn = checkIn;
    }

    /**
     * @return Information about person's education
     */
    public String getEducation() {
        return education;
    }

    /**
     * @return Web site of the person
     */
    public String getWebSite() {
        return webSite;
    }

    /**
     * @return information about self specified by person
     */
    public String getAboutSelf() {

        // Null and empty both read as "", so update never writes null into about or hobby.
        return TextUtils.isEmpty(aboutSelf) ? "" : aboutSelf;
    }

    public void setAboutSelf(String aboutSelf) {
        this.aboutSelf = aboutSelf;
    }

    /**
     * @return information about person's hobby
     */
    public String getHobby() {
        return TextUtils.isEmpty(hobby) ? "" : hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    /**
     * @return What this person does
     */
    public String getActivity() {
        return activity;
    }

    /**
     * @return Person's phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @return Marital status code of this person
     */
    public int getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(int maritalStatus) {
        this.maritalStatus = maritalStatus;
    }


    /**
     * @return Marital status of this person in text format,
     * or an empty string if gender is not set
     */
    public String getMaritalStatusText() {
        String maritalStatusStringResourceName;
        String maritalStatusText = "";
        // Gender 0 gives an empty string. Female uses the "_f" resource names, while male and any
        // unknown gender value use the plain names. Marital codes outside 1 to 7 map to
        // "not_specified".
        switch (this.gender) {
            case Person.GENDER_NOT_SET:
                maritalStatusText = "";
                break;
            case Person.GENDER_FEMALE:
                switch (this.maritalStatus) {
                    case 1://Not married
                        maritalStatusStringResourceName = "not_married_f";
                        break;
                    case 2://Meet
                        maritalStatusStringResourceName = "meet_f";
                        break;
                    case 3://Engaged
                        maritalStatusStringResourceName = "engaged_f";
                        break;
                    case 4://Married
                        maritalStatusStringResourceName = "married_f";
                        break;
                    case 5://In love
                        maritalStatusStringResourceName = "in_love_f";
                        break;
                    case 6:
                        maritalStatusStringResourceName = "all_hard_f";
                        break;
                    case 7://Actively searching
                        maritalStatusStringResourceName = "actively_searching_f";
                        break;
                    default:
                        maritalStatusStringResourceName = "not_specified";
                }
                maritalStatusText = getStringResourceByName(maritalStatusStringResourceName);
                break;
            case Person.GENDER_MALE:
            default:
                switch (this.maritalStatus) {
                    case 1://Not married
                        maritalStatusStringResourceName = "not_married";
                        break;
                    case 2://Meet
                        maritalStatusStringResourceName = "meet";
                        break;
                    case 3://Engaged
                        maritalStatusStringResourceName = "engaged";
                        break;
                    case 4://Married
                        maritalStatusStringResourceName = "married";
                        break;
                    case 5://In love
                        maritalStatusStringResourceName = "in_love";
                        break;
                    case 6:
                        maritalStatusStringResourceName = "all_hard";
                        break;
                    case 7://Actively searching
                        maritalStatusStringResourceName = "actively_searching";
                        break;
                    default:
                        maritalStatusStringResourceName = "not_specified";
                }
                maritalStatusText = getStringResourceByName(maritalStatusStringResourceName);
                break;
        }
        return maritalStatusText;
    }

    /**
     * Returns text of any string resource in this application
     *
     * @param name Name of resource
     * @return Text of resource is such resource with given name exists
     * Otherwise returns an empty string
     */
    private String getStringResourceByName(String name) {
        Context context = TotalStepApplication.getInstance();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 for an unknown name. getString(0) then throws NotFoundException,
        // which the catch turns into an empty string.
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        String text = "";
        try {
            text = context.getString(resId);
        } catch (Resources.NotFoundException e) {
            // resource not found, text stays empty
        }
        return text;
    }

    /**
     * @return Friend status of this person
     */
    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    /**
     * @return Gender of this person
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * @return Gender of this person as text
     * i.e. male or female
     */
    public String getGenderText() {
        // Any value other than GENDER_MALE or GENDER_FEMALE, including GENDER_NOT_SET, shows as
        // not_specified.
        int stringId = R.string.not_specified;
        switch (gender) {
            case GENDER_MALE:
                stringId = R.string.male;
                break;
            case GENDER_FEMALE:
                stringId = R.string.female;
                break;

        }
        return TotalStepApplication.getInstance().getString(stringId);
    }

    /**
     * @return true if this person is authorized (i.e. logged in)
     * (can also mean - "me")
     */
    public boolean isAuthorized() {
        // Compares the local row id, not the server id. The -1 fallback applies when no one is
        // logged in.
        long id = Prefs.getLong(Person.KEY_AUTHORIZED_PERSON_ID, -1);
        return this.id == id;
    }

    /**
     * Get date of birth of this person
     *
     * @return Date of birth in DateTime format
     */
    public DateTime getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(DateTime birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * @return Age of this person
     * the format is years
     */
    public int getAge() {
        // -1 means the birth date is unknown, not an age.
        if (birthDate == null) {
            return -1;
        }
        // Get current Date
        Calendar today = Calendar.getInstance();

        // Get Date of Birth
        Calendar dob = Calendar.getInstance();

        dob.setTime(birthDate.toDate());

        // One year is taken off while this year's birthday is still ahead. With a year difference
        // of 24 and a birthday later this month than today, the result is 23.
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    /**
     * Returns date of birth of this person in dd.mm.yyyy format
     *
     * @return date of birth in dd.mm.yyyy format
     */
    public String getBirthDateFormatted() {
        // Empty string when there is no birth date. Otherwise two-digit day, two-digit month and
        // four-digit year, separated by dots.
        return birthDate == null ? "" : birthDate.toString(DATE_FORMAT);
    }

    /**
     * Returns copy of all photos of this person
     *
     * @return All photos of this person
     */
    public ArrayList<Photo> getPhotos() {
        // A new list is made on every call, so changes to it do not reach this person.
        return new ArrayList<Photo>(photos);
    }

    /**
     * Returns a copy of all wall items related to this person
     *
     * @return All Wall items related to this person
     */
    public ArrayList<WallItem> getWallItems() {
        return new ArrayList<WallItem>(wallItems);
    }

    public int getCountFriends() {
        return countFriends;
    }

    public void setCountFriends(int countFriends) {
        this.countFriends = countFriends;
    }

    public int getCountFriendRequests() {
        return countFriendRequests;
    }

    public void setCountFriendRequests(int countFriendRequests) {
        this.countFriendRequests = countFriendRequests;
    }

    public long getCountPhotos() {
        return countPhotos;
    }

    public void setCountPhotos(long photoCount) {
        this.countPhotos = photoCount;
    }

    public int getCountCheckIns() {
        return countCheckIns;
    }

    public void setCountCheckIns(int countCheckIns) {
        this.countCheckIns = countCheckIns;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Get Person by local DB row id
     *
     * @param helper DBHelper
     * @param id     Local ID of person in DB
     * @return Person with defined id in DB or null if not found
     */
    public static Person getById(DBHelper helper, long id) {
        Dao<Person, Integer> dao = helper.getPersonDao();
        Person person = null;
        try {
            PreparedQuery<Person> query =
                    dao.queryBuilder()
                            .where()
                            .eq("_id", id).prepare();
            // Null when no row has this local id, or on SQLException.
            person = dao.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return person;
    }

    /**
     * Get Person by server id
     *
     * @param helper DBHelper
     * @param id     Server ID of person
     * @return Person with defined id in DB or null if not found
     */
    public static Person getByServerId(DBHelper helper, long id) {
        Dao<Person, Integer> dao = helper.getPersonDao();
        Person person = null;
        try {
            PreparedQuery<Person> query =
                    dao.queryBuilder()
                            .where()
                            .eq(FIELD_SERVER_ID, id).prepare();
            // Matches the "id" column, i.e. the server id. Null when no row matches or on
            // SQLException.
            person = dao.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return person;
    }

    /**
     * Get friends whose full name contains given text
     *
     * @param helper DBHelper
     * @param text   String which is supposed to be in person name
     * @return List of friends that have given symbols, or all friends if text is empty
     */
    public static List<Person> getByText(DBHelper helper, String text) {
        Dao<Person, Integer> dao = helper.getPersonDao();
        List<Person> persons = null;
        try {
            // Only rows with STATUS_FRIEND are searched. The text is trimmed, lower-cased and
            // wrapped in % signs, so an empty text gives "%%" and matches every friend. A % or _
            // inside the text also acts as a LIKE wildcard. text must be non-null, and the result
            // is null rather than an empty list on SQLException.
            PreparedQuery<Person> query =
                    dao.queryBuilder()
                            .where()
                            .eq(FIELD_FRIEND_STATUS, Person.STATUS_FRIEND).and()
                            .like(FIELD_FULL_NAME_LOWER_CASE, String.format("%%%s%%", text.trim().toLowerCase())).prepare();
            persons = dao.query(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return persons;
    }

    /**
     * Get person by global user ID (aka UID)
     *
     * @param helper DBHelper
     * @param id     Global user ID that represents person in network
     * @return Person described by uid or null
     */
    @Deprecated
    public static Person getByUserId(DBHelper helper, long id) {
        Dao<Person, Integer> dao = helper.getPersonDao();
        Person person = null;
        try {
            PreparedQuery<Person> query =
                    dao.queryBuilder()
                            .where()
                            .eq(FIELD_USER_ID, id).prepare();
            person = dao.queryForFirst(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return person;
    }

    public static Person getLoggedInPerson(DBHelper helper) {
        // The preference holds the local row id, and getById returns null when no row has it.
        long id = Prefs.getLong(KEY_AUTHORIZED_PERSON_ID, -1);
        return getById(helper, id);
    }

    /**
     * Get friends of logged in user sorted by their name in alphabetical order
     *
     * @param helper DBHelper
     * @return List of friends
     */
    public static List<Person> getFriends(DBHelper helper) {
        return getPersonsByFriendStatus(helper, STATUS_FRIEND);
    }

    public static List<Person> getSubscribers(DBHelper helper) {
        return getPersonsByFriendStatus(helper, STATUS_SUBSCRIBER);
    }

    private static List<Person> getPersonsByFriendStatus(DBHelper helper, int status) {
        List<Person> friends = new LinkedList<Person>();
        Dao<Person, Integer> dao = helper.getPersonDao();
        try {
            // Sorted by first name ascending. An empty list is returned on SQLException.
            friends = dao.queryBuilder().orderBy(FIELD_NAME, true).where()
                    .eq(FIELD_FRIEND_STATUS, status).query();
        } catch (SQLException e) {
            NLog.e(Person.class, e);
        }
        return friends;
    }

    /**
     * Get number of current friend requests sent to
     * logged in user
     *
     * @param helper DBHelper
     * @return number of pending friend requests
     */
    public static long getFriendRequestsCount(DBHelper helper) {
        Dao<Person, Integer> dao = helper.getPersonDao();
        long count = 0;
        try {
            // Counts only incoming requests (STATUS_REQUEST_FOR_ADD), not ones sent by me. Returns
            // 0 on SQLException.
            count = dao.queryBuilder().orderBy(FIELD_NAME, true).where().eq(FIELD_FRIEND_STATUS,
                    STATUS_REQUEST_FOR_ADD).countOf();
        } catch (SQLException e) {
            NLog.e(Person.class, e);
        }
        return count;
    }

    /**
     * Uses PersonFriends table to find all friends of the given person
     *
     * @return List of friends that are persisted in local DB
     */
    @Deprecated
    public List<Person> getFriends() {
        DBHelper helper = DBHelper.getHelper();
        List<Person> result = null;
        try {
            // The prepared query is built once per instance and reused. Slot 0 is the single
            // SelectArg on person_id from getPersonFriendsQuery, and it is set to this person on
            // every call. Returns null on SQLException.
            if (personFriendsQuery == null) {
                personFriendsQuery = getPersonFriendsQuery(helper);
            }
            personFriendsQuery.setArgumentHolderValue(0, this);
            result = helper.getPersonDao().query(personFriendsQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a query selecting persons whose id is among the
     * friend ids linked to a given person in the person-friend table.
     *
     * @param dbHelper Database helper for obtaining DAO
     * @return Query that will get all friends of a given person
     * @throws SQLException if the query can not be built
     */
    private PreparedQuery<Person> getPersonFriendsQuery(DBHelper dbHelper) throws SQLException {
        QueryBuilder<PersonFriend, Integer> personFriendQb =
                dbHelper.getPersonFriendDao().queryBuilder();

        // The subquery yields friend_id values that the outer query matches against "_id", so
        // person-friend rows must hold local row ids.
        personFriendQb.selectColumns("friend_id");
        SelectArg personSelectArg = new SelectArg();
        personFriendQb.where().eq("person_id", personSelectArg);

        QueryBuilder<Person, Integer> friendQb =
                dbHelper.getPersonDao().queryBuilder();

        friendQb.where().in("_id", personFriendQb);
        return friendQb.prepare();
    }

    @Override
    public int compareTo(Person another) {
        // Compares full names by char value, so upper case sorts first: "Zed Lee" comes before
        // "anna Lee". another must be non-null.
        return getFullName().compareTo(another.getFullName());
    }


    /**
     * Fetches information about a person from server
     * and saves it locally
     *
     * @param context        Context to work in
     * @param dbHelper       DBHelper to obtain daos from
     * @param personServerId Server id of a person
     * @param listener       Callback listener
     */
    public static void fetchPerson(final Context context,
                                   final DBHelper dbHelper, long personServerId, final PersonLoadListener listener) {
        String url = String.format(context.getString(R.string.api_get_profile), personServerId);
        // onStart runs on the caller's thread before the request is sent.
        listener.onStart();

        TotalStepRestClient.get(url, null, new TotalStepRestClient.MyAsyncHttpResponseHandler() {
            @Override
            public void onFailure(int httpCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onError(httpCode, error);
            }

            @Override
            public void onSuccess(int responseCode, Header[] headers, String responseAsstring) {
                // An empty body is reported through onError with the success response code, and
                // onFinish is not called.
                if (TextUtils.isEmpty(responseAsstring)) {
                    listener.onError(responseCode,
                            new NullPointerException("Response body can not be null"));
                } else {
                    JSONObject object;
                    try {
                        object = new JSONObject(responseAsstring);

                        JSONObject cityObject = object.optJSONObject("city");
                        JSONObject checkInJson = object.optJSONObject(JSON_KEY_CHECK_IN);
                        CheckIn checkIn = null;
                        if (checkInJson != null) {
                            // A check-in must carry a place object with an id. A place unknown
                            // locally is created and then read back, so the CheckIn refers to the
                            // stored row.
                            JSONObject placeObject = checkInJson.getJSONObject("place");
                            long placeServerId = placeObject.getLong("id");
                            Place place = Place.getByServerId(dbHelper, placeServerId);
                            //check if place is present in DB, else create it
                            if (place == null) {
                                Place.create(dbHelper, Place.fromJson(dbHelper, placeObject));
                                place = Place.getByServerId(dbHelper, placeServerId);
                            }
                            checkIn = CheckIn.fromJson(checkInJson, place);
                        }


                        City city = null;
                        // Cities are only looked up, never created. An unknown city id leaves the
                        // city null, and update then writes null into city_id.
                        if (cityObject != null) {
                            long cityServerId = cityObject.getLong("id");
                            city = City.getByServerId(dbHelper, cityServerId);
                        }

                        long personServerId = object.getLong(Person.FIELD_SERVER_ID);

                        Person tempPerson = Person.fromJsonObjectDetailed(object, city);
                        Person person = Person.getByServerId(dbHelper, personServerId);
                        // A create that does not return 1 falls through to update. Update then
                        // finds no row and leaves person null. If the row already exists, the
                        // server data is written over it.
                        if (person == null && Person.create(dbHelper, tempPerson) == 1) {
                            person = Person.getByServerId(dbHelper, personServerId);
                        } else {
                            person = Person.update(dbHelper, tempPerson);
                        }
                        // The check-in has no database column, so it exists only on this returned
                        // object and is not reloaded on a later DB read.
                        if (person != null) person.setCheckIn(checkIn);

                        listener.onFinish(person);
                    } catch (JSONException e) {
                        NLog.e(Person.class, e);

                        listener.onError(responseCode, e);
                    }
                }
            }
        });
    }

    public static void postAvatar(final Context context,
                                  final DBHelper dbHelper,
                                  String avatarPath,
                                  final AvatarUploadListener listener) {
        RequestParams params = new RequestParams();
        try {
            // If the file is missing, the exception is only printed and the request is still sent
            // without an avatar part.
            params.put("avatar", new File(avatarPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // A logged-in person row must exist. Otherwise getLoggedInPerson returns null and
        // getServerId below throws.
        final Person authPerson = getLoggedInPerson(dbHelper);
        String url = String.format(context.getString(R.string.api_post_avatar),
                authPerson.getServerId());
        TotalStepRestClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 reply whose JSON holds a filename changes the avatar. Other success
                // codes, or a body that fails to parse, leave the old name.
                if (statusCode == 200) {
                    try {
                        JSONObject object = new JSONObject(new String(responseBody));
                        String name = object.getString(JSON_KEY_FILE_NAME);
                        authPerson.setAvatarName(name);
                        Person.update(dbHelper, authPerson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called for every success callback, including replies that did not change the
                // avatar.
                listener.onFinish(authPerson);
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onError(httpCode, error);
            }
        });
    }

    public static void deleteAvatar(final Context context,
                                  final DBHelper dbHelper,
                                  final Person person,
                                  final AvatarDeleteListener listener) {
        String url = String.format(context.getString(R.string.api_delete_avatar),
                person.getServerId());
        TotalStepRestClient.delete(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty name, not null, marks the avatar as removed, and getAvatarUrl treats
                // both the same. update writes all columns from this in-memory person, so its
                // field values replace the stored ones.
                person.setAvatarName("");
                update(dbHelper, person);
                listener.onFinish();
            }

            @Override
            public void onFailure(int httpCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onError(httpCode, error);
            }
        });
    }

    /**
     * Callback listener for operations of
     * obtaining person from remote api
     */
    public interface PersonLoadListener {
        /**
         * Fired on successful operation end
         *
         * @param person Person obtained from remote api
         *               and saved in local DB (can be null if error occurred)
         */
        public void onFinish(Person person);

        /**
         * Fired when an error occurs
         *
         * @param errorCode Error HTTP code
         * @param error     Throwable error
         */
        public void onError(int errorCode, Throwable error);

        /**
         * Fired just before the request is enqueued
         */
        public void onStart();
    }

    /**
     * Callback listener for uploading
     * an avatar to remote api
     */
    public interface AvatarUploadListener {
        /**
         * Fired when the upload request completes
         *
         * @param person Logged in person with the updated avatar
         */
        public void onFinish(Person person);

        /**
         * Fired when an error occurs
         *
         * @param errorCode Error HTTP code
         * @param error     Throwable error
         */
        public void onError(int errorCode, Throwable error);
    }

    /**
     * Callback listener for deleting
     * an avatar via remote api
     */
    public interface AvatarDeleteListener {
        /**
         * Fired on successful operation end
         */
        public void onFinish();

        /**
         * Fired when an error occurs
         *
         * @param errorCode Error HTTP code
         * @param error     Throwable error
         */
        public void onError(int errorCode, Throwable error);
    }
}
