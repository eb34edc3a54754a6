/*
 * Holds permission name strings as compile-time constants, so code can refer to them without
 * repeating the literal text.
 */
package kz.obrilia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kz.obrilia.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.google.maps.android.utils.permission.MAPS_RECEIVE";
    }
}
