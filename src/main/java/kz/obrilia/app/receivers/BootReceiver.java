/*
 * Each broadcast it receives starts ChatService, then starts CheckInService tagged with the
 * AFTER_BOOT run type, so the check-in service can tell this launch apart from other triggers.
 */
package kz.obrilia.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.services.CheckInService;
import kz.obrilia.app.utils.NLog;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NLog.i(BootReceiver.class, "onReceive. starting ChatService");
        Intent myIntent = new Intent(context, ChatService.class);
        context.startService(myIntent);

        NLog.i(BootReceiver.class, "onReceive. starting CheckInService");
        Intent checkInServiceIntent = new Intent(context, CheckInService.class);
        checkInServiceIntent.putExtra(CheckInService.KEY_RUN_TYPE, CheckInService.RunType.AFTER_BOOT);
        context.startService(checkInServiceIntent);
    }
}
