/*
 * Robolectric tests that build the app's activities, click their views and check the intents they
 * start, the preferences they store and the URL each ad WebView ends on. Every test starts with a
 * connected Wi-Fi network from online and ends with reset, which clears the static state the tests
 * change: the billing stub's purchased set, BibleApplication.lastLocation and LocationUpdater's
 * updates. openChapter opens Genesis chapter 1 and waits for its rows, and bannerUrl, prefs and
 * text read or edit what the assertions need.
 */
package daily.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

/** The verse image, ads, location and the purchase. */
@RunWith(RobolectricTestRunner.class)
public class VerseImageTest {

    /**
     * The page each banner WebView is expected to load once the ad SDK stubs answer with no ad.
     */
    private static final String BANNER = "http://localhost:8089/a/daily.bible.banner.html";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        // Gives the shadowed ConnectivityManager a connected Wi-Fi network, so connectivity checks
        // in the activities see the device online.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void reset() {
        // Static state outlives a single test, so this unmarks the product in the billing stub,
        // drops the kept location and stops location updates, and the next test starts unpurchased
        // with no location.
        BillingProcessor.setPurchasedForTest(app.getString(R.string.product_id), false);
        BibleApplication.lastLocation = null;
        LocationUpdater.getInstance().stopUpdates();
    }

    @Test
    public void randomVerseImageReloadsSharesAndOpensItsChapter() {
        VerseActivity verse = Robolectric.buildActivity(VerseActivity.class).setup().get();
        String reference = text(verse, R.id.verseNumber);
        // The reference must read as book chapter:verse, e.g. Genesis 1:3, and a book name of null
        // would show as a leading null.
        assertTrue(reference, reference.matches(".+ \\d+:\\d+") && !reference.startsWith("null"));
        assertTrue(text(verse, R.id.verseTitle).length() > 2);

        // Reload starts a fresh VerseActivity and finishes this one; the new one is built from
        // that intent to check that it also shows a title.
        verse.findViewById(R.id.btn_reload).performClick();
        Intent reload = shadowOf(verse).getNextStartedActivity();
        assertEquals(VerseActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(verse.isFinishing());
        TextView again = Robolectric.buildActivity(VerseActivity.class, reload).setup().get().findViewById(R.id.verseTitle);
        assertTrue(again.getText().length() > 2);

        // With the storage permission granted, share goes straight to the chooser, whose
        // EXTRA_INTENT holds the ACTION_SEND; the image is inserted through the content resolver,
        // and the last insert must carry the same MIME type as the send intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        verse.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(verse).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(send.getType(), saved.get(saved.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Tapping the title opens the verse's chapter with Daily set to 1; BookName, Chap and Ver
        // must rebuild the shown reference, e.g. Genesis, 1 and 3 give Genesis 1:3.
        verse.findViewById(R.id.verseTitle).performClick();
        Intent chapter = shadowOf(verse).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(1, chapter.getIntExtra("Daily", 0));
        assertEquals(reference, chapter.getStringExtra("BookName") + " " + chapter.getIntExtra("Chap", 0)
                + ":" + chapter.getIntExtra("Ver", 0));
    }

    @Test
    public void shareWithoutStoragePermissionAsksThenSharesWhenDenied() {
        VerseActivity verse = Robolectric.buildActivity(VerseActivity.class).setup().get();
        // Without the permission, share asks for it with request code 12.
        verse.findViewById(R.id.btn_share).performClick();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(perms[0], shadowOf(verse).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(12, shadowOf(verse).getLastRequestedPermission().requestCode);
        shadowOf(verse).getNextStartedActivity(); // the permission dialog
        // A denial still shares, so the next started activity is the chooser with an image stream.
        verse.onRequestPermissionsResult(12, perms, new int[]{PackageManager.PERMISSION_DENIED});
        Intent send = shadowOf(verse).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void chapterShareAsImageCarriesThePickedVerse() {
        ChapterActivity chapter = openChapter();
        ListView list = chapter.findViewById(android.R.id.list);
        // Row 3 exists because openChapter waits for more than 3 rows.
        View row = list.getAdapter().getView(3, null, list);
        // The activity reads the long-pressed row from the item's menu info, so the item returns
        // one for that row at position 3 with id 3.
        RoboMenuItem item = new RoboMenuItem(R.id.share_as_img) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 3, 3);
            }
        };
        chapter.onContextItemSelected(item);
        Intent image = shadowOf(chapter).getNextStartedActivity();
        // The image intent carries verse number 3, which VerseActivity shows as Genesis 1:3 for
        // this Genesis chapter 1.
        assertEquals(3, image.getIntExtra("v_number", 0));
        VerseActivity verse = Robolectric.buildActivity(VerseActivity.class, image).setup().get();
        assertEquals("Genesis 1:3", text(verse, R.id.verseNumber));
    }

    @Test
    public void verseImageAdsFallToTheIframeBanner() {
        VerseActivity verse = Robolectric.buildActivity(VerseActivity.class).setup().get();
        // The ad stubs post their no-ad answers to the main looper, so the test waits until the
        // iframe WebView has loaded BANNER.
        Loaders.await(() -> BANNER.equals(shadowOf((android.webkit.WebView) verse.findViewById(R.id.iframe_view)).getLastLoadedUrl()));
    }

    @Test
    public void networkChoiceEndsAtIframeUnlessPurchasedOrNoBanner() {
        // Each of adNetwork 1, 2 and 3 must fall back to the same banner.
        for (int network = 1; network <= 3; network++) {
            prefs().putInt("adNetwork", network).commit();
            assertEquals("network " + network, BANNER, bannerUrl(openChapter()));
        }
        // A purchase loads no banner and hides the footer.
        prefs().putBoolean("isPurchased", true).commit();
        ChapterActivity bought = openChapter();
        assertNull(bannerUrl(bought));
        assertEquals(View.GONE, bought.findViewById(R.id.footer).getVisibility());
        // isPurchased goes back to false, so noBanner alone is what hides the banner.
        prefs().putBoolean("isPurchased", false).putBoolean("noBanner", true).commit();
        ChapterActivity noBanner = openChapter();
        assertNull(bannerUrl(noBanner));
        assertEquals(View.GONE, noBanner.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void locationSlideUpdatesAreKeptForTheAds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Moves to the next intro slide; idling the main looper lets the pager show it, and the
        // fragment with a visible menu is the slide now shown, whose allow button is then clicked.
        intro.findViewById(R.id.introNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        intro.getSupportFragmentManager().getFragments().stream().filter(f -> f.isMenuVisible()).findFirst().get()
                .getView().findViewById(R.id.allowButton).performClick();

        Location first = new Location("fused");
        Location last = new Location("fused");
        last.setLatitude(52.5);
        SoftLocationCallback delivered = new SoftLocationCallback(LocationUpdater.getInstance());
        // LocationResult keeps the last location of its list, so last, not first, must become
        // BibleApplication.lastLocation; a null result must leave it unchanged.
        delivered.onLocationResult(LocationResult.create(Arrays.asList(first, last)));
        assertSame(last, BibleApplication.lastLocation);
        delivered.onLocationResult(null);
        assertSame(last, BibleApplication.lastLocation);

        // With a location kept, network 2 still ends on the banner.
        prefs().putInt("adNetwork", 2).commit();
        assertEquals(BANNER, bannerUrl(openChapter()));
    }

    @Test
    public void removeAdsOpensPurchaseWhichStaysUnpaid() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Remove ads opens PurchaseActivity; the billing stub holds no purchase, so purchase
        // reports an error and isPurchased stays false.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ads));
        Intent buy = shadowOf(home).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        purchase.findViewById(R.id.purchaseButton).performClick();
        assertFalse(AppHelper.INSTANCE.getPreferences(app).getBoolean("isPurchased", false));
    }

    @Test
    public void onlyABillingPurchaseStoresIsPurchased() {
        // Marking the product in the billing stub makes purchase succeed, and only then is
        // isPurchased stored as true.
        BillingProcessor.setPurchasedForTest(app.getString(R.string.product_id), true);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.purchaseButton).performClick();
        assertTrue(AppHelper.INSTANCE.getPreferences(app).getBoolean("isPurchased", false));
    }

    /**
     * Opens Genesis chapter 1 of 50 and waits through Loaders.await until the list has more than 3
     * rows, since tests read row 3.
     */
    private ChapterActivity openChapter() {
        Intent intent = new Intent(app, ChapterActivity.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();
        ListView list = chapter.findViewById(android.R.id.list);
        Loaders.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        return chapter;
    }

    /**
     * The last URL loaded into the chapter's banner WebView; null when none was loaded.
     */
    private static String bannerUrl(ChapterActivity chapter) {
        return shadowOf((android.webkit.WebView) chapter.findViewById(R.id.iframe_banner)).getLastLoadedUrl();
    }

    /**
     * Editor for the app's preferences; each caller commits its own changes.
     */
    private android.content.SharedPreferences.Editor prefs() {
        return AppHelper.INSTANCE.getPreferences(app).edit();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
