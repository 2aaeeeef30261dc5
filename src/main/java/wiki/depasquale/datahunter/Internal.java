/*
 * Schedules a repeating wake-up alarm that broadcasts the non-forced reload action every
 * RETRY_DELAY ms. It is called from Builder.build and on every Receivr broadcast, so the
 * FLAG_NO_CREATE lookup keeps an alarm that already exists.
 */
package wiki.depasquale.datahunter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class Internal {
    public static void setWakelock(Context context) {
        if (DataHunter.Constants.shouldAutoUpdate) {
            // Only schedule the alarm if it isn't scheduled yet
            PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                    Receivr.getIntent(DataHunter.Constants.broadcastAction),
                    PendingIntent.FLAG_NO_CREATE);
            if (sender == null) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Same action as the lookup intent, so later calls find this alarm.
                Intent alarmMgrIntent = new Intent(DataHunter.Constants.broadcastAction);
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, alarmMgrIntent, 0);

                Calendar calendar = Calendar.getInstance();
                // First fires now, then every RETRY_DELAY, hourly by default (3,600,000 ms).
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DataHunter.Constants.RETRY_DELAY, alarmIntent);
            }
        }
    }
}
