// Stand-in for android-maps-extensions' com.androidmapsextensions.Marker: a marker of the stand-in map,
// or a cluster the map made of several (isCluster, getMarkers). Changes redraw the map.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {
    private static int lastId;

    private final GoogleMap map;
    private final String id;
    final LatLng position;
    final String title;
    final List<Marker> members;
    BitmapDescriptor icon;
    boolean visible = true;
    int clusterGroup;
    private Object data;

    Marker(GoogleMap map, LatLng position, String title, BitmapDescriptor icon, List<Marker> members) {
        synchronized (Marker.class) {
            id = "m" + (++lastId);
        }
        this.map = map;
        this.position = position;
        this.title = title;
        this.icon = icon;
        this.members = members;
    }

    /** A cluster is not one of the map's markers, so removing it does nothing. */
    public void remove() {
        map.removeMarker(this);
    }

    public LatLng getPosition() {
        return position;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.refresh();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.refresh();
    }

    /** Markers cluster only with markers of the same group (0 unless set). */
    public void setClusterGroup(int clusterGroup) {
        this.clusterGroup = clusterGroup;
        map.refresh();
    }

    public boolean isCluster() {
        return members != null;
    }

    /** The members of a cluster; null for a plain marker. */
    public List<Marker> getMarkers() {
        return members;
    }
}
