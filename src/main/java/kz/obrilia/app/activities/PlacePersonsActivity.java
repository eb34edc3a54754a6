/*
 * Opens the visitors list for a place. start stores the place and the PLACE_VISITORS type in the
 * intent, and onCreate gives those extras to PersonsListFragment as its arguments.
 */
package kz.obrilia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.PersonsListFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.interfaces.FriendsInterface;
import kz.obrilia.app.model.Place;

/**
 * Lists the visitors of a place using PersonsListFragment; a tap opens the visitor's profile here.
 */
public class PlacePersonsActivity extends GenericActivity implements FriendsInterface {
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PersonsListFragment fragment = PersonsListFragment.newInstance(getIntent().getExtras());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs on every onCreate, recreation included; replace swaps out any restored fragment
        // rather than stacking a second list.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public static void start(Context context, Place place) {
        final Intent intent = new Intent(context, PlacePersonsActivity.class);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra(PlaceProfileFragment.KEY_PLACE, (Parcelable) place);
        intent.putExtra("type", PersonsListFragment.Type.PLACE_VISITORS);
        context.startActivity(intent);
    }
}
