/*
 * Shows one Bible verse on a styled background, lets the user share it as an image, and fills an
 * ad slot below it. onCreate takes the verse from the launching intent, or from saved state, or
 * else draws a random verse from BibleDatabase, then starts the ad chain. The ad chain runs
 * Facebook native, then AdMob native, then AdMob banner, each passing to the next on failure. All
 * three share the adAttempt counter, and once it passes 6 an HTML banner in a WebView is loaded
 * instead. Share buttons ask for the storage permission through EasyPermissions, and both
 * permission callbacks still share the image, so a share happens whether the permission is granted
 * or denied.
 */
package daily.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements EasyPermissions.PermissionCallbacks so the results forwarded from
 * onRequestPermissionsResult come back to onPermissionsGranted and onPermissionsDenied with the
 * same request code that afterClick used.
 */
public class VerseActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set only when onCreate picks a random verse because there were neither intent extras nor
     * saved state. The reload button reads it to decide whether to pass the current verse on or
     * let the new screen pick another one.
     */
    private boolean isRandomVerse;
    /**
     * verseReference and imageFileName are derived in onCreate from the other values and are read
     * by shareImage. referrer holds the "ref" extra, which decides what onBackPressed does.
     */
    private String bookName, verseText, verseReference, imageFileName, referrer;
    /**
     * adAttempt starts at 1 and is bumped by each failed or skipped ad network; the try methods
     * give up on networks once it exceeds 6. The two layout resources begin at the medium layouts
     * and may be replaced by heightCheckRunnable once the ad container has been measured.
     */
    private int chapterCount, verseNumber, chapterNumber, bookId, backgroundImage, textSize, adAttempt = 1, unifiedAdLayoutRes, fbAdLayoutRes;
    private RelativeLayout verseImageLayout;
    /**
     * adContainer is the slot for AdMob views; fbAdView is the inflated Facebook native layout,
     * which goes into fbAdContainer rather than adContainer.
     */
    private LinearLayout adContainer, fbAdView;
    private NativeAd fbNativeAd;
    private NativeAdLayout fbAdContainer;
    /**
     * Posted to adContainer at the end of onCreate so it runs after layout, when the container's
     * height is known. onPause and onDestroy remove it so it does not run after the screen is
     * gone.
     */
    private Runnable heightCheckRunnable;
    /**
     * Assigned to this in onCreate before any helper call or ad callback reads it, so every use
     * below sees the activity itself.
     */
    private Context context;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    private WebView iframeWebView;
    private AdView admobBannerView;
    private UnifiedNativeAdView admobNativeView;
    private MediaView admobMedia;//admob
    private com.facebook.ads.MediaView fbAdIcon, fbAdMedia;
    private NativeAdListener fbNativeAdListener;

    /*Try Facebook Native banner ads*/
    private void tryFacebookNative() {
        // 6 is the shared cap across all networks. With every network enabled and every request
        // failing, the attempts run Facebook, AdMob native, AdMob banner, Facebook, AdMob native,
        // AdMob banner, raising adAttempt from 1 to 7, and the next call falls through to the
        // iframe banner.
        if (adAttempt <= 6) {
            // The Facebook request needs the Facebook app on the device, the session flag and the
            // ad container. If any of these is missing, the else branch counts one attempt and
            // moves on to AdMob native.
            if (helper.isFacebookInstalled(this) && SessionState.facebookAdsEnabled && adContainer != null) {
                fbNativeAd = new NativeAd(this, getString(R.string.fb_native));
                fbNativeAdListener = new NativeAdListener() {

                    @Override
                    public void onAdClicked(Ad ad) {
                        tracker.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // fbNativeAd is the field, not the ad passed in, so this branch depends on
                        // the field still holding the request that was started. onDestroy sets it
                        // to null.
                        if (fbNativeAd != null) {
                            // Unregister previous ad
                            fbNativeAd.unregisterView();
                            // Inflate the ad view into its container
                            fbAdContainer = findViewById(R.id.native_banner_ad_container);
                            fbAdContainer.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(VerseActivity.this);

                            // fbAdLayoutRes is read at load time, so it is whichever size
                            // heightCheckRunnable picked if that ran first, otherwise the medium
                            // layout set in onCreate. Passing false to inflate lets the view be
                            // added explicitly on the next lines.
                            fbAdView = (LinearLayout) inflater.inflate(fbAdLayoutRes, fbAdContainer, false);
                            if (fbAdView != null && fbAdContainer != null) {
                                fbAdContainer.addView(fbAdView);

                                // Find the ad asset views
                                fbAdIcon = fbAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                                fbAdMedia = fbAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                // Set the Text.
                                nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                // Create a AdOptionsView
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                // The AdOptionsView is built against fbAdContainer, but it is
                                // placed into the separate ad_choices_container looked up on the
                                // activity. removeAllViews first keeps a single options icon
                                // there.
                                AdOptionsView adOptionsView = new AdOptionsView(VerseActivity.this, fbNativeAd, fbAdContainer);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                // Register the icon, title, body and CTA button to listen for clicks.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(fbAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // Only the icon, title, body and call-to-action views are listed
                                // as clickable; the media view is passed separately as the ad's
                                // media slot.
                                fbNativeAd.registerViewForInteraction(fbAdView, fbAdMedia, fbAdIcon, clickableViews);
                            }
                        } else {
                            // The field was cleared before the load finished, so the result is
                            // logged and the chain moves to AdMob native. Unlike onError and the
                            // not-eligible branch, this path does not count an attempt.
                            tracker.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbAdView);
                            tryAdmobNative();
                        }
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // On a Facebook error, one attempt is counted before moving to AdMob
                        // native, so repeated errors eventually reach the cap of 6.
                        tracker.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(fbAdView);
                        incrementAdAttempt();
                        tryAdmobNative();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                };
                // load the ad
                fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig().withAdListener(fbNativeAdListener).build());
            } else {
                // Facebook is not eligible, so one attempt is counted here. This means a device
                // without the Facebook app still moves toward the cap when the chain cycles back
                // to this method.
                incrementAdAttempt();
                tryAdmobNative();
            }
        } else {
            // Cap reached: the remaining fallback is the WebView banner, which loads only when the
            // network is available.
            loadIframeBanner();
        }
    }

    /*Try Admob banner ads*/
    private void tryAdmobBanner() {
        // Third step of the chain, reached from AdMob native when its request fails or when its
        // native type is not 1.
        if (adAttempt <= 6) {
            if (SessionState.admobAdsEnabled && adContainer != null) {
                admobBannerView = new AdView(getApplicationContext());
                // Anchored adaptive size for the full screen width in dp; see getAdSize.
                AdSize adSize = getAdSize();
                admobBannerView.setAdSize(adSize);
                admobBannerView.setAdUnitId(context.getString(R.string.admob_banner));
                /*Align*/
                adContainer.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                /*Build request*/
                AdRequest.Builder builder = new AdRequest.Builder();
                // The last known location is attached to the request only when BibleApplication
                // has one; otherwise the request goes out without it.
                Location location = BibleApplication.lastLocation;
                if (location != null) {
                    builder.setLocation(location);
                }
                AdRequest adRequest = builder.build();
                // The banner is added to the container before it loads, so the slot holds it while
                // the request is pending. onAdFailedToLoad removes it again.
                adContainer.addView(admobBannerView);

                admobBannerView.loadAd(adRequest);
                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        tracker.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        tracker.logEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Removes the failed banner before counting the attempt and looping back
                        // to Facebook, so a later ad does not sit beside an empty banner.
                        adContainer.removeView(admobBannerView);
                        // Code to be executed when an ad request fails.
                        tracker.logEvent(context, "Admob", "Banner", "Error: " + loadAdError.toString());
                        incrementAdAttempt();
                        tryFacebookNative();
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
                // AdMob is off or the container is missing. This hands over to Facebook without
                // counting an attempt here; Facebook counts one itself if it is also not eligible.
                tryFacebookNative();
            }
        } else {
            // Same cap and fallback as in tryFacebookNative.
            loadIframeBanner();
        }
    }

    /**
     * The only writer of adAttempt after its initial value of 1; every path that passes from one
     * network to the next after a failure goes through here.
     */
    private void incrementAdAttempt() {
        adAttempt = adAttempt + 1;
    }

    /*We must tell the user as to why we require permissions from him!*/
    private PermissionRequest buildPermissionDialog(int requestCode, String permission) {
        // The request code passed in is the one EasyPermissions later hands to
        // onPermissionsGranted or onPermissionsDenied, where it selects which share target to use.
        PermissionRequest.Builder builder = new PermissionRequest.Builder(this, requestCode, permission);
        builder.setRationale(context.getString(R.string.no_permission));
        builder.setPositiveButtonText(context.getString(R.string.exit_yes));
        builder.setNegativeButtonText(context.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up action through onBackPressed, so it goes home or back to the caller
        // according to referrer.
        onBackPressed();
        return true;
    }

    /**
     * Dispatches by the clicked view's id. Only the navigation cases fall through to the
     * transition at the end; the share cases and the default return early, so no transition
     * override is applied for them.
     */
    public void afterClick(View v) {
        Intent intent;
        int requestCode;
        int enterFrom = 0;
        int exitPrevious = 0;
        switch (v.getId()) {
            case R.id.bibleName:
            case R.id.imgVerse:
                // Opens HomeActivity on top of this screen without finishing it, with a left-slide
                // transition.
                intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                enterFrom = R.anim.slide_in_left;
                exitPrevious = R.anim.slide_out_right;
                break;
            case R.id.btn_share:
                // With the write permission already held, the image is shared at once with
                // saveToCache true. Otherwise a request with code 12 is made and the share waits
                // for the permission callback. The four share buttons map to codes 12 all, 13 fb,
                // 14 wp and 15 ig.
                if (EasyPermissions.hasPermissions(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "all");
                } else {
                    // Do not have permissions, request them now!
                    requestCode = 12;
                    EasyPermissions.requestPermissions(buildPermissionDialog(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                // Returns so that the pending transition at the end of the method is not
                // overridden for a share.
                return;
            case R.id.btn_whats:
                if (EasyPermissions.hasPermissions(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "wp");
                } else {
                    // Do not have permissions, request them now!
                    requestCode = 14;
                    EasyPermissions.requestPermissions(buildPermissionDialog(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "fb");
                } else {
                    // Do not have permissions, request them now!
                    requestCode = 13;
                    EasyPermissions.requestPermissions(buildPermissionDialog(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_ig:
                if (EasyPermissions.hasPermissions(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "ig");
                } else {
                    // Do not have permissions, request them now!
                    requestCode = 15;
                    EasyPermissions.requestPermissions(buildPermissionDialog(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_reload:
                // CLEAR_TOP plus finish() replaces this screen with a fresh instance. The "ref"
                // extra is not passed, so the new instance's back press always opens
                // HomeActivity.
                intent = new Intent(this, VerseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // For a random verse no extras are added. The new instance then sees null extras
                // and no saved state, so it draws a fresh random verse. For a passed-in verse, the
                // same verse is sent again.
                if (!isRandomVerse) {
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("v_text", verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    // Only the background is re-randomised, so reloading a chosen verse shows the
                    // same text on a new image.
                    intent.putExtra("imgBg", helper.getRandomBackground(context));
                }
                startActivity(intent);
                enterFrom = android.R.anim.fade_in;
                exitPrevious = android.R.anim.fade_out;
                // Finished after starting the replacement, so the back stack keeps one instance of
                // this screen.
                finish();
                break;
            default:
                // Ids not listed here are ignored.
                return;
        }
        //Transisi ketika berganti halaman
        overridePendingTransition(enterFrom, exitPrevious);
    }

    // Permission denied: share without the storage permission
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denied permission still shares: the same code-to-target mapping as afterClick is used,
        // with saveToCache false. Codes other than 12 to 15 do nothing.
        tracker.logEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    // Permission granted: share the verse image
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Mirrors onPermissionsDenied but passes saveToCache true, since the write permission is
        // now held.
        tracker.logEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, true, "all");
                break;
            case 13:
                shareImage(verseImageLayout, true, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, true, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, true, "ig");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A null or empty referrer means the screen was not opened with a "ref" extra.
        // HomeActivity is then started with NEW_TASK and CLEAR_TOP so that it ends up as the
        // screen below. With a referrer, only finish runs and the user returns to whatever opened
        // this screen.
        if (referrer == null || referrer.equals("")) {
            Intent intent = new Intent(this, HomeActivity.class);
            //kode intent ini akan menutup allactivity dibawah class activity ini
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // Runs in both branches, so back always closes this screen.
        finish();
    }

    /*Populate Admob ads view*/
    private void populateAdmobNativeView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Set the media view.
        admobMedia = adView.findViewById(R.id.admobnativead_media);
        // The media view is registered with the ad view before any assets are set. It is also kept
        // in admobMedia so onDestroy can clear it.
        adView.setMediaView(admobMedia);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        // Set the icon view (app icon if available; otherwise, images[0] if available).
        if (nativeAd.getIcon() == null) {
            // No app icon: the first image, if any, is used as the icon. With neither an icon nor
            // images, the icon view keeps whatever the layout gives it.
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getIconView())
                        .setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView())
                    .setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        // Set the text assets.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // INVISIBLE rather than GONE keeps the body's space in the layout when the ad has no body
        // text; the call-to-action below is handled the same way.
        if (nativeAd.getBody() == null) {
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

        // Set the media content.
        admobMedia.setMediaContent(nativeAd.getMediaContent());
        admobMedia.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        // setNativeAd comes after all asset views are registered and filled, so the SDK binds
        // clicks and impressions to the finished view.
        adView.setNativeAd(nativeAd);

    }

    /*Create ad size*/
    private AdSize getAdSize() {
        // Width in dp is pixel width divided by density. For example 1080 px at density 2.625
        // gives 411 after the int cast truncates.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        // Get ad size for the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeBanner() {
        // Without a network nothing is shown, and iframeWebView stays null, so the lifecycle
        // methods skip it.
        if (helper.isNetworkAvailable(this)) {
            iframeWebView = findViewById(R.id.iframe_view);
            if (iframeWebView != null) {
                iframeWebView.setVisibility(View.VISIBLE);
                // Hardware layer from KitKat on and a software layer before that; third-party
                // cookies can only be set from Lollipop, where CookieManager gained that method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    iframeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    iframeWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = iframeWebView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeWebView, true);
                }
                // JavaScript, pop-up windows and DOM storage are turned on for the banner page,
                // which loads its ad markup from the server.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                // Navigations to http, https or market links are handed to helper.openUrl and
                // return true, so the WebView itself does not navigate away from the banner. Any
                // other scheme, or a null URL, returns false and loads inside the WebView.
                iframeWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String adsUrl) {
                        if (adsUrl != null && (adsUrl.startsWith("http://")
                                || adsUrl.startsWith("https://") || adsUrl.startsWith("market://"))) {
                            helper.openUrl(context, adsUrl);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The page name is built from the package, e.g. package daily.bible gives
                // server_url + "a/daily.bible.banner.html".
                iframeWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    @SuppressLint("InflateParams")
    private void tryAdmobNative() {
        // Second step of the chain, reached first when the preferred network is 2, or after
        // Facebook fails or is not eligible.
        if (adAttempt <= 6) {
            if (SessionState.admobAdsEnabled && adContainer != null) {
                // Type 1 requests a unified native ad. Any other value goes straight to the banner
                // without counting an attempt.
                switch (helper.getAdmobNativeType(context)) {
                    case 1:
                        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), context.getString(R.string.admob_native));
                        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            // OnUnifiedNativeAdLoadedListener implementation.
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                // unifiedAdLayoutRes is read when the ad arrives, so it reflects
                                // heightCheckRunnable if that has already run. The view is filled
                                // before being added to the container.
                                admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(unifiedAdLayoutRes, null);
                                populateAdmobNativeView(unifiedNativeAd, admobNativeView);
                                adContainer.addView(admobNativeView);
                            }
                        });
                        builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                tracker.logEvent(context, "Admob", "Native", "Click");
                            }

                            @Override
                            public void onAdClosed() {
                                tracker.logEvent(context, "Admob", "Native", "Closed");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // admobNativeView can still be null here if no native ad loaded
                                // earlier; the attempt is counted and the chain moves on to the
                                // banner.
                                adContainer.removeView(admobNativeView);
                                // Code to be executed when an ad request fails.
                                tracker.logEvent(context, "Admob", "Native", "Error: " + loadAdError.toString());
                                incrementAdAttempt();
                                tryAdmobBanner();
                            }
                        });
                        // Portrait image orientation is requested for the native ad's images.
                        NativeAdOptions adOptions = new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build();
                        builder.withNativeAdOptions(adOptions);
                        AdLoader adLoader = builder.build();
                        AdRequest.Builder adBuilder = new AdRequest.Builder();
                        // Same optional location as the banner request.
                        Location location = BibleApplication.lastLocation;
                        if (location != null) {
                            adBuilder.setLocation(location);
                        }
                        AdRequest adRequest = adBuilder.build();
                        adLoader.loadAd(adRequest);
                        break;
                    default:
                        tryAdmobBanner();
                        break;
                }
            } else {
                // AdMob is off or the container is missing: one attempt is counted and the chain
                // goes back to Facebook. With both networks off, the two methods bounce between
                // each other, counting attempts until the cap sends them to the iframe banner.
                incrementAdAttempt();
                tryFacebookNative();
            }
        } else {
            // Cap reached; only the iframe banner remains.
            loadIframeBanner();
        }
    }

    /*We will be sharing the image of verse between various social media platforms*/
    private void shareImage(View targetView, boolean saveToCache, String packageName) {
        // The bitmap is taken from the verse layout as currently drawn. saveToCache is true only
        // when the write permission is held, at click time or once granted.
        Bitmap bitmapImage = helper.getBitmapFromView(targetView);
        // The bitmap comes from the verse layout as currently drawn. The reference, text and
        // imageFileName set in onCreate are passed along, and saveToCache follows the permission
        // state described by the caller.
        final Uri uri = helper.saveImage(context, bitmapImage,
                saveToCache,
                verseReference,
                verseText,
                imageFileName,
                "",
                true);
        //Sharing dimulai disini
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type is image/jpeg, the format the shared image is declared as.
        intent.setType("image/jpeg"); //tipe gambar JPEG
        // A null uri from saveImage ends the method: no chooser is shown and nothing is shared.
        if (uri != null) {
            //kode dibawah akan memberikan gambar yg siap di share
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            //kode dibawah akan memberikan text yang siap di share untuk fb
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
            //kode dibawah akan memberikan text yang siap di share untuk wp
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
            // "all" matches no case, so the intent keeps no package and the chooser lists every
            // app that accepts it. For the other targets, a package is set only when that app is
            // found.
            switch (packageName) {
                case "fb":
                    //kode ini akan membuka spesifik aplikasi fb atau messanging fb,
                    // Kalau tidak ada maka akan membuka menu aplikasi chooser
                    if (helper.isFacebookInstalled(context)) {
                        if (tracker != null) {
                            tracker.logEvent(context, "After", "Share image", "Facebook");
                        }
                        String finalPackageName;
                        // Facebook packages are checked in a fixed order: main app, Messenger, the
                        // older package, then Lite; the first one installed wins.
                        if (helper.isAppInstalled(context, "com.facebook.katana")) {
                            finalPackageName = "com.facebook.katana";
                        } else if (helper.isAppInstalled(context, "com.facebook.orca")) {
                            finalPackageName = "com.facebook.orca";
                        } else if (helper.isAppInstalled(context, "com.facebook.android")) {
                            finalPackageName = "com.facebook.android";
                        } else if (helper.isAppInstalled(context, "com.facebook.lite")) {
                            finalPackageName = "com.facebook.lite";
                        } else {
                            // None of the four packages was found, so no package is set and the
                            // share falls back to the open chooser.
                            break;
                        }
                        intent.setPackage(finalPackageName);
                    }
                    break;
                case "wp":
                    // WhatsApp and Instagram each have one fixed package, which is used only when
                    // the helper reports the app as installed.
                    if (helper.isWhatsappInstalled(context)) {
                        try {
                            //kode ini akan membuka spesifik aplikasi messanging wp aja
                            if (tracker != null) {
                                tracker.logEvent(context, "After", "Share image", "Whatsapp");
                            }
                            intent.setPackage("com.whatsapp");
                        } catch (ActivityNotFoundException ex) {
                            // ignored
                        }
                    }
                    break;
                case "ig":
                    if (helper.isInstagramInstalled(context)) {
                        try {
                            //kode ini akan membuka spesifik aplikasi messanging ig aja
                            if (tracker != null) {
                                tracker.logEvent(context, "After", "Share image", "Instagram");
                            }
                            intent.setPackage("com.instagram.android");
                        } catch (ActivityNotFoundException ex) {
                            // ignored
                        }
                    }
                    break;
            }
            // Wrapped in a chooser in every case. When a package was set, the chooser only lists
            // that app's matching activities.
            this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content; Android throws if
        // this call comes after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before any helper call so that every use of context in the helpers and
        // listeners gets the activity.
        context = this;
        // A separate layout is used below Lollipop; both must provide the ids looked up below.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.activity_verse : R.layout.activity_verse_pre_lollipop);
        ActionBar actionBar = getSupportActionBar();
        helper.setupWindow(context, getWindow());
        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);
        VerseTitleView verseContent = findViewById(R.id.verseTitle);
        TextView verseNumberText = findViewById(R.id.verseNumber);
        TextView footerText = findViewById(R.id.pkgName);
        footerText.setText(context.getPackageName());

        // Defaults for the first ad inflations and for the verse text sizing just below;
        // heightCheckRunnable may change them after layout.
        unifiedAdLayoutRes = R.layout.ad_admob_native_medium;
        fbAdLayoutRes = R.layout.ad_facebook_native_medium;
        textSize = 15;


        if (actionBar != null) {
            actionBar.hide();
        }
        if (tracker != null) {
            tracker.trackScreen(this, "After");
        }
        Bundle extras;

        // Ads are skipped when either the purchase flag or the noBanner flag is set, and also when
        // there is no network.
        SharedPreferences sp = helper.getPreferences(context);
        boolean isBillEnabled = sp.getBoolean("isPurchased", false);
        boolean noBanner = sp.getBoolean("noBanner", false);
        if (helper.isNetworkAvailable(context)) {
            // Choose which ad network to request first
            if (!noBanner && !isBillEnabled) {
                // The preference selects where the chain starts: 2 starts with AdMob native, 1
                // with Facebook, 3 loads the iframe directly, and 0 clears the container and
                // starts with Facebook. Any other value loads no ad.
                int networkPreference = helper.getAdNetwork(this);
                switch (networkPreference) {
                    case 2:
                        tryAdmobNative();
                        break;
                    case 1:
                        tryFacebookNative();
                        break;
                    case 3:
                        loadIframeBanner();
                        break;
                    case 0:
                        if (adContainer != null) {
                            adContainer.removeAllViews();
                        }
                        tryFacebookNative();
                        break;
                }
            }
        }

        // Ad loading starts before the verse is known, since the ad callbacks only touch the ad
        // views. The verse fields are filled here from the intent extras first.
        extras = getIntent().getExtras();
        if (extras != null) {
            verseText = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verseNumber = extras.getInt("v_number");
            chapterNumber = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            chapterCount = extras.getInt("ChapQuant");
            backgroundImage = extras.getInt("imgBg");
            referrer = extras.getString("ref");
        } else {
            // Saved state is read only when the intent has no extras, using the same keys that
            // onSaveInstanceState writes.
            if (savedInstanceState != null) {
                //Only called when there is a state to be restored
                verseText = savedInstanceState.getString("v_text");
                bookName = savedInstanceState.getString("b_name");
                verseNumber = savedInstanceState.getInt("v_number");
                chapterNumber = savedInstanceState.getInt("c_number");
                bookId = savedInstanceState.getInt("b_id");
                chapterCount = savedInstanceState.getInt("ChapQuant");
                backgroundImage = savedInstanceState.getInt("imgBg");
                referrer = savedInstanceState.getString("ref");
            } else {
                // Neither source is present, which is the case for the reload button's random
                // path, so a random verse is read from the database.
                isRandomVerse = true;
                BibleDatabase database = new BibleDatabase(context);
                database.open();
                // The row holds the verse number at index 0, the book id at 1, the chapter at 2,
                // the book name at 3 and the text at 4.
                ArrayList<String> dailyVerse = database.getRandomVerse();
                // With an empty result, the fields keep their defaults: null strings and zero
                // numbers.
                if (dailyVerse.size() > 0) {
                    verseText = dailyVerse.get(4);
                    bookName = dailyVerse.get(3);
                    verseNumber = Integer.parseInt(dailyVerse.get(0));
                    chapterNumber = Integer.parseInt(dailyVerse.get(2));
                    bookId = Integer.parseInt(dailyVerse.get(1));
                    // The chapter count is queried separately using the book id just parsed, while
                    // the database is still open.
                    chapterCount = database.getChapterCount(bookId);
                    backgroundImage = helper.getRandomBackground(context);
                }
                database.close();
            }
        }


        // Shared image name
        imageFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        verseImageLayout.setBackground(helper.getBackgroundDrawable(context, backgroundImage));
        Animation slide = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(slide);

        // By this point imageFileName joins the package and the three numbers with no separators,
        // e.g. book 1, chapter 12, verse 3 gives "daily.bible_1123". The reference reads like
        // "Genesis 12:3".
        String quotedVerse = "\"" + verseText + "\"";
        verseReference = bookName + " " + chapterNumber + ":" + verseNumber;
        verseContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                helper.calculateTextSize(textSize, quotedVerse));
        // The size was computed from textSize, which is still 15 here since heightCheckRunnable
        // only runs after layout.
        verseContent.setText(quotedVerse);
        verseNumberText.setText(verseReference);
        // Tapping either the verse or its reference opens the verse in the reader through
        // helper.openVerse with the same arguments.
        verseContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Open in bible main activity
                helper.openVerse(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        verseNumberText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Open in bible main activity
                helper.openVerse(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
        /*Handle ad sizing matching with screensize in real time*/
        heightCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The measured height is converted to dp. For example 170 dp falls in the second
                // band and picks the medium layouts with textSize 12.
                int height = helper.pxToDp(context, adContainer.getHeight());
                // Bands: up to 150 dp small, 151 to 190 medium, 191 to 200 large, and anything
                // taller xlarge.
                if (height <= 150) {
                    unifiedAdLayoutRes = R.layout.ad_admob_native_small;
                    fbAdLayoutRes = R.layout.ad_facebook_native_small;
                    textSize = 9;
                } else if (height > 150 && height <= 190) {
                    unifiedAdLayoutRes = R.layout.ad_admob_native_medium;
                    fbAdLayoutRes = R.layout.ad_facebook_native_medium;
                    textSize = 12;
                } else if (height > 190 && height <= 200) {
                    unifiedAdLayoutRes = R.layout.ad_admob_native_large;
                    fbAdLayoutRes = R.layout.ad_facebook_native_large;
                    textSize = 13;
                } else {
                    textSize = 17;
                    unifiedAdLayoutRes = R.layout.ad_admob_native_xlarge;
                    fbAdLayoutRes = R.layout.ad_facebook_native_xlarge;
                }
            }
        };
        // post defers the check until adContainer has been laid out; run directly in onCreate, the
        // height would still be 0.
        adContainer.post(heightCheckRunnable);
    }

    @Override
    public void onDestroy() {
        // The AdMob views, the WebView and the media view are released here, and the pending
        // height check is removed.
        super.onDestroy();
        if (admobNativeView != null) {
            admobNativeView.destroy();
        }
        if (admobBannerView != null) {
            admobBannerView.destroy();
        }
        if (iframeWebView != null) {
            iframeWebView.destroy();
        }
        if (admobMedia != null) {
            admobMedia.removeAllViews();
        }
        if (adContainer != null) {
            // Cancels the height check in case it has not run yet, then empties the container.
            adContainer.removeCallbacks(heightCheckRunnable);
            adContainer.removeAllViews();
        }
        if (fbNativeAd != null) {
            // The Facebook ad is destroyed, unregistered and cleared, so a late onAdLoaded sees a
            // null field.
            fbNativeAd.destroy();
            // Unregister last ad
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
        if (fbAdContainer != null) {
            fbAdContainer.removeAllViews();
            fbAdContainer = null;
        }
        if (fbNativeAdListener != null) {
            fbNativeAdListener = null;
        }
        if (fbAdIcon != null) {
            fbAdIcon.destroy();
        }
        if (fbAdMedia != null) {
            fbAdMedia.destroy();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused only when the network is available; with no network it was never
        // loaded.
        if (helper.isNetworkAvailable(this)) {
            if (iframeWebView != null) {
                iframeWebView.onPause();
            }
        }
        if (admobBannerView != null) {
            admobBannerView.pause();
        }
        if (adContainer != null) {
            // Removing the callback stops a height check that has not yet run from firing while
            // the screen is paused.
            adContainer.removeCallbacks(heightCheckRunnable);
        }
        // super.onPause runs last, after the ad views are paused.
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions maps the raw result onto onPermissionsGranted or onPermissionsDenied of
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // The banner resumes before super.onResume; the WebView resumes only when the network is
        // available.
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (helper.isNetworkAvailable(this)) {
            if (iframeWebView != null) {
                iframeWebView.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save any state or currently showing content here
        super.onSaveInstanceState(outState);
        //Message content
        outState.putInt("ChapQuant", chapterCount);
        // Uses the same keys as the intent extras so that onCreate's restore branch reads them
        // back. isRandomVerse is not among them.
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundImage);
        outState.putString("ref", referrer);
    }
}
