package daily.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RescheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents that carry an action reschedule the alarm. Intents without one are ignored.
        if (intent.getAction() != null) {
            AppHelper appHelper = AppHelper.INSTANCE;
            // When the Alarm is triggered, reschedule the next Alarm
            if (appHelper.isScheduled(context)) {
                appHelper.cancelAlarm(context);
            }
            // Schedule a new Alarm
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Without a stored "verTime", the time is the helper's default "H:M". The
            // frequency defaults to "day".
            appHelper.scheduleDailyVerse(1,
                    (prefs.getString("verTime", appHelper.defaultVerTime())),
                    context,
                    (prefs.getString("verFreq",
                            "day")),
                    "RoundCountenance",
                    1,
                    "verTime");
        }
    }
}
