package kz.obrilia.app.utils;

public class ConvertUtils {

    /**
     * The same string always gives the same int: its number when it is one, else its hash code.
     */
    public static int strToInt(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return value.hashCode();
        }
    }
}
