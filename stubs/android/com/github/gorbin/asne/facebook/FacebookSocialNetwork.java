// Stand-in for ASNE's com.github.gorbin.asne.facebook.FacebookSocialNetwork (no Facebook sign-in).
package com.github.gorbin.asne.facebook;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

import java.util.ArrayList;

/**
 * Permissions are ignored, and unlike ASNE's class it offers no Facebook login.
 */
public class FacebookSocialNetwork extends SocialNetwork {
    public FacebookSocialNetwork(Fragment fragment, ArrayList<String> permissions) {
        super(fragment);
    }

    @Override
    public int getID() {
        return 4;
    }
}
