/*
 * Drives the settings screen, the daily-verse alarm, its notification and the toolbar service
 * through Robolectric, acting as a user would and then reading back the stored preferences and
 * what the shadow AlarmManager and NotificationManager recorded. Helpers at the end build a
 * SettingsActivity and return its SettingsFragment once the main looper is idle, open the default
 * SharedPreferences, and turn alarm trigger times into checks against the local calendar. Most
 * clicks are followed by idling the main looper, because preference listeners, broadcasts and
 * posted work run only when the looper is drained. The tests reach AppHelper.INSTANCE directly, so
 * the preferences they read and the alarms they set are the app's own.
 */
package daily.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

/** Settings, the daily verse, the toolbar notification and the first run's alarm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDailyTest {

    /**
     * Robolectric's application for the current test; every system service and preference lookup
     * below goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton object the app code uses, so scheduling, cancelling and preference reads
     * done here act on the app's own state.
     */
    private final AppHelper helper = AppHelper.INSTANCE;

    /**
     * Opens settings from Home's menu and expects list value "1" to be stored as "week" with the
     * alarm moved to 8:00 within seven days. Night mode must store modType 2 on its first click,
     * and 1 with AppCompat in MODE_NIGHT_NO after Home's menu_night item and a second click.
     */
    @Test
    public void homeMenuOpensSettingsWhereWeekAndNightModeAreStored() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // The settings screen is built from the exact intent Home started, so any extras Home puts
        // on it reach the screen.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, open);
        SettingsFragment settings = settings(screen);
        // Each listed key must be present in the fragment's preference tree; the key is the
        // assertion message, so a failure names the missing one.
        for (String key : new String[]{"pref_daily_verses", "btnDateFilter", "pref_night_mode",
                "pref_perm_location", "pref_perm_state", "pref_perm_overlay", "pref_audio_lang",
                "pref_audio_voices", "pref_toolbar", "pref_caller", "pref_subscribe"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        ((ListPreference) settings.findPreference("pref_daily_verses")).setValue("1");
        // Lets the preference change and any work it posts finish before the stored values and the
        // alarm are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("week", defaults().getString("verFreq", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Week means a trigger at 08:00 that lies after now and no more than seven days ahead;
        // peek leaves the alarm in the shadow's list.
        assertAt(alarm.triggerAtTime, 8, 0, 7);

        settings.findPreference("pref_night_mode").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first click on the switch is expected to store modType 2 in the app's preferences.
        assertEquals(2, helper.getPreferences(app).getInt("modType", 0));
        // Back to Home, whose "Day mode" leaves the switch on; turning it off keeps day mode.
        screen.pause().stop().destroy();
        // A fresh Home runs menu_night before the switch is clicked again.
        Robolectric.buildActivity(HomeActivity.class).setup().get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_night));
        // A new SettingsActivity is built so its fragment reads the state Home just wrote, not the
        // values held by the destroyed screen.
        settings(Robolectric.buildActivity(SettingsActivity.class, open)).findPreference("pref_night_mode").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, helper.getPreferences(app).getInt("modType", 0));
        // AppCompat's default night mode is process-wide, so this shows the second click applied
        // day mode and did not only write the preference.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /**
     * Each start passes Ref "Splash". The first must count one run, store isAlarm 1, schedule the
     * alarm and store "day" as the frequency.
     */
    @Test
    public void firstRunSchedulesDailyAlarmOnceAndCountsRuns() {
        Intent splash = new Intent(app, HomeActivity.class).putExtra("Ref", "Splash");
        Robolectric.buildActivity(HomeActivity.class, splash).setup();
        SharedPreferences prefs = helper.getPreferences(app);
        assertEquals(1, prefs.getInt("numRun", 0));
        assertEquals(1, prefs.getInt("isAlarm", 0));
        assertTrue(helper.isScheduled(app));
        assertEquals("day", defaults().getString("verFreq", null));

        // The user turns the daily verse off; a later start must not turn it on again.
        helper.scheduleDailyVerse(1, "8:0", app, "never", "RoundCountenance", 1, "verTime");
        // The alarm was set to "never" before this second start, which must count run 2 and still
        // leave no alarm scheduled.
        Robolectric.buildActivity(HomeActivity.class, splash).setup();
        assertEquals(2, prefs.getInt("numRun", 0));
        assertFalse(helper.isScheduled(app));
    }

    /**
     * Starting Home with Ref "IntroActivity" must schedule the alarm for 8:00 within one day.
     * Firing it must post notification 3010 showing the day's verse, and tapping that notification
     * must open ChapterActivity at the same book, chapter and verse.
     */
    @Test
    public void alarmPostsTodaysVerseWhichOpensItsChapter() throws Exception {
        Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("Ref", "IntroActivity")).setup();
        // Unlike peekNextScheduledAlarm, getNextScheduledAlarm takes the alarm out of the shadow's
        // list.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertAt(alarm.triggerAtTime, 8, 0, 1);

        // Sending the PendingIntent delivers the alarm broadcast, and the receivers run when the
        // main looper is idled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Indexes used below: 1 is HTML text, 2 is the book number, 5 is the chapter and 4 is the
        // verse, as the intent extras show; 3 is what comes before "chapter:verse" in the title.
        ArrayList<String> verse = helper.getDailyVerse(app);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(3010);
        assertNotNull(posted);
        assertEquals(verse.get(3) + " " + verse.get(5) + ":" + verse.get(4),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification body is the verse with its HTML removed; both sides are compared as
        // plain strings.
        assertEquals(Html.fromHtml(verse.get(1)).toString(),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // RescheduleReceiver received the same alarm and set the next one.
        assertTrue(helper.isScheduled(app));

        // Tapping the notification sends its content intent.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The chapter screen is started from the application context, so the start is read from
        // the application's shadow rather than an activity's.
        Intent chapter = shadowOf(app).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), chapter.getComponent().getClassName());
        // Daily is 1, and Book, Chap and Ver must equal the list fields parsed as ints.
        assertEquals(1, chapter.getIntExtra("Daily", 0));
        assertEquals(Integer.parseInt(verse.get(2)), chapter.getIntExtra("Book", 0));
        assertEquals(Integer.parseInt(verse.get(5)), chapter.getIntExtra("Chap", 0));
        assertEquals(Integer.parseInt(verse.get(4)), chapter.getIntExtra("Ver", 0));
    }

    /**
     * Checks how the trigger time is worked out and when RescheduleReceiver acts. With a time of
     * 0:0, "day" gives tomorrow's midnight and "week" replaces it with midnight seven days ahead
     * as an RTC_WAKEUP alarm. The receiver reschedules only for ACTION_BOOT_COMPLETED, and "never"
     * leaves no alarm at all.
     */
    @Test
    public void alarmRule_dayWeekNeverAndRescheduleReceiverReschedulesOnlyWithAction() {
        // Midnight has always passed today, so the next one is tomorrow.
        helper.scheduleDailyVerse(1, "0:0", app, "day", "RoundCountenance", 1, "verTime");
        // today(0, 0, 1) is tomorrow at 00:00:00.000 local time; exact equality needs the
        // trigger's seconds and milliseconds to be zero as well.
        assertEquals(today(0, 0, 1), alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().peekNextScheduledAlarm().type);
        helper.scheduleDailyVerse(1, "0:0", app, "week", "RoundCountenance", 1, "verTime");
        // Scheduling again with a new frequency must replace the alarm instead of adding a second
        // one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Weekly from midnight is today's midnight plus seven days, not tomorrow plus seven.
        assertEquals(today(0, 0, 7), alarms().peekNextScheduledAlarm().triggerAtTime);

        helper.cancelAlarm(app);
        assertFalse(helper.isScheduled(app));
        // An intent with no action must leave the alarm cancelled.
        new RescheduleReceiver().onReceive(app, new Intent());
        assertFalse(helper.isScheduled(app));
        // Boot completed must rebuild the weekly trigger from what was scheduled before
        // cancelAlarm, at the same time as before.
        new RescheduleReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(helper.isScheduled(app));
        assertEquals(today(0, 0, 7), alarms().peekNextScheduledAlarm().triggerAtTime);

        // "never" must clear the helper's schedule and also empty the shadow's alarm list.
        helper.scheduleDailyVerse(1, "0:0", app, "never", "RoundCountenance", 1, "verTime");
        assertFalse(helper.isScheduled(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Switching pref_toolbar on starts ToolbarService, which must post ongoing notification 3011
     * with five actions in order. Each action is a service PendingIntent whose ExtraData names its
     * target. Replaying the Favorites action stores ExtraData and starts Home, which forwards to
     * FavoritesActivity. Switching off stops the service, and destroying it removes the
     * notification.
     */
    @Test
    public void toolbarSwitchRunsNotificationWhoseLinkRoutesThroughHome() throws Exception {
        SettingsFragment settings = settings(Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)));
        SwitchPreference toolbar = settings.findPreference("pref_toolbar");
        toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start request, so the service is created and started by
        // hand below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ToolbarService.class.getName(), start.getComponent().getClassName());

        // startCommand(0, 1) gives flags 0 and start id 1; the controller is kept so this instance
        // can be destroyed at the end.
        ServiceController<ToolbarService> service = Robolectric.buildService(ToolbarService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification bar = shadowOf(notifications).getNotification(3011);
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String[] links = {"Daily", "Random", "Favorites", "Notes", "Settings"};
        assertEquals(links.length, bar.actions.length);
        for (int i = 0; i < links.length; i++) {
            PendingIntent link = bar.actions[i].actionIntent;
            // Each action must send its intent back to a service, so a tap comes back through
            // onStartCommand carrying ExtraData.
            assertTrue(shadowOf(link).isServiceIntent());
            assertEquals(links[i], shadowOf(link).getSavedIntent().getStringExtra("ExtraData"));
        }

        // Replays a tap on the third action, Favorites, as start id 2 of a new service instance.
        Intent favorites = shadowOf(bar.actions[2].actionIntent).getSavedIntent();
        Robolectric.buildService(ToolbarService.class, favorites).create().startCommand(0, 2);
        assertEquals("Favorites", helper.getPreferences(app).getString("ExtraData", null));
        // Home is then built from the started intent and must forward straight to
        // FavoritesActivity.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals(FavoritesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The second click turns the switch off, and the shadow records the stop request.
        toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ToolbarService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the first instance must cancel notification 3011.
        service.destroy();
        assertNull(shadowOf(notifications).getNotification(3011));
    }

    /**
     * With SDK_INT forced to M, the time button opens the spinner dialog. Hour position 12, minute
     * 0 and time position 1 must save "12:00" and an alarm at 12:00 within a day, so the 12 stays
     * at noon instead of becoming 0 or 24.
     */
    @Test
    public void spinnerTimeDialogOfOldAndroidKeepsTwelvePmAtNoon() {
        SettingsFragment settings = settings(Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)));
        ((ListPreference) settings.findPreference("pref_daily_verses")).setValue("0");
        // The real level is saved because SDK_INT is a static field; restoring it in finally keeps
        // M from leaking into later tests even if the click throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            settings.findPreference("btnDateFilter").performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The latest dialog Robolectric saw shown is the one the click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.hourSpinner)).setSelection(12);
        ((Spinner) dialog.findViewById(R.id.minuteSpinner)).setSelection(0);
        ((Spinner) dialog.findViewById(R.id.timeSpinner)).setSelection(1);
        // promptSave stores the spinner choice as verTime and reschedules at once, with no looper
        // idle needed before the checks.
        dialog.findViewById(R.id.promptSave).performClick();
        assertEquals("12:00", defaults().getString("verTime", null));
        // Value "0" was chosen before the dialog opened, and the test expects that to mean an
        // alarm within one day.
        assertAt(alarms().peekNextScheduledAlarm().triggerAtTime, 12, 0, 1);
    }

    /** A speech engine that failed to start has no voices. */
    @Implements(TextToSpeech.class)
    public static class ShadowEngineWithoutVoices extends ShadowTextToSpeech {
        /**
         * Robolectric calls this in place of getVoices on every TextToSpeech while the shadow is
         * configured, and the null it returns is the case the voice list must handle.
         */
        @Implementation
        @Override
        protected Set<Voice> getVoices() {
            return null;
        }
    }

    /**
     * The init listener of the last TextToSpeech created is called by hand with ERROR, and
     * pref_audio_voices must then be hidden.
     */
    @Test
    @Config(shadows = ShadowEngineWithoutVoices.class)
    public void settingsWhoseSpeechEngineFailsHideTheVoiceList() {
        SettingsFragment settings = settings(Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(settings.findPreference("pref_audio_voices").isVisible());
    }

    /**
     * setup runs create, start and resume; the idle lets fragment transactions and posted work
     * finish before the fragment is looked up in android.R.id.content.
     */
    private SettingsFragment settings(ActivityController<SettingsActivity> screen) {
        SettingsActivity activity = screen.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The default preferences, where verFreq and verTime are read; the app's own file is read
     * through helper.getPreferences.
     */
    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Shadow of the application's AlarmManager, which records alarms instead of firing them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    /** An alarm at H:M within the coming days. */
    private static void assertAt(long trigger, int hour, int minute, int days) {
        // Hour and minute are read in the JVM's default time zone.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(trigger);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        long ahead = trigger - System.currentTimeMillis();
        // The trigger must be in the future and at most days full days away; days 7 allows up to
        // 604,800,000 ms. days * 24 * 3600 is int math and the final 1000L makes the result long,
        // so 25 days (2,160,000,000) does not overflow.
        assertTrue(ahead > 0 && ahead <= days * 24 * 3600 * 1000L);
    }

    /**
     * Today's date in the default time zone at hour:minute:00.000, moved by plusDays; add rolls
     * into the next month and year, so 7 days from the 28th lands in the next month.
     */
    private static long today(int hour, int minute, int plusDays) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.DAY_OF_MONTH, plusDays);
        return at.getTimeInMillis();
    }
}
