// Stand-in for ASNE's com.github.gorbin.asne.core.SocialNetworkManager: a support Fragment holding the
// added networks. They count as initialised from onStart on (at once when added later); the listener
// is called each time that completes.
package com.github.gorbin.asne.core;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkManager extends Fragment {

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private final List<SocialNetwork> added = new ArrayList<>();
    private final List<SocialNetwork> initialized = new ArrayList<>();
    private OnInitializationCompleteListener listener;
    private boolean started;

    public void addSocialNetwork(SocialNetwork network) {
        added.add(network);
        if (started) initialize();
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return new ArrayList<>(initialized);
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        this.listener = listener;
        if (started) initialize();
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        initialize();
    }

    private void initialize() {
        for (SocialNetwork network : added) {
            if (!initialized.contains(network)) initialized.add(network);
        }
        if (listener != null) listener.onSocialNetworkManagerInitialized();
    }
}
