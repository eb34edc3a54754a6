/*
 * Shows the map fragment, built from the launching intent's extras, in the activity's content
 * frame. Back presses and some wall-item changes are handed to that fragment. It is launched by
 * one of two static start methods: one takes a single place, makes sure it is stored locally and
 * passes only its server id, and the other passes a whole list of places as parcelables.
 */
package kz.obrilia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.MapGoogleFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.interfaces.FriendsInterface;
import kz.obrilia.app.interfaces.OnWallItemChangedListener;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.DBHelper;

public class MapActivity extends GenericActivity
    implements PlaceProfileFragment.OnCheckInChangedListener, OnWallItemChangedListener, FriendsInterface {

  /**
   * Intent extra key for the place list from start(Context, List); the list reaches the map
   * fragment with the rest of the extras in onCreate.
   */
  public static String KEY_PLACES = "key_places";

  /**
   * Holds the map fragment once onCreate has run. onWallItemChanged casts it back to
   * MapGoogleFragment, so it must stay that fragment.
   */
  MainActivity.OnBackPressedListener listener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();

    MapGoogleFragment fragment = MapGoogleFragment.newInstance(extras);

    FragmentManager fm = getSupportFragmentManager();
    fm.beginTransaction()
        .replace(R.id.content_frame, fragment)
        .commit();

    listener = fragment;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_with_fragment;
  }

  @Override
  public void onBackPressed() {
    // The fragment gets the back press first. Default handling runs only when no listener is set
    // or the fragment returns false.
    if (listener == null || !listener.onBackPressed()) {
      super.onBackPressed();
    }
  }

  public static void start(Context context, Place place) {
    if (place != null) {
      // Only the server id goes into the intent, so the place is stored in the local database
      // first unless a row with that server id already exists. A null place starts nothing.
      Place placeFromDb = Place.getByServerId(DBHelper.getHelper(), place.getServerId());
      if (placeFromDb == null) {
        Place.create(DBHelper.getHelper(), place);
      }

      Intent i = new Intent(context, MapActivity.class);
      i.putExtra(PlaceProfileFragment.KEY_PLACE_SERVER_ID, place.getServerId());
      context.startActivity(i);
    }
  }

  public static void start(Context context, List<Place> places) {
    if (places != null) {
      Intent i = new Intent(context, MapActivity.class);
      // The cast requires the caller's list to be an ArrayList; any other List type throws
      // ClassCastException here.
      i.putParcelableArrayListExtra(KEY_PLACES, (ArrayList<Place>) places);
      context.startActivity(i);
    }
  }

  @Override
  public void onCheckInChanged() {

  }

  // A place record changed in the map's place panel goes to the map fragment, which hands it on.
  @Override
  public void onWallItemChanged(Intent data, Class fragmentClass) {
    // The tag lookup tells apart a standalone place profile fragment from the map's own panel. All
    // other changes go to GenericActivity's handling.
    if (fragmentClass == PlaceProfileFragment.class
        && getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName()) == null) {
      ((MapGoogleFragment) listener).wallItemChanged(data);
    } else {
      super.onWallItemChanged(data, fragmentClass);
    }
  }
}
