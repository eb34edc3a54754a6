/*
 * Formats a moment for display: a relative phrase from PrettyTime or the today string when it
 * falls on the current day, the yesterday string for the day before, and otherwise the given or
 * default pattern. Days are matched by comparing day, month and year fields, not by elapsed hours.
 */
package kz.obrilia.app.utils;

import android.content.Context;
import android.text.TextUtils;

import kz.obrilia.app.R;

import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;

public class MyDateUtils {

    private static final String DEFAULT_DATE_TIME_FORMAT = "dd MMMM yyyy HH:mm";

    public static String getDay(Context context,
                                DateTime dateTime,
                                String dateFormat,
                                boolean usePrettyTimeForToday) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        if (dateTime == null) {
            throw new NullPointerException("DateTime cannot be null");
        }
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = DEFAULT_DATE_TIME_FORMAT;
        }

        DateTime now = DateTime.now();
        DateTime yesterday = now.minusDays(1);
        int day = dateTime.getDayOfMonth();
        int month = dateTime.getMonthOfYear();
        int year = dateTime.getYear();
        // Formatted up front even though it is used only when neither day branch matches.
        String date = dateTime.toString(dateFormat);

        String noteDate = null;
        // Because only calendar fields are compared, a time late on the previous evening counts as
        // yesterday even if it was ten minutes ago.
        if (day == now.getDayOfMonth() && month == now.getMonthOfYear() && year == now.getYear()) {
            if (usePrettyTimeForToday) {
                noteDate = new PrettyTime().format(dateTime.toDate());
            } else {
                noteDate = context.getString(R.string.today);
            }
        } else if (day == yesterday.getDayOfMonth() && month == yesterday.getMonthOfYear()
                && year == yesterday.getYear()) {
            noteDate = context.getString(R.string.yesterday);
        }

        // Catches both the null left when no branch matched and an empty resource string.
        if (TextUtils.isEmpty(noteDate)) {
            noteDate = date;
        }
        return noteDate;
    }
}
