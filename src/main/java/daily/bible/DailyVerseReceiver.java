/*
 * Posts the day's verse as a notification when the receiver fires. onReceive reads the verse
 * fields, builds a tap intent for ChapterActivity, makes sure the channel exists on Android O and
 * later, then posts under a fixed id.
 */
package daily.bible;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Receives the daily verse alarm and posts today's verse. Tapping the notification opens the
 * verse's chapter with Daily=1, which highlights the verse.
 */
public class DailyVerseReceiver extends BroadcastReceiver {

    /**
     * Used as both the notification id and the PendingIntent request code, so each new post
     * replaces the previous notification, and FLAG_UPDATE_CURRENT refreshes that same intent's
     * extras.
     */
    static final int NOTIFICATION_ID = 3010;
    private static final String CHANNEL_ID = "daily";

    @Override
    public void onReceive(Context context, Intent intent) {
        // [ChapQuant, v_text, b_id, b_name, v_number, c_number, verse id, imgBg]
        ArrayList<String> verse = AppHelper.INSTANCE.getDailyVerse(context);
        // An empty list means no verse is available, so nothing is posted.
        if (verse.isEmpty()) {
            return;
        }
        // Indices follow the layout listed above. Indices 6 and 7 are not read here. A non-numeric
        // field makes parseInt throw.
        int chapterCount = Integer.parseInt(verse.get(0));
        String text = verse.get(1);
        int bookId = Integer.parseInt(verse.get(2));
        String bookName = verse.get(3);
        int verseNumber = Integer.parseInt(verse.get(4));
        int chapter = Integer.parseInt(verse.get(5));

        Intent open = new Intent(context, ChapterActivity.class);
        // Required because the activity is started from a receiver context, not from an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("Book", bookId);
        open.putExtra("Chap", chapter);
        open.putExtra("Ver", verseNumber);
        open.putExtra("ChapQuant", chapterCount);
        open.putExtra("BookName", bookName);
        open.putExtra("Daily", 1);
        PendingIntent content = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id does not duplicate it, so this runs on
            // every alarm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.daily_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        CharSequence verseText = Html.fromHtml(text);
        // With chapter 3 and verse 16 the title reads "<bookName> 3:16".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_list)
                .setContentTitle(bookName + " " + chapter + ":" + verseNumber)
                .setContentText(verseText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(verseText))
                .setContentIntent(content)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
