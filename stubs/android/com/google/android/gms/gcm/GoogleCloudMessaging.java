// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: the token scope.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
