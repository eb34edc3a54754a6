// Stand-in for Fabric's io.fabric.sdk.android.Fabric: with() only keeps the kits (no reporting).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /** Kits of later calls are added to those kept. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        singleton.kits.addAll(Arrays.asList(kits));
        return singleton;
    }
}
