/*
 * Supplies the two-letter language code sent to the server and picks the word ending that fits a
 * count under a three-form plural rule.
 */
package kz.obrilia.app.utils;

import java.util.Locale;

public class LocaleUtils {

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // For example, a locale string of en_US gives en; a locale string shorter than two
        // characters makes substring throw.
        return locale.toString().substring(0, 2);
    }

    /**
     * endings holds the form for 1, the form for 2 to 4 and the form for the rest; 21 gives
     * endings[0], 112 reduces to 12 and gives endings[2], and 104 gives endings[1].
     */
    public static String getNumEnding(int number, String[] endings) {
        number = number % 100;
        String ending;
        if (number >= 11 && number <= 19) {
            ending = endings[2];
        } else {
            int i = number % 10;
            switch (i) {
                case (1):
                    ending = endings[0];
                    break;
                case (2):
                case (3):
                case (4):
                    ending = endings[1];
                    break;
                default:
                    ending = endings[2];
                    break;
            }
        }
        return ending;
    }
}
