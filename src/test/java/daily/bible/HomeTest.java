/*
 * Robolectric tests open HomeActivity as a user would and check its book tabs and swipes, options
 * menu targets, night mode, exit dialog with its ad gating, settings fetched from a local
 * SettingsServer, and routing by the ExtraData preference. Tests share the app's preferences
 * through the prefs field and set the keys they depend on before building a screen. After each
 * test, any server is stopped and the default night mode is set back to day, since that mode is
 * process-wide.
 */
package daily.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.android.volley.NetworkDispatcher;

import daily.bible.server.SettingsServer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Book grid, menu, exit, server settings and ExtraData routing on HomeActivity as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
    /**
     * Set only by the server test, so the cleanup must allow null.
     */
    private SettingsServer server;

    @After
    public void stopServerAndDayMode() {
        if (server != null) {
            server.stop();
        }
        // Night mode is process-wide: leave day mode for the next class, as a day-mode user would.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(HomeActivity.modeDay);
        // Idles so any recreation caused by the mode change runs now rather than in the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The all tab lists 66 books and the old tab 39. A leftward swipe from old moves to new, with
     * 27 books starting at Matthew. There, position 5 is Romans, sent as Book 45.
     */
    @Test
    public void tabsListBooksSwipeMovesOnAndTabAndBookAreRemembered() {
        HomeActivity home = home();
        GridView grid = home.findViewById(R.id.librosList);
        awaitCount(grid, 66);
        assertEquals("Genesis", name(grid, 0));
        home.findViewById(R.id.oldBooks).performClick();
        awaitCount(grid, 39);
        swipe(grid, 400, 100);
        awaitCount(grid, 27);
        assertEquals("Matthew", name(grid, 0));

        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, grid.getItemIdAtPosition(5));
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(45, book.getIntExtra("Book", 0));
        assertEquals("Romans", book.getStringExtra("BookName"));

        // A new Home reopens on the stored new-testament tab and re-checks position 5. The check
        // is read only after 200 ms of looper time.
        GridView again = home().findViewById(R.id.librosList);
        awaitCount(again, 27);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(5, again.getCheckedItemPosition());
    }

    /**
     * Starting from the all tab, leftward swipes go old, new, all, wrapping from all back to old.
     * Rightward swipes go new, old, all, wrapping from old to all. Each step is stored in lastTab.
     */
    @Test
    public void swipesCycleTabsBothWaysAndWrapAround() {
        GridView grid = home().findViewById(R.id.librosList);
        String[] left = {"oldBooks", "newBooks", "allBooks"};
        for (String tab : left) {
            swipe(grid, 400, 100);
            assertEquals(tab, prefs.getString("lastTab", null));
        }
        String[] right = {"newBooks", "oldBooks", "allBooks"};
        for (String tab : right) {
            swipe(grid, 100, 400);
            assertEquals(tab, prefs.getString("lastTab", null));
        }
    }

    @Test
    public void menuOpensScreensLinksAndTogglesNightMode() {
        HomeActivity home = home();
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        // Store and video stay hidden while their feature flags are unset.
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());

        int[] items = {R.id.menu_fav, R.id.menu_high, R.id.menu_notes, R.id.menu_settings};
        Class<?>[] screens = {FavoritesActivity.class, HighlightsActivity.class, NotesActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), select(home, items[i]).getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.exit_url), select(home, R.id.menu_more).getDataString());
        // Feedback and share start chooser Intents, so the real Intent is read from EXTRA_INTENT.
        Intent mail = select(home, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://details?id=daily.bible", select(home, R.id.menu_rateus).getDataString());
        Intent share = select(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=daily.bible"));

        // The night item stores modeNight in modType, and idling lets the screen's recreation
        // destroy this instance.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_night));
        assertEquals(HomeActivity.modeNight, prefs.getInt("modType", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isDestroyed());
    }

    @Test
    public void menuShowsOnlyEnabledFeaturesAndOffersDayInNightMode() {
        // With str on, vid off and night mode stored, only store is shown, and the night item
        // offers day instead. The store link is server_url plus "a/daily.bible.str.html".
        prefs.edit().putBoolean("str", true).putBoolean("vid", false).putInt("modType", HomeActivity.modeNight).apply();
        HomeActivity home = home();
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        assertEquals(app.getString(R.string.menu_day), menu.findItem(R.id.menu_night).getTitle().toString());
        assertEquals(app.getString(R.string.server_url) + "a/daily.bible.str.html",
                select(home, R.id.menu_store).getDataString());
    }

    @Test
    public void backAsksNoStaysMoreOpensLinkYesExits() {
        // With exits set to 0, no path here shows an exit ad. Either way, No dismisses the dialog
        // and keeps Home, More opens exit_url, and Yes finishes.
        prefs.edit().putInt("exits", 0).apply();
        HomeActivity home = home();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(app.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());

        assertTrue(yes(home()));
    }

    /**
     * With exits 1, the first launch exits at once and exitNumber stays 0. Calling
     * BibleApplication.onCreate again counts as a second launch. Yes then waits for an ad, sets
     * exitNumber to 1, and finishes anyway once idling finds no ad.
     */
    @Test
    public void exitAdOnlyWhenDueOnlineUnpaidFromSecondLaunchAndNoAdStillExits() {
        prefs.edit().putInt("exits", 1).apply();
        assertTrue("first launch exits at once", yes(home()));
        assertEquals(0, prefs.getInt("exitNumber", 0));

        ((BibleApplication) app).onCreate();
        HomeActivity home = home();
        assertFalse("exit ad is loading", yes(home));
        assertEquals(1, prefs.getInt("exitNumber", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no ad: exits anyway", home.isFinishing());

        // With exits 3, exitNumber still rises to 2 but the exit is not due, so Home finishes at
        // once.
        prefs.edit().putInt("exits", 3).apply();
        assertTrue("exit not due exits at once", yes(home()));
        assertEquals(2, prefs.getInt("exitNumber", 0));

        // Purchased and offline both finish at once, and exitNumber staying 2 shows neither counts
        // an exit.
        prefs.edit().putInt("exits", 1).putBoolean("isPurchased", true).apply();
        assertTrue("purchased exits at once", yes(home()));
        prefs.edit().putBoolean("isPurchased", false).apply();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue("offline exits at once", yes(home()));
        assertEquals(2, prefs.getInt("exitNumber", 0));
    }

    @Test
    public void serverSettingsStoredAfterSevenSecondsAndDroppedAfterDestroy() {
        // The server serves the settings on port 8089. Seven seconds of looper time let Home send
        // its request, and the response is awaited until toolbar is stored.
        server = SettingsServer.start(8089);
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Loaders.await(() -> prefs.contains("toolbar"));
        assertEquals(2, prefs.getInt("exits", 0));
        assertFalse(prefs.getBoolean("noBanner", true));
        assertEquals(1, AppHelper.INSTANCE.getAdNetwork(app));
        assertEquals(1, AppHelper.INSTANCE.getAdmobNativeType(app));
        assertTrue(AppHelper.INSTANCE.isFeatureEnabled(app, "str"));
        assertFalse(AppHelper.INSTANCE.isFeatureEnabled(app, "vid"));
        // The key name is passed as the assertion message, so a failure names the key.
        for (String key : new String[] {"state", "find", "toolbar"}) {
            assertEquals(key, 1, prefs.getInt(key, 0));
        }
        first.pause().stop().destroy();

        // Clearing prefs means that exits reappearing would come only from the second Home's
        // response.
        prefs.edit().clear().apply();
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        second.pause().stop().destroy();
        // Both Homes used the app's one queue: its four network threads, not eight.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
        // Idles the main looper for one real second so a late response can be delivered. exits
        // staying absent shows a destroyed screen's result is dropped.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(prefs.contains("exits"));
    }

    @Test
    public void extraDataRoutesOnceAndUnknownOpensNothing() {
        // Each value opens its screen once and sets ExtraData to "". Pausing and resuming must
        // open nothing more. Random carries no extras.
        String[] values = {"Favorites", "Notes", "Daily", "Random", "Settings"};
        Class<?>[] screens = {FavoritesActivity.class, NotesActivity.class, VerseActivity.class,
                VerseActivity.class, SettingsActivity.class};
        for (int i = 0; i < values.length; i++) {
            prefs.edit().putString("ExtraData", values[i]).apply();
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            Intent opened = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(values[i], screens[i].getName(), opened.getComponent().getClassName());
            assertEquals("", prefs.getString("ExtraData", null));
            home.pause().resume();
            assertNull(shadowOf(home.get()).getNextStartedActivity());
            if (values[i].equals("Random")) {
                assertNull(opened.getExtras());
            } else if (values[i].equals("Daily")) {
                // The Daily Intent copies getDailyVerse entries 0 to 5 and 7 into typed extras,
                // parsing numbers from strings, and marks it as from daily.
                ArrayList<String> d = AppHelper.INSTANCE.getDailyVerse(app);
                assertEquals(Integer.parseInt(d.get(0)), opened.getIntExtra("ChapQuant", -1));
                assertEquals(d.get(1), opened.getStringExtra("v_text"));
                assertEquals(Integer.parseInt(d.get(2)), opened.getIntExtra("b_id", -1));
                assertEquals(d.get(3), opened.getStringExtra("b_name"));
                assertEquals(Integer.parseInt(d.get(4)), opened.getIntExtra("v_number", -1));
                assertEquals(Integer.parseInt(d.get(5)), opened.getIntExtra("c_number", -1));
                assertEquals(Integer.parseInt(d.get(7)), opened.getIntExtra("imgBg", -1));
                assertEquals("daily", opened.getStringExtra("from"));
            }
        }
        // An unknown value opens nothing and is left stored unchanged.
        prefs.edit().putString("ExtraData", "Unknown").apply();
        assertNull(shadowOf(home()).getNextStartedActivity());
        assertEquals("Unknown", prefs.getString("ExtraData", null));
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Intent select(HomeActivity home, int item) {
        home.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Presses back and taps Yes in the exit dialog. The result is whether Home finished at once.
     */
    private static boolean yes(HomeActivity home) {
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        return home.isFinishing();
    }

    private static void awaitCount(GridView grid, int count) {
        Loaders.await(() -> grid.getAdapter().getCount() == count);
    }

    private static String name(GridView grid, int position) {
        View row = grid.getAdapter().getView(position, null, grid);
        return ((TextView) row.findViewById(R.id.libro_name)).getText().toString();
    }

    /**
     * Sends down, move and up 10 ms apart at y=100, timed from uptimeMillis so the gesture has
     * real event times.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
