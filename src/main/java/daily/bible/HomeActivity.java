/*
 * Shows a grid of books loaded from a content provider, with three tabs that switch between all,
 * old and new books. Choosing a tab saves it in preferences, sets currentUri, schedules a scroll
 * toward the last opened book and restarts loader 112, whose results onLoadFinished swaps into the
 * grid adapter. onCreate reads stored state (last book and tab, run count, alarm flag, night mode,
 * exit count, purchase flag, pending ExtraData), records permission states, and on launches from
 * the splash or intro screen counts the run, schedules a first daily-verse alarm and may show a
 * promo. Tapping a book saves it as lastBook and opens BookActivity, while onResume opens any
 * pending ExtraData target once and clears it. The options menu and the exit dialog open other
 * screens, toggle night mode, or close the whole task.
 */
package daily.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the loader callbacks itself, so each restartLoader(112, ...) call re-enters
 * onCreateLoader and queries whatever currentUri holds at that moment.
 */
public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Name of the preferences file that onDestroy opens with MODE_MULTI_PROCESS to blank the
     * ExtraData entry.
     */
    public static final String APP_PREFERENCES = "BiblePreferences";
    /**
     * Both are reassigned from the tapped grid cell on each item click and read only inside that
     * click handler.
     */
    private TextView selectedBookNumber;
    private TextView selectedBookName;
    /**
     * The three tab labels: selectTab restyles them, and their click listeners save the choice and
     * restart the loader.
     */
    private TextView allBooksTab;
    private TextView oldBooksTab;
    private TextView newBooksTab;
    private GridView bookGrid;
    /**
     * Receives cursors through swapCursor in onLoadFinished, and onLoaderReset empties it.
     */
    private VerseCursorAdapter bookAdapter;
    private SharedPreferences prefs;
    private TextView titleView;
    /**
     * One of the three BibleProvider URIs. navigateTab compares it by reference against those
     * constants to find the active tab.
     */
    private Uri currentUri;
    /**
     * Book number read from the lastBook preference, which scrollToBook uses as a 1-based grid
     * position, where 0 means nothing to highlight.
     */
    int lastBook;
    /**
     * Parsed from the last_nt_book string resource in onCreate. selectTab uses it as the boundary
     * between the old-book and new-book lists, and a value under 30 hides the tab bar.
     */
    public static int lastNtBook;
    private AppCompatActivity fragmentActivity;
    private String extraData;
    /**
     * Number of launches from the splash or intro screen, stored as numRun.
     */
    int runCount;
    /**
     * isAlarm flag, where 0 means the first daily-verse alarm has not been scheduled yet.
     */
    int alarmSet;
    /**
     * Stored as exits, defaulting to the exit_inter resource. Zero or less makes Yes in the exit
     * dialog close at once.
     */
    int exitCount;
    private boolean purchased;
    /**
     * Night-mode value handed to AppCompatDelegate, either modeDay or modeNight, saved under
     * modType.
     */
    int modType;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(fragmentActivity, currentUri, null, null, null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips a cursor that is already closed, so the adapter is never bound to one.
        if(!data.isClosed())
            bookAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, which leaves the grid empty until the
        // next load.
        bookAdapter.swapCursor(null);
    }

    /**
     * Pairs by index with TO_IDS, so _id fills libro_number and nombre fills libro_name. The item
     * click later parses libro_number back into the book number.
     */
    private final String[] FROM_COLUMNS = {"_id", "nombre"};
    private final int[] TO_IDS = {R.id.libro_number, R.id.libro_name};

    /**
     * Launch source taken from the Ref extra. Missing or empty values fall back to this default,
     * and any value other than Splash or IntroActivity skips the launch-only block in onCreate.
     */
    private String refSource = "nulo";

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * Posts the delayed request start, and onPause and onDestroy remove that callback.
     */
    private final UiHandler handler = new UiHandler(this);
    private Context context;

    /**
     * Posted with a 200 ms delay, so it acts on whatever the grid holds after the caller returns.
     * Position is treated as 1-based: position 5 checks and selects row 4 and scrolls row 2 to the
     * top, which keeps two rows visible above the selected one.
     */
    public void scrollToBook(final GridView grid, final int position) {

        grid.postDelayed(new Runnable() {
            @Override
            public void run() {

                // A position of 0 means no book to highlight, so only the scroll request runs.
                if (position > 0) {
                    grid.setSelection(position - 1);
                    grid.setItemChecked(position - 1, true);
                }


                // The scroll takes 120 ms and aims three rows before position, which is two rows
                // above the selected row position - 1.
                int DURATION = 120;
                grid.smoothScrollToPositionFromTop(position - 3, 0, DURATION);

            }


        }, 200);

    }

    /**
     * Only the chosen tab gets the bordered background and yellow text, while the others get no
     * background and -1, which as an ARGB int is opaque white. The method sets currentUri and
     * schedules a scroll but does not reload: the tab click listeners restart the loader after
     * calling it, and an unknown item changes nothing.
     */
    public void selectTab(String item) {

        switch (item) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(-1);
                oldBooksTab.setTextColor(-1);

                // The all-books list indexes lastBook directly, so book 5 selects row 4.
                currentUri = BibleProvider.CONTENT_URI_ALL_BOOKS;

                scrollToBook(bookGrid, lastBook);

                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(-1);
                newBooksTab.setTextColor(-1);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));

                currentUri = BibleProvider.CONTENT_URI_OLD_BOOKS;

                // In the old-books list a book keeps its own position only when it is at or before
                // lastNtBook. Otherwise the list scrolls to 0 with nothing selected, so with
                // lastNtBook 39, lastBook 40 gives position 0.
                if (lastBook <= lastNtBook) {
                    scrollToBook(bookGrid, lastBook);
                } else {
                    scrollToBook(bookGrid, 0);
                }

                break;
            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(-1);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(-1);

                currentUri = BibleProvider.CONTENT_URI_NEW_BOOKS;

                // Positions in the new-books list are offset by lastNtBook: with lastNtBook 39 and
                // lastBook 43, position 4 selects row 3. lastBook equal to lastNtBook gives 0,
                // which selects nothing.
                if (lastBook >= lastNtBook) {
                    scrollToBook(bookGrid, lastBook - lastNtBook);
                } else {
                    scrollToBook(bookGrid, 0);
                }

                break;
        }
    }

    /**
     * Cycles the tabs in the order all, old, new for next and in reverse for prev. Clicking the
     * target tab runs its listener, which saves, restyles and reloads. An unknown direction, or a
     * currentUri that matches none of the constants, leaves selectedTab null and does nothing.
     */
    public void navigateTab(String direction) {

        TextView selectedTab = null;

        switch (direction) {
            case "next":
                if (currentUri == BibleProvider.CONTENT_URI_ALL_BOOKS) {
                    selectedTab = oldBooksTab;
                } else if (currentUri == BibleProvider.CONTENT_URI_NEW_BOOKS) {
                    selectedTab = allBooksTab;
                } else if (currentUri == BibleProvider.CONTENT_URI_OLD_BOOKS) {
                    selectedTab = newBooksTab;
                }
                break;
            case "prev":
                if (currentUri == BibleProvider.CONTENT_URI_ALL_BOOKS) {
                    selectedTab = newBooksTab;
                } else if (currentUri == BibleProvider.CONTENT_URI_NEW_BOOKS) {
                    selectedTab = oldBooksTab;
                } else if (currentUri == BibleProvider.CONTENT_URI_OLD_BOOKS) {
                    selectedTab = allBooksTab;
                }
                break;
        }

        if (selectedTab != null) {
            selectedTab.performClick();
        }

    }

    /**
     * Replaces the default back behaviour with a cancelable, untitled exit dialog offering Yes,
     * More and No.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
        // Inflated without a parent because setContentView gives the dialog the layout as its
        // content.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_exit, null);
        Button bYes = layout.findViewById(R.id.yes);
        Button bMore = layout.findViewById(R.id.more);
        Button bNo = layout.findViewById(R.id.no);

        dialog.setContentView(layout);
        dialog.show();

        bYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();


                // Yes closes the task unless exits is positive, the network is up, nothing is
                // purchased and BibleApplication.getCount() is above 1. In that case only
                // showExitAd runs and this code does not finish. Each closing path clears the
                // running flag before finishAffinity finishes this activity and those below it in
                // the task.
                if (exitCount > 0) {
                    if (helper.isNetworkAvailable(context) && !purchased) {
                        if (((BibleApplication) getApplication()).getCount() > 1)
                            helper.showExitAd(exitCount, context);
                        else {
                            helper.setRunning(getApplicationContext(), false);
                            finishAffinity();
                        }
                    } else {
                        helper.setRunning(getApplicationContext(), false);
                        finishAffinity();
                    }
                } else {
                    helper.setRunning(getApplicationContext(), false);
                    finishAffinity();
                }


            }
        });

        // More logs the tap, opens the exit_url page, then clears the running flag and closes the
        // task the same way Yes does.
        bMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                if (analytics != null)
                    analytics.logEvent(context, "Exit menu", "Button", "More");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.exit_url)));
                startActivity(browserIntent);
                helper.setRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        bNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Set by helper.startRequests 7 s after onCreate and null until then, so onDestroy checks it
     * before cancelling the requests tagged with this activity.
     */
    private RequestQueue requestQueue;
    /**
     * Kept so onPause and onDestroy can remove the pending startRequests post. onResume does not
     * post it again.
     */
    private Runnable delayedTask;

    /**
     * The lint suppression covers the swipe touch listener that is set on the grid.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        // Both refer to this activity, and the anonymous listeners below use them in place of
        // HomeActivity.this.
        context = this;
        fragmentActivity = this;

        helper.setupWindow(HomeActivity.this, getWindow());

        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);

        // The resource must hold an integer, or parseInt throws NumberFormatException.
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));


        LinearLayout topMenu = findViewById(R.id.topMenu);
        // When the tab bar is hidden, the grid still shows the list that lastTab selects.
        if (lastNtBook < 30) {
            topMenu.setVisibility(View.GONE);
        }
        // Two stores are used: the default shared preferences for verTime and the permission
        // flags, and helper.getPreferences for the app's own state.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        prefs = helper.getPreferences(context);

        //Read the stored settings
        int fontSize = prefs.getInt("fontSize", 0);
        // A default of 0 means no book is highlighted on a first run.
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "allBooks");
        runCount = prefs.getInt("numRun", 0);
        alarmSet = prefs.getInt("isAlarm", 0);
        modType = prefs.getInt("modType", modeDay);

        String verTime = sharedPreferences.getString("verTime", helper.defaultVerTime());
        // Missing exits falls back to the exit_inter resource, which must parse as an integer.
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        purchased = prefs.getBoolean("isPurchased", false);

        // Name of a screen waiting to be opened. onResume consumes it and blanks it, and onDestroy
        // blanks it too.
        extraData = prefs.getString("ExtraData", "");


        //Chequear los permisos durante tiempo de ejecución

        boolean coarseLocation = EasyPermissions.hasPermissions(fragmentActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean phoneState = EasyPermissions.hasPermissions(fragmentActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

        // Below API 23 canDraw stays false without asking the system.
        boolean canDraw = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                canDraw = true;
            }
        }

        // The three permission states are copied into default preferences on every create, each
        // with its own apply.
        sharedPreferences.edit().putBoolean("pref_perm_location", coarseLocation).apply();
        sharedPreferences.edit().putBoolean("pref_perm_state", phoneState).apply();
        sharedPreferences.edit().putBoolean("pref_perm_overlay", canDraw).apply();

        // With readAgain false, the XML defaults are applied only once. verTime was read before
        // this call, so on the first run it comes from defaultVerTime.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        // One editor is shared by the tab and item listeners, and each apply commits everything
        // put on it so far.
        prefsEditor = prefs.edit();

        // Applies the saved mode to the whole app. The menu toggle later changes it and recreates
        // the activity.
        AppCompatDelegate.setDefaultNightMode(modType);

        //Bundle to hold the data passed from Intent
        final Bundle extras = getIntent().getExtras();
        // Extras are read only when present and non-empty. getString can still return null there,
        // which the check below replaces with the default.
        if (extras != null) {
            //Get the data if data is not empty
            if (!extras.isEmpty()) {
                //Get the referrer
                refSource = extras.getString("Ref");

            }//end if
        }//end if

        if (refSource == null || refSource.isEmpty()) {
            refSource = "nulo";
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Home");
        }

        // Launch-only work: only entries from the splash or intro screen count as a run and can
        // trigger the alarm or promo.
        if (refSource.equals("Splash") || refSource.equals("IntroActivity")) {
            helper.showAppNotice(context, analytics, "tool");

            runCount++;
            prefs.edit().putInt("numRun", runCount).apply();

            //Set alarm
            if (alarmSet == 0) {
                // The first alarm is scheduled only when the notification resource is 1, and
                // isAlarm is then stored as 1, so this runs at most once.
                String notification = getResources().getString(R.string.notification);
                if (notification.equals("1")) {
                    //Por primera vez en caso que no tenga preferencia
                    String[] array = verTime.split(":");
                    // verTime is split at the colon, so 07:05 gives hourOfDay 7 and minute 5,
                    // which are passed on as 7:5 without zero padding. A value without a colon
                    // throws ArrayIndexOutOfBoundsException.
                    int minute = Integer.parseInt(array[1]);
                    int hourOfDay = Integer.parseInt(array[0]);
                    helper.scheduleDailyVerse(1, hourOfDay + ":" + minute, context, "day", "RoundCountenance", 1, "verTime");
                    prefs.edit().putInt("isAlarm", 1).apply();
                }
            }

            //Only on selected run counts
            if ((runCount == 3 || runCount == 5 || runCount == 7 || runCount == 9
                    || runCount == 12 || runCount == 15 || runCount == 18 || runCount == 22 || runCount == 27
                    || runCount == 33 || runCount == 38) && helper.isNetworkAvailable(context) && refSource != null) {
                // The promo is shown only on the listed run counts, only while the network is
                // available, and only when analytics exists.
                if (analytics != null) {
                    helper.showPromo(analytics, context, this);
                }
            }
        }

        //Set toolbar

        ActionBar actionbar = getSupportActionBar();

        // The custom toolbar view replaces the default title, and titleView is looked up inside it
        // and given the title string.
        if (actionbar != null) {
            //View custom
            View customNav = LayoutInflater.from(this).inflate(R.layout.toolbar_custom, null);
            //Get reference title
            titleView = customNav.findViewById(R.id.toolbar_title);

            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setCustomView(customNav);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setElevation(0);

            titleView.setText(getResources().getString(R.string.title));

        }//end if

        bookGrid = findViewById(R.id.librosList);

        bookGrid.setTextFilterEnabled(true);

        //Select the last tab
        selectTab(lastTab);

        // Start the loader with this ID (112) and arguments (null) and this as callback
        LoaderManager.getInstance(fragmentActivity).initLoader(112, null, this);

        // Binds FROM_COLUMNS to TO_IDS through the base adapter, then rewrites each row's name
        // with the helper's current name format.
        bookAdapter = new VerseCursorAdapter(this, R.layout.item_book, null, FROM_COLUMNS, TO_IDS, 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // get the View that the system has already created
                View view = super.getView(position, convertView, parent);

                TextView nameBook = view.findViewById(R.id.libro_name);

                // Reads back the text that super.getView just bound, so the formatting is redone
                // each time a row is bound or recycled.
                nameBook.setText(helper.formatBookName(nameBook.getText().toString(), helper.getNameFormat(context)));

                return view;
            }
        };

        //Bind the data to the grid
        bookGrid.setAdapter(bookAdapter);

        allBooksTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                helper.animateView(bookGrid, 1000);

                // Order matters: the tab is saved, selectTab sets currentUri, and only then does
                // restartLoader query the new URI. The same order holds in the other two tab
                // listeners.
                prefsEditor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");

                LoaderManager.getInstance(fragmentActivity).restartLoader(112, null, HomeActivity.this);

            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                helper.animateView(bookGrid, 1000);

                prefsEditor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");

                LoaderManager.getInstance(fragmentActivity).restartLoader(112, null, HomeActivity.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                helper.animateView(bookGrid, 1000);

                prefsEditor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");

                LoaderManager.getInstance(fragmentActivity).restartLoader(112, null, HomeActivity.this);
            }
        });


        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //Get book number
                selectedBookNumber = view.findViewById(R.id.libro_number);
                // The book number comes from the displayed libro_number text, that is the _id
                // column, not from position or id. Non-numeric text would throw.
                int bookNumber = Integer.parseInt(selectedBookNumber.getText().toString());

                //Get book selectedbookName
                selectedBookName = view.findViewById(R.id.libro_name);
                String bookName = selectedBookName.getText().toString();

                // Saved so the next onCreate scrolls to and highlights this book.
                prefsEditor.putInt("lastBook", bookNumber);
                prefsEditor.apply();

                view.setSelected(true);

                Intent intentBook = new Intent(HomeActivity.this, BookActivity.class);
                intentBook.putExtra("Book", bookNumber);
                intentBook.putExtra("BookName", bookName);
                startActivity(intentBook);

            }
        });


        // A tap on the toolbar title logs an event and shows the promo, but only when analytics
        // exists.
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (analytics != null) {
                    analytics.logEvent(context, "Home title", "Click", "Play");
                    helper.showPromo(analytics, context, HomeActivity.this);
                }
            }
        });

        //Listener to detect swipe on gridView

        bookGrid.setOnTouchListener(new SwipeGestureListener(HomeActivity.this) {
            // A right swipe goes to the previous tab and a left swipe to the next, through
            // navigateTab.
            @Override
            public void onSwipeRight() {
                //Navigate to previous tab
                navigateTab("prev");
            }

            @Override
            public void onSwipeLeft() {
                //Navigate to next tab
                navigateTab("next");
            }
        });

        // Starts network requests 7000 ms after creation. Pausing or destroying the activity
        // before then removes the post.
        handler.postDelayed(delayedTask = new Runnable() {
            @Override
            public void run() {

                requestQueue = helper.startRequests(context);

            }
        }, 7000);

    }

    /**
     * Static nested class, so the handler holds no implicit reference to the activity. Its
     * no-argument base constructor binds it to the looper of the thread that creates it.
     */
    private static class UiHandler extends Handler {
        public UiHandler(HomeActivity ctx) {
            WeakReference<HomeActivity> weakRef = new WeakReference<>(ctx);
        }
    }

    private SharedPreferences.Editor prefsEditor;
    /**
     * These values match AppCompatDelegate's MODE_NIGHT_NO (1) and MODE_NIGHT_YES (2).
     */
    public final static int modeDay = 1;
    public final static int modeNight = 2;

    /**
     * The store and video items are hidden unless the helper enables those features. In night mode
     * the night item is retitled to offer day mode, and returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menu_home, menu);

        MenuItem mode = menu.findItem(R.id.menu_night);
        MenuItem notes= menu.findItem(R.id.notes);

        MenuItem itemStore = menu.findItem(R.id.menu_store);
        MenuItem itemVideo = menu.findItem(R.id.menu_video);

        if (!helper.isFeatureEnabled(context, "str")) {
            itemStore.setVisible(false);
        }

        if (!helper.isFeatureEnabled(context, "vid")) {
            itemVideo.setVisible(false);
        }
        if (modType == modeNight)
            mode.setTitle(getResources().getString(R.string.menu_day));

        return true;
    }

    /**
     * Clears the running flag, cancels queued requests and the pending start, and blanks ExtraData
     * in the APP_PREFERENCES file, so a pending target does not outlive this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        helper.setRunning(this, false);

        extraData = null;

        if(requestQueue!=null)
            requestQueue.cancelAll(HomeActivity.this);

        handler.removeCallbacks(delayedTask);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(APP_PREFERENCES, MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString("ExtraData", "").apply();


    }

    /**
     * Every branch, and the fall-through for unknown ids, returns true, so the superclass never
     * sees these events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_fav:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Favorites");
                intent = new Intent(this, FavoritesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_high:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Marked");
                intent = new Intent(this, HighlightsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_notes:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Notes");
                intent = new Intent(this, NotesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Settings");
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_more:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "More apps");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(intent);
                return true;
            case R.id.menu_ads:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Remove ads");
                // The purchase screen opens only when both the product_id and merchant_id
                // resources are non-empty. Otherwise the tap only logs.
                if (!getResources().getString(R.string.product_id).equals("")
                        && !getResources().getString(R.string.merchant_id).equals("")) {
                    intent = new Intent(this, PurchaseActivity.class);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_feedback:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Feedback");
                // The message/rfc822 type offers mail apps in the chooser. The subject is
                // feedback_title followed by the package name.
                intent = new Intent(Intent.ACTION_SEND);
                String recipients[] = {getResources().getString(R.string.email)};
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                String subject = getResources().getString(R.string.feedback_title) + ": " + this.getPackageName();
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.setType("message/rfc822");
                intent = Intent.createChooser(intent, getResources().getString(R.string.feedback_client));
                startActivity(intent);
                return true;
            case R.id.menu_rateus:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Rate Us");
                helper.rateApp(context);
                return true;
            case R.id.menu_store:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Store");
                helper.openFeature(context, "str");
                return true;
            case R.id.menu_video:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Video");
                helper.openFeature(context, "vid");
                return true;
            case R.id.menu_share:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Share app");
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));

                // The body ends with a store listing address built from the package name.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body)
                        + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                shareIntent.setType("text/plain");
                intent = Intent.createChooser(shareIntent, getResources().getString(R.string.menu_share));
                startActivity(intent);
                return true;

            case R.id.menu_night:
                if (analytics != null)
                    analytics.logEvent(context, "Home menu", "Click", "Night");

                // Flips between the two modes, stores the result, and recreates so the new theme
                // applies at once.
                if ((modType == modeDay)) {
                    modType = modeNight;
                    AppCompatDelegate.setDefaultNightMode(modType);

                } else {
                    modType = modeDay;
                    AppCompatDelegate.setDefaultNightMode(modType);

                }

                prefs.edit().putInt("modType", modType).apply();
                recreate();

                return true;

        }

        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(delayedTask);
    }

    @Override
    public void onResume() {
        // finish() does not end this method, so the ExtraData handling below still runs in the
        // same call.
        super.onResume();

        //finish activity
        if (helper.shouldFinish(this)) {
            this.finish();
        }

        // Known values are Favorites, Notes, Daily, Random and Settings. Any other value leaves
        // intent null, so ExtraData stays stored.
        if (extraData != null && !extraData.equals("")) {
            Intent intent = null;
            switch (extraData) {
                case "Favorites":
                    intent = new Intent(context, FavoritesActivity.class);
                    break;
                case "Notes":
                    intent = new Intent(context, NotesActivity.class);
                    break;
                case "Daily":
                    intent = new Intent(context, VerseActivity.class);
                    // The list's fields are read by index 0 to 7, and index 6 is only parsed, so
                    // non-numeric text there still throws. An empty list opens VerseActivity with
                    // no extras.
                    ArrayList<String> arrayList = helper.getDailyVerse(context);
                    if (arrayList.size() > 0) {

                        //Get screens content
                        int chapterCount = Integer.parseInt(arrayList.get(0)); //ChapQuant
                        String verseText = arrayList.get(1); //v_text
                        int bookId = Integer.parseInt(arrayList.get(2)); //b_id
                        String bookName = arrayList.get(3); //b_name
                        int verseNumber = Integer.parseInt(arrayList.get(4)); //v_number
                        int chapterNumber = Integer.parseInt(arrayList.get(5)); //c_number
                        Integer.parseInt(arrayList.get(6));


                        int imageBg = Integer.parseInt(arrayList.get(7)); // imgBg

                        //Take book to another activity
                        intent.putExtra("ChapQuant", chapterCount);
                        intent.putExtra("v_text", verseText);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", verseNumber);
                        intent.putExtra("c_number", chapterNumber);
                        intent.putExtra("b_id", bookId);
                        intent.putExtra("imgBg", imageBg);
                        intent.putExtra("from", "daily");

                    }
                    break;
                case "Random":
                    intent = new Intent(context, VerseActivity.class);
                    break;
                case "Settings":
                    intent = new Intent(context, SettingsActivity.class);
                    break;
            }

            if (intent != null) {
                // Cleared in both the field and preferences before starting, so the target opens
                // only once.
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();


                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (helper.shouldFinish(this)) {
            this.finish();
        }
    }

}
