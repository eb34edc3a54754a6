// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: either a camera position or
// bounds to fit with a padding in pixels; the stand-in map (com.androidmapsextensions.GoogleMap)
// applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    public final CameraPosition position;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
