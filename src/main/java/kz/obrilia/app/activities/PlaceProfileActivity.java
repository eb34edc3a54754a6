/*
 * Opens a place's profile. start and startForResult put the place into the intent, and onCreate
 * hands the extras to PlaceProfileFragment in the content frame. startForResult lets the calling
 * fragment receive this activity's result under REQUEST_CHANGE_CHECK_IN_INFO.
 */
package kz.obrilia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.interfaces.FriendsInterface;
import kz.obrilia.app.interfaces.OnWallItemChangedListener;
import kz.obrilia.app.model.Place;

/**
 * Hosts PlaceProfileFragment and provides the listeners that fragment and the fragments it opens
 * (a record, a visitor's profile) expect.
 */
public class PlaceProfileActivity extends GenericActivity implements PlaceProfileFragment.OnCheckInChangedListener,
        OnWallItemChangedListener, FriendsInterface {

    /**
     * Request code used by startForResult; a caller matches it in its own onActivityResult.
     */
    public static final int REQUEST_CHANGE_CHECK_IN_INFO = 3235;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Fragment fragment = PlaceProfileFragment.newInstance(getIntent().getExtras());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replace keeps a single profile fragment after recreation, and the class-name tag lets
        // findFragmentByTag locate it.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,
                PlaceProfileFragment.class.getSimpleName()).commit();
    }

    @Override
    public void onCheckInChanged() {
        
    }

    /**
     * Both start methods do nothing for a null place.
     */
    public static void start(Context context, Place place) {
        if (place != null) {
            Intent intent = new Intent(context, PlaceProfileActivity.class);
            intent.putExtra(PlaceProfileFragment.KEY_PLACE, (Parcelable) place);
            context.startActivity(intent);
        }
    }

    /**
     * The result goes to the passed fragment, not to its activity.
     */
    public static void startForResult(Fragment fragment, Place place) {
        if (place != null) {
            Intent intent = new Intent(fragment.getActivity(), PlaceProfileActivity.class);
            intent.putExtra(PlaceProfileFragment.KEY_PLACE, (Parcelable) place);
            fragment.startActivityForResult(intent, REQUEST_CHANGE_CHECK_IN_INFO);
        }
    }
}
