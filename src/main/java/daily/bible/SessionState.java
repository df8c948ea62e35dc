package daily.bible;

/**
 * Ad switches and counters shared by the screens for the life of the process.
 */
public class SessionState {

    // Both networks are tried by default, so the ad fallback chain runs.
    public static boolean facebookAdsEnabled = true;
    public static boolean admobAdsEnabled = true;

    // Chapter screens opened in this process; from the second one on the shortcut is offered.
    public static int openCount;
}
