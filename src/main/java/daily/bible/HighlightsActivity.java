/*
 * Lists the verses that BibleProvider returns for its highlighted URI and lets the user open,
 * favorite, mark, share, copy or annotate each one. A CursorLoader runs the query, and its cursor
 * is swapped into a VerseCursorAdapter whose getView rewrites the raw column text: the book number
 * becomes a name, the mark value becomes a colored block, and the chapter gets a colon. Taps open
 * a verse, and long presses or the row's overflow icon open a context menu. Choosing a mark color
 * goes through a bottom sheet, with the verse id and list position handed from showColorSheet to
 * onMarkSheetClick through SharedPreferences. Favorite and mark changes are written through the
 * BibleDatabase opened in onCreate, then loader 112 is restarted so the list shows the new state.
 */
package daily.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
 * The activity is its own loader callback, so every initLoader and restartLoader call passes this
 * activity (or HighlightsActivity.this from inner classes) as the target.
 */
public class HighlightsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created once in onCreate with a null cursor; onLoadFinished and onLoaderReset swap cursors
     * into it.
     */
    private VerseCursorAdapter adapter;
    private TextView bookIdView;
    private ListView versesList;
    public Context context;
    /**
     * Opened on the "BiblePreferences" file; holds fontSize, ExtraData and the two color-sheet
     * handoff keys.
     */
    private SharedPreferences prefs;
    /**
     * A white layer with a spinner over the whole content area; it hides the list until the first
     * load finishes.
     */
    private RelativeLayout loadingOverlay;
    /**
     * Opened in onCreate and closed in onDestroy; getView, the context menu and the color sheet
     * all read or write through it, so it must stay open for the activity's lifetime.
     */
    private BibleDatabase highlightStore;

    /**
     * Built at field initialization with this activity, before onCreate has run; only the note
     * menu item uses it.
     */
    private NoteEditor noteHelper = new NoteEditor(this);
    /**
     * Holds the latest sheet from showColorSheet so onMarkSheetClick can dismiss it; null until
     * the first sheet is shown.
     */
    private BottomSheetDialog colorSheet;

    private TextView toolbarTitle;
    /**
     * The activity itself, kept so the anonymous listeners can reach LoaderManager.getInstance,
     * where this would mean the listener.
     */
    private AppCompatActivity lifecycleOwner;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    /**
     * Bible version read once in onCreate and passed to formatText for book names and verse text.
     */
    private String version;

    /**
     * Background of an unmarked row; onCreateContextMenu compares row backgrounds with it, and
     * every mark animation starts or ends on it.
     */
    private int darkGrayColor;
    private int markColor;
    /**
     * User font size from prefs; 0, the default when the key is unset, leaves the layout sizes in
     * place.
     */
    private int fontSize;
    private float verseTextSize;
    private float bookTextSize;
    /**
     * These row view fields are overwritten on every getView call, so they refer only to the row
     * bound most recently; the click and menu handlers look their views up again from the clicked
     * row instead.
     */
    private TextView verseTextView;
    private TextView markView;
    private TextView bookView;
    private TextView chapterView;
    private TextView verseNumView;
    private TextView verseIdView;
    /**
     * Cursor columns are bound by index to columnViewIds: the first column goes to the first view
     * id, and so on. Both arrays must keep the same length and order. The adapter writes raw
     * values, such as the book and mark as numbers, and getView then rewrites them.
     */
    String[] columns = new String[] { "_id", "texto", "numero", "capitulo", "libro", "mark" };
    int[] columnViewIds = new int[] { R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlights);

        // Both point to this activity and are set first because the helper calls and listeners
        // below use them.
        context = this;
        lifecycleOwner = this;

        appHelper.setupWindow(this, getWindow());

        // The stock title is hidden and a custom toolbar view is used; toolbarTitle comes from
        // that view, so it is only assigned when an action bar exists.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            View view = LayoutInflater.from(this).inflate(R.layout.toolbar_inner, null);
            toolbarTitle = view.findViewById(R.id.toolbar_title);
            ab.setCustomView(view);
            ab.setDisplayShowCustomEnabled(true);
        }

        if (tracker != null) tracker.trackScreen(this, "Highlighted");
        toolbarTitle.setText(getResources().getString(R.string.highlighted));

        // Preferences must be loaded before fontSize is read and before any handler touches prefs.
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        version = appHelper.getBibleVersion(context);
        fontSize = prefs.getInt("fontSize", 0);
        // Starts the query under loader id 112. Every restartLoader call in this class uses the
        // same id, so each one refreshes this loader rather than creating another. Results arrive
        // in onLoadFinished, which uses adapter and loadingOverlay set up below.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        darkGrayColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);

        highlightStore = new BibleDatabase(this);
        highlightStore.open();

        versesList = findViewById(R.id.versiculosList);

        // The overlay is added to the content root above the layout, so it covers the list until
        // onLoadFinished makes it invisible.
        loadingOverlay = new RelativeLayout(this);
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same progress bar is also the list's empty view, whose visibility ListView switches
        // depending on whether the adapter has rows.
        versesList.setEmptyView(progressBar);

        // The spinner is 100 by 100 pixels, centered in the overlay.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(progressBar, params);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingOverlay);

        TextView listHeader = new TextView(this);
        listHeader.setText(getResources().getString(R.string.highlighted));
        // Size 34 is in sp, the default unit of setTextSize.
        listHeader.setTextSize(34);
        listHeader.setTextColor(getResources().getColor(R.color.colorPrimary));
        listHeader.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        listHeader.setGravity(Gravity.START);
        // A TextView built in code has no layout params yet, so this normally takes the else
        // branch. ListView reads its children's params as AbsListView.LayoutParams, hence the cast
        // and the new instance.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) listHeader.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        listHeader.setLayoutParams(layoutParams);

        // The header is added with isSelectable false, so it does not react to item clicks; see
        // onContextItemSelected for how it shifts positions.
        versesList.addHeaderView(listHeader, null, false);

        // The base adapter binds the raw columns, and this getView reformats each row after that
        // binding.
        adapter = new VerseCursorAdapter(this, R.layout.item_list_verse, null, columns, columnViewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills every mapped TextView with its raw column text, which the
                // lines below read back.
                View view = super.getView(position, convertView, parent);

                verseIdView = view.findViewById(R.id.ver_id);
                verseTextView = view.findViewById(R.id.ver_texto);
                verseNumView = view.findViewById(R.id.ver_num);
                markView = view.findViewById(R.id.ver_mark);
                chapterView = view.findViewById(R.id.ver_chap);
                bookView = view.findViewById(R.id.ver_book);
                bookIdView = view.findViewById(R.id.book_id);

                ImageView overflow = view.findViewById(R.id.ver_menu);

                // The libro column holds a numeric book id, parsed here and turned into a name
                // through the database; a non-numeric value would throw NumberFormatException.
                int book_id = Integer.parseInt(bookView.getText().toString());
                String bookTitle = highlightStore.getBookName(book_id);
                String chapter = chapterView.getText().toString();
                String bookName = appHelper.formatText(bookTitle, version);
                String verseText = appHelper.formatText(verseTextView.getText().toString(), version);
                String verseMark = String.valueOf(markView.getText());

                // The numeric book id is copied into book_id before bookView is overwritten with
                // the name. The row click handler reads the id from book_id, so this order must
                // stay.
                bookIdView.setText(bookView.getText().toString());
                // The verse text goes through formatText and is then rendered as HTML, so the view
                // holds styled text rather than the raw string.
                verseTextView.setText(Html.fromHtml(verseText));

                // The mark column holds "0" for no mark, "1" for the default markColor, and any
                // other value is used directly as a color int (onMarkSheetClick stores the color itself
                // through setMark).
                int verseMarkColor = Integer.parseInt(verseMark);
                // Example: a mark of 1 is drawn in markColor, while a mark equal to the markGreen
                // color int is drawn in that green.
                if (verseMarkColor == 1) {
                    verseMarkColor = markColor;
                }

                // Rows are recycled, so the typeface is reset on each bind.
                bookView.setTypeface(Typeface.DEFAULT);
                // A marked row shows the block in verseMarkColor followed by the name; an unmarked
                // row shows only the name.
                if (!verseMark.equals("0")) {
                    bookView.setText(appHelper.colorize("█ " + bookName, "█", verseMarkColor));
                } else {
                    bookView.setText(bookName);
                }

                // The chapter 3 is shown as "3:". The click handler strips the colon again with
                // extractNumber, and the share text relies on it to form "3:16".
                chapterView.setText(chapter + ":");

                // Guardamos tamaños de letra original
                verseTextSize = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // With fontSize 16, the book, chapter and verse number become 18 sp and the verse
                // text 16 sp.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }

                // A tap on the row opens the verse. The listener reads everything from the tapped
                // view, not from the shared fields, which may belong to another row by then.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView verNum = view.findViewById(R.id.ver_num);
                        TextView verBook = view.findViewById(R.id.ver_book);
                        TextView verChap = view.findViewById(R.id.ver_chap);
                        TextView verBookId = view.findViewById(R.id.book_id);

                        String book = verBook.getText().toString();
                        // extractNumber turns the displayed "3:" back into "3" before parsing.
                        int chapter = Integer.parseInt(appHelper.extractNumber(verChap.getText().toString()));
                        int bookId = Integer.parseInt(verBookId.getText().toString());
                        int verse = Integer.parseInt(verNum.getText().toString());

                        // colorize put "█ " in front of marked book names, so the mark and its
                        // space are stripped before the name is passed on.
                        appHelper.openVerse(context, book.replace("█ ", ""), chapter, bookId, verse,  highlightStore.getChapterCount(bookId), 0);
                    }
                });

                // The overflow icon opens the same context menu as a long press. The list,
                // registered below with registerForContextMenu, builds the menu info for the row
                // that holds the icon.
                overflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });

                return view;
            }
        };

        versesList.setAdapter(adapter);
        // Long presses on rows now reach onCreateContextMenu and onContextItemSelected below.
        registerForContextMenu(versesList);

        // detect item click
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // argument position gives the index of the item which is clicked
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // Marks the row selected and re-runs the highlighted query through loader 112.
                itemView.setSelected(true);
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, HighlightsActivity.this);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clears the ExtraData preference each time the activity returns to the foreground.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ExtraData", "").apply();
    }

    @Override
    public void onDestroy(){
        // The database is closed before super.onDestroy; nothing may use highlightStore
        // afterwards.
        highlightStore.close();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        // Uses the shared verse menu; items that have no use on this screen are hidden below.
        menuInflater.inflate(R.menu.menu_verse, menu);

        MenuItem favMenu = menu.findItem(R.id.fav);
        MenuItem markMenu = menu.findItem(R.id.mark);
        MenuItem waMenu = menu.findItem(R.id.whats);
        MenuItem listenMenu = menu.findItem(R.id.listen);

        // targetView is the whole row, which must be a RelativeLayout; the verse id is read from
        // its ver_id view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout verseLayout = (RelativeLayout) info.targetView ;
        TextView verseIdView = verseLayout.findViewById(R.id.ver_id);
        String verse_id = String.valueOf(verseIdView.getText());

        listenMenu.setVisible(false);
        menu.findItem(R.id.face).setVisible(false);
        menu.findItem(R.id.share_as_img).setVisible(false);

        // The item is shown only when the package check passes.
        if (appHelper.isWhatsappInstalled(context)) {
            waMenu.setVisible(true);
        } else {
            waMenu.setVisible(false);
        }

        // Only the favorite case changes the title; otherwise the inflated title stays.
        if (highlightStore.isFavorite(verse_id)) {
            favMenu.setTitle(getResources().getText(R.string.fav_del));
        }

        // Mark state is read from the row background. A ColorDrawable equal to darkGrayColor
        // counts as unmarked and offers mark; any other color offers mark_del. The background must
        // be a ColorDrawable for the cast to succeed.
        ColorDrawable viewColor = (ColorDrawable) verseLayout.getBackground();
        int colorId = viewColor.getColor();

        if (colorId == darkGrayColor) {
            markMenu.setTitle(getResources().getText(R.string.mark));
        } else {
            markMenu.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        // The position counts the header view added in onCreate, so the first verse row is 1, not
        // 0. showColorSheet stores this value and onMarkSheetClick looks the row up by it.
        int selectedVerseIndex = info.position;

        // All values below come from the row's views, so they are the formatted, displayed text,
        // not the raw columns.
        RelativeLayout verseLayout = (RelativeLayout) info.targetView ;
        TextView verseIdView = verseLayout.findViewById(R.id.ver_id);
        TextView verseNumberView = verseLayout.findViewById(R.id.ver_num);
        TextView verseTextView = verseLayout.findViewById(R.id.ver_texto);
        TextView bookChapterView = verseLayout.findViewById(R.id.ver_chap);
        TextView bookView = verseLayout.findViewById(R.id.ver_book);
        TextView verseMarkView = verseLayout.findViewById(R.id.ver_mark);

        String verse_id = String.valueOf(verseIdView.getText());
        String verse_number = String.valueOf(verseNumberView.getText());
        String verse_chapter = String.valueOf(bookChapterView.getText());
        // The view holds HTML-rendered text; String.valueOf keeps only its characters, so no
        // markup reaches the share text.
        String verse_text = String.valueOf(verseTextView.getText());
        String verse_book = String.valueOf(bookView.getText());
        String verse_mark = String.valueOf(verseMarkView.getText());
        // Example: book "█ Name", chapter "3:" and verse "16" give "✝ Name 3:16", followed by the
        // quoted verse, the app title and a store address built from getPackageName(). An unmarked
        // row has no block, so its name appears as is.
        String mShareText = verse_book.replace("█", "✝") + " " + verse_chapter + verse_number + "\n\n" +
                "\"" + verse_text + "\"" + "\n\n" + getResources().getString(R.string.title) +
                "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId()) {
            case R.id.fav:
                if (highlightStore.toggleFavorite(verse_id)) {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }

                // The list reloads whether the verse was added to or removed from favorites.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
                return true;

            case R.id.mark:
                // The current background is captured so the unmark animation starts from whatever
                // color the row shows.
                ColorDrawable viewColor = (ColorDrawable) verseLayout.getBackground();
                int colorId = viewColor.getColor();

                // A raw mark of "0" means unmarked, so the sheet is shown to pick a color; any
                // other value is cleared by writing 0.
                if (verse_mark.equals("0")) {
                    showColorSheet(verse_id, selectedVerseIndex);
                } else {
                    highlightStore.setMark(verse_id, 0);
                    appHelper.animateBackground(context, verseLayout, colorId,
                            darkGrayColor, 300, 0);

                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }

                // The restart runs at once, even when only the sheet was opened; onMarkSheetClick
                // restarts the loader again after saving the color.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
                return true;

            case R.id.whats:
                Intent waIntent = new Intent();
                waIntent.setAction(Intent.ACTION_SEND);
                // This is restricted to one package. The menu item is only visible when
                // isWhatsappInstalled returned true, because startActivity would throw if no
                // activity matched.
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
                waIntent.setType("text/plain");
                startActivity(waIntent);
                return true;

            case R.id.copy:
                // This is android.text.ClipboardManager, the older clipboard API, whose setText
                // takes plain text. The null check skips both the copy and its snackbar if the
                // service is missing.
                ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(mShareText);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.share:
                // The share goes through a chooser, so any app that accepts text/plain can receive
                // it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.note:
                // Verse ids are numeric; a non-numeric id would throw here.
                int noteVerseId = Integer.parseInt(verse_id);
                noteHelper.show(noteVerseId);
                return true;

            default: return super.onContextItemSelected(item);
        }
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes the activity, and execution still falls through to super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * onMarkSheetClick receives only the tapped view, so the target verse id and list position are
     * handed over through these preference keys. They must be written before the sheet is shown.
     */
    public void showColorSheet(String verseId, int verseIndex)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", verseIndex);
        // apply writes to disk in the background but updates the in-memory values at once, so
        // onMarkSheetClick reads the new id and position.
        editor.apply();

        View sheetView = getLayoutInflater().inflate(R.layout.mark_sheet, null);
        // A new sheet is built on each call, and colorSheet keeps only the latest one.
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(sheetView);
        colorSheet.show();
    }

    public void onMarkSheetClick(View view) {
        // The fallbacks "1" and 0 apply only if showColorSheet never stored values.
        String ver_id_color = prefs.getString("ver_id_color","1");
        int ver_position_color = prefs.getInt("ver_position_color", 0);
        // The row is found by the stored position, which counts the header row.
        View verseLayout = appHelper.getViewByPosition(ver_position_color, versesList);

        // Ten swatch colors, resolved again on each click.
        int gray = getResources().getColor(R.color.markGray);
        int green = getResources().getColor(R.color.markGreen);
        int blue = getResources().getColor(R.color.markBlue);
        int pink = getResources().getColor(R.color.markPink);
        int yellow = getResources().getColor(R.color.markYellow);
        int orange = getResources().getColor(R.color.markOrange);
        int marineblue = getResources().getColor(R.color.markMarineBlue);
        int skyblue = getResources().getColor(R.color.markSkyBlue);
        int violet = getResources().getColor(R.color.markViolet);
        int brown = getResources().getColor(R.color.markBrown);

        // The tapped swatch's id picks the color, and each branch has the same shape. When setMark
        // returns true, the row animates from darkGrayColor to the color and a snackbar confirms.
        // When it returns false, the row animates from the color back to darkGrayColor. An id that
        // matches no case writes nothing.
        switch (view.getId()) {
            case R.id.gray:
                if (highlightStore.setMark(ver_id_color, gray)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, gray, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, gray, darkGrayColor, 300, 0);
                }
                break;
            case R.id.green:
                if (highlightStore.setMark(ver_id_color, green)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, green, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, green, darkGrayColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (highlightStore.setMark(ver_id_color, blue)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, blue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, blue, darkGrayColor, 300, 0);
                }
                break;

            case R.id.pink:
                if (highlightStore.setMark(ver_id_color, pink)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, pink, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, pink, darkGrayColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (highlightStore.setMark(ver_id_color, yellow)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, yellow, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, yellow, darkGrayColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (highlightStore.setMark(ver_id_color, orange)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, orange, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, orange, darkGrayColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (highlightStore.setMark(ver_id_color, marineblue)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, marineblue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, marineblue, darkGrayColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (highlightStore.setMark(ver_id_color, skyblue)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, skyblue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, skyblue, darkGrayColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (highlightStore.setMark(ver_id_color, violet)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, violet, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, violet, darkGrayColor, 300, 0);
                }
                break;
            case R.id.brown:
                if (highlightStore.setMark(ver_id_color, brown)) {
                    appHelper.animateBackground(context, verseLayout, darkGrayColor, brown, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackground(context, verseLayout, brown, darkGrayColor, 300, 0);
                }
                break;
        }

        // These steps run for any tapped view: loader 112 reloads so getView redraws the mark, and
        // the latest sheet is closed.
        view.setSelected(true);
        LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
        if (colorSheet != null) {
            colorSheet.dismiss();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // No projection, selection or order is passed, so the provider's handling of
        // HIGHLIGHTED_URI decides which rows and columns come back; the adapter expects the names
        // in columns.
        Uri uri = BibleProvider.HIGHLIGHTED_URI;
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden after every finished load, including an empty one.
        loadingOverlay.setVisibility(View.INVISIBLE);
        // swapCursor leaves closing the old cursor to the CursorLoader that owns it.
        adapter.swapCursor(cursor);

        // With zero rows the list stays empty and a long snackbar explains instead.
        if (cursor.getCount() == 0) {
            appHelper.showSnackbar(context, findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.highlighted_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is releasing, so the adapter never reads from it afterwards.
        adapter.swapCursor(null);
    }

}
