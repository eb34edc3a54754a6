// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: a drawable resource
// the stand-in map shows as the marker's image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
