// Stand-in for android-maps-extensions' com.androidmapsextensions.GoogleMap: a plain view with no tiles
// that shows each visible marker (or cluster) as a small tappable view, placed by projecting its LatLng
// (Web Mercator, 256 dp world at zoom 0) around the camera. It keeps the camera, the clustering
// settings and the listeners; my location comes from Android's LocationManager through the stand-in
// fused location API.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final List<Marker> markers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this::refresh);
    private CameraPosition camera = position(new LatLng(0, 0), MIN_ZOOM);
    private ClusteringSettings clustering;
    private boolean myLocationEnabled, renderPending;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;
    private OnMarkerClickListener markerClickListener;
    private MapView view;
    private GoogleApiClient locationClient;
    private final LocationListener locationRelay = location -> {
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    };

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        watchLocation();
        refresh();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** With my location enabled, the listener gets the last known location (posted) and each update. */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
        watchLocation();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setClustering(ClusteringSettings settings) {
        clustering = settings;
        refresh();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The stand-in does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Bounds need a laid-out map: before that, IllegalStateException. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.position != null ? update.position : fit(update.bounds, update.padding);
        camera = position(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        refresh();
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.position, options.title, options.icon, null);
        markers.add(marker);
        refresh();
        return marker;
    }

    /** The newest last known location, while my location is enabled and the map has its view. */
    public Location getMyLocation() {
        return myLocationEnabled && locationClient != null
                ? LocationServices.FusedLocationApi.getLastLocation(locationClient) : null;
    }

    void removeMarker(Marker marker) {
        if (markers.remove(marker)) refresh();
    }

    View attach(Context context) {
        view = new MapView(context);
        locationClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000), locationRelay);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }).build();
        watchLocation();
        refresh();
        return view;
    }

    void detach() {
        view = null;
        watchLocation();
        locationClient = null;
    }

    /** Location updates run while the view exists, my location is enabled and a listener is set. */
    private void watchLocation() {
        if (locationClient == null) return;
        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationRelay);
        }
        locationClient.disconnect();
        if (view != null && myLocationEnabled && myLocationListener != null) locationClient.connect();
    }

    /** Redraws on the main thread once, however many changes come before. */
    void refresh() {
        if (view != null && !renderPending) {
            renderPending = true;
            mainHandler.post(this::render);
        }
    }

    private void render() {
        renderPending = false;
        if (view == null) return;
        view.removeAllViews();
        int w = view.getWidth(), h = view.getHeight();
        // For my location this stub draws only the button; the real map also draws a location dot
        // when my location is enabled.
        if (myLocationEnabled && uiSettings.isMyLocationButtonEnabled()) {
            view.addView(myLocationButton(), new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.END));
        }
        List<Marker> shown = new ArrayList<>();
        List<float[]> points = new ArrayList<>();
        for (Marker m : markers) {
            float[] p = toScreen(m.position);
            if (m.visible && p[0] >= 0 && p[0] <= w && p[1] >= 0 && p[1] <= h) {
                shown.add(m);
                points.add(p);
            }
        }
        boolean[] taken = new boolean[shown.size()];
        for (int i = 0; i < shown.size(); i++) {
            if (taken[i]) continue;
            List<Marker> near = new ArrayList<>();
            List<Integer> nearIndex = new ArrayList<>();
            for (int j = i; clustering != null && j < shown.size(); j++) {
                float[] a = points.get(i), b = points.get(j);
                if (!taken[j] && shown.get(j).clusterGroup == shown.get(i).clusterGroup
                        && Math.hypot(a[0] - b[0], a[1] - b[1]) < clustering.clusterSize) {
                    near.add(shown.get(j));
                    nearIndex.add(j);
                }
            }
            if (clustering != null && near.size() >= clustering.minMarkersCount) {
                double lat = 0, lng = 0;
                for (int j = 0; j < near.size(); j++) {
                    taken[nearIndex.get(j)] = true;
                    lat += near.get(j).position.latitude;
                    lng += near.get(j).position.longitude;
                }
                ClusterOptions options = clustering.clusterOptionsProvider != null
                        ? clustering.clusterOptionsProvider.getClusterOptions(near) : new ClusterOptions();
                String title = options.title != null ? options.title : String.valueOf(near.size());
                show(new Marker(this, new LatLng(lat / near.size(), lng / near.size()), title, options.icon, near));
            } else {
                show(shown.get(i));
            }
        }
    }

    /** An ImageView with the icon (its content description is the title), else a TextView with the title. */
    private void show(final Marker marker) {
        View v;
        if (marker.icon != null) {
            ImageView image = new ImageView(view.getContext());
            image.setImageResource(marker.icon.getResourceId());
            image.setContentDescription(marker.title);
            v = image;
        } else {
            TextView text = new TextView(view.getContext());
            text.setText(marker.title);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            v = text;
        }
        v.setTag(marker);
        v.setOnClickListener(clicked -> {
            // When no listener consumes the tap, this stub only recentres the camera on the marker
            // at once, keeping the zoom; the real map, by default, also opens the marker's info
            // window.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                moveCamera(CameraUpdateFactory.newCameraPosition(position(marker.position, camera.zoom)));
            }
        });
        view.addView(v, new FrameLayout.LayoutParams(WRAP, WRAP));
    }

    private View myLocationButton() {
        TextView button = new TextView(view.getContext());
        button.setText("\u25CE");
        button.setTextSize(24);
        button.setTextColor(Color.BLACK);
        button.setBackgroundColor(Color.WHITE);
        button.setPadding(16, 4, 16, 4);
        button.setOnClickListener(clicked -> {
            boolean consumed = myLocationButtonListener != null && myLocationButtonListener.onMyLocationButtonClick();
            Location location = getMyLocation();
            if (!consumed && location != null) {
                LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                moveCamera(CameraUpdateFactory.newCameraPosition(position(here, camera.zoom)));
            }
        });
        return button;
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        double west = x(bounds.southwest), east = x(bounds.northeast);
        double north = y(bounds.northeast), south = y(bounds.southwest);
        double tile = 256 * view.density;
        double fitX = Math.max(1, view.getWidth() - 2 * padding) / ((east - west) * tile);
        double fitY = Math.max(1, view.getHeight() - 2 * padding) / ((south - north) * tile);
        // One point gives an infinite zoom, which moveCamera limits to MAX_ZOOM.
        double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
        return position(latLng((west + east) / 2, (north + south) / 2), (float) zoom);
    }

    private static CameraPosition position(LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    /** World x in [0, 1] from the 180th meridian eastwards. */
    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    /** World y in [0, 1] from the north (Mercator, latitude limited to ±85). */
    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double worldSize() {
        return 256 * view.density * Math.pow(2, camera.zoom);
    }

    private float[] toScreen(LatLng p) {
        double size = worldSize();
        return new float[]{(float) ((x(p) - x(camera.target)) * size + view.getWidth() / 2.0),
                (float) ((y(p) - y(camera.target)) * size + view.getHeight() / 2.0)};
    }

    private LatLng fromScreen(float px, float py) {
        double size = worldSize();
        return latLng(x(camera.target) + (px - view.getWidth() / 2.0) / size,
                y(camera.target) + (py - view.getHeight() / 2.0) / size);
    }

    /** Marker views stand with their bottom centre on their point; a tap elsewhere is a map click. */
    private final class MapView extends FrameLayout {
        final float density = getResources().getDisplayMetrics().density;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE5E3DF);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            refresh();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getTag() instanceof Marker && GoogleMap.this.view == this) {
                    float[] p = toScreen(((Marker) child.getTag()).position);
                    int x = (int) p[0] - child.getMeasuredWidth() / 2, y = (int) p[1] - child.getMeasuredHeight();
                    child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any touch ending here counts as a map click, drags included, and no gesture pans or
            // zooms the camera, unlike the real map, whose gestures move the camera.
            if (event.getAction() == MotionEvent.ACTION_UP && mapClickListener != null && GoogleMap.this.view == this) {
                mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
            }
            return true;
        }
    }
}
