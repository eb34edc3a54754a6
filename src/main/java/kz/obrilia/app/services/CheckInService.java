/*
 * Keeps the logged-in user's current check-in at a place alive while they stay near it, and ends
 * it once they leave or it runs out. onStartCommand loads the last check-in from the server and,
 * if it is still active, starts a shared Timer whose mainTask connects the location client every
 * 15 minutes. onConnected reads the last known location and calls checkIn. checkIn disconnects
 * again and then ends the check-in (mode 1 when outside the category radius, mode 2 after 3 hours
 * without a prolongation) or prolongs it. Ending the check-in, having no logged-in person, or a
 * RESET start all reach destroyService, which clears the state, cancels the timer and stops the
 * service; removing the app from recent tasks schedules a restart 5 seconds later.
 */
package kz.obrilia.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.DistanceUtil;
import kz.obrilia.app.utils.NLog;

import org.joda.time.DateTime;

public class CheckInService extends Service implements GoogleApiClient.ConnectionCallbacks,
        LocationListener, GoogleApiClient.OnConnectionFailedListener {

    public final static String KEY_CHECK_IN_SERVER_ID = "check_in_server_id";
    /**
     * Intent extra holding a RunType; a start intent without it is treated as AFTER_BOOT.
     */
    public final static String KEY_RUN_TYPE = "run_type";
    /**
     * 900,000 ms; also the minimum age of the last prolongation before checkInProlong calls the
     * server.
     */
    private final long TIMER_PERIOD = (long) 1000 * 60 * 15; //каждые 15 минут
    private final long TIMER_DELAY = (long) 1000 * 60 * 31; //30 минут +-
    /**
     * 10,800,000 ms since the last prolongation, after which checkIn ends the check-in with mode
     * 2.
     */
    private final long UN_CHECK_AFTER_TIME = (long) 1000 * 60 * 60 * 3; // 3 часа

    /**
     * The check-in being watched; null until fetchLastCheckIn delivers one, and set back to null
     * by destroyService so the next start fetches again.
     */
    CheckIn mCheckIn;
    DBHelper mDbHelper;

    /**
     * Static, so one timer is shared across service instances; created in onStartCommand when
     * null, and cancelled and nulled in destroyService and onDestroy.
     */
    private static Timer timer;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set only in onConnected; checkIn returns early while it is null.
     */
    private Location mLastLocation;

    private final static String KEY_MESSAGE = "message";

    /**
     * What started the service; onStartCommand picks its branch from this value.
     */
    public enum RunType {
        FROM_APP,
        AFTER_BOOT,
        AFTER_REMOVE_FROM_RECENT_APPS,
        INTERNET_AVAILABLE,
        RESET
    }

    //  Handler для показа тоста с главного потока
    private final static Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Expects msg.obj to be a Context and the data bundle to carry the text under
            // KEY_MESSAGE.
            String toastText = msg.getData().getString(KEY_MESSAGE);
            Toast.makeText((Context) msg.obj, toastText, Toast.LENGTH_SHORT).show();
        }
    };

    public CheckInService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NLog.i(CheckInService.class, "onCreate()");

        // Built here but connected only by mainTask; results come back to this service through
        // onConnected and onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.i(CheckInService.class, "onStartCommand()");

        // Opened on every start and released in onDestroy.
        DBHelper.init(this);
        mDbHelper = DBHelper.getHelper();
        Person mePerson = Person.getLoggedInPerson(mDbHelper);
        // With no logged-in person there is nothing to watch, so the service stops straight away.
        if (mePerson == null) {
            destroyService();
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent == null) NLog.i(CheckInService.class, "intent is null");

        // послан ли сервис кодом из приложения или
        // послан ли сервис из AlarmManagera после ребута устройства
        // или после сметания из обоев
        RunType run_type = intent == null ? RunType.AFTER_REMOVE_FROM_RECENT_APPS :
                (RunType) intent.getSerializableExtra(KEY_RUN_TYPE);
        // A null intent has already become AFTER_REMOVE_FROM_RECENT_APPS; a non-null intent
        // without the extra falls back to AFTER_BOOT.
        run_type = run_type == null ? RunType.AFTER_BOOT : run_type;

        NLog.i(CheckInService.class, "RunType = " + run_type.name());

        // The timer must exist before fetchLastCheckIn's callback schedules mainTask on it.
        if (timer == null) timer = new Timer();
        switch (run_type) {
            case AFTER_BOOT:
            case AFTER_REMOVE_FROM_RECENT_APPS:
            case INTERNET_AVAILABLE:
                // A fresh instance fetches from the server; when a check-in is already in memory,
                // it is checked at once against mLastLocation, and that check does nothing while
                // no location has been read.
                if (mCheckIn == null) {
                    fetchLastCheckIn();
                } else {
                    checkIn();
                }
                break;
            // Unlike the restart cases, an app start with a check-in already loaded does nothing,
            // leaving the running timer to do the work.
            case FROM_APP:
                if (mCheckIn == null) fetchLastCheckIn();
                break;
            case RESET:
                destroyService();
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NLog.i(CheckInService.class, "onTaskRemoved()");

        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        restartServiceIntent.putExtra(KEY_RUN_TYPE, RunType.AFTER_REMOVE_FROM_RECENT_APPS);
        // Request code 1 with FLAG_ONE_SHOT, so the restart intent can fire only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);


        // ELAPSED_REALTIME does not wake the device, so when it is asleep the restart waits until
        // it next wakes.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        NLog.i(CheckInService.class, "onDestroy()");

        // Cancelled here as well so mainTask stops connecting once the service is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mGoogleApiClient.disconnect();
        DBHelper.release();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        NLog.i(CheckInService.class, "onConnected()");

        // Can return null when no fix is cached; then nothing happens until the next tick
        // reconnects.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (mLastLocation != null) {
            checkIn();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        NLog.i(CheckInService.class, String.format("onLocationChanged. lat = %f, lon = %f",
                location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    //////////////////////    BINDING PART    /////////////////////////
    @Override
    public IBinder onBind(Intent intent) {
        NLog.i(CheckInService.class, "onBind()");
        // Binding always throws, so the service can only be started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //////////////////////////   UTILS    //////////////////////////////
    public void checkIn() {
        // All three are needed to compare position with the place; otherwise the call is silently
        // ignored.
        if (mCheckIn == null || mCheckIn.getPlace() == null || mLastLocation == null) return;
        final Place place = mCheckIn.getPlace();
        double distanceToPlace = DistanceUtil.calcDistance(mLastLocation.getLatitude(),
                mLastLocation.getLongitude(), place.getLatitude(), place.getLongitude());

        // Disconnecting after each reading lets the next mainTask connect again and get a fresh
        // onConnected callback.
        mGoogleApiClient.disconnect();

        // Leaving the radius wins over time: someone outside the radius is unchecked with mode 1
        // even if prolonged a minute ago. Someone inside who was last prolonged 190 minutes ago
        // (11,400,000 ms, at least 10,800,000) gets mode 2.
        if (distanceToPlace > place.getCategory().getRadius())
            // если пользователь за пределами места чекина, то производится uncheckIn
            unCheckIn(place, 1); //action_type = 1
        else if (DateTime.now().getMillis() - mCheckIn.getProlongationAt() >= UN_CHECK_AFTER_TIME)
            // если полностью прошло время, то производится UnCheckIn
            unCheckIn(place, 2); //action_type = 2
        else checkInProlong();
    }

    //////////////    Извлечение последнего чекИна   ///////////
    private void fetchLastCheckIn() {
        NLog.i(CheckInService.class, "fetchLastCheckIn()");
        // The result arrives through the listener. onFinish replaces mCheckIn and then either
        // stops the service or schedules mainTask with no delay and a 15-minute period. On error,
        // mCheckIn stays null and no task is scheduled, so the next start fetches again.
        CheckIn.fetchLastCheckIn(this, mDbHelper,
                new CheckIn.CheckInLoadListener() {
                    @Override
                    public void onFinish(CheckIn checkIn) {
                        showToast("Last checkIn fetched. checkIn Id = " + checkIn.getServerId());
                        // перезаписываем объект checkIn экземпляра
                        mCheckIn = checkIn;
                        //если status закрыт, то Сервис уничтожается, иначе стартует таймер
                        if (checkIn.getStatus() == CheckIn.STATUS_INACTIVE) destroyService();
                        else timer.scheduleAtFixedRate(new mainTask(), 0, TIMER_PERIOD);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        showToast("fetchLastCheckIn() error. " + errorMessage);
                    }
                });
    }

    ///////////////////////     Сняться   ///////////////////////
    private void unCheckIn(final Place place, int mode) {
        NLog.i(CheckInService.class, "unCheckIn()");
        // Sends the mode as the action type; success stops the service. On error the service and
        // timer keep running, so the next tick checks again and retries.
        CheckIn.checkIn(this, place, mode,
                new CheckIn.CheckInLoadListener() {
                    @Override
                    public void onFinish(CheckIn checkIn) {
                        mCheckIn = checkIn;
                        showToast("unchecked from " + place.getTitle());
                        destroyService();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        showToast("checkIn unCheckIn error. " + errorMessage);
                    }
                });
    }

    ///////////////     Продливается время чекИна в месте   ////////////////
    private void checkInProlong() {

        // Guard for a check-in cleared before this runs.
        if (mCheckIn == null) {
            destroyService();
            return;
        }

        // Example: prolonged 10 minutes ago means no server call. Because ticks are also 15
        // minutes apart, a tick that lands slightly under 15 minutes after the last prolongation
        // skips, and the next tick prolongs.
        if (DateTime.now().getMillis() - mCheckIn.getProlongationAt() >= TIMER_PERIOD) {
            NLog.i(CheckInService.class, "checkInProlong()");
            // Captured before the asynchronous call so the reply can have its place restored.
            final Place place = mCheckIn.getPlace();
            CheckIn.prolong(this, mCheckIn.getServerId(),
                    new CheckIn.CheckInLoadListener() {
                        @Override
                        public void onFinish(CheckIn checkIn) {
                            showToast("checkIn prolong. CheckIn.serverId = "
                                    + checkIn.getServerId());
                            // The answer carries the new prolongation time but no place.
                            checkIn.setPlace(place);
                            mCheckIn = checkIn;
                        }

                        @Override
                        public void onError(String errorMessage) {
                            showToast("checkIn prolong error. " + errorMessage);
                        }
                    });
        }
    }

    /**
     * Clearing mCheckIn forces a fresh fetch on the next start. stopSelf leads to onDestroy, which
     * disconnects the client and releases the database helper.
     */
    private void destroyService() {
        NLog.i(CheckInService.class, "destroyService()");
        mCheckIn = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopSelf();
    }

    /**
     * Runs on the Timer's thread and only starts the connection; the real work continues in
     * onConnected.
     */
    private class mainTask extends TimerTask {
        @Override
        public void run() {
            NLog.i(CheckInService.class, "mainTask.run()");
            mGoogleApiClient.connect();
        }
    }

    /**
     * Only writes the text to the log; no toast is shown.
     */
    private void showToast(String text) {
        NLog.i(CheckInService.class, text);
    }

}
