/*
 * Holds an error reported by the server and turns it into text for the user. fromJson reads the
 * title and numeric code, and getLocalizedMessage replaces known codes with app string resources.
 */
package kz.obrilia.app.model;

import android.content.Context;

import kz.obrilia.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerError {
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_MESSAGE = "message";
    public static final String JSON_KEY_CODE = "code";

    private String message;
    private int code;

    public static final int CODE_WRONG_HASH = 0;
    public static final int CODE_EMAIL_ALREADY_REGISTERED = 1;

    public ServerError(String message, int code) {

        this.message = message;
        this.code = code;
    }

    /**
     * The message is taken from the "title" key; a missing title or code throws JSONException.
     */
    public static ServerError fromJson(JSONObject object) throws JSONException {
        return new ServerError(
                object.getString(JSON_KEY_TITLE),
                object.getInt(JSON_KEY_CODE));
    }

    public String getServerMessage() {
        return message;
    }

    /**
     * Code 1, for example, gives the email_already_registered resource, while an unknown code such
     * as 7 falls back to the server's title.
     */
    public String getLocalizedMessage(Context context) {
        String localizedMessage;
        switch (code) {
            case CODE_WRONG_HASH:
                localizedMessage = context.getString(R.string.wrong_hash);
                break;
            case CODE_EMAIL_ALREADY_REGISTERED:
                localizedMessage = context.getString(R.string.email_already_registered);
                break;
            default:
                localizedMessage = message;
        }

        return localizedMessage;
    }

    public int getCode() {
        return code;
    }
}
