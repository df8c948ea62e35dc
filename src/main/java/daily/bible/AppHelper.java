package daily.bible;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * Shared helpers of the screens: preferences, the daily verse alarm, sharing, ads, requests to the
 * app's server and small view and text utilities.
 */
public class AppHelper {

    public static final AppHelper INSTANCE = new AppHelper();

    // The daily verse alarm: RescheduleReceiver and DailyVerseReceiver listen for this action.
    private static final int ALARM_CODE = 1;
    private static final String ALARM_ACTION = "RoundCountenance";

    private static final int OVERLAY_REQUEST_CODE = 45;
    private static final int SHORTCUT_VERSION = 1;

    // Keys only the app's server fills (see startRequests).
    private static final String[] SERVER_INT_KEYS = {"exits", "adNetwork", "nativeType", "state", "find", "toolbar"};
    private static final String[] SERVER_BOOLEAN_KEYS = {"noBanner", "str", "vid"};

    // Verse image backgrounds: the "imgBg" index picks a pair of gradient colours.
    private static final int[][] BACKGROUNDS = {
            {R.color.colorPrimary, R.color.colorPrimaryDark},
            {R.color.colorFB, R.color.markBlue},
            {R.color.markMarineBlue, R.color.markViolet},
            {R.color.markGreen, R.color.markSkyBlue},
            {R.color.markOrange, R.color.markBrown},
            {R.color.colorBlack, R.color.markGray}
    };

    /**
     * Settings screens of phone makers that stop apps from starting on their own; the first one
     * that resolves is opened by the autostart permission step.
     */
    public final List<Intent> autostartIntents = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")));

    // Set while the exit interstitial is loading or shown; the screen under it then finishes.
    private boolean exitPending;

    // One settings queue for the whole app; each Home cancels only its own requests.
    private RequestQueue requestQueue;

