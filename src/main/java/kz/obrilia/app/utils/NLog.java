/*
 * Offers log calls at verbose, debug, info, warning and error levels, keyed either by a tag string
 * or by a class, for use by the utilities such as both REST clients; the callers still build their
 * message strings before each call.
 */
package kz.obrilia.app.utils;

import android.text.TextUtils;

// Logging is switched off: every method is a no-op.
public class NLog {

    private static final boolean IS_DEBUG = false;

    public static void v(String tag, String message) {}

    public static void v(Class clazz, String message) {}

    public static void e(String tag, String message) {
        if (TextUtils.isEmpty(message)) {}
    }

    public static void e(Class clazz, String message) {}

    public static void e(Class clazz, Exception e) {}

    public static void e(String tag, String message, Throwable e) {}

    public static void e(Class clazz, String message, Throwable e) {}

    public static void d(String tag, String message) {}

    public static void d(Class clazz, String message) {}

    public static void i(String tag, String message) {}

    public static void i(Class clazz, String message) {}

    public static void w(String tag, String message) {}
}
