// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusteringSettings: markers of one
// cluster group closer than clusterSize pixels on screen, at least minMarkersCount of them, show as
// one cluster.
package com.androidmapsextensions;

public class ClusteringSettings {
    ClusterOptionsProvider clusterOptionsProvider;
    double clusterSize = 180;
    int minMarkersCount = 2;

    /** The stand-in map always lays out only the markers inside its view. */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        clusterOptionsProvider = provider;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings minMarkersCount(int minMarkersCount) {
        this.minMarkersCount = minMarkersCount;
        return this;
    }
}
