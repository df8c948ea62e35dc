/*
 * Robolectric tests drive HomeActivity, BookActivity and ChapterActivity through real views, menu
 * items and touch events, then check started Intents, verse adapter counts, bound row views,
 * stored preferences, spoken text and pinned shortcuts. A chapter screen is always built from the
 * four extras Book, Chap, ChapQuant and BookName, and assertChapter reads the same four back from
 * whatever Intent a step started. Row checks go through the CursorAdapter wrapped inside the
 * list's header adapter, and most steps wait for the verse count to be non-zero before reading
 * rows. SessionState.openCount is reset before each test so open counting starts from zero.
 */
package daily.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Choosing and reading a chapter on ChapterActivity, its verse links and its shortcut. */
@RunWith(RobolectricTestRunner.class)
public class ChapterTest {

    @Before
    public void resetOpenCount() {
        // Statics of app classes survive between tests of one sandbox.
        SessionState.openCount = 0;
    }

    /**
     * Position 0 of the full book grid is Genesis, sent as Book 1. In its 50-cell chapter grid,
     * position 2 (id 2) must open chapter 3, so chapters are numbered from position plus one.
     */
    @Test
    public void bookTapShowsChaptersAndChapterTapOpensIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView books = home.findViewById(R.id.librosList);
        // The adapter may still be null or empty right after setup, so both are waited out before
        // a cell is tapped.
        Loaders.await(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0);
        books.performItemClick(books.getAdapter().getView(0, null, books), 0, 1);
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(1, book.getIntExtra("Book", 0));
        assertEquals("Genesis", book.getStringExtra("BookName"));

        // BookActivity is built from the very Intent Home started, so it reads the extras just
        // asserted.
        BookActivity chapters = Robolectric.buildActivity(BookActivity.class, book).setup().get();
        GridView grid = chapters.findViewById(R.id.chapterGrid);
        assertEquals(50, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertChapter(shadowOf(chapters).getNextStartedActivity(), 1, 3, 50, "Genesis");
    }

