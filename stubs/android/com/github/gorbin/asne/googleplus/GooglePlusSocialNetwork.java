// Stand-in for ASNE's com.github.gorbin.asne.googleplus.GooglePlusSocialNetwork (no Google+ sign-in).
package com.github.gorbin.asne.googleplus;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * Offers no Google+ sign-in, unlike ASNE's class.
 */
public class GooglePlusSocialNetwork extends SocialNetwork {
    public GooglePlusSocialNetwork(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getID() {
        return 3;
    }
}
