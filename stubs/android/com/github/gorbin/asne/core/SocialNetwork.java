// Stand-in for ASNE's com.github.gorbin.asne.core.SocialNetwork: sign-in is not rebuilt; a network is
// connected only while a flag for its id is set in SharedPreferences (nothing sets it; logout clears it).
package com.github.gorbin.asne.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

public abstract class SocialNetwork {
    private static final String PREFS = "asne_stand_in";

    protected final Fragment fragment;

    public SocialNetwork(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Names the network; each network has its own. */
    public abstract int getID();

    public boolean isConnected() {
        return prefs().getBoolean(key(), false);
    }

    public void logout() {
        prefs().edit().remove(key()).apply();
    }

    private String key() {
        return "connected_" + getID();
    }

    private SharedPreferences prefs() {
        return fragment.getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
