// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusterOptionsProvider.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
