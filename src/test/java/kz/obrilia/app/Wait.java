package kz.obrilia.app;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part while a test waits: idles the main looper and runs the services that the
 * app started, as the device would, until a condition holds.
 */
public final class Wait {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static int startId;
    private static Application application;

    public static void until(BooleanSupplier condition) throws Exception {
        until(condition, 60000);
    }

    public static void until(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            destroyFinishedActivities();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** Waits until the app starts an activity of that class, and starts it as the host would. */
    public static <T extends Activity> T activity(Class<T> cls) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, startedIntent(cls)).setup();
        activities.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits until the app starts an activity of that class, and returns the intent. */
    public static Intent startedIntent(Class<? extends Activity> cls) throws Exception {
        Intent[] started = new Intent[1];
        until(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller(intent).withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(intent.getComponent().getClassName(), startId);
        }
        // An IntentService stops itself with the start id of each intent it has handled; once that
        // is the last id it was given, the host destroys it.
        for (Map.Entry<String, ServiceController<? extends Service>> e : services.entrySet()) {
            Service service = e.getValue().get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && lastStartIds.get(e.getKey()).equals(shadowOf(service).getStopSelfId())) {
                e.getValue().destroy();
                services.remove(e.getKey());
                return;
            }
        }
    }

    /** Ends the app's services at the end of a test, as the end of its process would. */
    public static void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Takes down the activities started through {@link #activity} that have finished, as the host does. */
    private static void destroyFinishedActivities() {
        for (ActivityController<?> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
    }

    /**
     * Makes a bound service of the app reachable as the host would: created on demand, its binder
     * handed to whoever binds it.
     */
    public static void serveBindings(Class<? extends Service> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller(intent).get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            services.clear();
            activities.clear();
            application = app;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        return controller;
    }
}
