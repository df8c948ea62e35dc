package daily.bible;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read-only provider behind the loaders of the book grid, the chapter screen and the favourites,
 * highlights and notes lists. Writes go through BibleDatabase.
 */
public class BibleProvider extends ContentProvider {

    public static final String AUTHORITY = "daily.bible.provider";

    // Each URI is one constant: HomeActivity compares the book URIs with ==.
    /** All books: _id (book number), nombre. */
    public static final Uri CONTENT_URI_ALL_BOOKS = Uri.parse("content://" + AUTHORITY + "/books");
    /** Books 1 to R.string.last_nt_book, same columns. */
    public static final Uri CONTENT_URI_OLD_BOOKS = Uri.parse("content://" + AUTHORITY + "/books/old");
    /** The books after R.string.last_nt_book, same columns. */
    public static final Uri CONTENT_URI_NEW_BOOKS = Uri.parse("content://" + AUTHORITY + "/books/new");
    /** Favourite verses: _id, texto, numero, capitulo, libro, mark. */
    public static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    /** Marked verses (mark != "0"), same columns as FAVORITES_URI. */
    public static final Uri HIGHLIGHTED_URI = Uri.parse("content://" + AUTHORITY + "/highlighted");
    /** Verses with a note: the FAVORITES_URI columns plus bis, notas, date. */
    public static final Uri NOTES_URI = Uri.parse("content://" + AUTHORITY + "/notes");
    /**
     * Verses of a chapter: _id, numero, texto, mark, bis. The selection is the chapter number and
     * the sort order the book id, e.g. query(CONTENT_URI, null, "3", null, "43") gives John 3.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/verses");

    private static final int ALL_BOOKS = 1;
    private static final int OLD_BOOKS = 2;
    private static final int NEW_BOOKS = 3;
    private static final int FAVORITES = 4;
    private static final int HIGHLIGHTED = 5;
    private static final int NOTES = 6;
    private static final int VERSES = 7;

    private static final String LIST_COLUMNS = "SELECT v._id, v.texto, v.numero, v.capitulo, v.libro, v.mark";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "books", ALL_BOOKS);
        MATCHER.addURI(AUTHORITY, "books/old", OLD_BOOKS);
        MATCHER.addURI(AUTHORITY, "books/new", NEW_BOOKS);
        MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        MATCHER.addURI(AUTHORITY, "highlighted", HIGHLIGHTED);
        MATCHER.addURI(AUTHORITY, "notes", NOTES);
        MATCHER.addURI(AUTHORITY, "verses", VERSES);
    }

    private BibleDatabase database;

    @Override
    public boolean onCreate() {
        database = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Opening is cheap once the database exists; the first query creates it.
        database.open();
        String lastOldBook = getContext().getString(R.string.last_nt_book);
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case ALL_BOOKS:
                cursor = database.query("SELECT _id, nombre FROM books ORDER BY _id");
                break;
            case OLD_BOOKS:
                cursor = database.query("SELECT _id, nombre FROM books WHERE _id <= ? ORDER BY _id", lastOldBook);
                break;
            case NEW_BOOKS:
                cursor = database.query("SELECT _id, nombre FROM books WHERE _id > ? ORDER BY _id", lastOldBook);
                break;
            case FAVORITES:
                cursor = database.query(LIST_COLUMNS + " FROM favorites f JOIN verses v ON v._id = f._id"
                        + " ORDER BY v.libro, v.capitulo, v.numero");
                break;
            case HIGHLIGHTED:
                cursor = database.query(LIST_COLUMNS + " FROM verses v WHERE v.mark != '0'"
                        + " ORDER BY v.libro, v.capitulo, v.numero");
                break;
            case NOTES:
                cursor = database.query(LIST_COLUMNS + ", v.bis, n.notas, n.date FROM notes n"
                        + " JOIN verses v ON v._id = n._id ORDER BY v.libro, v.capitulo, v.numero");
                break;
            case VERSES:
                cursor = database.getVerses(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // BibleDatabase.saveNote notifies NOTES_URI and CONTENT_URI, so those loaders reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
