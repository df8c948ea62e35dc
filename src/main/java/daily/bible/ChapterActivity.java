/*
 * Shows one chapter as a list of verses and handles what the reader does with them: marking,
 * favourites, notes, sharing, search, reading aloud and moving between chapters. onCreate reads
 * the book, chapter and chapter count from the intent and starts loader 112, whose CursorLoader
 * queries BibleProvider.CONTENT_URI. onLoadFinished hands the cursor to VerseCursorAdapter, whose
 * getView adds headers, commentaries, notes and colours from BibleDatabase. Writes go straight to
 * BibleDatabase and are followed by restartLoader(112). onResume builds a speech engine that
 * stopSpeech releases, and the ad loaders call one another in a chain counted by adAttempts.
 */
package daily.bible;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("ConstantConditions")
public class ChapterActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    // Ad providers fall back to each other; after six failed attempts the iframe banner is shown
    private int adAttempts = 1;
    /**
     * Kept so onColorActionClick can dismiss the sheet; each showColorSheet call replaces it with
     * a new dialog.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final FontDialogLauncher fontDialogLauncher = new FontDialogLauncher(this);
    /**
     * Set to this in onCreate; every restartLoader call in this class goes through
     * LoaderManager.getInstance(host).
     */
    private AppCompatActivity host;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private AdView admobBanner;
    private NativeBannerAd fbBanner;
    private LinearLayout adContainer;
    private LinearLayout topBar;
    private LinearLayout fbAdView;
    private NativeAdLayout fbNativeContainer;
    private RelativeLayout loadingLayout;
    private UnifiedNativeAdView admobNativeView;
    private MediaView mediaView;
    private ImageView commentsIcon;
    private ImageView notesIcon;
    private ImageView numbersIcon;
    private ImageView soundIcon;
    private ListView listView;
    /**
     * Takes a verse _id. The row's note text, the context menu's note item and the sheet's note
     * button all open it with that id.
     */
    private final NoteEditor notesLauncher = new NoteEditor(this);
    private TextToSpeech tts;
    private TextView titleView;
    /**
     * Opened from the toolbar title, the list header title and the chapters menu item, each time
     * with the current book id, chapter count and name.
     */
    private final ChapterPicker chapterPicker = new ChapterPicker(this);
    /**
     * Created in onResume together with the engine and cleared again by stopSpeech.
     */
    private SpeechProgressListener speechListener;
    private BibleDatabase bibleDb;
    private VerseCursorAdapter cursorAdapter;
    private SharedPreferences prefs;
    private boolean showComments;
    private boolean showNotes;
    private boolean searching;
    private boolean ttsReady;
    private boolean showNumbers;
    private Context context;
    /**
     * These come from the intent extras in onCreate. Bundle.getInt gives 0 for a missing key, so
     * without "Ver" or "Daily" the screen opens with no highlighted verse and not on the daily
     * path.
     */
    private Integer bookId;
    private Integer chapter;
    private Integer highlightVerse;
    private Integer chapterCount;
    /**
     * The book's clave value. getView passes it, not the book id, to the header, commentary and
     * note lookups.
     */
    private Integer bookKey;
    private Integer dailyFlag;
    private String bookName;
    private String language;
    /**
     * Both are read from the default shared preferences on every resume and configure the engine
     * in onInit.
     */
    private String audioLanguage;
    private String audioVoices;
    /**
     * Read from the "bookTotal" preference after prepareActivity has run. navigateChapter and the
     * next arrow's grey tint compare book ids with it.
     */
    private int bookTotal;
    private int colorBlack;
    private int colorPrimary;
    /**
     * The background for verses whose stored mark is "1"; other non-zero marks are used as colours
     * directly.
     */
    private int colorMark;
    private int colorWhite;
    private int colorYellow;
    private int fontSize;
    /**
     * Chosen once per screen by getRandomBackground and passed as "imgBg" whenever a verse is
     * opened in VerseActivity.
     */
    private int imageBg;
    private WebView iframeView;
    /**
     * Both hold the tenths read from preferences until onResume turns them into the factors given
     * to the engine.
     */
    private double speechPitch;
    private double speechRate;
    /**
     * The two arrays pair by index: cursor column i is bound into view i, so _id goes to ver_id
     * and mark to ver_mark. getView, the context menu and the item click read the verse back from
     * these views, not from the cursor, so the columns must stay in step with what
     * BibleProvider.CONTENT_URI and searchVerses return.
     */
    private final String[] cursorColumns = new String[]{"_id", "numero", "texto", "mark", "bis"};
    private final int[] cursorViewIds = new int[]{R.id.ver_id, R.id.ver_numero, R.id.ver_texto, R.id.ver_mark, R.id.ver_bis};

    /**
     * This releases the engine and drops it, so a repeat call is harmless. It runs from onPause,
     * onStop, onDestroy and the back press.
     */
    private void stopSpeech() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // The listener belongs to the engine just released; onResume attaches a fresh one to the
        // next engine.
        if (speechListener != null) {
            speechListener = null;
        }
    }

    /**
     * This is one hop in the ad fallback chain. When attempts are used up it shows the web banner;
     * when Facebook ads are off it bumps the counter and moves to AdMob native.
     */
    private void loadFacebookNative() {
        if (adAttempts <= 6) {
            // All three must hold: the installed-app check, the session switch and a container to
            // show the ad in. Otherwise no request is made and the chain moves on.
            if (appHelper.isFacebookInstalled(this) && SessionState.facebookAdsEnabled && adContainer != null) {
                // Built with the application context and the unit id from R.string.fb_native; a
                // new object replaces any earlier one held in fbBanner.
                fbBanner = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));
                NativeAdListener listener = new NativeAdListener() {
                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // If fbBanner has been cleared by the time the load callback runs, this
                        // falls straight to AdMob native without bumping the counter.
                        if (fbBanner != null) {
                            // Unregistering first means a second load does not leave earlier views
                            // wired to the same ad.
                            fbBanner.unregisterView();
                            // The ad goes into native_banner_ad_container, a layout view of its
                            // own rather than adContainer, and that view is made visible only once
                            // an ad has loaded.
                            fbNativeContainer = findViewById(R.id.native_banner_ad_container);
                            fbNativeContainer.setVisibility(View.VISIBLE);

                            LayoutInflater inflater = LayoutInflater.from(ChapterActivity.this);
                            // The view is inflated without attaching, then added by hand just
                            // below, so the container holds exactly one copy.
                            fbAdView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_native_banner, fbNativeContainer, false);
                            if (fbAdView != null && fbNativeContainer != null) {
                                fbNativeContainer.addView(fbAdView);
                                com.facebook.ads.MediaView adIcon = fbAdView.findViewById(R.id.native_ad_icon);
                                TextView adTitle = fbAdView.findViewById(R.id.native_ad_title);
                                TextView adBody = fbAdView.findViewById(R.id.native_ad_body);
                                Button adCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                // The advertiser name fills the title view, and the body and
                                // call-to-action texts fill their own views.
                                adTitle.setText(fbBanner.getAdvertiserName());
                                adBody.setText(fbBanner.getAdBodyText());
                                adCallToAction.setText(fbBanner.getAdCallToAction());

                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(ChapterActivity.this, fbBanner, fbNativeContainer);
                                // The options icon is tinted with the app's primary colour, drawn
                                // as a single icon and sized at 14 dp.
                                adOptionsView.setIconColor(androidx.core.content.ContextCompat.getColor(ChapterActivity.this.context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                // The container is cleared so repeated loads do not stack several
                                // options icons.
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                List<View> clickable = new ArrayList<>();
                                clickable.add(adIcon);
                                clickable.add(adTitle);
                                clickable.add(adBody);
                                clickable.add(adCallToAction);
                                // Only the views in this list respond to taps on the ad. The icon
                                // view is also passed as the ad's media view.
                                fbBanner.registerViewForInteraction(fbAdView, adIcon, clickable);
                            }
                        } else {
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbAdView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        // A failure removes the inflated view, counts one attempt and moves on to
                        // AdMob native, so that hop sees the higher count.
                        adContainer.removeView(fbAdView);
                        advanceAdAttempt();
                        loadAdmobNative();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                };

                // The request is asynchronous. Once a request has been made, the listener built
                // above is the only path on to the next provider.
                fbBanner.loadAd(fbBanner.buildLoadAdConfig().withAdListener(listener).build());
            } else {
                // A skip counts as an attempt here. With this check false and AdMob off, the hops
                // run Facebook 1 to 2, AdMob native 2 to 3, Facebook 3 to 4, native 4 to 5,
                // Facebook 5 to 6 and native 6 to 7. The next Facebook call then finds 7 and loads
                // the web banner.
                advanceAdAttempt();
                loadAdmobNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    /**
     * On failure this bumps the counter and goes back to Facebook native. When AdMob is disabled
     * it hands over to Facebook without bumping; that hop then does the counting.
     */
    private void loadAdmobBanner() {
        if (adAttempts <= 6) {
            if (SessionState.admobAdsEnabled && adContainer != null) {
                // Each call builds a new banner with the application context. The adaptive size
                // comes from the screen width in dp.
                admobBanner = new AdView(context.getApplicationContext());
                admobBanner.setAdSize(getAdaptiveBannerSize());
                admobBanner.setAdUnitId(getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);

                AdRequest.Builder builder = new AdRequest.Builder();
                // The last known location is added to the request only when BibleApplication holds
                // one.
                if (BibleApplication.lastLocation != null) {
                    builder.setLocation(BibleApplication.lastLocation);
                }

                // The banner is placed in the container before the request is sent, and a failed
                // load takes it out again.
                adContainer.addView(admobBanner);
                admobBanner.loadAd(builder.build());
                admobBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Removing the banner first leaves the container free for whatever the
                        // Facebook hop shows next.
                        adContainer.removeView(admobBanner);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + adError.toString());
                        advanceAdAttempt();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }
                });
            } else {
                loadFacebookNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    /**
     * Computes the anchored adaptive banner width in dp from the physical width. For example, 1080
     * px at density 2.625 gives (int) 411.43 = 411 dp.
     */
    private AdSize getAdaptiveBannerSize() {
        AdSize adSize;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        // The SDK chooses the banner height for this width in the current orientation.
        adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

        return adSize;
    }

    private void advanceAdAttempt() {
        adAttempts++;
    }

    /**
     * Fills the native ad layout. The icon falls back to the first ad image when the ad has no
     * icon; with neither, the icon view keeps whatever it had.
     */
    private void bindUnifiedNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Kept in a field so onDestroy can clear its child views.
        mediaView = adView.findViewById(R.id.admobnativead_media);

        // Each asset view is registered with the ad view before it is filled, so the SDK knows
        // which view shows which asset.
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // For example, an ad with no icon and three images shows the first image's drawable in the
        // icon view.
        if (nativeAd.getIcon() == null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            // INVISIBLE rather than GONE keeps the layout height fixed when the body or the call
            // to action is absent.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // This comes last so every asset view is already assigned and filled when the ad is
        // attached to the view.
        adView.setNativeAd(nativeAd);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeBanner() {
        // Without a network nothing is shown, and the fallback chain ends here with no ad.
        if (appHelper.isNetworkAvailable(this)) {
            iframeView = findViewById(R.id.iframe_banner);
            // The view is looked up in the current layout, and nothing happens when the layout has
            // no such view.
            if (iframeView != null) {
                iframeView.setVisibility(View.VISIBLE);

                // Hardware layers are used from KitKat on; older releases render this WebView in
                // software.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    iframeView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    iframeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                WebSettings webSettings = iframeView.getSettings();

                // Third-party cookies are turned on only from Lollipop, the first release that
                // offers this per-view setting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeView, true);
                }

                // The banner page gets scripts, script-opened windows, DOM storage, the app cache
                // and multiple windows, and it is scaled to fit the view width.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                // This client decides, link by link, whether the banner page navigates inside the
                // view or the link is sent to another app.
                iframeView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Web and store links are handed to openUrl and the WebView stays on the
                        // banner page. Any other scheme, or a null URL, loads inside the view.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            appHelper.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Loads server_url + "a/" + <package name> + ".banner.html". The name follows the
                // installed package, not a fixed string.
                iframeView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        // The chain runs Facebook native, then AdMob native, then the AdMob banner, and the banner
        // falls back to Facebook native. Failures always count. A skip counts at the Facebook hop
        // and when AdMob is off here. A skip at the banner hop, or this hop choosing the banner by
        // native type, does not count.
        if (adAttempts <= 6) {
            if (SessionState.admobAdsEnabled && adContainer != null) {
                // Native type 1 requests a native ad; any other type goes straight to the banner
                // without counting an attempt.
                if (appHelper.getAdmobNativeType(context) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(context.getApplicationContext(), getString(R.string.admob_native));
                    AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // A fresh view is inflated for each loaded ad and appended to the
                            // container. admobNativeView always points at the newest one.
                            admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_admob_native_chapter, null);
                            bindUnifiedNativeAd(unifiedNativeAd, admobNativeView);
                            // Each loaded ad view is appended below whatever the container already
                            // holds.
                            adContainer.addView(admobNativeView);
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            analytics.logEvent(context, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.logEvent(context, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // The view held in admobNativeView is removed before the failure is
                            // counted and the banner is tried.
                            adContainer.removeView(admobNativeView);
                            analytics.logEvent(context, "Admob", "Native", "Error: " + adError.toString());
                            advanceAdAttempt();
                            loadAdmobBanner();
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                            .build())
                            .build();

                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    if (BibleApplication.lastLocation != null) {
                        requestBuilder.setLocation(BibleApplication.lastLocation);
                    }
                    adLoader.loadAd(requestBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                advanceAdAttempt();
                loadFacebookNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, so it also stops speech and uses the backward slide
        // animation.
        onBackPressed();
        return true;
    }

    /**
     * Accepts only "prev" and "next"; any other string does nothing. Each move starts a new
     * instance of this screen with the target chapter and first saves it under "last" + book name.
     */
    public void navigateChapter(String pos) {
        String str;
        Intent intent;
        switch (pos) {
            case "prev":
                // Speech of this chapter is stopped before the next screen starts; the engine
                // itself is released later by onPause.
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }

                // At chapter 1, "prev" goes to the last chapter of the previous book. From book 1
                // it returns without doing anything.
                if (chapter == 1) {
                    // Example: from book 2, chapter 1, prevBookId is 1. If book 1 has 50 chapters,
                    // the new screen opens book 1 at chapter 50 with a chapter count of 50.
                    int prevBookId = bookId - 1;
                    if (prevBookId == 0) {
                        return;
                    }
                    // The name comes from the database and is localised for the current language
                    // before it is used as title and preference key.
                    str = appHelper.getLocalizedBookName(bibleDb.getBookName(prevBookId), language);
                    // The target is the previous book's last chapter, so its chapter count doubles
                    // as the chapter to open.
                    int lastChapter = bibleDb.getChapterCount(prevBookId);

                    SharedPreferences.Editor preferenceEditor = prefs.edit();
                    // On a book change the key uses the target book's localized name, not the
                    // current bookName.
                    preferenceEditor.putString("last" + str, String.valueOf(lastChapter));
                    preferenceEditor.apply();
                    intent = new Intent(this, ChapterActivity.class);

                    intent.putExtra("Book", prevBookId);
                    intent.putExtra("Chap", lastChapter);
                    intent.putExtra("ChapQuant", lastChapter);
                    intent.putExtra("BookName", str);

                    // From the daily path this screen is finished, so it does not stay beneath the
                    // new chapter. Otherwise chapters stack on the back stack.
                    if (dailyFlag != 0) {
                        finish();
                    }

                    startActivity(intent);
                    // "prev" slides in from the left and "next" from the right, matching the swipe
                    // directions set in onCreate.
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    // Inside a book, from chapter 5, "last" plus bookName is set to "4" and
                    // chapter 4 opens with the same book, name and chapter count.
                    SharedPreferences.Editor preferenceEditor = prefs.edit();
                    preferenceEditor.putString("last" + bookName, String.valueOf(chapter - 1));
                    preferenceEditor.apply();
                    intent = new Intent(this, ChapterActivity.class);

                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter - 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);

                    if (dailyFlag != 0) {
                        finish();
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;
            case "next":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }

                // equals is used because both values are Integer objects; == would compare
                // references once values fall outside the boxed cache.
                if (chapter.equals(chapterCount)) {
                    // Example: with a stored bookTotal of 10, the last chapter of book 10 gives
                    // nextBookId 11, and the method returns.
                    int nextBookId = bookId + 1;
                    // Past the last book, given by the stored bookTotal, "next" does nothing. If
                    // bookTotal was never stored it is 0, which blocks every move to a following
                    // book.
                    if (nextBookId > bookTotal) {
                        return;
                    }
                    str = appHelper.getLocalizedBookName(bibleDb.getBookName(nextBookId), language);
                    // The next book's chapter count is looked up so the new screen knows where
                    // that book's last chapter is.
                    int nextChapterCount = bibleDb.getChapterCount(nextBookId);

                    SharedPreferences.Editor preferenceEditor = prefs.edit();
                    // The new book always opens at chapter 1, so 1 is what is recorded for it.
                    preferenceEditor.putString("last" + str, String.valueOf(1));
                    preferenceEditor.apply();
                    intent = new Intent(this, ChapterActivity.class);

                    intent.putExtra("Book", nextBookId);
                    intent.putExtra("Chap", 1);
                    intent.putExtra("ChapQuant", nextChapterCount);
                    intent.putExtra("BookName", str);

                    if (dailyFlag != 0) {
                        finish();
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    SharedPreferences.Editor preferenceEditor = prefs.edit();
                    // From chapter 5 this records "6" and opens chapter 6 of the same book.
                    preferenceEditor.putString("last" + bookName, String.valueOf(chapter + 1));
                    preferenceEditor.apply();
                    intent = new Intent(this, ChapterActivity.class);

                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);

                    if (dailyFlag != 0) {
                        finish();
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
        }
    }

    /**
     * A tap while speech is playing stops it; otherwise the verse is queued after the spoken
     * reference "book chapter verse" and a one-second pause. Speech does nothing until the engine
     * has initialised, and nothing while a search is active.
     */
    public void speakVerse(String item, String numero) {
        // A muted volume only shows a hint; the request still goes on to the engine.
        if (appHelper.isVolumeMuted(context)) {
            appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }

        // ttsReady is set by onInit of the engine built in onResume. searching is set while the
        // search view is open and after a query is submitted.
        if (ttsReady && !searching) {
            HashMap<String, String> params = new HashMap<>();
            // Only the verse-text utterance carries this id, so it alone reports completion to
            // SpeechProgressListener, which restores the icon colour.
            params.put("utteranceId", "id");

            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                // Stopping puts the sound icon back to the primary colour, its idle tint.
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                if (tts != null) {
                    // QUEUE_ADD appends to what is already queued, so the reference, the pause and
                    // the text play in that order.
                    tts.speak(bookName + " " + chapter + " " + numero, TextToSpeech.QUEUE_ADD, null);
                    tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                    tts.speak(item, TextToSpeech.QUEUE_ADD, params);
                    // Black marks speech as playing until SpeechProgressListener restores the
                    // primary colour.
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
            }
        }
    }

    /**
     * Queues the reference, then every verse of the given cursor with an 800 ms pause after each.
     * The cursor is walked from the first row, so its previous position is lost.
     */
    public void speakChapter(Cursor mCursor) {
        // The event is logged even when speech then turns out not to be ready.
        if (analytics != null) {
            analytics.logEvent(context, "Chapter", "TTS", bookName + " " + chapter);
        }

        if (appHelper.isVolumeMuted(context)) {
            appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }

        if (ttsReady && !searching) {
            HashMap<String, String> params = new HashMap<>();
            params.put("utteranceId", "id");

            // As in speakVerse, a call while speech is playing acts as a stop button.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(bookName + " " + chapter, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);

                // With a null or closed cursor only the reference and the pause are queued.
                if (mCursor != null && !mCursor.isClosed()) {
                    if (mCursor.moveToFirst()) {
                        do {
                            // The column is found by name, so the chapter cursor and the search
                            // cursor both work here, since they share the texto column.
                            String item = mCursor.getString(mCursor.getColumnIndex("texto"));
                            tts.speak(item, TextToSpeech.QUEUE_ADD, params);
                            tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        } while (mCursor.moveToNext());
                    }
                }
            }
        }
    }

    /**
     * The new value is written, and then the activity is recreated so every row is rebound with
     * it. The same holds for the notes and comments toggles.
     */
    public void toggleNumbers() {
        // Example: with numbers shown, false is stored and the icon turns black, and the recreated
        // screen reads false and hides the numbers. The tint is visible only until recreate
        // replaces the view.
        boolean number = true;
        if (showNumbers) {
            number = false;
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNumbers", number).apply();
        recreate();
    }

    /**
     * Same pattern as toggleNumbers for the "showNotes" preference, which getView checks before it
     * shows a note.
     */
    public void toggleNotes() {
        boolean note = true;
        if (showNotes) {
            note = false;
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNotes", note).apply();
        recreate();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor mCursor) {
        // This hides the loading overlay added in onCreate and hands the new cursor to the
        // adapter.
        loadingLayout.setVisibility(View.INVISIBLE);
        // The loader keeps ownership of the cursor it delivers; swapping only hands it to the
        // adapter for display.
        cursorAdapter.swapCursor(mCursor);
    }

    /**
     * The chosen verse is parked in preferences because onColorActionClick reads it back from
     * there, not from fields. The layout depends on whether the device is on Lollipop or later.
     */
    public void showColorSheet(String verseString, int position, int background, String verseNumber, String verseText) {
        // Five values are stored for the pending action: the verse id, the list position, the
        // current row background, the verse number and the verse text.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ver_id_color", verseString);
        ed.putInt("ver_position_color", position);
        ed.putInt("ver_prior_color", background);
        ed.putString("ver_number", verseNumber);
        ed.putString("ver_text", verseText);
        ed.apply();

        // The sheet has two layouts, and the platform release chooses between them.
        int res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.mark_sheet : R.layout.mark_sheet_pre_lollipop;
        View view = getLayoutInflater().inflate(res, null);
        // A new dialog is made each time and kept in bottomSheet for the dismiss in
        // onColorActionClick.
        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    /**
     * Reads back the verse saved by showColorSheet. The defaults are verse id "1", position 0 and
     * a white background.
     */
    public void onColorActionClick(View v) {
        boolean added;
        // These are the keys showColorSheet writes; the defaults apply only when it has never run.
        String verseString = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("ver_number", "1");
        String verseText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        // The prior background is the colour the row had when the sheet opened; it is the start or
        // the end of the fade.
        int background = prefs.getInt("ver_prior_color", colorWhite);

        // The position is the list position, header included, that was recorded when the sheet
        // opened.
        View selectedRow = appHelper.getViewByPosition(position, listView);
        // The "Other" share format is built before the switch, though only the share button uses
        // it.
        String textVersion = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapter), verseNumber, verseText);
        // The palette colours are resolved from resources on every click, and the chosen one is
        // stored as the verse's mark.
        int gray = getResources().getColor(R.color.markGray);
        int brown = getResources().getColor(R.color.markBrown);
        int violet = getResources().getColor(R.color.markViolet);
        int orange = getResources().getColor(R.color.markOrange);
        int green = getResources().getColor(R.color.markGreen);
        int yellow = getResources().getColor(R.color.markYellow);
        int pink = getResources().getColor(R.color.markPink);
        int blue = getResources().getColor(R.color.markBlue);
        int marineblue = getResources().getColor(R.color.markMarineBlue);
        int skyblue = getResources().getColor(R.color.markSkyBlue);

        // setMark returns true when the color was applied; otherwise the row fades back to its prior color
        switch (v.getId()) {
            // Sharing sends the verse with its reference as plain text through the system chooser.
            case R.id.btn_share:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                share.putExtra(Intent.EXTRA_TEXT, textVersion);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                break;

            case R.id.btn_img:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share as img");
                }

                // Opens VerseActivity with this verse's text, numbers and book, plus the screen's
                // random background.
                Intent share_img = new Intent(context, VerseActivity.class);
                share_img.putExtra("ChapQuant", chapterCount);
                share_img.putExtra("v_text", verseText);
                share_img.putExtra("b_name", bookName);
                share_img.putExtra("v_number", Integer.parseInt(verseNumber));
                share_img.putExtra("c_number", chapter);
                share_img.putExtra("b_id", bookId);
                share_img.putExtra("imgBg", imageBg);
                share_img.putExtra("ref", "Verses");
                share_img.putExtra("from", "verse");
                // The action is set to the current time in milliseconds, so no two of these
                // intents carry the same action.
                share_img.setAction(Long.toString(System.currentTimeMillis()));

                startActivity(share_img);
                break;

            // The sheet copies only the bare verse text, while the context menu's copy item copies
            // the text with its reference.
            case R.id.btn_copy:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(verseText);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;

            case R.id.btn_favorites:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
                }

                // toggleFavorite removes a verse that is already a favourite, so the same button
                // both adds and removes, and the message follows its return value.
                added = bibleDb.toggleFavorite(verseString);
                if (added) {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                break;

            case R.id.btn_note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
                }

                notesLauncher.show(Integer.parseInt(verseString));
                break;

            // Each colour case stores the colour's ARGB value as the mark, written as a decimal
            // string. getView parses it back with Integer.parseInt and uses it as the row
            // background. An opaque colour is negative as an int, so 0xFF2196F3 is stored as
            // "-14575885".
            case R.id.blue:
                if (bibleDb.setMark(verseString, blue)) {
                    appHelper.animateBackground(context, selectedRow, background, blue, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, blue, background, 300, dailyFlag);
                }
                break;

            case R.id.violet:
                if (bibleDb.setMark(verseString, violet)) {
                    appHelper.animateBackground(context, selectedRow, background, violet, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, violet, background, 300, dailyFlag);
                }
                break;

            case R.id.yellow:
                if (bibleDb.setMark(verseString, yellow)) {
                    appHelper.animateBackground(context, selectedRow, background, yellow, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, yellow, background, 300, dailyFlag);
                }
                break;

            case R.id.orange:
                if (bibleDb.setMark(verseString, orange)) {
                    appHelper.animateBackground(context, selectedRow, background, orange, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, orange, background, 300, dailyFlag);
                }
                break;

            case R.id.green:
                if (bibleDb.setMark(verseString, green)) {
                    appHelper.animateBackground(context, selectedRow, background, green, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, green, background, 300, dailyFlag);
                }
                break;

            case R.id.gray:
                if (bibleDb.setMark(verseString, gray)) {
                    appHelper.animateBackground(context, selectedRow, background, gray, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, gray, background, 300, dailyFlag);
                }
                break;

            case R.id.brown:
                if (bibleDb.setMark(verseString, brown)) {
                    appHelper.animateBackground(context, selectedRow, background, brown, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, brown, background, 300, dailyFlag);
                }
                break;

            case R.id.marineblue:
                if (bibleDb.setMark(verseString, marineblue)) {
                    appHelper.animateBackground(context, selectedRow, background, marineblue, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, marineblue, background, 300, dailyFlag);
                }
                break;

            case R.id.skyblue:
                if (bibleDb.setMark(verseString, skyblue)) {
                    appHelper.animateBackground(context, selectedRow, background, skyblue, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, skyblue, background, 300, dailyFlag);
                }
                break;

            case R.id.pink:
                if (bibleDb.setMark(verseString, pink)) {
                    appHelper.animateBackground(context, selectedRow, background, pink, 300, dailyFlag);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, selectedRow, pink, background, 300, dailyFlag);
                }
                break;
        }

        // Every action, marking or not, reloads the list with loader id 112, the id used in
        // onCreate, and closes the sheet.
        v.setSelected(true);
        LoaderManager.getInstance(host).restartLoader(112, null, this);
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    public void toggleComments() {
        boolean comment = true;
        if (showComments) {
            comment = false;
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showComments", comment).apply();
        recreate();
    }

    @Override
    public void onBackPressed() {
        // The backward slide is requested and speech is stopped before the base class finishes the
        // screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        stopSpeech();
        super.onBackPressed();
    }

    /**
     * targetView is cast to RelativeLayout, so this assumes each row's root is one. All of the
     * verse data below is read back from the row's bound text views.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts the list header, so the first verse is at 1; this is the position
        // showColorSheet records.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout selectedRow = (RelativeLayout) info.targetView;

        TextView verId = selectedRow.findViewById(R.id.ver_id);
        TextView verNum = selectedRow.findViewById(R.id.ver_numero);
        TextView verTxt = selectedRow.findViewById(R.id.ver_texto);
        TextView verMark = selectedRow.findViewById(R.id.ver_mark);
        TextView verBis = selectedRow.findViewById(R.id.ver_bis);

        String mark = String.valueOf(verMark.getText());
        String verseString = String.valueOf(verId.getText());
        String verseNumber = String.valueOf(verNum.getText());
        String verseText = String.valueOf(verTxt.getText());

        // Three share formats are built from the same verse: "FB" for the share dialog, "Other"
        // for plain sharing and copying, and "WA" for the messaging app.
        String textFB = appHelper.buildShareText(context, "FB", bookName, String.valueOf(chapter), verseNumber, verseText);
        String textVersion = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapter), verseNumber, verseText);
        String whatsString = appHelper.buildShareText(context, "WA", bookName, String.valueOf(chapter), verseNumber, verseText);

        boolean added;
        switch (item.getItemId()) {
            case R.id.mark:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Mark");
                }

                // The cast relies on getView always giving rows a solid colour through
                // setBackgroundColor.
                ColorDrawable mColor = (ColorDrawable) selectedRow.getBackground();
                int background = mColor.getColor();
                // "0" means unmarked, so it opens the colour sheet. Any other value clears the
                // mark to 0 and fades the row to white over 300 ms.
                if (mark.equals("0")) {
                    showColorSheet(verseString, position, background, verseNumber, verseText);
                } else {
                    // The row fades to white whatever setMark returns; the reload that follows
                    // shows what was stored.
                    bibleDb.setMark(verseString, 0);
                    appHelper.animateBackground(context, selectedRow, background, colorWhite, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // The reload rebinds every row from the database, so the stored mark replaces the
                // faded colour.
                LoaderManager.getInstance(host).restartLoader(112, null, this);
                return true;

            case R.id.share:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                share.putExtra(Intent.EXTRA_TEXT, textVersion);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                return true;

            case R.id.share_as_img:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                }

                Intent share_img = new Intent(context, VerseActivity.class);
                share_img.putExtra("ChapQuant", chapterCount);
                share_img.putExtra("v_text", verseText);
                share_img.putExtra("b_name", bookName);
                share_img.putExtra("v_number", Integer.parseInt(verseNumber));
                share_img.putExtra("c_number", chapter);
                share_img.putExtra("b_id", bookId);
                share_img.putExtra("imgBg", imageBg);
                share_img.putExtra("ref", "Verses");
                share_img.putExtra("from", "verse");
                share_img.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(share_img);
                return true;

            case R.id.face:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                }

                // The share dialog gets the verse as a quote and the app's store page as the link,
                // with referrer parameters that name this package.
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setQuote(textFB);
                builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                ShareLinkContent content = builder.build();

                com.facebook.share.widget.ShareDialog shareDialog;
                shareDialog = new com.facebook.share.widget.ShareDialog(this);
                shareDialog.show(content);
                return true;

            case R.id.whats:
                // The menu item is hidden when the messaging app is not installed. The check is
                // repeated here, and a failed launch is swallowed.
                if (appHelper.isWhatsappInstalled(context)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                        }

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, whatsString);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;

            case R.id.note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Notes");
                }

                // The note editor opens with the verse _id read from the row.
                notesLauncher.show(Integer.parseInt(verseString));
                return true;

            case R.id.listen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Listen");
                }

                // Listening goes through speakVerse, so its tap-to-stop behaviour and readiness
                // checks apply here too.
                speakVerse(verseText, verseNumber);
                return true;

            case R.id.copy:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(textVersion);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.fav:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Favorites");
                }

                added = bibleDb.toggleFavorite(verseString);
                if (added) {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }

                // Favourites reload the list here as marks do; sharing, copying and listening
                // change nothing stored.
                LoaderManager.getInstance(host).restartLoader(112, null, this);
                return true;
        }

        // Items not handled above go to the base class.
        return super.onContextItemSelected(item);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);
        // context and host both point at this activity, and both must be set before anything below
        // uses them.
        context = this;
        host = this;

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        appHelper.setupWindow(context, getWindow());
        topBar = findViewById(R.id.menuTop);
        adContainer = findViewById(R.id.adLayout);
        appHelper.prepareActivity(this);
        imageBg = appHelper.getRandomBackground(context);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater mLayoutInflater = LayoutInflater.from(this);
            // A custom toolbar layout replaces the default title; titleView comes from it and
            // later shows the book name and chapter.
            @SuppressLint("InflateParams") View actionBarHome = mLayoutInflater.inflate(R.layout.toolbar_inner, null);
            titleView = actionBarHome.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(actionBarHome);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        prefs = appHelper.getPreferences(context);
        language = appHelper.getLanguage(context);
        // 0 means no font size has been chosen, which keeps the text sizes from the layouts.
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);

        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        int modType = prefs.getInt("modType", HomeActivity.modeDay);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        // Read under the key "ShorcutInstalled" as stored, and 0 when it was never written.
        int shortcutFlag = prefs.getInt("ShorcutInstalled", 0);

        // openCount is static, so it counts chapter screens opened in this process, and each
        // navigation makes a new instance that adds one. The first screen makes it 1 and offers no
        // shortcut; the second makes it 2.
        SessionState.openCount++;

        // The shortcut is offered from the second open in this process onward, and only while the
        // stored flag differs from the current shortcut version.
        if (SessionState.openCount >= 2 && shortcutFlag != appHelper.getShortcutVersion(context)) {
            if (appHelper.shouldInstallShortcut(context)) {
                appHelper.installShortcut(context, analytics);
            }
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Verses");
        }

        LinearLayout footer = findViewById(R.id.footer);
        LinearLayout contenido = findViewById(R.id.contenido);
        // Provider 0 collapses the footer and still loads the Facebook native ad into the ad
        // container. Providers 1 to 3 choose where the fallback chain starts.
        if (appHelper.isNetworkAvailable(this) && !noBanner && !isPurchased) {
            // Any value other than 0 to 3 loads no ad.
            switch (appHelper.getAdNetwork(this)) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        footer.setVisibility(View.GONE);
                        contenido.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookNative();
                    break;

                case 1:
                    loadFacebookNative();
                    break;

                case 2:
                    loadAdmobNative();
                    break;

                case 3:
                    loadIframeBanner();
                    break;
            }
        }

        // A no-banner or purchased user never gets ads loaded, and the footer space is removed.
        if (noBanner || isPurchased) {
            footer.setVisibility(View.GONE);
            contenido.setPadding(0, 0, 0, 0);
        }

        // The colours are resolved once here for getView and the row actions.
        colorWhite = getResources().getColor(R.color.colorWhite);
        colorBlack = getResources().getColor(R.color.colorBlack);
        colorMark = getResources().getColor(R.color.colorMark);
        colorPrimary = getResources().getColor(R.color.colorPrimary);
        colorYellow = getResources().getColor(R.color.colorYellow);

        // The stored night mode, with HomeActivity.modeDay as the default, is applied app-wide
        // from here.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(modType);
        Bundle extras = getIntent().getExtras();

        // All list setup depends on the extras. The filter, title and swipe listeners after this
        // block use the adapter and list created inside it.
        if (extras != null) {
            bookId = extras.getInt("Book");
            chapter = extras.getInt("Chap");
            highlightVerse = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            dailyFlag = extras.getInt("Daily");

            // A daily open records this chapter with the same keys that chapter navigation writes,
            // and cancels notification 3010.
            if (dailyFlag == 1) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("last" + bookName, String.valueOf(chapter));
                ed.putInt("lastBook", bookId);
                ed.apply();

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(DailyVerseReceiver.NOTIFICATION_ID);
                }
            }

            listView = findViewById(android.R.id.list);
            // Text filtering is switched on for the list, whose adapter filters through the
            // FilterQueryProvider set below.
            listView.setTextFilterEnabled(true);

            // This full-screen overlay covers the list until the first cursor arrives, then stays
            // hidden.
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressBar.setIndeterminate(true);
            // The progress bar is also the list's empty view, so it shows whenever the list has no
            // rows.
            listView.setEmptyView(progressBar);

            // The spinner is 100 by 100 pixels and centred in the overlay.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(progressBar, params);

            ViewGroup contentView = findViewById(android.R.id.content);
            // Added last to the content view, the overlay is drawn above the layout until
            // onLoadFinished hides it.
            contentView.addView(loadingLayout);
            // Loader id 112 is reused by every reload call in this class.
            LoaderManager.getInstance(this).initLoader(112, null, this);

            // The loader reads through BibleProvider and its own BibleDatabase. This instance
            // serves the per-row lookups and every write, and it is open before any row is bound.
            bibleDb = new BibleDatabase(this);
            bibleDb.open();

            titleView.setText(bookName + " " + chapter);
            bookKey = bibleDb.getBookKey(bookId);

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            TextView headerTitle = new TextView(this);
            headerTitle.setText(bookName + " " + chapter);

            // A font size of 0 means none has been chosen and the layout sizes apply. Otherwise
            // each text is offset from it; with 18, the title is 31, the verse numbers 20, the
            // section headers 21, and the comments and notes 14.
            if (fontSize > 0) {
                headerTitle.setTextSize(fontSize + 13);
            } else {
                headerTitle.setTextSize(34);
            }

            headerTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
            headerTitle.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
            headerTitle.setGravity(Gravity.START);
            // A new LinearLayout has no layout params yet, so the else branch supplies AbsListView
            // params, the type a ListView header is laid out with.
            AbsListView.LayoutParams mParams = (AbsListView.LayoutParams) header.getLayoutParams();

            if (mParams != null) {
                mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                mParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            header.setPadding(0, appHelper.dpToPx(context, 10), 0, 0);
            header.setLayoutParams(mParams);
            header.addView(headerTitle);

            // The header is not selectable and takes list position 0, so the verse rows start at
            // position 1.
            listView.addHeaderView(header, null, false);
            // Tapping the header title opens the chapter picker, as the toolbar title does.
            headerTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chapterPicker.show(bookId, chapterCount, bookName);
                }
            });

            // The adapter starts with no cursor and flags 0; rows appear once onLoadFinished swaps
            // a cursor in.
            cursorAdapter = new VerseCursorAdapter(this, R.layout.item_chapter_verse, null, cursorColumns, cursorViewIds, 0) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // super.getView binds the five columns into their views, and everything below
                    // adjusts that bound row.
                    final View v = super.getView(position, convertView, parent);
                    TextView verId = v.findViewById(R.id.ver_id);
                    TextView verNum = v.findViewById(R.id.ver_numero);
                    TextView verTxt = v.findViewById(R.id.ver_texto);
                    TextView verMark = v.findViewById(R.id.ver_mark);
                    TextView verBis = v.findViewById(R.id.ver_bis);
                    TextView verCom = v.findViewById(R.id.ver_com);
                    TextView verNota = v.findViewById(R.id.ver_nota);
                    TextView verHead = v.findViewById(R.id.ver_head);
                    ImageView verMenu = v.findViewById(R.id.ver_menu);
                    ImageView shareFb = v.findViewById(R.id.share_fb);
                    String item = String.valueOf(verTxt.getText());
                    // Verse text is stored with markup. It is bound as plain text first and then
                    // reparsed here.
                    verTxt.setText(Html.fromHtml(item));
                    verMenu.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    shareFb.setColorFilter(getResources().getColor(R.color.colorFB));

                    // The verse's number, id, italic flag and mark are read back from the views
                    // just bound.
                    final int numero = Integer.parseInt(verNum.getText().toString());
                    final int verse_id = Integer.parseInt(verId.getText().toString());
                    final String bis = String.valueOf(verBis.getText());
                    final String mark = String.valueOf(verMark.getText());

                    // Built for each row so the row's share icon can use it without another
                    // lookup.
                    final String textFB = appHelper.buildShareText(context, "FB", bookName, String.valueOf(chapter), String.valueOf(numero), item);
                    String headers = getResources().getString(R.string.headers);
                    // The headers, commentaries and notary resources are build-level switches.
                    // Only "1" turns the feature on.
                    if (headers.equals("1")) {
                        // This lookup, and the commentary and note lookups below, run one query
                        // for every row as it is bound.
                        String headTxt = bibleDb.getHeader(bookKey, chapter, numero);
                        if (headTxt != null) {
                            verHead.setVisibility(View.VISIBLE);
                            verHead.setText(headTxt);
                            if (fontSize > 0) {
                                verHead.setTextSize(fontSize + 3);
                            }
                        } else {
                            verHead.setVisibility(View.GONE);
                        }
                    } else {
                        verHead.setVisibility(View.GONE);
                    }

                    String comentaries = getResources().getString(R.string.commentaries);
                    if (comentaries.equals("1")) {
                        // The link movement method makes the verse links in the commentary HTML
                        // respond to taps.
                        verCom.setMovementMethod(VerseLinkMovementMethod.getInstance());
                        String comText = bibleDb.getCommentary(bookKey, chapter, numero);

                        // A commentary is shown only when one exists and the reader has comments
                        // switched on.
                        if (comText != null && showComments) {
                            verCom.setVisibility(View.VISIBLE);
                            verCom.setText(Html.fromHtml(comText));
                            if (fontSize > 0) {
                                verCom.setTextSize(fontSize - 4);
                            }
                        } else {
                            verCom.setVisibility(View.GONE);
                        }
                    } else {
                        verCom.setVisibility(View.GONE);
                    }

                    String nota = getResources().getString(R.string.notary);
                    if (nota.equals("1")) {
                        String notaText = bibleDb.getNote(bookKey, chapter, numero);
                        // The note query returns "text|date". A null result, or notes switched
                        // off, hides the view.
                        if (notaText != null && showNotes) {
                            verNota.setVisibility(View.VISIBLE);
                            // Only the text before the first "|" is shown.
                            String[] noteParts = notaText.split("\\|");
                            verNota.setText(noteParts[0]);
                            if (fontSize > 0) {
                                verNota.setTextSize(fontSize - 4);
                            }
                        } else {
                            verNota.setVisibility(View.GONE);
                        }
                    } else {
                        verNota.setVisibility(View.GONE);
                    }

                    // The daily highlight applies only to the requested verse, and only when that
                    // verse has no mark of its own; a mark takes precedence.
                    if (dailyFlag == 1 && numero == highlightVerse && mark.equals("0")) {
                        // The highlighted verse gets a primary background, white text, a yellow
                        // number and menu icon, and a softer share icon.
                        v.setBackgroundColor(colorPrimary);
                        verTxt.setTextColor(colorWhite);
                        verNum.setTextColor(colorYellow);
                        verMenu.setColorFilter(colorYellow);
                        shareFb.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        // Every row's colours are set here, because a recycled view keeps whatever
                        // the previous verse left in it.
                        v.setBackgroundColor(colorWhite);
                        verTxt.setTextColor(colorBlack);
                        verNum.setTextColor(colorPrimary);
                        verMenu.setColorFilter(colorPrimary);
                        shareFb.setColorFilter(getResources().getColor(R.color.colorFB));
                        // A mark of "0" means white and "1" means the default mark colour. Any
                        // other value is taken as a stored ARGB colour.
                        int color = Integer.parseInt(mark);
                        if (color == 1) {
                            // Example: mark "1" gives colorMark; mark "0" parses to 0 and the next
                            // line picks white; "-14575885" is used as it is.
                            color = colorMark;
                        }
                        v.setBackgroundColor(mark.equals("0") ? colorWhite : color);
                    }

                    // A bis value of "1" sets the verse in italics; any other value resets
                    // recycled rows to normal.
                    if (bis.equals("1")) {
                        verTxt.setTypeface(null, Typeface.ITALIC);
                    } else {
                        verTxt.setTypeface(null, Typeface.NORMAL);
                    }

                    if (fontSize > 0) {
                        verNum.setTextSize(fontSize + 2);
                        verTxt.setTextSize(fontSize);
                    }

                    // showNumbers changes only through recreate, so all rows of one screen agree
                    // and recycled rows never need to be set back to visible.
                    if (!showNumbers) {
                        verNum.setVisibility(View.INVISIBLE);
                    }

                    // Listeners are set again on every bind, so a recycled row always acts on the
                    // verse it now shows.
                    verNota.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notesLauncher.show(verse_id);
                        }
                    });

                    // The menu icon opens the context menu through the list, which is registered
                    // for context menus further down, so it is the same menu as a long press.
                    verMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContextMenu(v);
                        }
                    });

                    // The row's share icon sends this verse to the Facebook share dialog, the same
                    // way the context menu's item does.
                    shareFb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (analytics != null) {
                                analytics.logEvent(context, "Verse", "Menu", "Facebook");
                            }

                            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                            builder.setQuote(textFB);
                            builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                            ShareLinkContent content = builder.build();

                            com.facebook.share.widget.ShareDialog shareDialog;
                            shareDialog = new com.facebook.share.widget.ShareDialog(ChapterActivity.this);
                            shareDialog.show(content);
                        }
                    });
                    return v;
                }
            };

            listView.setAdapter(cursorAdapter);
            // 0 means no verse was asked for.
            if (highlightVerse != 0) {
                // The selection is posted so it runs after the adapter is attached. Because of the
                // header, verse n sits at position n when verses start at 1 with no gaps.
                listView.post(new Runnable() {
                    public void run() {
                        listView.setSelection(highlightVerse);
                    }
                });
            }

            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home starts HomeActivity without finishing this screen.
                    Intent homeIntent = new Intent(ChapterActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                }
            });

            ImageView left = findViewById(R.id.prev);
            ImageView right = findViewById(R.id.next);
            // The arrows are greyed only at the first chapter of book 1 and at the last chapter of
            // the last book. This is exactly where navigateChapter does nothing.
            left.setColorFilter((bookId == 1) && chapter.equals(1) ? getResources().getColor(R.color.colorGray) : getResources().getColor(R.color.colorPrimary));
            right.setColorFilter(bookId == bookTotal && chapter.equals(chapterCount) ? getResources().getColor(R.color.colorGray) : getResources().getColor(R.color.colorPrimary));

            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("prev");
                }
            });

            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("next");
                }
            });

            soundIcon = findViewById(R.id.sound);
            // Primary is the idle colour; speech tints the icon black and an open search tints it
            // grey.
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chapter read aloud is whatever cursor the adapter holds at the moment of
                    // the tap.
                    speakChapter(cursorAdapter.getCursor());
                }
            });

            commentsIcon = findViewById(R.id.comments);
            String comEnabled = getResources().getString(R.string.commentaries);
            // The commentaries build switch hides the icon when it is "0". Any other value shows
            // it, tinted by the current preference.
            if (comEnabled.equals("0")) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                commentsIcon.setColorFilter(showComments ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }

            notesIcon = findViewById(R.id.notes);
            String notesEnabled = getResources().getString(R.string.notary);
            if (notesEnabled.equals("0")) {
                notesIcon.setVisibility(View.GONE);
            } else {
                notesIcon.setColorFilter(showNotes ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }

            // Unlike comments and notes, the numbers icon has no build switch and is always shown.
            numbersIcon = findViewById(R.id.numbers);
            numbersIcon.setColorFilter(showNumbers ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorBlack));
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNumbers();
                }
            });

            ImageView textSizeIcon = findViewById(R.id.text);
            textSizeIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textSizeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Click", "Font");
                    }
                    // The font dialog gets everything needed to reopen this chapter, including the
                    // highlighted verse and the daily flag.
                    fontDialogLauncher.show(highlightVerse, bookId, chapter, chapterCount, bookName, dailyFlag);
                }
            });

            // Registering the list gives long presses and the row menu icon the verse menu built
            // in onCreateContextMenu.
            registerForContextMenu(listView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // The verse data is read from the views inside ver_holder. The list position,
                    // which counts the header, goes to showColorSheet.
                    RelativeLayout selectedRow = v.findViewById(R.id.ver_holder);
                    String verseString = String.valueOf(((TextView) selectedRow.findViewById(R.id.ver_id)).getText());
                    String mark = String.valueOf(((TextView) selectedRow.findViewById(R.id.ver_mark)).getText());
                    String verseText = String.valueOf(((TextView) selectedRow.findViewById(R.id.ver_texto)).getText());
                    String verseNumber = String.valueOf(((TextView) selectedRow.findViewById(R.id.ver_numero)).getText());

                    ColorDrawable viewColor = (ColorDrawable) v.getBackground();
                    int background = viewColor.getColor();
                    // The same rule as the context menu's mark item: an unmarked verse opens the
                    // sheet, and a marked one is cleared.
                    if (mark.equals("0")) {
                        showColorSheet(verseString, position, background, verseNumber, verseText);
                    } else {
                        bibleDb.setMark(verseString, 0);
                        appHelper.animateBackground(context, selectedRow, background, colorWhite, 300, dailyFlag);
                        appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    }
                    v.setSelected(true);
                    LoaderManager.getInstance(host).restartLoader(112, null, ChapterActivity.this);
                }
            });
        }

        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // An empty or null query keeps the current cursor, and a single character restores
                // the full chapter. Only two or more characters search; "l" shows everything, "lo"
                // searches.
                if (constraint != null && constraint.length() != 0) {
                    if (constraint.length() > 1) {
                        return bibleDb.searchVerses(bookId, chapter, constraint.toString());
                    } else {
                        return bibleDb.getVerses(bookId, chapter);
                    }
                } else {
                    return cursorAdapter.getCursor();
                }
            }
        });

        // The toolbar title opens the chapter picker, like the header title.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterPicker.show(bookId, chapterCount, bookName);
            }
        });

        // A right swipe goes back a chapter and a left swipe goes forward. Swiping up hides the
        // top bar and swiping down shows it.
        listView.setOnTouchListener(new SwipeGestureListener(this) {
            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeUp() {
                topBar.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeDown() {
                topBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the verse menu each time it opens. It hides items the build or device does not
     * support, and names the favourite and mark items after the verse's state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_verse, menu);
        MenuItem favs = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem nota = menu.findItem(R.id.note);

        AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row root is cast to RelativeLayout, as in onContextItemSelected.
        RelativeLayout selectedRow = (RelativeLayout) mInfo.targetView;
        TextView verId = selectedRow.findViewById(R.id.ver_id);
        String verseString = String.valueOf(verId.getText());

        String nota_res = getResources().getString(R.string.notary);
        // The notary build switch "0" hides the note item.
        if (nota_res.equals("0")) {
            nota.setVisible(false);
        }

        // The messaging item appears only when that app is installed.
        if (appHelper.isWhatsappInstalled(context)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }

        boolean isFav = bibleDb.isFavorite(verseString);
        // For a favourite the item reads as remove; otherwise the menu's own title stays.
        if (isFav) {
            favs.setTitle(getResources().getText(R.string.fav_del));
        }

        ColorDrawable viewColor = (ColorDrawable) selectedRow.getBackground();
        // For example, the daily-highlighted verse has the primary background, so it gets the
        // remove-mark title even with a stored mark of "0".
        int color = viewColor.getColor();

        // The title is chosen from the row colour, not from the stored mark value.
        if (color == colorWhite) {
            markItem.setTitle(getResources().getText(R.string.mark));
        } else {
            markItem.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are turned on, then the search menu and the chapter menu are inflated
        // into the same menu.
        androidx.core.view.MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chapter_search, menu);
        inflater.inflate(R.menu.menu_chapter, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint ends with the book name and chapter, since the search covers only this chapter.
        searchView.setQueryHint(getResources().getString(R.string.search_verse) + " " + bookName + " " + chapter + "...");

        if (searchManager != null) {
            // The searchable info, the submit button and this screen as query listener are set
            // only when the search service is available.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        MenuItem menuComentaries = menu.findItem(R.id.comen);
        MenuItem menuNotas = menu.findItem(R.id.note);
        MenuItem menuNumbers = menu.findItem(R.id.numbers);

        // Each title switches to its hide wording while that item is currently shown.
        if (showComments) {
            menuComentaries.setTitle(getResources().getString(R.string.menu_hide_com));
        }

        if (showNotes) {
            menuNotas.setTitle(getResources().getString(R.string.menu_hide_note));
        }

        if (showNumbers) {
            menuNumbers.setTitle(getResources().getString(R.string.hide_num));
        }

        // Search disables speech and greys the sound icon while it is open. Collapsing re-enables
        // speech and reloads the chapter, which drops any filter.
        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                LoaderManager.getInstance(host).restartLoader(112, null, ChapterActivity.this);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Click", "Search");
                }

                searching = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }
        });

        return true;
    }

    /**
     * Speech stops first; then each ad object that was created is released and the database closed
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        stopSpeech();

        if (fbBanner != null) {
            fbBanner.destroy();
        }

        if (admobNativeView != null) {
            admobNativeView.destroy();
        }

        if (admobBanner != null) {
            admobBanner.destroy();
        }

        if (iframeView != null) {
            iframeView.destroy();
        }

        // Clearing the container and the media view drops the ad views they still hold.
        if (adContainer != null) {
            adContainer.removeAllViews();
        }

        if (mediaView != null) {
            mediaView.removeAllViews();
        }

        if (bibleDb != null) {
            bibleDb.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent = null;
        // Cases that set an intent fall through to the shared startActivity below. Every other
        // case returns early, so the intent is never null when it is started.
        switch (item.getItemId()) {
            case R.id.init:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Home");
                }
                intent = new Intent(this, HomeActivity.class);
                break;

            case R.id.chapters:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
                }

                chapterPicker.show(bookId, chapterCount, bookName);
                return true;

            case R.id.text_size:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
                }

                fontDialogLauncher.show(highlightVerse, bookId, chapter, chapterCount, bookName, dailyFlag);
                return true;

            case R.id.favorites:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
                }
                intent = new Intent(this, FavoritesActivity.class);
                break;

            case R.id.highlighted:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
                }
                intent = new Intent(this, HighlightsActivity.class);
                break;

            case R.id.listen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
                }

                speakChapter(cursorAdapter.getCursor());
                return true;

            case R.id.notes:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
                }
                intent = new Intent(this, NotesActivity.class);
                break;

            case R.id.comen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
                }
                toggleComments();
                return true;

            // R.id.note toggles the display of notes, while R.id.notes opens the notes list.
            case R.id.note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
                }
                toggleNotes();
                return true;

            case R.id.numbers:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
                }
                toggleNumbers();
                return true;

            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
                }
                // The remove-ads item opens PurchaseActivity.
                intent = new Intent(this, PurchaseActivity.class);
                break;

            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
                }
                intent = new Intent(this, SettingsActivity.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        // The engine is shut down here, and onResume builds a new one.
        stopSpeech();
        // The web banner is paused only when a network is available, matching the check in
        // onResume.
        if (appHelper.isNetworkAvailable(this)) {
            if (iframeView != null) {
                iframeView.onPause();
            }
        }

        if (admobBanner != null) {
            // The AdMob banner is paused here and resumed in onResume.
            admobBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (admobBanner != null) {
            admobBanner.resume();
        }
        if (appHelper.isNetworkAvailable(this)) {
            if (iframeView != null) {
                iframeView.onResume();
            }
        }

        // Audio settings live in the default shared preferences, apart from the preferences
        // AppHelper returns.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The language falls back to R.string.tts_lang, and there is no voice by default.
        audioLanguage = sp.getString("pref_audio_lang", getString(R.string.tts_lang));
        audioVoices = sp.getString("pref_audio_voices", null);
        speechRate = sp.getInt("pref_audio_speed", 0);
        speechPitch = sp.getInt("pref_audio_voice", 0);

        // Preferences hold tenths, and 0 means unset. A stored speed of 15 gives a rate of 1.5; 0
        // gives 1.1. The pitch works the same way but defaults to 0.8, so a stored 12 gives 1.2.
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10;
        speechPitch = speechPitch == 0 ? 0.8 : (float) speechPitch / 10;

        // A new engine is built on every resume because stopSpeech, which runs in onPause and
        // onStop, shuts the previous one down and drops it. The engine is requested by package
        // name.
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // ttsReady is set before the language, pitch and voice are applied, so speech
                    // is allowed even if a later configuration step throws.
                    ttsReady = true;
                    try {
                        // Example: "es_ES" gives Locale("es", "ES"); "es" has no country part and
                        // gives Locale("es", "").
                        String[] language = audioLanguage.split("_");
                        tts.setLanguage(new Locale(language[0], language.length > 1 ? language[1] : ""));
                        tts.setPitch((float) speechPitch);

                        // Stored voice format: name;lang_country;quality;latency;requiresNetwork;[features]
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioVoices != null && audioVoices.contains(";")) {
                            String[] voiceDetails = audioVoices.split(";");
                            String[] locale = voiceDetails[1].split("_");
                            // The features field is wrapped in brackets, which substring strips:
                            // "[a,b]" gives the features a and b.
                            String[] featureNames = voiceDetails[5].substring(1, voiceDetails[5].length() - 1).split(",");
                            Set<String> features = new HashSet<>(Arrays.asList(featureNames));

                            if (voiceDetails[0].contains("male")) {
                                features.add("male");
                            } else {
                                if (voiceDetails[0].contains("female")) {
                                    features.add("female");
                                }
                            }

                            // Example: "v1;en_US;400;200;false;[a]" gives a voice named v1 for
                            // en_US with quality 400, latency 200, no network needed and feature
                            // a.
                            Voice voice = new Voice(voiceDetails[0], new Locale(locale[0], locale[1]), Integer.parseInt(voiceDetails[2]), Integer.parseInt(voiceDetails[3]), Boolean.parseBoolean(voiceDetails[4]), features);
                            tts.setVoice(voice);
                        }

                        // The speech rate is set last, after the voice.
                        tts.setSpeechRate((float) speechRate);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }, "com.google.android.tts");

        speechListener = new SpeechProgressListener();
        // The listener is attached right after construction, before onInit has necessarily run, so
        // utterances queued later report back through it.
        tts.setOnUtteranceProgressListener(speechListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopSpeech();
        super.onStop();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting runs the filter with the query. searching stays true, which blocks speech,
        // until the search view collapses.
        searching = true;
        cursorAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the search view's default handling, so the list is
        // filtered only on submit.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and arguments are ignored, so every restart reads bookId and chapter as they are
        // at that moment.
        Uri uri = BibleProvider.CONTENT_URI;
        return new CursorLoader(this, uri, null, String.valueOf(chapter), null, String.valueOf(bookId));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter lets go of the cursor the loader is about to close.
        cursorAdapter.swapCursor(null);
    }

    /**
     * Completion callbacks come from the speech engine rather than the UI thread.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onStart(String utteranceId) {
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public void onDone(String utteranceId) {
            // The icon is a view, so its update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        /**
         * An utterance error leaves the icon as it is.
         */
        @SuppressWarnings("NullableProblems")
        @Override
        public void onError(String utteranceId) {
        }
    }
}
