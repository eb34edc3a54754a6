package kz.obrilia.app.socialNetworks;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * The VK network, added to the settings' social network manager beside the library's own.
 */
public class MyVkSocialNetwork extends SocialNetwork {
    public static final int ID = 5;

    private final String appId;
    private final String[] scope;

    public MyVkSocialNetwork(Fragment fragment, String appId, String[] scope) {
        super(fragment);
        this.appId = appId;
        this.scope = scope;
    }

    @Override
    public int getID() {
        return ID;
    }
}