    private AppHelper() {
    }

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(HomeActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Colours the status bar with the app's dark primary colour.
     */
    public void setupWindow(Context context, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

    /**
     * Stores the chapter a screen opens: the prefs key "last" + bookName holds the chapter and
     * "lastBook" the book, as ChapterActivity's own navigation does. Daily 1 highlights the
     * verse.
     */
    public void openVerse(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        getPreferences(context).edit()
                .putString("last" + bookName, String.valueOf(chapter))
                .putInt("lastBook", bookId)
                .apply();
        Intent intent = new Intent(context, ChapterActivity.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        context.startActivity(intent);
    }

    /**
     * Today's verse as [ChapQuant, v_text, b_id, b_name, v_number, c_number, verse id, imgBg];
     * the same day gives the same verse and background. Empty when the database has no verses.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        BibleDatabase database = new BibleDatabase(context);
        database.open();
        // [verse number, book id, chapter, book name, text, verse id, chapter count]
        ArrayList<String> verse = database.getVerseOfDay(day);
        database.close();

        ArrayList<String> daily = new ArrayList<>();
        if (verse.size() > 0) {
            daily.add(verse.get(6));
            daily.add(verse.get(4));
            daily.add(verse.get(1));
            daily.add(getLocalizedBookName(verse.get(3), getLanguage(context)));
            daily.add(verse.get(0));
            daily.add(verse.get(2));
            daily.add(verse.get(5));
            daily.add(String.valueOf(day % BACKGROUNDS.length));
        }
        return daily;
    }

    /**
     * Stores the number of books, which limits "next" in the chapter screen.
     */
    public void prepareActivity(Activity activity) {
        BibleDatabase database = new BibleDatabase(activity);
        database.open();
        getPreferences(activity).edit().putInt("bookTotal", database.getBookCount()).apply();
        database.close();
    }

    /**
     * Stores the time (under key) and the frequency ("day", "week" or "never") in the default
     * preferences and sets the alarm for the next such time; "never" cancels it. A flag of 1 wakes
     * the device.
     */
    public void scheduleDailyVerse(int requestCode, String time, Context context, String frequency, String action, int flag, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, time)
                .putString("verFreq", frequency)
                .apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = PendingIntent.getBroadcast(context, requestCode,
                new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (frequency.equals("never")) {
            alarmManager.cancel(alarm);
            alarm.cancel();
            return;
        }

        String[] parts = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow, or to a week later for "week".
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, frequency.equals("week") ? 7 : 1);
        }
        alarmManager.set(flag == 1 ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, next.getTimeInMillis(), alarm);
    }

    public boolean isScheduled(Context context) {
        return PendingIntent.getBroadcast(context, ALARM_CODE,
                new Intent(ALARM_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    public void cancelAlarm(Context context) {
        PendingIntent alarm = PendingIntent.getBroadcast(context, ALARM_CODE,
                new Intent(ALARM_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        alarm.cancel();
    }

    /**
     * The daily verse time used until the user picks one, as "H:M".
     */
    public String defaultVerTime() {
        return "8:00";
    }

    /**
     * Stores whether the app is running; the exit paths clear it before finishing.
     */
    public void setRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("running", running).apply();
    }

    /**
     * True once after the exit interstitial: the screen it covered finishes when it comes back.
     */
    public boolean shouldFinish(Activity activity) {
        if (!exitPending) {
            return false;
        }
        exitPending = false;
        setRunning(activity, false);
        return true;
    }

    /**
     * Exits through an interstitial on every exits-th exit; other exits, and an interstitial that
     * fails to load, finish the app at once.
     */
    public void showExitAd(int exits, Context context) {
        final Activity activity = (Activity) context;
        SharedPreferences prefs = getPreferences(context);
        int exitNumber = prefs.getInt("exitNumber", 0) + 1;
        prefs.edit().putInt("exitNumber", exitNumber).apply();
        exitPending = exitNumber % exits == 0;
        if (!exitPending) {
            exitApp(activity);
            return;
        }
        loadInterstitial(context, AnalyticsTracker.INSTANCE, "Exit", new Runnable() {
            @Override
            public void run() {
                exitPending = false;
                exitApp(activity);
            }
        });
    }

    /**
     * Interstitial shown on selected runs of the home screen.
     */
    public void showPromo(AnalyticsTracker tracker, Context context, Activity activity) {
        if (!activity.isFinishing()) {
            loadInterstitial(context, tracker, "Promo", null);
        }
    }

    /**
     * Interstitial shown when the app is opened from the launcher; placement is the label logged.
     */
    public void showAppNotice(Context context, AnalyticsTracker tracker, String placement) {
        loadInterstitial(context, tracker, placement, null);
    }

    /**
     * Fetches the app's settings from server_url + "a/<package>.json" and stores the keys only the
     * server fills. The request is tagged with the context, so the caller cancels it with
     * cancelAll(context); a failed request keeps the stored settings.
     */
    public RequestQueue startRequests(final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        String url = context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".json";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                for (String key : SERVER_INT_KEYS) {
                    if (response.has(key)) {
                        editor.putInt(key, response.optInt(key));
                    }
                }
                for (String key : SERVER_BOOLEAN_KEYS) {
                    if (response.has(key)) {
                        editor.putBoolean(key, response.optBoolean(key));
                    }
                }
                editor.apply();
            }
        }, null);
        request.setTag(context);
        requestQueue.add(request);
        return requestQueue;
    }

    /**
     * The ad network tried first: 0 clears the container then Facebook, 1 Facebook, 2 AdMob
     * native, 3 the iframe banner.
     */
    public int getAdNetwork(Context context) {
        return getPreferences(context).getInt("adNetwork", 1);
    }

    /**
     * 1 requests AdMob unified native ads; other values go to the banner.
     */
    public int getAdmobNativeType(Context context) {
        return getPreferences(context).getInt("nativeType", 1);
    }

    /**
     * Whether the server turned on a feature ("str" store, "vid" video).
     */
    public boolean isFeatureEnabled(Context context, String feature) {
        return getPreferences(context).getBoolean(feature, false);
    }

    /**
     * Opens the feature's page on the app's server, server_url + "a/<package>.<feature>.html".
     */
    public void openFeature(Context context, String feature) {
        openUrl(context, context.getString(R.string.server_url) + "a/" + context.getPackageName() + "." + feature + ".html");
    }

    public void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's store page, in the web store when no market app is installed.
     */
    public void rateApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * The text shared for a verse: "FB" is the quote of a link post, "WA" uses WhatsApp's bold
     * and italics, any other type is plain text with the app's store link.
     */
    public String buildShareText(Context context, String type, String bookName, String chapter, String verseNumber, String verseText) {
        String verse = Html.fromHtml(verseText).toString().trim();
        String reference = bookName + " " + chapter + ":" + verseNumber;
        String title = context.getString(R.string.title);
        switch (type) {
            case "FB":
                return "\"" + verse + "\" " + reference;
            case "WA":
                return "*" + reference + "*\n" + verse + "\n\n_" + context.getString(R.string.share_text) + " - " + title + "_";
            default:
                return reference + "\n" + verse + "\n\n" + context.getString(R.string.share_text) + " - " + title
                        + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
    }

    public Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the image to the shared pictures (Pictures/folder from API 29 on) and returns its
     * content Uri, or null when it cannot be saved. unique adds the time to the file name, so each
     * save is a new image; jpeg chooses JPEG over PNG.
     */
    public Uri saveImage(Context context, Bitmap bitmap, boolean unique, String title, String description, String fileName, String folder, boolean jpeg) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, description);
                return uri == null ? null : Uri.parse(uri);
            }
            String name = fileName + (unique ? "_" + System.currentTimeMillis() : "") + (jpeg ? ".jpg" : ".png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.MIME_TYPE, jpeg ? "image/jpeg" : "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + folder);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            }
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    public View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsappInstalled(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    /**
     * True when any Facebook app (main app, Messenger, the older package or Lite) is installed.
     */
    public boolean isFacebookInstalled(Context context) {
        return isAppInstalled(context, "com.facebook.katana") || isAppInstalled(context, "com.facebook.orca")
                || isAppInstalled(context, "com.facebook.android") || isAppInstalled(context, "com.facebook.lite");
    }

    public boolean isInstagramInstalled(Context context) {
        return isAppInstalled(context, "com.instagram.android");
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isVolumeMuted(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * length is "LONG" or "SHORT".
     */
    public void showSnackbar(Context context, View view, String text, String length) {
        Snackbar.make(view, text, length.equals("LONG") ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Fades the view's background from one colour to another; repeats is how many extra times the
     * fade runs (the daily verse's row flashes once more).
     */
    public void animateBackground(Context context, final View view, int from, int to, int duration, int repeats) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.setRepeatCount(repeats);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Fades the view in.
     */
    public void animateView(View view, int duration) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration);
    }

    /**
     * The text with every occurrence of marker drawn in the given colour.
     */
    public CharSequence colorize(String text, String marker, int color) {
        SpannableString spannable = new SpannableString(text);
        for (int start = text.indexOf(marker); start >= 0; start = text.indexOf(marker, start + marker.length())) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Text size in sp for the verse image: short verses are drawn larger.
     */
    public float calculateTextSize(int textSize, String text) {
        int length = text.length();
        if (length <= 100) {
            return textSize + 10;
        } else if (length <= 200) {
            return textSize + 6;
        } else if (length <= 300) {
            return textSize + 3;
        }
        return textSize;
    }

    public int getRandomBackground(Context context) {
        return new Random().nextInt(BACKGROUNDS.length);
    }

    /**
     * The verse image background for an index from getRandomBackground.
     */
    public Drawable getBackgroundDrawable(Context context, int index) {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ContextCompat.getColor(context, BACKGROUNDS[index][0]),
                ContextCompat.getColor(context, BACKGROUNDS[index][1])});
    }

    /**
     * The language of the Bible text, the language part of tts_lang ("en" for "en_US").
     */
    public String getLanguage(Context context) {
        return context.getString(R.string.tts_lang).split("_")[0];
    }

    /**
     * The Bible translation's locale, tts_lang ("en_US").
     */
    public String getBibleVersion(Context context) {
        return context.getString(R.string.tts_lang);
    }

    /**
     * Text of the given translation for display: a right-to-left translation gets a leading
     * right-to-left mark, so numbers and Latin words keep their place.
     */
    public String formatText(String text, String version) {
        Locale locale = new Locale(version.split("_")[0]);
        if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
            return "\u200F" + text;
        }
        return text;
    }

    /**
     * A book name from the database as shown in the given language. It must equal the grid's and
     * the lists' names, because "last" + name keys are shared.
     */
    public String getLocalizedBookName(String bookName, String language) {
        return formatText(bookName, language);
    }

    /**
     * A book name as the home grid shows it, in the format given by getNameFormat.
     */
    public String formatBookName(String bookName, String format) {
        return formatText(bookName, format);
    }

    public String getNameFormat(Context context) {
        return getLanguage(context);
    }

    /**
     * The digits of a text, "3:" gives "3".
     */
    public String extractNumber(String text) {
        return text.replaceAll("\\D", "");
    }

    /**
     * The country name of a code in the device language; text that is no country code is
     * returned as it is.
     */
    public String getCountryName(String code) {
        String name = new Locale("", code).getDisplayCountry();
        return name.equalsIgnoreCase(code) ? code : name;
    }

    public int getShortcutVersion(Context context) {
        return SHORTCUT_VERSION;
    }

    public boolean shouldInstallShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /**
     * Asks the launcher to pin a shortcut that starts the app, and stores the shortcut version so
     * it is offered once per version.
     */
    public void installShortcut(Context context, AnalyticsTracker tracker) {
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "bible")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(new Intent(context, IntroActivity.class).setAction(Intent.ACTION_MAIN))
                .build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        getPreferences(context).edit().putInt("ShorcutInstalled", SHORTCUT_VERSION).apply();
        tracker.logEvent(context, "Shortcut", "Install", String.valueOf(SHORTCUT_VERSION));
    }

    /**
     * A permission request from a fragment (codes 25 location, 35 phone state) with the reason
     * for that permission.
     */
    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        int rationale = permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) ? R.string.location_desc : R.string.phone_state_desc;
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(context.getString(rationale))
                .setPositiveButtonText(context.getString(R.string.exit_yes))
                .setNegativeButtonText(context.getString(R.string.exit_no))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /**
     * True when the app may draw over other apps; otherwise the system screen that grants it is
     * started for a result from the fragment, which checks again in onActivityResult.
     */
    public boolean checkOverlayPermission(Context context, Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), OVERLAY_REQUEST_CODE);
        return false;
    }

    public boolean isToolbarEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbar(Context context) {
        context.startService(new Intent(context, ToolbarService.class));
    }

    private void exitApp(Activity activity) {
        setRunning(activity, false);
        activity.finishAffinity();
    }

    /**
     * Loads an AdMob interstitial and shows it once loaded. Without AdMob or after the purchase no
     * ad is loaded; then, as when loading fails, onFailed runs if given.
     */
    private void loadInterstitial(final Context context, final AnalyticsTracker tracker, final String label, final Runnable onFailed) {
        if (!SessionState.admobAdsEnabled || getPreferences(context).getBoolean("isPurchased", false)) {
            if (onFailed != null) {
                onFailed.run();
            }
            return;
        }
        final InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.admob_interstitial));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                tracker.logEvent(context, "Admob", label, "Loaded");
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                tracker.logEvent(context, "Admob", label, "Error: " + loadAdError);
                if (onFailed != null) {
                    onFailed.run();
                }
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }
}
