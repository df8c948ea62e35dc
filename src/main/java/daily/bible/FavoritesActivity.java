/*
 * Shows the user's favorite verses in a list fed by a CursorLoader over
 * BibleProvider.FAVORITES_URI, and lets each row be opened, color-marked, annotated, unfavorited,
 * copied or shared. onCreate builds the toolbar, a full-screen loading overlay, a list header and
 * an adapter whose getView rewrites each row's raw cursor text: book number to name, chapter with
 * a colon, mark value to background color. Row actions run through a context menu, and every
 * change to marks or favorites restarts the loader so the list reloads from the provider. Color
 * marking is split in two: showMarkSheet saves the verse id and list position in
 * SharedPreferences, then onMarkSheetClick reads them back, so the sheet must be shown before a
 * color is picked.
 */
package daily.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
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

public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id used by every initLoader and restartLoader call here, so each restart replaces the
     * one favorites query instead of adding another.
     */
    private static final int LOADER_FAVORITES = 112;

    /**
     * Holds this same activity, assigned in onCreate, and is passed as the Context to the helper
     * and store calls.
     */
    public Context activity;
    private BibleDatabase store;
    private SharedPreferences prefs;
    private RelativeLayout loadingOverlay;
    /**
     * Also this activity; the anonymous listeners use it to reach the LoaderManager.
     */
    private AppCompatActivity loaderOwner;
    /**
     * The color picker most recently created by showMarkSheet; stays null until the first sheet is
     * shown, and is dismissed after a color is chosen.
     */
    private BottomSheetDialog markSheet;
    /**
     * Reassigned in getView to the views of whichever row was bound last, so they describe only
     * that row; the click and menu code look up views on the row it receives instead.
     */
    private TextView verseText, verseNumText, verseMark, chapterText, bookText, bookIdText, verseIdText, toolbarTitle;
    /**
     * fontSize comes from preferences, where 0 means keep the layout's text sizes; the two colors
     * are resolved once in onCreate and compared against row backgrounds later.
     */
    private int fontSize, defaultColor, markColor;
    private String translation;
    private ListView listView;
    /**
     * Rewritten on every bind with the current text sizes converted from pixels to sp.
     */
    private float verseTextSp, bookTextSp;
    private VerseCursorAdapter adapter;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * Created with this activity as its owner; the note menu item shows it for a verse id.
     */
    private NoteEditor noteOpener = new NoteEditor(this);

    /**
     * Cursor columns copied into the row views by the adapter, matched index by index with
     * viewIds: _id to ver_id, texto to ver_texto, numero to ver_num, capitulo to ver_chap, libro
     * to ver_book, mark to ver_mark. Both arrays must keep the same order and length.
     */
    String[] projection = new String[]{
            "_id",
            "texto",
            "numero",
            "capitulo",
            "libro",
            "mark"
    };
    /**
     * Target views for the projection columns, in the same order.
     */
    int[] viewIds = new int[]{
            R.id.ver_id,
            R.id.ver_texto,
            R.id.ver_num,
            R.id.ver_chap,
            R.id.ver_book,
            R.id.ver_mark
    };

    /**
     * Builds the screen, starts the favorites query and installs the adapter and listeners; the
     * store is opened here and must stay open until onDestroy because getView, the menus and the
     * mark sheet all query it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        activity = this;
        loaderOwner = this;

        Window window = getWindow();
        helper.setupWindow(this, window);

        // The stock title is hidden and replaced by the toolbar_inner custom view, whose
        // toolbar_title text is set further down.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(this);
            View customNav = inflater.inflate(R.layout.toolbar_inner, null);
            toolbarTitle = customNav.findViewById(R.id.toolbar_title);
            ab.setCustomView(customNav);
            ab.setDisplayShowCustomEnabled(true);
        }

        //Obtiene el registro de analítica
        if (tracker != null) {
            tracker.trackScreen(this, "Favorites");
        }

        toolbarTitle.setText(getResources().getString(R.string.favorites));

        // The same preferences file carries the fontSize setting, the mark-sheet handoff keys and
        // the ExtraData entry cleared in onResume.
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        translation = helper.getBibleVersion(activity);

        fontSize = prefs.getInt("fontSize", 0);

        // Results arrive later in onLoadFinished, which hides the loading overlay and swaps the
        // cursor into the adapter.
        LoaderManager.getInstance(this).initLoader(LOADER_FAVORITES, null, this);

        defaultColor = ((getResources().getColor(R.color.colorWhite)));
        markColor = ((getResources().getColor(R.color.colorMark)));

        store = new BibleDatabase(this);
        store.open();

        listView = findViewById(R.id.versiculosList);

        // Crear y mostrar la capa de carga antes de cargar contenido
        loadingOverlay = new RelativeLayout(this);
        // The overlay is opaque and added over the whole content, so nothing below shows until the
        // first load finishes.
        loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));  // color blanco sin transparencia

        // Crear el spinner de carga y asignar a la capa
        ProgressBar loadingSpinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        loadingSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));  // Asegurar que cubra todo el espacio
        loadingSpinner.setIndeterminate(true);

        // Mostrar el spinner mientras la lista está vacía
        listView.setEmptyView(loadingSpinner);

        // These 100 by 100 pixel centered params replace the MATCH_PARENT params set on the
        // spinner above, because addView applies the params it is given.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingOverlay.addView(loadingSpinner, layoutParams);

        // Agregar la capa al layout principal
        ViewGroup mainLayout = findViewById(android.R.id.content);
        mainLayout.addView(loadingOverlay);

        // Title header at the top of the list: 34sp, primary color, 15dp padding on the start, top
        // and bottom.
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.favorites));
        textView.setTextSize(34);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        textView.setPadding(helper.dpToPx(activity,15), helper.dpToPx(activity,15), 0, helper.dpToPx(activity,15));
        textView.setGravity(Gravity.START);

        // Ajustar el ancho y alto en un AbsListView.LayoutParams
        AbsListView.LayoutParams layoutParams2 = (AbsListView.LayoutParams) textView.getLayoutParams();
        if (layoutParams2 != null) {
            layoutParams2.width = AbsListView.LayoutParams.MATCH_PARENT;
            layoutParams2.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            // Si layoutParams es null, crearlo con valores predeterminados
            layoutParams2 = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
        }

        // Asignar los nuevos LayoutParams al TextView
        textView.setLayoutParams(layoutParams2);
        // Added as not selectable, but it still counts in list positions, so the position that
        // context menus report and that getViewByPosition later receives includes this header row.
        listView.addHeaderView(textView, null, false);

        // Starts with no cursor; rows appear only after onLoadFinished swaps one in.
        adapter = new VerseCursorAdapter(this, R.layout.item_list_verse,
                null,
                projection, viewIds, 0) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // super.getView binds the raw column text; everything below rewrites that text for
                // display.
                View view = super.getView(position, v, parent);

                verseIdText = view.findViewById(R.id.ver_id);
                verseText = view.findViewById(R.id.ver_texto);
                verseNumText = view.findViewById(R.id.ver_num);
                verseMark = view.findViewById(R.id.ver_mark);
                chapterText = view.findViewById(R.id.ver_chap);
                bookText = view.findViewById(R.id.ver_book);
                bookIdText = view.findViewById(R.id.book_id);

                ImageView menu = view.findViewById(R.id.ver_menu);

                // super.getView has just written the libro column, so ver_book holds the book
                // number at this point and can be parsed before it is replaced by the name.
                int bookId = Integer.parseInt(bookText.getText().toString());
                String bookShortName = store.getBookName(bookId);
                String chapter = chapterText.getText().toString();
                String book = helper.formatText(bookShortName, translation);
                String verse = helper.formatText(verseText.getText().toString(), translation);

                String mark = String.valueOf(verseMark.getText());

                // Copies the book number into the hidden book_id view, because ver_book shows the
                // book name from here on and the click handler needs the number.
                bookIdText.setText(bookText.getText().toString());
                verseText.setText(Html.fromHtml(verse));
                bookText.setText(book);
                // The trailing colon matters later: the share message builds "capitulo + numero",
                // so chapter 3 verse 16 reads "3:16". The click handler also reads this text back
                // through helper.extractNumber before parsing it.
                chapterText.setText(chapter + ":");

                // The mark column holds 0 for unmarked, 1 for the default mark color, or a color
                // value stored through store.setMark; for example "1" becomes markColor, "0" gives
                // defaultColor, and any other number is used directly as the background.
                int updateColor = Integer.parseInt(mark);

                if (updateColor == 1)
                    updateColor = markColor;

                view.setBackgroundColor(mark.equals("0") ? defaultColor : updateColor);

                //TextSize in SP
                verseTextSp = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSp = bookText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // With a user size set, the labels are drawn 2sp larger than the verse text:
                // fontSize 18 gives 20sp for book, chapter and verse number and 18sp for the text.
                if (fontSize > 0) {
                    bookText.setTextSize(fontSize + 2);
                    chapterText.setTextSize(fontSize + 2);
                    verseNumText.setTextSize(fontSize + 2);

                    verseText.setTextSize(fontSize);
                }

                // A new listener is set on each bind and reads its values from the clicked row's
                // own views, not from the shared fields, which point at the last bound row.
                view.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        TextView verNum = view.findViewById(R.id.ver_num);
                        TextView bookNameView = view.findViewById(R.id.ver_book);
                        TextView chapterView = view.findViewById(R.id.ver_chap);
                        TextView bookIdView = view.findViewById(R.id.book_id);
                        String bookName = bookNameView.getText().toString();

                        // The chapter text carries the colon added above, so it goes through
                        // helper.extractNumber before parsing.
                        int chapter = Integer.parseInt(helper.extractNumber(chapterView.getText().toString()));
                        int bookNumber = Integer.parseInt(bookIdView.getText().toString());
                        int verse = Integer.parseInt(verNum.getText().toString());

                        // Chapter count for the book is looked up and passed to openVerse together
                        // with the book, chapter and verse numbers.
                        int chapCount = store.getChapterCount(bookNumber);

                        helper.openVerse(activity, bookName, chapter, bookNumber, verse, chapCount, 0);
                    }
                });
                // Open the context menu from the item's menu icon
                menu.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // Showing the menu from a child view goes up to the registered ListView,
                        // which supplies the row's AdapterContextMenuInfo to the menu callbacks.
                        openContextMenu(view);
                    }
                });
                return view;
            }
        };

        listView.setAdapter(adapter);
        // Registration lets both a long press and the menu icon build the same menu through
        // onCreateContextMenu.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

                view.setSelected(true);
                // Re-runs the favorites query so the list is rebound from current data.
                LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_FAVORITES, null, FavoritesActivity.this);
            }
        });

    }

    /**
     * Inflates menu_verse for a row, hides the listen, Facebook-share and image-share items, shows
     * WhatsApp only when it is installed, and sets the favorite and mark titles from the row's
     * current state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflate the context menu
        getMenuInflater().inflate(R.menu.menu_verse, menu);

        MenuItem miFavorite = menu.findItem(R.id.fav);
        MenuItem miMark = menu.findItem(R.id.mark);
        MenuItem miWhatsapp = menu.findItem(R.id.whats);
        MenuItem miSound = menu.findItem(R.id.listen);

        // Assign menuinfo
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // targetView is the row view, which this cast takes to be a RelativeLayout; the verse id
        // is read from its hidden ver_id view.
        RelativeLayout row = (RelativeLayout) info.targetView;
        String id = String.valueOf(((TextView) row.findViewById(R.id.ver_id)).getText());

        miSound.setVisible(false);
        menu.findItem(R.id.face).setVisible(false);
        menu.findItem(R.id.share_as_img).setVisible(false);

        if(helper.isWhatsappInstalled(activity))
            miWhatsapp.setVisible(true);
        else
            miWhatsapp.setVisible(false);

        // Check if the verse is a favorite and change its title
        if (store.isFavorite(id))
            miFavorite.setTitle(getResources().getText(R.string.fav_del));

        // The mark title is decided from the row background set in getView: the default color
        // means unmarked, so the item offers to mark, otherwise to remove the mark.
        ColorDrawable rowColor = (ColorDrawable) row.getBackground();

        if (rowColor.getColor() == defaultColor)
            miMark.setTitle(getResources().getText(R.string.mark));
        else
            miMark.setTitle(getResources().getText(R.string.mark_del));

    }

    /**
     * Carries out a menu action on the row whose view it receives; every value comes from that
     * row's displayed text, so the book is already a name and the chapter already ends in a colon.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        boolean result = false;

        RelativeLayout row = (RelativeLayout) info.targetView;
        TextView verseId = row.findViewById(R.id.ver_id);
        TextView verseNumber = row.findViewById(R.id.ver_num);
        TextView verseText = row.findViewById(R.id.ver_texto);
        TextView chapterText = row.findViewById(R.id.ver_chap);
        TextView bookText = row.findViewById(R.id.ver_book);
        TextView mark = row.findViewById(R.id.ver_mark);

        //Instantiates references
        String id = String.valueOf(verseId.getText());
        String numero = String.valueOf(verseNumber.getText());
        String capitulo = String.valueOf(chapterText.getText());
        // The verse view holds HTML-rendered text, so converting it to a String keeps the visible
        // words without markup.
        String versiculo = String.valueOf(verseText.getText());
        String livro = String.valueOf(bookText.getText());
        String markValue = String.valueOf(mark.getText());

        String packageName = getPackageName();
        String googleLink = "https://play.google.com/store/apps/details?id=" + packageName;

        // For book John, chapter "3:" and verse "16" this starts with the cross sign and "John
        // 3:16", then the quoted verse, the app title and the store link, separated by blank
        // lines.
        String message = "\u271D " + livro + " " + capitulo + numero + "\n\n\"" + versiculo + "\"\n\n" + getResources().getString(R.string.title)+ "\n\n"+ googleLink;

        switch (item.getItemId()) {
            case R.id.note:
                // The note editor takes the verse id as an integer.
                noteOpener.show(Integer.parseInt(id));
                result = true;
                break;
            case R.id.mark:

                ColorDrawable rowColor = (ColorDrawable) row.getBackground();
                int curColor = rowColor.getColor();

                // An unmarked row opens the color picker; a marked row is cleared to 0 at once and
                // faded from its current color to the default over 300 ms.
                if (markValue.equals("0")) {
                    showMarkSheet(id, position);
                } else {
                    store.setMark(id, 0);
                    helper.animateBackground(activity, row, curColor, defaultColor, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }

                result = true;
                // The restart runs in both branches, including when the picker has only just
                // opened; choosing a color restarts the query again.
                LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_FAVORITES, null, FavoritesActivity.this);
                break;
            case R.id.fav:

                // If doesn't exists add to favorites, else remove from favorites
                if (store.toggleFavorite(id)) {
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }

                result = true;
                LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_FAVORITES, null, FavoritesActivity.this);
                break;

            case R.id.whats:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Limits the share to one package. The item is hidden in the context menu when
                // helper.isWhatsappInstalled(activity) is false.
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");
                startActivity(intent);
                result = true;
                break;

            case R.id.copy:
                // This is the older text-only clipboard API; setText puts the whole share message
                // on the clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(message);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                result = true;
                break;

            case R.id.share:

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("text/plain");
                // The chooser lists every app that accepts plain-text ACTION_SEND, titled with the
                // share string.
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
                result = true;

                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    // Handle item selection in ActionBar menu
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The up arrow closes the screen; every item still goes on to the superclass.
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();//Close activity
                break;
        }
        return (super.onOptionsItemSelected(menuItem));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes the store opened in onCreate before the activity is torn down.
        store.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the ExtraData entry each time the screen returns to the foreground.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onBackPressed() {
        // Override the default animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed(); // Call the super method to handle other back press actions
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // No projection, selection or sort order is passed, so the provider decides the rows and
        // columns; the returned columns must include every name in projection for the adapter to
        // bind.
        Uri queryUri = BibleProvider.FAVORITES_URI;
        return new CursorLoader(this, queryUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden on the first result and stays hidden during later restarts.
        loadingOverlay.setVisibility(View.INVISIBLE);
        // swapCursor leaves the previous cursor open, which fits here because the loader owns and
        // closes its cursors.
        adapter.swapCursor(cursor);

        // An empty result is reported with a long snackbar.
        if (cursor.getCount() == 0) {
            helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // clear the data in the adapter.
        adapter.swapCursor(null);
    }

    /**
     * Applies the color picked in the mark sheet to the verse saved by showMarkSheet, animates its
     * row and reloads the list; the view argument is the tapped color swatch.
     */
    public void onMarkSheetClick(View view) {

        // These keys are written by showMarkSheet; if no sheet was ever shown, the defaults are
        // verse "1" and position 0.
        String verseId = prefs.getString("ver_id_color", "1");
        // Position of the verse being marked
        int lastPosition = prefs.getInt("ver_position_color", 0);  // 0 is the default value if not found

        // The saved position counts the header row, matching the list position getViewByPosition
        // receives.
        View v = helper.getViewByPosition(lastPosition, listView);

        int cgray = getResources().getColor(R.color.markGray);
        int cblue = getResources().getColor(R.color.markBlue);
        int cgreen = getResources().getColor(R.color.markGreen);
        int cskyblue = getResources().getColor(R.color.markSkyBlue);
        int cmblue = getResources().getColor(R.color.markMarineBlue);
        int cpink = getResources().getColor(R.color.markPink);
        int cyellow = getResources().getColor(R.color.markYellow);
        int corange = getResources().getColor(R.color.markOrange);
        int cviolet = getResources().getColor(R.color.markViolet);
        int cbrown = getResources().getColor(R.color.markBrown);

        boolean res = false;

        // Each case stores the chosen color for the verse; on success the row fades from the
        // default color to that color over 300 ms and a snackbar confirms it, otherwise it fades
        // from that color back to the default. For example yellow calls setMark with markYellow,
        // then animates white to yellow.
        switch (view.getId()) {

            case R.id.gray:
                res = store.setMark(verseId, cgray);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cgray, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cgray, defaultColor, 300, 0);
                }

                break;

            case R.id.pink:
                res = store.setMark(verseId, cpink);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cpink, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cpink, defaultColor, 300, 0);
                }
                break;

            case R.id.yellow:
                res = store.setMark(verseId, cyellow);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cyellow, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cyellow, defaultColor, 300, 0);
                }
                break;

            case R.id.green:
                res = store.setMark(verseId, cgreen);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cgreen, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cgreen, defaultColor, 300, 0);
                }
                break;

            case R.id.brown:
                res = store.setMark(verseId, cbrown);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cbrown, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cbrown, defaultColor, 300, 0);
                }
                break;

            case R.id.orange:
                res = store.setMark(verseId, corange);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, corange, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, corange, defaultColor, 300, 0);
                }
                break;

            case R.id.blue:
                res = store.setMark(verseId, cblue);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cblue, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cblue, defaultColor, 300, 0);
                }
                break;

            case R.id.marineblue:
                res = store.setMark(verseId, cmblue);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cmblue, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cmblue, defaultColor, 300, 0);
                }
                break;

            case R.id.violet:
                res = store.setMark(verseId, cviolet);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cviolet, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cviolet, defaultColor, 300, 0);
                }
                break;

            case R.id.skyblue:
                res = store.setMark(verseId, cskyblue);
                if (res) {
                    helper.animateBackground(activity, v, defaultColor, cskyblue, 300, 0);
                    helper.showSnackbar(activity, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackground(activity, v, cskyblue, defaultColor, 300, 0);
                }
                break;
        }

        // The restart rebinds every row from the stored mark, so the final background comes from
        // the database rather than from the animation.
        view.setSelected(true);
        LoaderManager.getInstance(loaderOwner).restartLoader(LOADER_FAVORITES, null, FavoritesActivity.this);
        if (markSheet != null) {
            markSheet.dismiss();
        }
    }

    /**
     * Saves the verse id and list position for onMarkSheetClick, then shows a new color picker
     * sheet.
     */
    public void showMarkSheet(String verseId, int scrollPosition) {
        // Guarda el versículo y su posición y muestra el selector de color

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ver_id_color", verseId);
        ed.putInt("ver_position_color", scrollPosition); // Guarda la posición de desplazamiento
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // onMarkSheetClick reads the new values right away.
        ed.apply();

        // A new dialog is built on every call, and markSheet keeps only the latest one.
        View view = getLayoutInflater().inflate(R.layout.mark_sheet, null);
        markSheet = new BottomSheetDialog(this);
        markSheet.setContentView(view);
        markSheet.show();

    }
}
