package kz.obrilia.app;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.utils.DBHelper;

/**
 * Base of the app's tests: the stand-in backend runs, and the shared database helper, which lives
 * in static fields that outlast Robolectric's application of each test, is closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        Wait.serveBindings(ChatService.class);
    }

    @After
    public void closeDatabase() throws Exception {
        Field count = DBHelper.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        while (count.getInt(null) > 0) {
            DBHelper.release();
        }
    }
}
