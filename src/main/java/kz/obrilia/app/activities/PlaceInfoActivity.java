/*
 * Opens an information screen for a place. start puts the place into the intent, and onCreate
 * passes the intent extras to PlaceInfoFragment as arguments and shows it in the content frame.
 * The up button is drawn as a close icon.
 */
package kz.obrilia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.PlaceInfoFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.model.Place;

public class PlaceInfoActivity extends GenericActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            Fragment fragment = PlaceInfoFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    /**
     * A null place opens nothing.
     */
    public static void start(Context context, Place place) {
        if (place != null) {
            Intent intent = new Intent(context, PlaceInfoActivity.class);
            intent.putExtra(PlaceProfileFragment.KEY_PLACE, (Parcelable) place);
            context.startActivity(intent);
        }
    }
}
