// Stand-in for ASNE's com.github.gorbin.asne.twitter.TwitterSocialNetwork (no Twitter sign-in).
package com.github.gorbin.asne.twitter;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * Key, secret and callback URL are ignored, and there is no Twitter login.
 */
public class TwitterSocialNetwork extends SocialNetwork {
    public TwitterSocialNetwork(Fragment fragment, String consumerKey, String consumerSecret, String callbackUrl) {
        super(fragment);
    }

    @Override
    public int getID() {
        return 1;
    }
}
