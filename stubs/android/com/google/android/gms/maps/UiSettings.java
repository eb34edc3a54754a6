// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: whether the stand-in map shows its
// my-location button. It shows no zoom controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable onChange;
    private boolean myLocationButtonEnabled = true;

    /** onChange redraws the map that owns these settings. */
    public UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
