/*
 * Turns an HTTP status code and the exception of a failed request into a localized message for the
 * user. Status 0 means no response arrived, so the text is chosen from the exception type. Codes
 * 400 and 500, 401 and 404 map to fixed string resources, and any other code keeps the exception's
 * own message. By default a 401 also wipes the stored preferences and database tables, opens the
 * login screen and ends the process.
 */
package kz.obrilia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.LoginActivity;

import org.apache.http.conn.ConnectTimeoutException;

public class ConnectionErrorHandler {

    public static String getLocalizedMessage(Context context, int statusCode, Throwable e) {
        return getLocalizedMessage(context, statusCode, e, true);
    }

    public static String getLocalizedMessage(Context context,
                                             int statusCode,
                                             Throwable e,
                                             boolean needExitIfUnauthorized) {
        // This is the fallback for unlisted codes such as 403 or 502; e must be non-null, because
        // this line dereferences it before any check.
        String message = e.getLocalizedMessage();
        switch (statusCode) {
            case 0:
                // MyOkHttpClient reports 0 when the call threw an IOException, so there is no
                // server code to go by.
                message = getMessageForException(context, e);
                break;
            case 400:
            case 500:
                message = getString(context, R.string.sc_500_http_internal_error);
                break;
            case 401:
                message = getString(context, R.string.wrong_username_or_password);
                if (needExitIfUnauthorized) {
                    // clearAndResetApp ends with System.exit, so in that case the return below is
                    // never reached.
                    clearAndResetApp(context);
                }
                break;
            case 404:
                message = getString(context, R.string.sc_404_not_found);
                break;
            default:
                break;
        }
        return message;
    }

    private static String getString(Context context, int resId) {
        // A null context gives an empty string instead of throwing.
        return context != null ? context.getString(resId) : "";
    }

    private static String getMessageForException(Context context, Throwable e) {
        // Null comes back for a null context or exception, for any other exception type, and for
        // an IOException while the device still reports being online.
        String message = null;
        if(context != null && e != null) {
            // Tested before IOException because ConnectTimeoutException extends
            // InterruptedIOException, itself an IOException, so the broader branch would otherwise
            // catch it.
            if (e instanceof ConnectTimeoutException) {
                message = getString(context, R.string.connection_timeout);
            } else if (e instanceof IOException) {
                if (!InternetConnectionHelper.isOnline(context)) {
                    message = getString(context, R.string.no_internet_connection);
                }
            }
        }
        return message;
    }

    private static void clearAndResetApp(Context context) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS).edit();
        // commit writes synchronously, so the cleared preferences reach storage before the process
        // is killed below.
        editor.clear().commit();

        DBHelper.init(context);
        DBHelper.getHelper().clearAllTables();
        DBHelper.release();

        LoginActivity.start(context);
        System.exit(0);
    }
}
