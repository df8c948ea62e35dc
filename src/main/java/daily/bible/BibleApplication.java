package daily.bible;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * The application: gives the app context to classes without one, keeps the last known location
 * for the ad requests, counts the app's launches and holds the intro slides' pending action.
 */
public class BibleApplication extends Application {

    private static Context context;

    // Written by LocationUpdater and the location slide, added to ad requests.
    public static Location lastLocation;

    private int count;
    private int pendingAction;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Counts the launches; HomeActivity offers the exit ad only from the second one on.
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(this);
        count = prefs.getInt("appCount", 0) + 1;
        prefs.edit().putInt("appCount", count).apply();
    }

    public static Context getContext() {
        return context;
    }

    public int getCount() {
        return count;
    }

    /**
     * The string id of the permission slide whose action the next shown slide replays, 0 for none.
     */
    public int getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }
}
