/*
 * Holds one visit to a place as reported by the server, without a local table. fromJson builds it
 * from a check-in response, and the three static request methods each send an asynchronous GET,
 * parse a non-empty body and deliver the result or an error message through CheckInLoadListener.
 * Timestamps arrive in seconds and are kept in milliseconds, with 0 meaning the event has not
 * happened; getCheckInDateTimeString turns the unchecked time into a label that reads "currently
 * here", "today", "yesterday" or a full date.
 */
package kz.obrilia.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import kz.obrilia.app.R;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckIn {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Compared against the server's status by isHere; only STATUS_ACTIVE counts as present.
     */
    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_ACTIVE = 1;

    /**
     * Candidate values for the mode sent with checkIn and read back from the "mode" key.
     */
    public static final int UN_CHECK_MANUAL = 0;
    public static final int UN_CHECK_DISTANCE = 1;
    public static final int UN_CHECK_TIME = 2;
    public static final int UN_CHECK_AUTO = 3;

    public static final String KEY_JSON_PLACE = "place";
    public static final String KEY_JSON_PLACE_ID = "place_id";

    public static final String FIELD_TIMER = "timer";
    public static final String FIELD_SERVER_ID = "id";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UNCHECKED_AT = "unchecked_at";
    public static final String FIELD_PROLONGATION_AT = "prolongation_at";
    public static final String FIELD_MODE = "mode";

    /**
     * Epoch milliseconds; 0 means the server sent no value.
     */
    private long mServerId;
    private Place mPlace;
    private DateTime mCheckInDate;
    private int mStatus;
    private long createdAt;
    private long uncheckedAt;
    private long prolongationAt;
    private int mode;

    /**
     * The three timestamps are multiplied by 1000, so 60 seconds is stored as 60000 ms and 0 stays
     * 0.
     */
    public CheckIn(long serverId, Place place, DateTime checkInDate, int status, int mode,
                   long createdAt, long uncheckedAt, long prolongationAt) {
        this.mServerId = serverId;
        this.mPlace = place;
        this.mCheckInDate = checkInDate;
        this.mStatus = status;
        // timestamps are given in seconds, stored in milliseconds
        this.createdAt = createdAt * 1000;
        this.uncheckedAt = uncheckedAt * 1000;
        this.prolongationAt = prolongationAt * 1000;
        this.mode = mode;
    }

    public long getServerId() {
        return mServerId;
    }

    public Place getPlace() {
        return mPlace;
    }

    public void setPlace(Place place) {
        this.mPlace = place;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUncheckedAt() {
        return uncheckedAt;
    }

    public long getProlongationAt() {
        return prolongationAt;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Throws for a null argument; true only when this check-in is active and its place has the
     * same server id, so the check-in's own place must be set first.
     */
    public boolean isHere(Place place) {
        if (place == null) {
            throw new NullPointerException("Place cannot be null");
        }
        return mStatus == STATUS_ACTIVE && mPlace.getServerId() == place.getServerId();
    }

    public DateTime getCheckInDate() {
        return mCheckInDate;
    }

    /**
     * With no unchecked time the result is the "currently here" string. Day, month and year of the
     * unchecked time are compared with now and with one day earlier; on a match the label is the
     * today or yesterday string, the in_time string and "HH:mm", e.g. yesterday at 18:05 gives the
     * yesterday and in_time strings followed by "18:05". Other days give "dd MMMM HH:mm" in the
     * default locale.
     */
    public String getCheckInDateTimeString(Context context) {
        String result;
        if (this.uncheckedAt == 0) {
            result = context.getString(R.string.currently_here);
        } else {
            String prefix = null;
            DateTime now = DateTime.now();
            DateTime yesterday = now.minusDays(1);
            DateTime unCheckDate = new DateTime(uncheckedAt);
            int uncheckDay = unCheckDate.getDayOfMonth();
            int uncheckMonth = unCheckDate.getMonthOfYear();
            int uncheckYear = unCheckDate.getYear();

            result = unCheckDate.toString("dd MMMM HH:mm");
            if (uncheckDay == now.getDayOfMonth() && uncheckMonth == now.getMonthOfYear()
                    && uncheckYear == now.getYear()) {
                prefix = context.getString(R.string.today);
            } else if (uncheckDay == yesterday.getDayOfMonth()
                    && uncheckMonth == yesterday.getMonthOfYear() && uncheckYear == yesterday.getYear()) {
                prefix = context.getString(R.string.yesterday);
            }

            if (!TextUtils.isEmpty(prefix)) {
                result = String.format("%s %s %s", prefix,
                        context.getString(R.string.in_time), unCheckDate.toString("HH:mm"));
            }
        }
        return result;
    }

    /**
     * The timer text is parsed with the "yyyy-MM-dd HH:mm:ss" pattern in the default zone. A
     * missing mode becomes -1 and missing created or unchecked times become 0; the id, status,
     * timer and prolongation keys are required and their absence throws JSONException.
     */
    public static CheckIn fromJson(JSONObject jsonObject, Place place) throws JSONException {
        String timer = jsonObject.getString(FIELD_TIMER);

        return new CheckIn(
                jsonObject.getLong(FIELD_SERVER_ID),
                place,
                DateTimeFormat.forPattern(DATE_TIME_FORMAT)
                        .parseDateTime(timer)
                        .withZone(DateTimeZone.getDefault()),
                jsonObject.getInt(FIELD_STATUS),
                jsonObject.optInt(FIELD_MODE, -1),
                jsonObject.optLong(FIELD_CREATED_AT, 0),
                jsonObject.optLong(FIELD_UNCHECKED_AT, 0),
                jsonObject.getInt(FIELD_PROLONGATION_AT));
    }

    /**
     * An empty body calls neither listener method, and a JSON error is printed and passed to
     * onError. The place comes from the local table by place_id.
     */
    public static void fetchLastCheckIn(final Context context, final DBHelper helper,
                                        final CheckInLoadListener listener) {
        String url = context.getString(R.string.api_get_my_last_checkin);
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        // place_id is required; if no local place has that server id, the check-in
                        // carries a null place.
                        long placeId = jsonObject.getLong(KEY_JSON_PLACE_ID);
                        Place place = Place.getByServerId(helper, placeId);
                        CheckIn checkIn = CheckIn.fromJson(jsonObject, place);
                        listener.onFinish(checkIn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String errorMsg = error != null ? error.getMessage() : "";
                listener.onError(errorMsg);
            }
        });
    }

    /**
     * The api_check_in string is formatted with the place's server id and the mode. The given
     * place is attached to the parsed check-in; an empty body calls neither listener method.
     */
    public static void checkIn(final Context context, final Place place, int checkInMode,
                               final CheckInLoadListener listener) {
        String url = String.format(context.getString(R.string.api_check_in), place.getServerId(), checkInMode);

        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        CheckIn checkIn = CheckIn.fromJson(jsonObject, place);
                        listener.onFinish(checkIn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure without a throwable reports an empty message; the status and message
                // are also logged.
                String errorMsg = error != null ? error.getMessage() : "";
                listener.onError(errorMsg);
                NLog.i(CheckIn.class, String.format("%s -- %s", statusCode, errorMsg));
            }
        });
    }

    /**
     * The response is parsed with a null place, so callers must attach one with setPlace before
     * calling isHere. An empty body calls neither listener method; bad JSON goes to onError.
     */
    public static void prolong(final Context context, final long checkInId, final CheckInLoadListener listener) {
        // The api_check_in_prolongate string is formatted with the check-in's server id.
        String url = String.format(context.getString(R.string.api_check_in_prolongate), checkInId);

        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (!TextUtils.isEmpty(response)) {
                    Place place = null;
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        CheckIn checkIn = CheckIn.fromJson(jsonObject, place);
                        listener.onFinish(checkIn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String errorMsg = error != null ? error.getMessage() : "";
                listener.onError(errorMsg);
                NLog.i(CheckIn.class, String.format("%s -- %s", statusCode, errorMsg));
            }
        });
    }

    /**
     * onError receives only a message string: the throwable's message or the JSON parse error's.
     */
    public interface CheckInLoadListener {
        void onFinish(CheckIn checkIn);
        void onError(String error);
    }
}
