package kz.obrilia.app;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

/**
 * Base of the app's tests: the stand-in backend runs, and the shared database helper, which lives
 * in static fields that outlast Robolectric's application of each test, is closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The device's GPS is on and has this fix, as the app's location lookups read it. */
    protected static void locate(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        Wait.serveBindings(ChatService.class);
    }

    @After
    public void closeDatabase() throws Exception {
        // Requests still running (a photo load after the main screen opened) finish first, so
        // that none reaches the next test's database.
        Field pending = SFServiceHelper.class.getDeclaredField("pendingActivities");
        pending.setAccessible(true);
        SparseArray<?> requests = (SparseArray<?>) pending.get(TotalStepApplication.getInstance().getServiceHelper());
        try {
            Wait.until(() -> requests.size() == 0, 15000);
        } catch (AssertionError stillRunning) {
            // A request that waits for something the test never gives (a location) is left.
        }
        // Requests of the screens still under way are cancelled, so none answers in the next test.
        Field async = TotalStepRestClient.class.getDeclaredField("asyncClient");
        async.setAccessible(true);
        ((AsyncHttpClient) async.get(null)).cancelAllRequests(true);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Wait.destroyServices();
        // Screens of this test that are still resumed get no result that arrives later.
        Field listeners = SFServiceHelper.class.getDeclaredField("currentListeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(TotalStepApplication.getInstance().getServiceHelper())).clear();
        Field count = DBHelper.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        while (count.getInt(null) > 0) {
            DBHelper.release();
        }
    }
}
