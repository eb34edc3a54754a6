/*
 * Haversine formula on a sphere of mean Earth radius: two points one degree of latitude apart on
 * the same meridian come out about 111195 metres apart.
 */
package kz.obrilia.app.utils;

/**
 * Great-circle distance, in metres, the unit of Category.radius.
 */
public class DistanceUtil {
    private static final double EARTH_RADIUS_METRES = 6371000;

    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Twice the atan2 turns the haversine value a into the central angle in radians.
        return EARTH_RADIUS_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
