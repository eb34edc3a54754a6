/*
 * Exercises the map, the place search and the place info screens that MainActivity hosts, each
 * test starting from a login through StartTest.logInToMain. Helpers find the fragment in
 * content_frame, the marker views in the map's child view by their content description, and a
 * marker's icon by the resource it was created from. Pickers are started as separate activities; a
 * test fetches each one with Wait.activity, works its views, and hands its result back to
 * MainActivity with receiveResult, since Robolectric delivers none by itself. The sliding panel
 * gets no frames, so settle() runs its scroll step on every wait. Assertions check shown texts,
 * toasts and the local database.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.R;
import kz.obrilia.app.Wait;
import kz.obrilia.app.fragments.MapGoogleFragment;
import kz.obrilia.app.fragments.PlaceInfoFragment;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.fragments.PlacesListFragment;
import kz.obrilia.app.fragments.SearchGlobalFragment;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.DBHelper;

import me.kaede.tagview.TagView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlacesTest extends AppTest {

    /**
     * The screen now in content_frame, where the app swaps its main fragments.
     */
    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The marker view the stand-in map shows with that title, or null. */
    private static View marker(Fragment map, String title) {
        // Marker views are children of the root view of the fragment in map_container.
        ViewGroup view = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map_container).getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            // A view counts as a marker only if its tag is a Marker; String.valueOf turns a
            // missing description into "null" instead of throwing.
            if (v.getTag() instanceof Marker && title.equals(String.valueOf(v.getContentDescription()))) return v;
        }
        return null;
    }

    private static int icon(View marker) {
        // The drawable resource the marker's image was loaded from, which tells the icons apart.
        return shadowOf(((ImageView) marker).getDrawable()).getCreatedFromResId();
    }

    /** Robolectric draws no frames: each wait step runs the panel's frame as the host would. */
    private static void settle(Fragment owner, PanelState state) throws Exception {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) owner.getView().findViewById(R.id.sliding_layout);
        Wait.until(() -> {
            // Advances the panel's animation one step before reading its state.
            panel.computeScroll();
            return panel.getPanelState() == state;
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int position(Adapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by their string form, so "Astana" finds the city whose toString is
            // Astana.
            if (text.equals(String.valueOf(adapter.getItem(i)))) return i;
        }
        // An unlisted row fails the test at once instead of clicking a wrong position.
        throw new AssertionError(text + " not listed");
    }

    private static String tags(View parent, int id) {
        TagView tags = (TagView) parent.findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Each tag is a ViewGroup whose first child holds its text; two tags give
            // "Hotels;Shops;", none gives "".
            s.append(((TextView) ((ViewGroup) tags.getChildAt(i)).getChildAt(0)).getText()).append(';');
        }
        return s.toString();
    }

    /** Confirms the picker the app started and hands its result back as the host does. */
    private static void confirm(MainActivity main, Activity picker, int item) {
        // Confirming sets the picker's result, which is then handed to MainActivity.
        shadowOf(picker).clickMenuItem(item);
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void pick(MainActivity main, Class<? extends Activity> cls, String... rows) throws Exception {
        Activity picker = Wait.activity(cls);
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        for (String row : rows) {
            int at = position(list.getAdapter(), row);
            // A click on each row adds it to the picker's choice before confirming.
            list.performItemClick(null, at, at);
        }
        // These pickers confirm through the menu item with id Menu.FIRST.
        confirm(main, picker, Menu.FIRST);
    }

    /** Waits for the places list the app opened to show its search's results. */
    private static String results(MainActivity main) throws Exception {
        // Waits for both the list screen and a non-empty result, so the caller reads one whole
        // page.
        Wait.until(() -> top(main) instanceof PlacesListFragment
                && ((ListView) top(main).getView().findViewById(android.R.id.list)).getAdapter().getCount() > 0);
        Adapter adapter = ((ListView) top(main).getView().findViewById(android.R.id.list)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are joined in list order with a trailing ';', as in "Coffee Point;City
            // Hotel;".
            s.append(adapter.getItem(i)).append(';');
        }
        return s.toString();
    }

    @Test
    public void mapShowsTheNearestCitysPlacesClustersAndCitiesLoadsACityOpensAPlaceAndSearches() throws Exception {
        // Carol lives in Astana but is in Almaty: the map shows the nearest city's places.
        MainActivity main = StartTest.logInToMain("carol@example.com", "secret3");
        MapGoogleFragment map = (MapGoogleFragment) top(main);
        Wait.until(() -> marker(map, "Ice Rink") != null);
        // Icons follow each place's category.
        assertEquals(R.drawable.ic_marker_category_food, icon(marker(map, "Coffee Point")));
        assertEquals(R.drawable.ic_marker_category_sport, icon(marker(map, "Ice Rink")));
        // Riverside Mall is in Astana, so it stays off the map of the nearest city.
        assertNull(marker(map, "Riverside Mall"));

        GoogleMap googleMap = ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map_container)).getExtendedMap();
        // A camera over the whole country at zoom 5, where cities replace places.
        CameraUpdate country = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(47, 73)).zoom(5).build());
        googleMap.moveCamera(country);
        // Each resume reads the cities again; they must not show twice (a cluster of 3 doubled cities).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pause then resume makes the map read the cities again, which the check below needs.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Wait.until(() -> marker(map, "4") != null && marker(map, "Shymkent") != null);
        // The cluster is titled with its count, 4 with no city shown twice.
        assertEquals(R.drawable.ic_marker_cluster, icon(marker(map, "4")));
        assertEquals(R.drawable.ic_marker_city, icon(marker(map, "Shymkent")));
        assertNull(marker(map, "Coffee Point"));
        // Clicking the cluster zooms in far enough for places to show again.
        marker(map, "4").performClick();
        Wait.until(() -> marker(map, "Coffee Point") != null);

        googleMap.moveCamera(country);
        Wait.until(() -> marker(map, "Astana") != null);
        // Clicking a city loads that city's places and leaves Almaty's off the map.
        marker(map, "Astana").performClick();
        Wait.until(() -> marker(map, "Riverside Mall") != null && marker(map, "Steppe Hotel") != null);
        assertNull(marker(map, "Coffee Point"));

        marker(map, "Steppe Hotel").performClick();
        // Selecting a marker opens the place's short profile in the collapsed panel.
        settle(map, PanelState.COLLAPSED);
        assertEquals("Steppe Hotel", text(map.getChildFragmentManager().findFragmentById(R.id.fragment_place_profile).getView(), R.id.tv_place_title));
        // The selected marker switches to the selected variant of its category icon.
        assertEquals(R.drawable.ic_marker_category_hotel_selected, icon(marker(map, "Steppe Hotel")));

        // The search field looks in the selected city: City Hotel is in Almaty.
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("hotel", false);
        ListView found = (ListView) map.getView().findViewById(R.id.lv_search);
        Wait.until(() -> found.getVisibility() == View.VISIBLE);
        assertEquals(1, found.getAdapter().getCount());
        // The one result is the Astana hotel, as Astana is now the selected city.
        assertEquals("Steppe Hotel", found.getAdapter().getItem(0).toString());
    }

    @Test
    public void placesSearchFiltersByNameCityCategoriesAndServicesOpensAPlaceAndShowsTheMap() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        // The search field in the main screen opens the global search.
        main.findViewById(R.id.et_search).performClick();
        Wait.until(() -> top(main) instanceof SearchGlobalFragment);
        ((ViewPager) top(main).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // The tag FragmentPagerAdapter gives its pages: "android:switcher:" plus the pager's id
        // and the page position.
        String tab = "android:switcher:" + R.id.viewpager + ":1";
        Wait.until(() -> top(main).getChildFragmentManager().findFragmentByTag(tab) != null);
        View form = top(main).getChildFragmentManager().findFragmentByTag(tab).getView();
        // The form starts on the signed-in person's city.
        assertEquals("Almaty, Kazakhstan", text(form, R.id.tv_city));

        // The tab's pickers report to the search screen, which hands their results on.
        form.findViewById(R.id.city_view).performClick();
        SelectCountryAndCityActivity picker = Wait.activity(SelectCountryAndCityActivity.class);
        AdapterView<?> cities = (AdapterView<?>) picker.findViewById(R.id.spinner_cities);
        cities.setSelection(position(cities.getAdapter(), "Astana"));
        Wait.until(() -> true); // the spinner tells its listener on the next loop
        // The search screen receives the picker's result and passes it to the tab's form.
        confirm(main, picker, R.id.action_confirm);
        assertEquals("Astana, Kazakhstan", text(form, R.id.tv_city));

        form.findViewById(R.id.btn_add_category).performClick();
        pick(main, CategoryListActivity.class, "Hotels", "Shops");
        assertEquals("Hotels;Shops;", tags(form, R.id.tag_cloud_categories));
        ((ViewGroup) form.findViewById(R.id.tag_cloud_categories)).getChildAt(1).performClick();
        assertEquals("Hotels;", tags(form, R.id.tag_cloud_categories));
        form.findViewById(R.id.btn_add_service).performClick();
        pick(main, ServiceListActivity.class, "Card payment");
        assertEquals("Card payment;", tags(form, R.id.tag_cloud_services));
        ((ViewGroup) ((ViewGroup) form.findViewById(R.id.tag_cloud_services)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals("", tags(form, R.id.tag_cloud_services));

        // Astana's hotels with an "e": with Shops or Card payment still chosen, the result would differ.
        ((EditText) form.findViewById(R.id.et_name)).setText("e");
        form.findViewById(R.id.btn_apply).performClick();
        ListView list = (ListView) form.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter().getCount() > 0);
        // One hotel in Astana has an "e" in its name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Steppe Hotel", list.getAdapter().getItem(0).toString());

        shadowOf(main).clickMenuItem(R.id.action_show_on_map);
        // The map shows the results of the search just run.
        Wait.until(() -> top(main) instanceof MapGoogleFragment && marker(top(main), "Steppe Hotel") != null);
        // Back returns to the search form, whose list is still there for the click below.
        main.onBackPressed();

        list.performItemClick(null, 0, 0);
        Wait.until(() -> top(main) instanceof PlaceProfileFragment);
        assertEquals("Steppe Hotel", text(top(main).getView(), R.id.tv_place_title));
        // Alice's data holds Almaty's places only: the place's map fetches this one by id and stores it.
        top(main).getView().findViewById(R.id.btn_full_profile).performClick();
        Wait.until(() -> top(main) instanceof PlaceInfoFragment);
        top(main).getView().findViewById(R.id.tv_place_address).performClick();
        Wait.until(() -> top(main) instanceof MapGoogleFragment && marker(top(main), "Steppe Hotel") != null);
        DBHelper.init(main);
        // Server id 6 is now in the local database, stored when the map fetched it.
        assertEquals("Steppe Hotel", Place.getByServerId(DBHelper.getHelper(), 6).getTitle());
    }

    @Test
    public void placesFormTakesACountryWithoutCitiesAndIsLeftRightAfterCancel() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        // Kazakhstan, listed first, has no city with places yet: the picker opens on it with no city.
        DBHelper.init(main);
        // Only Bishkek keeps places, so Kazakhstan's list of cities is empty.
        DBHelper.getHelper().getCityDao().updateRaw("UPDATE cities SET count_places = 0 WHERE name <> 'Bishkek'");
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Wait.until(() -> top(main) instanceof PlacesListFragment);
        View form = top(main).getView();
        // Reset clears the form before the picker is opened.
        form.findViewById(R.id.btn_reset).performClick();
        form.findViewById(R.id.city_view).performClick();
        confirm(main, Wait.activity(SelectCountryAndCityActivity.class), R.id.action_confirm);
        // With no city to pick, the form still prompts for a city.
        assertEquals(main.getString(R.string.select_city), text(form, R.id.tv_city));

        // Bishkek, chosen before going back to Kazakhstan, is not what comes back.
        form.findViewById(R.id.city_view).performClick();
        SelectCountryAndCityActivity picker = Wait.activity(SelectCountryAndCityActivity.class);
        AdapterView<?> countries = (AdapterView<?>) picker.findViewById(R.id.spinner_countries);
        AdapterView<?> cities = (AdapterView<?>) picker.findViewById(R.id.spinner_cities);
        countries.setSelection(position(countries.getAdapter(), "Kyrgyzstan"));
        // Choosing a country refills the city spinner on a later loop, so the test waits for
        // Bishkek.
        Wait.until(() -> "Bishkek".equals(String.valueOf(cities.getSelectedItem())));
        countries.setSelection(position(countries.getAdapter(), "Kazakhstan"));
        // Back on Kazakhstan the spinner empties, and confirming returns no city.
        Wait.until(() -> cities.getCount() == 0);
        confirm(main, picker, R.id.action_confirm);
        assertEquals(main.getString(R.string.select_city), text(form, R.id.tv_city));

        // Cancel hides the panel 500 ms later; the form is left before that.
        form.findViewById(R.id.btn_cancel).performClick();
        main.onBackPressed();
        // One second lets the delayed hide run after the form is gone; the map must then still be
        // on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top(main) instanceof MapGoogleFragment);
    }

    @Test
    public void placeInfoShowsDetailsAndItsServicesCategoryAndAddressOpenPlacesAndTheMap() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        MapGoogleFragment map = (MapGoogleFragment) top(main);
        Wait.until(() -> marker(map, "Coffee Point") != null);
        marker(map, "Coffee Point").performClick();
        // A marker click opens the short profile in the collapsed panel.
        settle(map, PanelState.COLLAPSED);
        map.getView().findViewById(R.id.btn_place_category).performClick();
        // The category button expands the panel, which shows the full-profile button.
        settle(map, PanelState.EXPANDED);
        map.getChildFragmentManager().findFragmentById(R.id.fragment_place_profile).getView().findViewById(R.id.btn_full_profile).performClick();
        Wait.until(() -> top(main) instanceof PlaceInfoFragment);
        View info = top(main).getView();
        assertEquals("Coffee Point", text(info, R.id.tv_place_title));
        assertEquals("Coffee and cakes in the centre.", text(info, R.id.tv_place_description));
        assertEquals("Food", text(info, R.id.tv_place_category));
        assertEquals("Almaty, Abay avenue, 10", text(info, R.id.tv_place_address));
        // The info screen lists the place's services as tags in order.
        assertEquals("Wi-Fi;Card payment;", tags(info, R.id.tag_cloud_services));

        ((ViewGroup) info.findViewById(R.id.tag_cloud_services)).getChildAt(0).performClick();
        // Both places in the results have Wi-Fi.
        assertEquals("Coffee Point;City Hotel;", results(main));
        assertEquals("Wi-Fi;", tags(top(main).getView(), R.id.tag_cloud_services));
        // Back returns to the info screen, whose view is kept for the clicks below.
        main.onBackPressed();
        info.findViewById(R.id.tv_place_category).performClick();
        // A search by the category finds only Coffee Point.
        assertEquals("Coffee Point;", results(main));
        assertEquals("Food;", tags(top(main).getView(), R.id.tag_cloud_categories));
        main.onBackPressed();

        info.findViewById(R.id.tv_place_address).performClick();
        // The address opens a new map fragment, not the first one, showing only this place.
        Wait.until(() -> top(main) != map && top(main) instanceof MapGoogleFragment && marker(top(main), "Coffee Point") != null);
        assertNull(marker(top(main), "City Hotel"));
    }

    @Test
    public void searchAsksForAParameterPagesOnScrollAndTellsNothingFoundAndNoMap() throws Exception {
        MainActivity main = StartTest.logInToMain("alice@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Wait.until(() -> top(main) instanceof PlacesListFragment);
        View form = top(main).getView();
        form.findViewById(R.id.btn_reset).performClick();
        // After reset the city is unset, so the form has no parameter.
        assertEquals(main.getString(R.string.select_city), text(form, R.id.tv_city));
        form.findViewById(R.id.btn_apply).performClick();
        // Applying with no parameter is refused with a toast.
        assertEquals(main.getString(R.string.enter_least_one_parameter), ShadowToast.getTextOfLatestToast());

        // 7 places in all cities have an "e" in their title; pages hold 5.
        ((EditText) form.findViewById(R.id.et_name)).setText("e");
        form.findViewById(R.id.btn_apply).performClick();
        ListView list = (ListView) form.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter().getCount() == 5);
        // Selecting the fifth row reaches the end of the first page, which loads the last two.
        list.setSelection(4);
        Wait.until(() -> list.getAdapter().getCount() == 7);

        ((EditText) form.findViewById(R.id.et_name)).setText("zzz");
        form.findViewById(R.id.btn_apply).performClick();
        // An empty result clears the list and shows a toast.
        Wait.until(() -> list.getAdapter().getCount() == 0 && main.getString(R.string.nothing_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, form.findViewById(android.R.id.empty).getVisibility());
        assertEquals(main.getString(R.string.nothing_found), text(form, android.R.id.empty));
        shadowOf(main).clickMenuItem(R.id.action_show_on_map);
        // The map refuses to open while the last search found nothing.
        assertEquals(main.getString(R.string.first_perform_search), ShadowToast.getTextOfLatestToast());
    }
}