    /**
     * Genesis 1 has 31 verses. Verse 1 carries a heading and a commentary link but no note, and
     * Psalm 23:1 shows its note text.
     */
    @Test
    public void chapterShowsVersesHeaderCommentaryNoteSizeAndPicker() {
        ChapterActivity genesis = open(1, 1, 50, "Genesis").get();
        assertEquals(31, verses(genesis).getCount());
        View first = row(genesis, 1);
        assertEquals("The Creation", text(first, R.id.ver_head));
        TextView comment = first.findViewById(R.id.ver_com);
        assertEquals(View.VISIBLE, comment.getVisibility());
        // The first link's URL "B:43 3:16" is the one commentaryLinkOpensLinkedChapter taps, which
        // opens book 43, chapter 3, verse 16.
        assertEquals("B:43 3:16", ((Spanned) comment.getText()).getSpans(0, comment.length(), URLSpan.class)[0].getURL());
        assertEquals(View.GONE, first.findViewById(R.id.ver_nota).getVisibility());
        assertEquals("The psalm of the good shepherd.", text(row(open(19, 23, 150, "Psalms").get(), 1), R.id.ver_nota));

        // Picking item 2 in the size dialog stores fontSize 18. The screen then finishes and
        // restarts itself on the same chapter.
        genesis.onOptionsItemSelected(new RoboMenuItem(R.id.text_size));
        pick(2);
        assertEquals(18, AppHelper.INSTANCE.getPreferences(genesis).getInt("fontSize", 0));
        assertTrue(genesis.isFinishing());
        Intent reopened = shadowOf(genesis).getNextStartedActivity();
        assertChapter(reopened, 1, 1, 50, "Genesis");
        ChapterActivity sized = Robolectric.buildActivity(ChapterActivity.class, reopened).setup().get();
        Loaders.await(() -> verses(sized).getCount() > 0);
        TextView verse = row(sized, 1).findViewById(R.id.ver_texto);
        // getTextSize is in pixels, so dividing by scaledDensity gives sp back. 18 sp shows the
        // stored size reached the reopened rows, and 0.01 absorbs float rounding.
        assertEquals(18f, verse.getTextSize() / sized.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // In the chapter picker, item 1 opens chapter 2, which is position plus one.
        sized.onOptionsItemSelected(new RoboMenuItem(R.id.chapters));
        pick(1);
        assertChapter(shadowOf(sized).getNextStartedActivity(), 1, 2, 50, "Genesis");
    }

    /**
     * The first round hides notes, numbers and comments. The second round uses the other ids of
     * the same switches and toggles numbers again, so all three end shown and stored as true.
     */
    @Test
    public void togglesHideAndShowNumbersCommentsNotesAndAreStored() {
        ActivityController<ChapterActivity> psalm = open(19, 23, 150, "Psalms");
        toggle(psalm, R.id.note);
        toggle(psalm, R.id.numbers);
        toggle(psalm, R.id.comen);
        View row = row(psalm.get(), 1);
        assertEquals(View.GONE, row.findViewById(R.id.ver_nota).getVisibility());
        // The number is INVISIBLE rather than GONE, so it keeps its space, and its text "1" is
        // still bound.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ver_numero).getVisibility());
        assertEquals("1", text(row, R.id.ver_numero));
        // A freshly opened Genesis screen also hides commentary, so the hidden setting is read
        // from storage and not only held by the screen that changed it.
        assertEquals(View.GONE, row(open(1, 1, 50, "Genesis").get(), 1).findViewById(R.id.ver_com).getVisibility());

        toggle(psalm, R.id.notes);
        toggle(psalm, R.id.numbers);
        toggle(psalm, R.id.comments);
        row = row(psalm.get(), 1);
        assertEquals("The psalm of the good shepherd.", text(row, R.id.ver_nota));
        assertEquals("1", text(row, R.id.ver_numero));
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(psalm.get());
        assertTrue(prefs.getBoolean("showComments", false) && prefs.getBoolean("showNumbers", false)
                && prefs.getBoolean("showNotes", false));
    }

    /**
     * Next from Genesis 50 gives Exodus 1 with ChapQuant 40, and prev from Exodus 1 gives Genesis
     * 50. Prev on Genesis 1 and next on Revelation 22 start nothing, so move returns null. A swipe
     * of -150 pixels goes forward a chapter and +150 goes back.
     */
    @Test
    public void prevNextCrossBookEndsButNotBibleEnds() {
        assertChapter(move(start(1, 50, 50, "Genesis").get(), R.id.next), 2, 1, 40, "Exodus");
        assertChapter(move(start(2, 1, 40, "Exodus").get(), R.id.prev), 1, 50, 50, "Genesis");
        assertNull(move(start(1, 1, 50, "Genesis").get(), R.id.prev));
        assertNull(move(start(66, 22, 22, "Revelation").get(), R.id.next));
        assertChapter(move(start(1, 1, 50, "Genesis").get(), -150), 1, 2, 50, "Genesis");
        assertChapter(move(start(1, 2, 50, "Genesis").get(), 150), 1, 1, 50, "Genesis");
        // None of these moves may show a bottom sheet dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof BottomSheetDialog));
    }

    @Test
    public void searchFiltersFromTwoLettersOneRestoresCollapseReloads() {
        ChapterActivity genesis = open(1, 1, 50, "Genesis").get();
        // The search item is reached through its toolbar view, because expanding it needs the real
        // MenuItem.
        MenuItem search = ((ActionMenuItemView) genesis.findViewById(R.id.search)).getItemData();
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        field.setQuery("light", true);
        // "light" matches 8 of the 31 verses. A one-letter query brings all 31 back, so filtering
        // starts at two letters. Collapsing the search view reloads the full chapter.
        Loaders.await(() -> verses(genesis).getCount() == 8);
        field.setQuery("l", true);
        Loaders.await(() -> verses(genesis).getCount() == 31);
        field.setQuery("light", true);
        Loaders.await(() -> verses(genesis).getCount() == 8);
        search.collapseActionView();
        Loaders.await(() -> verses(genesis).getCount() == 31);
    }

    /**
     * The stored voice list's first field becomes the voice name, while the language stays en_US.
     * Stored speed 15 and voice 12 come out as rate 150 and pitch 120, each ten times the stored
     * value.
     */
    @Test
    public void listenQueuesChapterAndVerseWithStoredVoice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_audio_voices", "es-es-x-eed-local;es_ES;400;200;false;[]")
                .putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 12).apply();
        ChapterActivity genesis = open(1, 1, 50, "Genesis").get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is called by hand with SUCCESS, and the language, voice, rate and
        // pitch are checked after it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("en", "US"), shadowOf(tts).getCurrentLanguage());
        assertEquals("es-es-x-eed-local", shadowOf(tts).getCurrentVoice().getName());
        // TextToSpeech keeps rate and pitch in its private mParams bundle, so the bundle is read
        // by reflection.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt("rate"));
        assertEquals(120, params.getInt("pitch"));

        genesis.onOptionsItemSelected(new RoboMenuItem(R.id.listen));
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The 32 items are the title "Genesis 1" followed by the chapter's 31 verses.
        assertEquals(32, spoken.size());
        assertEquals("Genesis 1", spoken.get(0));
        assertEquals("In the beginning God created the heaven and the earth.", spoken.get(1));

