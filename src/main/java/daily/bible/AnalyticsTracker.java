package daily.bible;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The app's analytics: every event and screen is written to the Android log with the tag
 * "Analytics".
 */
public class AnalyticsTracker {

    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private static final String TAG = "Analytics";

    private AnalyticsTracker() {
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "Event: " + category + " / " + action + " / " + label);
    }

    public void trackScreen(Activity activity, String name) {
        Log.i(TAG, "Screen: " + name);
    }
}
