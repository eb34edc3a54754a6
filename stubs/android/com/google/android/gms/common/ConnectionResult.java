// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the result code
// the app compares with SUCCESS and the type its connection-failed listeners take.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
