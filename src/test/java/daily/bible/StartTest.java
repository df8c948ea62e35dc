/*
 * Walks a first launch: six intro slides, the Home book grid, then the values Home keeps from the
 * settings server after a delay. Each step prints what the screen shows, while the assertions pin
 * the slide order, the hand-off to Home with Ref "IntroActivity" and a count of 66 books.
 */
package daily.bible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import daily.bible.server.SettingsServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Onboarding and the book list from the launcher, as a user starts the app; also the README's start
 * command, so it runs the settings server stand-in and prints what each screen shows and the
 * settings Home fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void introPagesSlidesThenHomeListsBooks() {
        // The server listens on port 8089 and is stopped in finally, so a failed assertion does
        // not leave the port bound for later tests.
        SettingsServer server = SettingsServer.start(8089);
        try {
            start();
        } finally {
            server.stop();
        }
    }

    private static void start() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        ViewPager pager = intro.get().findViewById(R.id.introPager);
        Button next = intro.get().findViewById(R.id.introNext);
        // The pager must be on the slide index before Next is pressed, so a skipped or repeated
        // slide fails at once.
        for (int slide = 0; slide < 6; slide++) {
            assertEquals(slide, pager.getCurrentItem());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // FragmentPagerAdapter makes the menu visible only on the current item's fragment, so
            // that fragment is the slide on screen; get() throws if there is none.
            android.view.View page = intro.get().getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.isMenuVisible()).findFirst().get().getView();
            System.out.println("IntroActivity slide " + (slide + 1) + ": "
                    + text(page, R.id.subTitle) + " / " + next.getText());
            next.performClick();
        }
        // After the sixth Next, the intro must start Home with Ref "IntroActivity".
        Intent home = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("Ref"));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        GridView grid = activity.findViewById(R.id.librosList);
        // The books load off the main thread, so await polls and idles until the adapter has rows.
        Loaders.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        System.out.println("HomeActivity: " + grid.getAdapter().getCount() + " books, first "
                + text(grid.getAdapter().getView(0, null, grid), R.id.libro_name));
        assertEquals(66, grid.getAdapter().getCount());

        // Moving the main looper's clock 7 s forward runs Home's delayed work; the stored settings
        // then arrive off the main thread, which is why the next line waits for the toolbar key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(activity);
        Loaders.await(() -> prefs.contains("toolbar"));
        StringBuilder settings = new StringBuilder("HomeActivity after 7 s, settings from the server:");
        for (String key : new String[]{"exits", "noBanner", "adNetwork", "nativeType", "str", "vid", "state", "find", "toolbar"}) {
            // getAll().get gives null for a key that was never stored, and "null" is then printed
            // for it.
            settings.append(' ').append(key).append('=').append(prefs.getAll().get(key));
        }
        System.out.println(settings);
    }

    /**
     * Takes an Activity or a View and gives "-" when the id is missing or is not a TextView, so
     * printing never fails the test.
     */
    private static String text(Object holder, int id) {
        android.view.View v = holder instanceof android.app.Activity
                ? ((android.app.Activity) holder).findViewById(id) : ((android.view.View) holder).findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "-";
    }
}
