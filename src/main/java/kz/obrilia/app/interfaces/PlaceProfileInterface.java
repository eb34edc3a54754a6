/*
 * Operations a place profile screen offers: filling details from a place and the current location,
 * panel expand and collapse hooks, list scrolling, menu hiding, and forwarded intents and activity
 * results.
 */
package kz.obrilia.app.interfaces;

import android.content.Intent;
import android.location.Location;

import kz.obrilia.app.model.Place;

public interface PlaceProfileInterface {

    void fillInfo(Place place, Location currentLocation);

    void scrollListViewToTop();

    void onPanelExpanded();

    void onPanelCollapsed();

    void hideOptionsMenu();

    void wallItemChanged(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
