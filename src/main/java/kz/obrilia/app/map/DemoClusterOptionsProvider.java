/*
 * Supplies the options for each marker cluster that the map extensions library forms, always with
 * the same icon and a title counting the markers.
 */
package kz.obrilia.app.map;

import android.content.res.Resources;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

import kz.obrilia.app.R;

/**
 * Shows a cluster of place markers as one cluster icon titled with the number of places in it.
 */
public class DemoClusterOptionsProvider implements ClusterOptionsProvider {
    private final BitmapDescriptor icon;
    private final Resources resources;

    public DemoClusterOptionsProvider(Resources resources) {
        this.resources = resources;
        // The icon descriptor is built once here and shared by every cluster.
        this.icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_cluster);
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        // The marker count fills the title string's placeholder, so a cluster of 7 markers gets
        // the string with 7.
        return new ClusterOptions().icon(icon).title(resources.getString(R.string.cluster_title, markers.size()));
    }
}
