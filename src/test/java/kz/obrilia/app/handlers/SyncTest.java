/*
 * Drives the application's service helper against the Backend server and checks what each sync
 * command writes to the local database. Each test waits for a command with Session.await, asserts
 * its resultCode (0 when it succeeds, 1 when the server fails, as asserted here), then reads
 * tables back through the model classes. Tests that stop the Backend start it again in a finally
 * block, so a failed assertion does not leave it down for the next test. One test downgrades the
 * schema by hand to exercise DBHelper's upgrade path.
 */
package kz.obrilia.app.handlers;

import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kz.obrilia.app.AppTest;
import kz.obrilia.app.Backend;
import kz.obrilia.app.SFServiceHelper;
import kz.obrilia.app.Session;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.handlers.impl.FetchCountriesAndCitiesActionCommand;
import kz.obrilia.app.handlers.impl.FetchDataActionCommand.LoadType;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Category;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Country;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {
    private SFServiceHelper helper;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        // DBHelper.init runs before getHelper, so db is the helper prepared for the current
        // Robolectric application.
        helper = TotalStepApplication.getInstance().getServiceHelper();
        DBHelper.init(RuntimeEnvironment.getApplication());
        db = DBHelper.getHelper();
    }

    @Test
    public void countriesAndCitiesSyncFillsTablesOnceADay() throws Exception {
        // The first sync stores exactly 2 countries and at least one city.
        assertEquals(0, Session.await(() -> helper.fetchCountriesAndCitiesAction()).resultCode);
        assertEquals(2, Country.getCount(db));
        assertTrue(City.getAll(db).size() > 0);

        // With the server stopped, a second call still has to report 0, so it must succeed without
        // reaching the server again.
        Backend.stop();
        try {
            assertEquals(0, Session.await(() -> helper.fetchCountriesAndCitiesAction()).resultCode);
        } finally {
            Backend.start();
        }
    }

    @Test
    public void databaseOfVersion76GetsTheStepsOf76And77() throws Exception {
        // Removes the columns the upgrade steps of 76 and 77 add, then sets version 76, so opening
        // a new helper has to run those steps.
        SQLiteDatabase old = db.getWritableDatabase();
        old.execSQL("ALTER TABLE notes DROP COLUMN local_status");
        old.execSQL("ALTER TABLE categories DROP COLUMN radius");
        old.setVersion(76);
        DBHelper upgraded = new DBHelper(RuntimeEnvironment.getApplication());
        try {
            // rawQuery throws on an unknown column, so each SELECT passes only if the upgrade put
            // its column back.
            upgraded.getWritableDatabase().rawQuery("SELECT local_status FROM notes", null).close();
            upgraded.getWritableDatabase().rawQuery("SELECT radius FROM categories", null).close();
        } finally {
            // Closes the second helper even when a SELECT throws.
            upgraded.close();
        }
    }

    @Test
    public void countriesAndCitiesSyncReportsAFailingServer() throws Exception {
        Backend.stop();
        try {
            Session result = Session.await(() -> helper.fetchCountriesAndCitiesAction());
            // A stopped server gives resultCode 1 and a failure status of 0; the default of -1
            // tells a missing entry apart from 0.
            assertEquals(1, result.resultCode);
            assertEquals(0, result.resultData.getInt(FetchCountriesAndCitiesActionCommand.FAILURE_STATUS_CODE, -1));
        } finally {
            Backend.start();
        }
        // Checked after the server is back, and it reads only the local table: a failed sync
        // stores no countries.
        assertEquals(0, Country.getCount(db));
    }

    @Test
    public void syncAllLoadsThePlacesOfTheNearestCity() throws Exception {
        Session.await(() -> helper.fetchCountriesAndCitiesAction());
        Session.signIn("bob@example.com", "secret2");
        locate(51.16, 71.44); // Astana

        assertEquals(0, Session.await(() -> helper.fetchDataAction(LoadType.ALL)).resultCode);
        // A full sync stores exactly 4 categories.
        assertEquals(4, Category.getAll(db).size());
        // Server id 2 is the city the tests call Astana, the nearest to the located point.
        City nearest = City.getByServerId(db, 2);
        assertFalse(Place.getAllForCity(db, nearest.getId()).isEmpty());
        // Equal counts mean every stored place belongs to the nearest city, so no other city's
        // places were loaded.
        assertEquals(Place.getAll(db).size(), Place.getAllForCity(db, nearest.getId()).size());
        assertTrue(Room.hasRecords(db));
    }

    @Test
    public void aPlaceChangedOnTheServerKeepsItsIconAfterTheNextSync() throws Exception {
        Session.await(() -> helper.fetchCountriesAndCitiesAction());
        Session.signIn("bob@example.com", "secret2");
        locate(51.16, 71.44); // Astana
        assertEquals(0, Session.await(() -> helper.fetchDataAction(LoadType.ALL)).resultCode);
        City astana = City.getByServerId(db, 2);
        Place place = Place.getAllForCity(db, astana.getId()).get(0);
        // Kept from the full sync to compare against the place as stored after the places-only
        // sync.
        String icon = place.getIcon();

        // A check-in changes the place's visitor count, so the next sync sends it as updated.
        try {
            Backend.api("GET", "/places/" + place.getServerId() + "/check-in?mode=0", TotalStepApplication.getInstance().getToken(), null);
            // Loads only the places of Astana, by its server id, after the check-in changed one of
            // them.
            assertEquals(0, Session.await(() -> helper.fetchDataAction(LoadType.PLACES, astana.getServerId())).resultCode);
            assertEquals(icon, Place.getByServerId(db, place.getServerId()).getIcon());
        } finally {
            // The check-in changed server data, and the finally block ends with restart rather
            // than start.
            Backend.restart();
        }
    }

    @Test
    public void syncAllWithoutLocationLoadsThePersonsCityThenPlacesAndPhotos() throws Exception {
        Session.await(() -> helper.fetchCountriesAndCitiesAction());
        City city = Session.signIn("alice@example.com", "secret1").getCity();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off there is no location fix, so the full sync has to fall back to
        // the signed-in person's city.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        assertEquals(0, Session.await(() -> helper.fetchDataAction(LoadType.ALL)).resultCode);
        assertFalse(Place.getAllForCity(db, city.getId()).isEmpty());
        // Every stored place belongs to the person's city.
        assertEquals(Place.getAll(db).size(), Place.getAllForCity(db, city.getId()).size());

        City astana = City.getByServerId(db, 2);
        // A places load for a given server id also returns that city under "city" in resultData.
        Session places = Session.await(() -> helper.fetchDataAction(LoadType.PLACES, astana.getServerId()));
        assertEquals(0, places.resultCode);
        // 2 is the server id of Astana, the city that was asked for.
        assertEquals(2, ((City) places.resultData.getSerializable("city")).getServerId());
        assertFalse(Place.getAllForCity(db, astana.getId()).isEmpty());

        // A photos load stores at least one album and one photo.
        assertEquals(0, Session.await(() -> helper.fetchDataAction(LoadType.PHOTOS)).resultCode);
        assertFalse(Album.getAll(db).isEmpty());
        assertTrue(Photo.getCount(db) > 0);
    }
}
