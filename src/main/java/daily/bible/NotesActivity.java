/*
 * Lists the user's notes, loaded by a cursor loader from the notes content URI, and draws each row
 * with its verse text, book name, chapter, mark colour and italics. Tapping a row opens that
 * verse's chapter. A long press or the row's menu icon opens a context menu to favorite, share,
 * copy, edit the note or colour-mark the verse. Those actions write through the database helper
 * opened in onCreate and then restart loader 112 to refresh the list. Marking takes two calls:
 * showColorSheet saves the verse id and list position to SharedPreferences, and onMarkSheetClick
 * reads them back when a colour button is pressed.
 */
package daily.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Acts as its own loader callback, so every initLoader and restartLoader call passes this activity
 * with id 112; onLoadFinished swaps whatever cursor arrives into the single adapter.
 */
public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set to this activity in onCreate, so anonymous listeners can call LoaderManager.getInstance
     * without writing NotesActivity.this.
     */
    private AppCompatActivity lifecycleOwner;
    /**
     * getView reassigns these on every row it binds, so they point at whichever row was bound
     * last; the click and menu handlers read values from the clicked view instead.
     */
    private TextView verseIdView, bookIdView, verseTextView, verseNumView, chapterView, bookNameView, markView, bisView;
    private TextView toolbarTitleView;
    private ListView versesList;
    private RelativeLayout loadingOverlay;
    private NoteEditor noteEditor = new NoteEditor(this);
    private BibleDatabase notesDatabase;
    /**
     * Resolved once in onCreate. whiteColor is the unmarked background, and the context menu
     * compares a row's background with it to choose the mark title.
     */
    int whiteColor, markColor;
    private VerseCursorAdapter adapter;
    private BottomSheetDialog colorDialog;
    private SharedPreferences prefs;
    public Context context;
    private String bibleVersion;
    /**
     * Derived in getView by dividing the pixel text size by scaledDensity; for example, 48 px at a
     * scaled density of 3 gives 16 sp.
     */
    float verseTextSp;
    float bookTextSp;
    /**
     * Read from preferences in onCreate, with 0 when unset; 0 keeps the layout's sizes and any
     * positive value overrides them in getView.
     */
    int fontSize;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;

    /**
     * Paired index by index with bindViewIds: "_id" goes to ver_id, "libro" to ver_book, "mark" to
     * ver_mark, "date" to note_date. Both arrays must keep the same order and length. ver_book
     * first receives the numeric book value, which getView replaces with a name.
     */
    String[] projection = {"_id", "texto", "numero", "capitulo", "libro", "mark", "bis", "notas", "date"};

    int[] bindViewIds = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark, R.id.ver_bis, R.id.ver_nota, R.id.note_date};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verse_list);
        context = this;
        lifecycleOwner = this;
        appHelper.setupWindow(this, getWindow());

        // ===============================================TOOLBAR====================================
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(NotesActivity.this);
            View customView = inflater.inflate(R.layout.toolbar_inner, null);

            toolbarTitleView = customView.findViewById(R.id.toolbar_title);

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        if (tracker != null) tracker.trackScreen(this, "Notes");
        // ===============================================TOOLBAR====================================

        // Change Toolbar Title
        toolbarTitleView.setText(getResources().getString(R.string.notes));

        // Preferences and version are loaded here because getView uses fontSize and bibleVersion
        // for every row.
        prefs = appHelper.getPreferences(context);
        bibleVersion = appHelper.getBibleVersion(context);
        fontSize = prefs.getInt("fontSize", 0);

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        LoaderManager.getInstance(this).initLoader(112, null, this);

        // Prepare colors
        whiteColor = getResources().getColor(R.color.colorWhite);
        // A stored mark of "1" is drawn in this colour rather than being read as a colour value.
        markColor = getResources().getColor(R.color.colorMark);

        // Database stuff
        notesDatabase = new BibleDatabase(this);
        // Stays open until onDestroy; getView, the click handler, the context menu and the colour
        // sheet all query or write through it.
        notesDatabase.open();

        // Prepare the Verses List
        versesList = findViewById(R.id.versiculosList);

        // Prepare the loadingOverlay
        loadingOverlay = new RelativeLayout(this);
        // The white overlay covers the list until the first load finishes.
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // Also registered as the list's empty view. It is then placed in the overlay, where the
        // centred 100 by 100 pixel params passed to addView replace the MATCH_PARENT params set
        // above.
        versesList.setEmptyView(progressBar);
        RelativeLayout.LayoutParams relativelayoutparam = new RelativeLayout.LayoutParams(100, 100);
        relativelayoutparam.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(progressBar, relativelayoutparam);
        ViewGroup content = findViewById(android.R.id.content);
        // Added to the content root after the layout, so it draws over the list until
        // onLoadFinished hides it.
        content.addView(loadingOverlay);

        // Add a header to the list
        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.notes));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        header.setGravity(Gravity.START);
        // A freshly built TextView normally has no layout params, so the else branch usually runs;
        // a ListView header needs AbsListView params.
        AbsListView.LayoutParams h_layoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
        if (h_layoutParams != null) {
            h_layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            h_layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            h_layoutParams = new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(h_layoutParams);
        // Added as not selectable, so it ignores clicks, but it still holds list position 0.
        // Positions reported by the context menu therefore start at 1 for the first note.
        versesList.addHeaderView(header, null, false);

        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor, then update it in onLoadFinished()
        adapter = new VerseCursorAdapter(this, R.layout.item_note, null, projection, bindViewIds, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base call returns the row with its bound texts; everything below reads those
                // raw strings and rewrites them for display.
                View v = super.getView(position, convertView, parent);

                verseIdView = v.findViewById(R.id.ver_id);
                verseTextView = v.findViewById(R.id.ver_texto);
                verseNumView = v.findViewById(R.id.ver_num);
                markView = v.findViewById(R.id.ver_mark);
                chapterView = v.findViewById(R.id.ver_chap);
                bookNameView = v.findViewById(R.id.ver_book);
                bookIdView = v.findViewById(R.id.book_id);
                ImageView versMenu = v.findViewById(R.id.ver_menu);
                bisView = v.findViewById(R.id.ver_bis);

                // Read the values bound to the row
                int bookId = Integer.parseInt(bookNameView.getText().toString());
                // bookId came from ver_book, which still holds the raw numeric "libro" value here;
                // parseInt throws if that text is not an integer.
                String bookName = notesDatabase.getBookName(bookId);
                String chapterNum = chapterView.getText().toString();
                String bookNameFinal = appHelper.formatText(bookName, bibleVersion);
                String verseTextFinal = appHelper.formatText(verseTextView.getText().toString(), bibleVersion);
                // Read as strings before any view is changed: "1" in bis selects italics, and mark
                // picks the background colour below.
                String isBis = String.valueOf(bisView.getText());
                String isMarked = String.valueOf(markView.getText());

                // Set some parameters
                bookIdView.setText(bookNameView.getText().toString());
                // Html.fromHtml renders any markup in the formatted text, so later reads of this
                // view through getText return the characters without tags.
                verseTextView.setText(Html.fromHtml(verseTextFinal));
                // Replaces the number with the display name. The number was copied into book_id
                // just before, and the click handler parses book_id rather than this view.
                bookNameView.setText(bookNameFinal);
                // The chapter shows with a trailing colon. The click handler strips it with
                // extractNumber, and the share text relies on it: "3:" + "16" gives "3:16".
                chapterView.setText(chapterNum + ":");

                // Set the row background color
                int verseMarkColor = Integer.parseInt(isMarked);
                // Mark "0" gives white, "1" gives markColor, and any other integer is used
                // directly as the colour value. For example, a stored "1" becomes markColor, while
                // a stored "-256" is painted as that ARGB value.
                verseMarkColor = verseMarkColor == 1 ? markColor : verseMarkColor;
                v.setBackgroundColor(isMarked.equals("0") ? whiteColor : verseMarkColor);

                // Both branches set a typeface because rows are recycled; without the else, a
                // reused italic row would stay italic.
                if (isBis.equals("1")) {
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseTextView.setTypeface(null, Typeface.NORMAL);
                }

                // For example, verse text drawn at 42 px with a scaledDensity of 2.625 gives 16
                // sp.
                verseTextSp = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSp = bookNameView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // With fontSize 18, the book, chapter and verse number show at 20 sp and the verse
                // text at 18 sp. With 0, the layout sizes stay.
                if (fontSize > 0) {
                    bookNameView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }

                // ============= Open a Chapter when clicking the row ==========
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Values come from the tapped row, not the shared fields, which may belong
                        // to a different row.
                        TextView verseNum = view.findViewById(R.id.ver_num);
                        TextView bookName = view.findViewById(R.id.ver_book);
                        TextView chapNum = view.findViewById(R.id.ver_chap);
                        TextView bookId = view.findViewById(R.id.book_id);

                        String book = bookName.getText().toString();
                        // The chapter view shows "3:", so the number is extracted before parsing,
                        // giving 3.
                        String chapterText = appHelper.extractNumber(chapNum.getText().toString());
                        int chapter = Integer.parseInt(chapterText);
                        // book_id holds the numeric id copied in getView, whereas ver_book now
                        // holds the display name passed as book.
                        int bookNumber = Integer.parseInt(bookId.getText().toString());
                        int verse = Integer.parseInt(verseNum.getText().toString());
                        // The chapter count for the book is looked up so openVerse receives it
                        // along with the book, chapter and verse.
                        int chapterCount = notesDatabase.getChapterCount(bookNumber);

                        appHelper.openVerse(context, book, chapter, bookNumber, verse, chapterCount, 0);
                    }
                });
                // =============================================================

                versMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu icon is not registered itself. The request travels up to the
                        // registered list, which builds the menu info for the row that holds the
                        // icon.
                        openContextMenu(v);
                    }
                });

                return v;
            }
        };
        versesList.setAdapter(adapter);

        // Long presses on rows now call onCreateContextMenu with AdapterContextMenuInfo describing
        // the pressed row.
        registerForContextMenu(versesList);

        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView av, View v, int position, long id) {
                // The row is marked selected and the loader is restarted; the click itself changes
                // no stored data.
                v.setSelected(true);

                // Restart the loader to refresh the list
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, NotesActivity.this);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.menu_verse, menu);

        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem listenItem = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cast assumes the item_note row root is a RelativeLayout; a different root type would
        // throw here and in onContextItemSelected.
        RelativeLayout vwParentRow = (RelativeLayout) info.targetView;
        TextView verId = vwParentRow.findViewById(R.id.ver_id);
        // ver_id holds the "_id" column, which the favorite lookup below uses as the key.
        String theVerseId = String.valueOf(verId.getText());
        // The listen, Facebook and image actions are always hidden on this screen.
        listenItem.setVisible(false);
        menu.findItem(R.id.face).setVisible(false);
        menu.findItem(R.id.share_as_img).setVisible(false);

        // Check if WhatsApp is installed
        if (appHelper.isWhatsappInstalled(context)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }

        // Check if the verse is saved as a Favorite
        if (notesDatabase.isFavorite(theVerseId)) {
            // The menu's default favorite title stays unless the verse is already a favorite, in
            // which case the remove title is shown.
            favItem.setTitle(getResources().getText(R.string.fav_del));
        }

        // Check if the verse has a mark (color)
        Drawable background = vwParentRow.getBackground();
        // The cast holds because getView always calls setBackgroundColor on the row, which gives
        // it a ColorDrawable background.
        int backdropColorInt = ((ColorDrawable) background).getColor();

        // Any non-white background, markColor included, offers the remove-mark title.
        markItem.setTitle(backdropColorInt == whiteColor ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // This position counts the header row and is stored by showColorSheet for finding the row
        // view again.
        int index = info.position;
        RelativeLayout vwParentRow = (RelativeLayout) info.targetView;
        TextView verId = vwParentRow.findViewById(R.id.ver_id);
        TextView verNum = vwParentRow.findViewById(R.id.ver_num);
        TextView verTexto = vwParentRow.findViewById(R.id.ver_texto);
        TextView verChap = vwParentRow.findViewById(R.id.ver_chap);
        TextView verBook = vwParentRow.findViewById(R.id.ver_book);
        TextView verMark = vwParentRow.findViewById(R.id.ver_mark);

        String theVerseId = String.valueOf(verId.getText());
        String theVerseNum = String.valueOf(verNum.getText());
        String theChapterNum = String.valueOf(verChap.getText());
        String theVerseText = String.valueOf(verTexto.getText());
        String theBookName = String.valueOf(verBook.getText());
        String theVerseMark = String.valueOf(verMark.getText());

        // theChapterNum already ends in a colon, so the text starts like "✝ Name 3:16", followed
        // by the quoted verse, the app title and a store link built from the package name, with
        // blank lines between them.
        String verseToShare = "✝ " + theBookName + " " + theChapterNum + theVerseNum + "\n\n\"" + theVerseText + "\"" + "\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId()) {
            case R.id.fav:
                // Favorite button clicked
                if (notesDatabase.toggleFavorite(theVerseId)) {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }

                // Restart the loader to refresh the list
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);

                return true;
            case R.id.share:
                // Share the quote
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                shareIntent.putExtra(Intent.EXTRA_TEXT, verseToShare);
                shareIntent.setType("text/plain");
                // A chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.whats:
                // Share quote to WhatsApp
                Intent whatsIntent = new Intent();
                whatsIntent.setAction(Intent.ACTION_SEND);
                // The intent is limited to one package; startActivity throws if that package is
                // missing, which is why the menu item is hidden when the helper reports it absent.
                whatsIntent.setPackage("com.whatsapp");
                whatsIntent.putExtra(Intent.EXTRA_TEXT, verseToShare);
                whatsIntent.setType("text/plain");
                startActivity(whatsIntent);
                return true;
            case R.id.copy:
                // Copy the quote to the Clipboard
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(verseToShare);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.note:
                // Open the Note Editor
                noteEditor.show(Integer.parseInt(theVerseId));
                return true;
            case R.id.mark:
                // Color a single verse
                Drawable background = vwParentRow.getBackground();
                // The current background is the start colour for the fade to white when a mark is
                // removed.
                int backdropColorInt = ((ColorDrawable) background).getColor();
                // The decision follows the stored mark text, not the background: "0" opens the
                // colour picker, while any other value clears the mark to 0.
                if (theVerseMark.equals("0")) {
                    showColorSheet(theVerseId, index);
                } else {
                    notesDatabase.setMark(theVerseId, 0);
                    appHelper.animateBackground(context, vwParentRow, backdropColorInt, whiteColor, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }

                // Restart the loader to refresh the list
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // "ExtraData" is reset to an empty string each time the screen returns to the foreground.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The database is closed before super so no row binding or menu action runs against it
        // after this point.
        notesDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sets slide animations for leaving this screen by the back key.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = BibleProvider.NOTES_URI;

        // With no projection, selection or sort order, the provider decides the columns and order;
        // the cursor must still contain every name in projection for the row binding.
        return new CursorLoader(this, baseUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hide the loadingOverlay
        loadingOverlay.setVisibility(View.INVISIBLE);

        adapter.swapCursor(data);

        // An empty result still swaps in the cursor, which clears the list, and then shows a long
        // message.
        if (data.getCount() == 0) {
            appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // is about to be closed.
        adapter.swapCursor(null);
    }

    public void showColorSheet(String verseId, int position){
        // Save some temporary data to SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        // Saved because onMarkSheetClick receives only the colour button. apply updates the
        // in-memory values at once, so the later read sees them even before they are written to
        // disk.
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", position);
        editor.apply();

        // Prepare the View
        View view = getLayoutInflater().inflate(R.layout.mark_sheet, null);

        // Create colorDialog
        colorDialog = new BottomSheetDialog(this);
        // Kept in a field so onMarkSheetClick can dismiss it after a colour is chosen.
        colorDialog.setContentView(view);
        colorDialog.show();
    }

    // Click handler of the color buttons in the color picker layout
    public void onMarkSheetClick(View v) {
        // If showColorSheet never stored values, verse id "1" and position 0 are used.
        String verseId = prefs.getString("ver_id_color","1");
        int position = prefs.getInt("ver_position_color", 0);
        // The stored position includes the header offset and is used only to find the row view to
        // animate.
        View myLayout = appHelper.getViewByPosition(position, versesList);

        // The ten mark colours are resolved on every click, and each colour button maps to one of
        // them below.
        int colorGray = getResources().getColor(R.color.markGray);
        int colorYellow = getResources().getColor(R.color.markYellow);
        int colorBlue = getResources().getColor(R.color.markBlue);
        int colorGreen = getResources().getColor(R.color.markGreen);
        int colorSkyBlue = getResources().getColor(R.color.markSkyBlue);
        int colorMarineBlue = getResources().getColor(R.color.markMarineBlue);
        int colorPink = getResources().getColor(R.color.markPink);
        int colorViolet = getResources().getColor(R.color.markViolet);
        int colorOrange = getResources().getColor(R.color.markOrange);
        int colorBrown = getResources().getColor(R.color.markBrown);

        // The result of setMark decides the animation direction: true fades white to the
        // chosen color and shows a message, false fades that color back to white. An id not listed
        // changes nothing but still refreshes and dismisses.
        switch(v.getId()){
            case R.id.gray:
                if(notesDatabase.setMark(verseId, colorGray)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorGray, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorGray, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if(notesDatabase.setMark(verseId, colorYellow)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorYellow, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorYellow, whiteColor, 300, 0);
                }
                break;
            case R.id.blue:
                if(notesDatabase.setMark(verseId, colorBlue)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorBlue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.green:
                if(notesDatabase.setMark(verseId, colorGreen)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorGreen, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorGreen, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if(notesDatabase.setMark(verseId, colorSkyBlue)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorSkyBlue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorSkyBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if(notesDatabase.setMark(verseId, colorMarineBlue)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorMarineBlue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorMarineBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:
                if(notesDatabase.setMark(verseId, colorPink)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorPink, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorPink, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:
                if(notesDatabase.setMark(verseId, colorViolet)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorViolet, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorViolet, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:
                if(notesDatabase.setMark(verseId, colorOrange)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorOrange, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorOrange, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:
                if(notesDatabase.setMark(verseId, colorBrown)){
                    appHelper.animateBackground(context, myLayout, whiteColor, colorBrown, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, myLayout, colorBrown, whiteColor, 300, 0);
                }
                break;
        }
        // Marks the pressed colour button as selected before the sheet closes.
        v.setSelected(true);

        // Restart the loader to refresh the list
        LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);

        // colorDialog is null if showColorSheet never ran on this instance, so dismiss is skipped
        // then.
        if(colorDialog != null){
            colorDialog.dismiss();
        }
    }
}