        ListView list = genesis.findViewById(android.R.id.list);
        final View row = list.getAdapter().getView(3, null, list);
        // The overridden getMenuInfo gives the handler a row position. List position 3, counted on
        // the header-wrapped adapter, is spoken as verse 3 and appended after the 32 earlier
        // items.
        genesis.onContextItemSelected(new RoboMenuItem(R.id.listen) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 3, 3);
            }
        });
        spoken = shadowOf(tts).getSpokenTextList();
        assertEquals("Genesis 1 3", spoken.get(32));
        assertEquals("And God said, Let there be light: and there was light.", spoken.get(33));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, so the tap finds the link
    public void commentaryLinkOpensLinkedChapter() {
        View first = row(open(1, 1, 50, "Genesis").get(), 1);
        first.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        first.layout(0, 0, 480, first.getMeasuredHeight());
        TextView comment = first.findViewById(R.id.ver_com);
        Spanned text = (Spanned) comment.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        Layout layout = comment.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + comment.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + comment.getTotalPaddingTop();
        // The list of databases open before the tap is passed back to Loaders.openDatabases after
        // it, and an empty result is required.
        List<SQLiteDatabase> open = Loaders.openDatabases(List.of());
        comment.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        comment.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(List.of(), Loaders.openDatabases(open));
        // The linked chapter is started from the application context, so it is read from the
        // application's shadow. Its Ver extra carries verse 16.
        Intent john = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertChapter(john, 43, 3, 21, "John");
        assertEquals(16, john.getIntExtra("Ver", 0));
    }

    /**
     * The first chapter open pins nothing. The second pins shortcut "bible" and stores
     * ShorcutInstalled as 1. A third open must not log a second Install event.
     */
    @Test
    public void secondChapterOpenOffersShortcutOncePerVersion() {
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        start(1, 1, 50, "Genesis");
        assertEquals(0, shortcuts.getPinnedShortcuts().size());
        start(1, 2, 50, "Genesis");
        assertEquals("bible", shortcuts.getPinnedShortcuts().get(0).getId());
        assertEquals(1, AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).getInt("ShorcutInstalled", 0));
        start(2, 1, 40, "Exodus");
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").stream()
                .filter(log -> log.msg.startsWith("Event: Shortcut / Install")).count());
    }

    /**
     * Builds and sets up the screen without waiting for verses, for tests that only check started
     * Intents or side effects.
     */
    private static ActivityController<ChapterActivity> start(int book, int chap, int count, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterActivity.class)
                .putExtra("Book", book).putExtra("Chap", chap).putExtra("ChapQuant", count).putExtra("BookName", name);
        return Robolectric.buildActivity(ChapterActivity.class, intent).setup();
    }

    private static ActivityController<ChapterActivity> open(int book, int chap, int count, String name) {
        ActivityController<ChapterActivity> chapter = start(book, chap, count, name);
        // Returns only once the verse cursor has rows, so callers can read rows at once.
        Loaders.await(() -> verses(chapter.get()).getCount() > 0);
        return chapter;
    }

    /** Taps the bottom button with that id, or else the options item; then the screen recreates. */
    private static void toggle(ActivityController<ChapterActivity> chapter, int id) {
        View button = chapter.get().findViewById(id);
        if (button != null) {
            button.performClick();
        } else {
            chapter.get().onOptionsItemSelected(new RoboMenuItem(id));
        }
        // Idles the main looper so the screen's queued recreation runs before its verses are
        // awaited again.
        shadowOf(Looper.getMainLooper()).idle();
        Loaders.await(() -> verses(chapter.get()).getCount() > 0);
    }

    /** A button id, or a horizontal swipe of that many pixels over the verse list. */
    private static Intent move(Activity chapter, int how) {
        if (how == R.id.next || how == R.id.prev) {
            chapter.findViewById(how).performClick();
        } else {
            View list = chapter.findViewById(android.R.id.list);
            // The swipe is centred on x=160. For how=-150, the finger goes 235 to 160 to 85, a
            // leftward drag. For how=150 it goes 85 to 235.
            float x = 160 - how / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 260, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + how / 2f, 260, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + how, 260, 0));
            // Lets delayed main-looper work triggered by the gesture run before the started Intent
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return shadowOf(chapter).getNextStartedActivity();
    }

    /**
     * Taps an entry in the latest dialog's list, using the position as its id too.
     */
    private static void pick(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    private static CursorAdapter verses(Activity chapter) {
        ListView list = chapter.findViewById(android.R.id.list);
        // The list adapter is a HeaderViewListAdapter, so the verse CursorAdapter is unwrapped
        // from it.
        return (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity chapter, int verse) {
        // Verse numbers start at 1 and adapter positions at 0. The list is passed as parent so the
        // row gets proper layout params.
        return verses(chapter).getView(verse - 1, null, chapter.findViewById(android.R.id.list));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertChapter(Intent intent, int book, int chap, int count, String name) {
        // All fields are compared as one string, so a failure shows every field together.
        // substring(1) drops the leading dot of the short class name ".ChapterActivity".
        assertEquals("ChapterActivity " + book + " " + chap + "/" + count + " " + name,
                intent.getComponent().getShortClassName().substring(1) + " " + intent.getIntExtra("Book", 0) + " "
                + intent.getIntExtra("Chap", 0) + "/" + intent.getIntExtra("ChapQuant", 0) + " " + intent.getStringExtra("BookName"));
    }
}
