/*
 * Shows an ongoing notification whose five actions lead into the app. A start with no "ExtraData"
 * posts or refreshes the notification. Each action's PendingIntent restarts this same service with
 * a fixed extra. That start stores the extra in the app preferences and brings HomeActivity to the
 * front instead of touching the notification. onDestroy removes the notification by the same id it
 * was posted with.
 */
package daily.bible;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Ongoing notification with shortcuts into the app. Each shortcut restarts this service with an
 * "ExtraData" value, which is stored for HomeActivity to route to the screen it names.
 */
public class ToolbarService extends Service {

    private static final int NOTIFICATION_ID = 3011;
    private static final String CHANNEL_ID = "toolbar";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system may pass a null intent. It is treated like a
        // plain start, so the notification is posted again.
        String extraData = intent != null ? intent.getStringExtra("ExtraData") : null;
        if (extraData == null) {
            showToolbar();
        } else {
            AppHelper.INSTANCE.getPreferences(this).edit().putString("ExtraData", extraData).apply();
            Intent home = new Intent(this, HomeActivity.class);
            // A Service is not an Activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start
            // HomeActivity from here.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    private void showToolbar() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.toolbar_channel), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_list)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .addAction(0, getString(R.string.toolbar_daily), action(0, "Daily"))
                .addAction(0, getString(R.string.toolbar_random), action(1, "Random"))
                .addAction(0, getString(R.string.favorites), action(2, "Favorites"))
                .addAction(0, getString(R.string.notes), action(3, "Notes"))
                .addAction(0, getString(R.string.menu_settings), action(4, "Settings"));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent action(int requestCode, String extraData) {
        Intent intent = new Intent(this, ToolbarService.class).putExtra("ExtraData", extraData);
        // Intent equality ignores extras, so each action needs its own requestCode (0 to 4). With
        // one shared code, FLAG_UPDATE_CURRENT would leave all five buttons carrying the last
        // extra, "Settings".
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
