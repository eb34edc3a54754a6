/*
 * Holds the shared names the app agrees on: the preferences file and its keys for the token and
 * last-change stamps, database table names, a blur radius and keys for JSON payloads.
 */
package kz.obrilia.app.utils;

public class Const {

    /**
     * The preferences file that ConnectionErrorHandler clears completely on a 401.
     */
    public static final String KEY_SHARED_PREFERENCES = "ts_key_shared_preferences";
    public static final String KEY_TOKEN = "auth_key";
    /**
     * The chat key is the same string as the token key, so both names read and write a single
     * preferences entry.
     */
    public static final String KEY_CHAT_AUTH_KEY = KEY_TOKEN;

    public static final String KEY_LAST_CHANGE_COUNTRIES = "key_last_change_countries";
    public static final String KEY_LAST_CHANGE_CITIES = "key_last_change_cities";
    public static final String KEY_LAST_CHANGE_CATEGORIES = "key_last_change_categories";
    public static final String KEY_LAST_CHANGE_SERVICES = "key_last_change_services";
    public static final String KEY_LAST_CHANGE_PLACES = "key_last_change_places";


    public static final String KEY_LAST_UPDATE_COUNTRIES_AND_CITIES = "key_last_update_countries_and_cities";

    public static final int BLUR_RADIUS = 20;

    public static final String TABLE_NAME_NOTES = "notes";
    public static final String TABLE_NAME_ALBUMS = "albums";
    public static final String TABLE_NAME_PHOTOS = "photos";
    public static final String TABLE_NAME_PERSONS = "persons";
    public static final String TABLE_NAME_CITIES = "cities";
    public static final String TABLE_NAME_PLACES = "places";
    public static final String TABLE_NAME_CATEGORIES = "categories";
    public static final String TABLE_NAME_ROOMS = "rooms";

    /**
     * Key names for objects carried inside JSON payloads.
     */
    public static class JsonKeys {
        public static final String CITY = "city";
        public static final String PLACE = "place";
        public static final String WALL_ITEM = "wall_item";
        public static final String PROFILE = "profile";
    }


}
