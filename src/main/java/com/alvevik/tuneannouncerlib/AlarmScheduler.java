/*
 * Sets wake-up alarms through AlarmManager that deliver an intent to a service. One alarm fires
 * shortly before a given number of seconds has passed, leaving time to speak a phrase. The other
 * adds a shutdown extra and fires after a delay. Both wrap the intent in buildAlarmIntent, which
 * sets the same action and uses request code 0 with FLAG_UPDATE_CURRENT. Intents that match apart
 * from their extras therefore share one PendingIntent, so scheduling again replaces the earlier
 * alarm and updates its extras.
 */
package com.alvevik.tuneannouncerlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmScheduler {
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * Schedules an announce alarm shortly before the given duration in seconds elapses.
     */
    public static void scheduleAnnounce(Context ctx, Intent intent,
                                        int duration, String phrase) {

        // Too short?
        if (duration < 10) {
            Log.i("TuneAnnouncer", "Alarm not set, time is too short: "
                    + duration);
            return;
        }

        // Trigger 700 milliseconds earlier per word of the phrase
        String[] splits = phrase.split(" ");
        int nWords = splits.length;
        Log.i("TuneAnnouncer", "Calc alarm for duration: " + duration
                + ", phrase length: " + phrase.length() + ", phrase words: "
                + nWords);
        // The start moves earlier by 700 ms for each space-separated word. For example, a duration
        // of 180 s with the five-word phrase "Now playing Song by Artist" triggers 180000 - 3500 =
        // 176500 ms from now; an empty phrase still splits into one word.
        long triggerAt = System.currentTimeMillis() - (nWords * 700) + (duration * 1000);

        Date d = new Date();
        d.setTime(triggerAt);
        Log.d("TuneAnnouncer", "Set alarm to trigger at " + timestampFormat.format(d));

        // This writes to the caller's own Intent object, not to a copy, before it is wrapped.
        intent.putExtra("secs", -1);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildAlarmIntent(ctx, intent);
        // setWindow is only available from KitKat (API 19). The 500 ms window lets the system
        // batch alarms, so the alarm may fire up to half a second after triggerAt; older versions
        // use set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 19+, allow a little slack
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 500, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    static void scheduleShutdown(Context ctx, Intent intent, int delaySecs) {
        Log.i("TuneAnnouncer", "Alarm shutdown requested in " + delaySecs);
        // Copying first leaves the caller's intent without the shutdown extra.
        intent = new Intent(intent);
        long triggerAt = System.currentTimeMillis() + (delaySecs * 1000);
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        intent.putExtra("shutdown", true);
        am.set(AlarmManager.RTC_WAKEUP, triggerAt,
                buildAlarmIntent(ctx, intent));
    }

    private static PendingIntent buildAlarmIntent(Context ctx, Intent intent) {
        // Copying means the action is set only on the wrapped intent and not on the one passed in.
        Intent i = new Intent(intent);
        i.setAction("com.alvevik.tuneannouncer.ALARM_ANNOUNCE");
        return PendingIntent.getService(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
