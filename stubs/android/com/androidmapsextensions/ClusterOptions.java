// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusterOptions: how the stand-in map
// shows a cluster (its icon, or a title; the member count when neither is given).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
    BitmapDescriptor icon;
    String title;

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public ClusterOptions title(String title) {
        this.title = title;
        return this;
    }
}
