/*
 * Performs what a user does with verses of Genesis 1 in ChapterActivity (colour mark, favourite,
 * note, copy and share) and checks each result in HighlightsActivity, FavoritesActivity or
 * NotesActivity. It also checks how BibleDatabase mark values are drawn, which columns
 * BibleProvider returns and that the screens close their databases. The screens load on background
 * threads, so each check after a write waits through Loaders.await until a freshly built row shows
 * the change. Rows are made by calling the adapter's getView, and context menus are driven by
 * calling the activity's handlers with a hand-built AdapterContextMenuInfo; position 0 of each
 * list screen is a header.
 */
package daily.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** What a user does with one verse of Genesis 1, and the mark and provider rules below them. */
@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {

    /**
     * Tapping row 3 opens a bottom sheet, and choosing green must close it and colour the row.
     * Highlights then lists the verse without Facebook or image items, opens it by book name, and
     * its own sheet recolours it blue. The context mark item on a marked verse clears it back to
     * white.
     */
    @Test
    public void markedVerseKeepsColourAfterReloadAndIsListed() {
        ChapterActivity chapter = genesis();
        ListView list = chapter.findViewById(android.R.id.list);
        int green = chapter.getResources().getColor(R.color.markGreen);
        int blue = chapter.getResources().getColor(R.color.markBlue);

        // performItemClick needs the row view, the position and the adapter's id; row 3 is verse
        // 3, as the "3" in Highlights shows.
        list.performItemClick(row(list, 3), 3, list.getAdapter().getItemId(3));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        sheet.findViewById(R.id.green).performClick();
        assertFalse(sheet.isShowing());
        // ver_mark holds the stored colour as a decimal int in text form, so waiting on it waits
        // for the reload after the write.
        Loaders.await(() -> text(row(list, 3), R.id.ver_mark).equals(String.valueOf(green)));
        assertEquals(green, background(row(list, 3)));

        HighlightsActivity marks = Robolectric.buildActivity(HighlightsActivity.class).setup().get();
        ListView marked = loaded(marks);
        // Position 0 is the header, so a count of 2 means one marked verse.
        assertEquals(2, marked.getAdapter().getCount());
        assertEquals("3", text(row(marked, 1), R.id.ver_id));
        Menu menu = contextMenu(marks, marked, 1);
        assertEquals("Remove mark", menu.findItem(R.id.mark).getTitle().toString());
        assertFalse(offersFacebookOrImage(menu));
        row(marked, 1).performClick();
        assertEquals("Genesis", shadowOf(marks).getNextStartedActivity().getStringExtra("BookName"));
        // The same sheet layout must reach this screen's handler (onMarkSheetClick).
        marks.showColorSheet("3", 1);
        // The blue choice must be handled by this screen and show up after its own loader reloads.
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        Loaders.await(() -> text(row(marked, 1), R.id.ver_mark).equals(String.valueOf(blue)));

        // "mark" on a marked verse clears it.
        contextItem(chapter, list, 3, R.id.mark);
        // "0" means no mark, and the background must go back to colorWhite.
        Loaders.await(() -> text(row(list, 3), R.id.ver_mark).equals("0"));
        assertEquals(chapter.getResources().getColor(R.color.colorWhite), background(row(list, 3)));
        // A fresh Highlights screen must now hold only its header.
        assertEquals(1, loaded(Robolectric.buildActivity(HighlightsActivity.class).setup().get()).getAdapter().getCount());
    }

    /**
     * The context fav item on verse 5 must list it, and a tap must open ChapterActivity at book 1,
     * chapter 1, verse 5 with ChapQuant 50 and BookName "Genesis". The same item a second time
     * removes it.
     */
    @Test
    public void favouriteIsListedOpensItsChapterAndIsRemoved() {
        ChapterActivity chapter = genesis();
        ListView list = chapter.findViewById(android.R.id.list);
        contextItem(chapter, list, 5, R.id.fav);

        FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView listed = loaded(favourites);
        assertEquals(2, listed.getAdapter().getCount());
        assertFalse(offersFacebookOrImage(contextMenu(favourites, listed, 1)));
        row(listed, 1).performClick();
        Intent open = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("Book", 0));
        assertEquals(1, open.getIntExtra("Chap", 0));
        assertEquals(5, open.getIntExtra("Ver", 0));
        assertEquals(50, open.getIntExtra("ChapQuant", 0));
        assertEquals("Genesis", open.getStringExtra("BookName"));

        // fav toggles: selecting it again on verse 5 removes the favourite, leaving only the
        // header.
        contextItem(chapter, list, 5, R.id.fav);
        assertEquals(1, loaded(Robolectric.buildActivity(FavoritesActivity.class).setup().get()).getAdapter().getCount());
    }

    /**
     * A note saved from the editor on verse 2 must show under that verse and in NotesActivity with
     * today's date in medium format.
     */
    @Test
    public void noteIsStoredListedAndShownUnderTheVerse() {
        ChapterActivity chapter = genesis();
        ListView list = chapter.findViewById(android.R.id.list);
        contextItem(chapter, list, 2, R.id.note);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text goes into the first EditText found in the dialog's view tree.
        editText(editor.getWindow().getDecorView()).setText("Before the light");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ver_nota becomes visible once the reloaded row carries the note.
        Loaders.await(() -> row(list, 2).findViewById(R.id.ver_nota).getVisibility() == View.VISIBLE);
        assertEquals("Before the light", text(row(list, 2), R.id.ver_nota));

        NotesActivity noteList = Robolectric.buildActivity(NotesActivity.class).setup().get();
        ListView notes = loaded(noteList);
        assertEquals(3, notes.getAdapter().getCount()); // header, Genesis 1:2, the stored Psalm 23:1
        assertFalse(offersFacebookOrImage(contextMenu(noteList, notes, 1)));
        View row = row(notes, 1);
        assertEquals("2", text(row, R.id.ver_num));
        assertEquals("Before the light", text(row, R.id.ver_nota));
        // The date must match today's date in MEDIUM style for the default locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), text(row, R.id.note_date));
    }

    /**
     * copy puts "Genesis 1:1", the text and a line ending in the store id on the clipboard; share
     * sends that same text through a chooser. whats does nothing until com.whatsapp is installed,
     * then sends the reference in asterisks to that package. face sends the quoted text, the
     * reference and a Play Store link.
     */
    @Test
    public void copyShareWhatsappAndFacebookCarryTheVerse() {
        ChapterActivity chapter = genesis();
        ListView list = chapter.findViewById(android.R.id.list);
        contextItem(chapter, list, 1, R.id.copy);
        String copied = chapter.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Genesis 1:1\nIn the beginning God created the heaven and the earth.\n"));
        assertTrue(copied, copied.endsWith("details?id=daily.bible"));

        contextItem(chapter, list, 1, R.id.share);
        assertEquals(copied, chosen(chapter).getStringExtra(Intent.EXTRA_TEXT));

        contextItem(chapter, list, 1, R.id.whats);
        // While com.whatsapp is not installed, no activity may be started.
        assertNull(shadowOf(chapter).getNextStartedActivity());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // A PackageInfo added to the shadow package manager is what makes the app see WhatsApp as
        // installed.
        shadowOf(chapter.getPackageManager()).installPackage(whatsapp);
        contextItem(chapter, list, 1, R.id.whats);
        Intent whats = shadowOf(chapter).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whats.getAction());
        assertEquals("com.whatsapp", whats.getPackage());
        assertTrue(whats.getStringExtra(Intent.EXTRA_TEXT).startsWith("*Genesis 1:1*\nIn the beginning"));

        contextItem(chapter, list, 1, R.id.face);
        assertTrue(chosen(chapter).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("\"In the beginning God created the heaven and the earth.\" Genesis 1:1\nhttps://play.google.com/"));
    }

    /**
     * Mark 1 must draw a row in colorMark, while 0xFF123456 must be drawn as that exact colour. An
     * unmarked row stays colorWhite, and Highlights colours the book span the same way.
     */
    @Test
    public void markValuesNoneDefaultAndArgbAsTheRowsShowThem() {
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.setMark("2", 1);
        // An opaque ARGB value is used so the drawn colour can be compared with it exactly.
        db.setMark("3", 0xFF123456);
        db.close();

        ChapterActivity chapter = genesis();
        ListView list = chapter.findViewById(android.R.id.list);
        int colorMark = chapter.getResources().getColor(R.color.colorMark);
        assertEquals(chapter.getResources().getColor(R.color.colorWhite), background(row(list, 1)));
        assertEquals(colorMark, background(row(list, 2)));
        assertEquals(0xFF123456, background(row(list, 3)));

        ListView marked = loaded(Robolectric.buildActivity(HighlightsActivity.class).setup().get());
        // Header plus the two marked verses.
        assertEquals(3, marked.getAdapter().getCount());
        assertEquals(colorMark, markSpan(row(marked, 1)));
        assertEquals(0xFF123456, markSpan(row(marked, 2)));
    }

    /**
     * Seeds one favourite, one mark and one note through BibleDatabase, then checks each provider
     * URI's column names and _id values. For CONTENT_URI, selection "3" and sort order "43" are
     * passed as the provider reads them, and 21 rows must come back with the first text starting
     * "There was a man of the Pharisees".
     */
    @Test
    public void providerUrisGiveTheirColumnsAndRows() {
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.toggleFavorite("4");
        db.setMark("6", 1);
        db.saveNote(7, "Seventh");
        db.close();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] listColumns = {"_id", "texto", "numero", "capitulo", "libro", "mark"};

        // With projection, selection and sort all null, the provider picks its own columns.
        Cursor c = resolver.query(BibleProvider.FAVORITES_URI, null, null, null, null);
        assertArrayEquals(listColumns, c.getColumnNames());
        assertEquals("4", ids(c));
        c = resolver.query(BibleProvider.HIGHLIGHTED_URI, null, null, null, null);
        assertArrayEquals(listColumns, c.getColumnNames());
        assertEquals("6", ids(c));
        c = resolver.query(BibleProvider.NOTES_URI, null, null, null, null);
        assertArrayEquals(new String[]{"_id", "texto", "numero", "capitulo", "libro", "mark", "bis", "notas", "date"},
                c.getColumnNames());
        c.moveToFirst();
        assertEquals("Seventh", c.getString(c.getColumnIndex("notas")));
        // ids moves back to -1 first, so the moveToFirst above does not skip a row; it also closes
        // the cursor.
        assertEquals("7 40", ids(c)); // Genesis 1:7 and the stored note of Psalm 23:1
        c = resolver.query(BibleProvider.CONTENT_URI, null, "3", null, "43");
        assertArrayEquals(new String[]{"_id", "numero", "texto", "mark", "bis"}, c.getColumnNames());
        assertEquals(21, c.getCount());
        c.moveToFirst();
        assertTrue(c.getString(2).startsWith("There was a man of the Pharisees"));
        c.close();
    }

    /**
     * Screens must close the databases they open when destroyed. genesis() runs first so the
     * provider's database is already open and goes into the snapshot. Each screen then goes
     * through setup to destroy, and no other open database may remain.
     */
    @Test
    public void chapterAndListScreensCloseTheirDatabaseWhenLeft() {
        genesis(); // the provider's database stays open for the app's life
        List<SQLiteDatabase> open = Loaders.openDatabases(List.of());
        Intent chapter = new Intent(RuntimeEnvironment.getApplication(), ChapterActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        Robolectric.buildActivity(ChapterActivity.class, chapter).setup().pause().stop().destroy();
        Robolectric.buildActivity(HighlightsActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(FavoritesActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(NotesActivity.class).setup().pause().stop().destroy();
        assertEquals(List.of(), Loaders.openDatabases(open));
    }

    /**
     * Opens book 1, chapter 1 of 50, and waits until the adapter has more than one row before
     * returning.
     */
    private static ChapterActivity genesis() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class, intent).setup().get();
        ListView list = chapter.findViewById(android.R.id.list);
        Loaders.await(() -> list.getAdapter().getCount() > 1);
        return chapter;
    }

    /** The versiculosList of a list screen once its loader has delivered. */
    private static ListView loaded(Activity screen) {
        // The list adapter is a HeaderViewListAdapter wrapping a CursorAdapter whose cursor stays
        // null until the loader delivers.
        ListView list = screen.findViewById(R.id.versiculosList);
        Loaders.await(() -> ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor() != null);
        return list;
    }

    /**
     * A null convertView makes getView build a new row on each call, so a row held from before a
     * reload keeps its old values; the checks fetch rows again.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * A long press would supply the row's menu info; here getMenuInfo is overridden to return it,
     * and onContextItemSelected is called directly.
     */
    private static void contextItem(Activity screen, ListView list, int position, int itemId) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                row(list, position), position, list.getAdapter().getItemId(position));
        screen.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** The context menu the screen builds for that row when it is long pressed. */
    private static Menu contextMenu(Activity screen, ListView list, int position) {
        // ContextMenuBuilder is the platform's internal menu class, so onCreateContextMenu can
        // inflate into it with no real long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                row(list, position), position, list.getAdapter().getItemId(position)));
        return menu;
    }

    private static boolean offersFacebookOrImage(Menu menu) {
        // Both items must exist in the inflated menu; if findItem returned null this would throw
        // rather than return false.
        return menu.findItem(R.id.face).isVisible() || menu.findItem(R.id.share_as_img).isVisible();
    }

    /** The ACTION_SEND intent inside the chooser the screen started last. */
    private static Intent chosen(Activity screen) {
        // getNextStartedActivity takes the next recorded start off the shadow's queue, so each
        // call checks a different start.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // The cast needs the row background to be a ColorDrawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static int markSpan(View row) {
        Spanned book = (Spanned) ((TextView) row.findViewById(R.id.ver_book)).getText();
        // Reads the first ForegroundColorSpan on ver_book, which is where Highlights shows a
        // verse's mark colour.
        return book.getSpans(0, book.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String ids(Cursor cursor) {
        StringBuilder ids = new StringBuilder();
        // Joins each row's first column with spaces, so the Genesis 1:7 note and the stored Psalm
        // 23:1 note give "7 40".
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            ids.append(' ').append(cursor.getString(0));
        }
        cursor.close();
        return ids.toString().trim();
    }
}
