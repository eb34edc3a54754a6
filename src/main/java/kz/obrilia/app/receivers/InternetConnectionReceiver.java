/*
 * Restarts background work when connectivity broadcasts arrive. ChatService is started again only
 * if its saved connection-failed flag is set and the device is online, and the flag is then
 * cleared. CheckInService is started only on a transition from offline to online, judged against
 * the state saved by the previous broadcast.
 */
package kz.obrilia.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pixplicity.easyprefs.library.Prefs;

import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.services.CheckInService;
import kz.obrilia.app.utils.Const;
import kz.obrilia.app.utils.InternetConnectionHelper;
import kz.obrilia.app.utils.NLog;

public class InternetConnectionReceiver extends BroadcastReceiver {
    /**
     * The key in the Prefs store under which the previous broadcast's online state is saved.
     */
    private final String LAST_STATE = "last_state";

    public InternetConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NLog.i(InternetConnectionReceiver.class, "onReceive");
        // MODE_MULTI_PROCESS makes the flag shared with ChatService readable here.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Const.KEY_SHARED_PREFERENCES,
                Context.MODE_MULTI_PROCESS);

        boolean needStartChatService = sharedPreferences.getBoolean(ChatService.KEY_PREFS_CONNECTION_FAILED, false);
        boolean isInternetAvailable = InternetConnectionHelper.isOnline(context);

        if (!Prefs.contains(LAST_STATE)) {
            // Seeding false means the first online broadcast after install counts as a transition
            // and starts check-in.
            Prefs.putBoolean(LAST_STATE, false);
        }
        boolean isLastStateInternetAvailable = Prefs.getBoolean(LAST_STATE, false);

        if (needStartChatService && isInternetAvailable) {
            NLog.i(InternetConnectionReceiver.class, "onReceive. starting ChatService");
            Intent myIntent = new Intent(context, ChatService.class);
            context.startService(myIntent);
            // Clearing the flag stops later broadcasts from starting ChatService again until a new
            // failure sets it.
            sharedPreferences.edit().putBoolean(ChatService.KEY_PREFS_CONNECTION_FAILED, false).apply();
        }

        // start check-in only when connectivity has just come back
        if (isInternetAvailable && !isLastStateInternetAvailable) {
            NLog.i(InternetConnectionReceiver.class, "onReceive. starting CheckInService");
            Intent checkInServiceIntent = new Intent(context, CheckInService.class);
            checkInServiceIntent.putExtra(CheckInService.KEY_RUN_TYPE, CheckInService.RunType.INTERNET_AVAILABLE);
            context.startService(checkInServiceIntent);
        }
        // Saved on every broadcast, including offline ones, so the next online broadcast sees the
        // drop and starts check-in again. Online after online starts nothing.
        Prefs.putBoolean(LAST_STATE, isInternetAvailable);
    }
}
