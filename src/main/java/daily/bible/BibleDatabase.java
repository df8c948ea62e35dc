package daily.bible;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's SQLite database. It is created on the first open by running assets/bible.sql, which
 * holds the schema and the data (tables books, verses, favorites, notes, headers, commentaries).
 * Verse ids are the verses' _id; the favourite, mark and note members take them.
 */
public class BibleDatabase {

    private static final String DATABASE_NAME = "bible.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SQL_FILE = "bible.sql";

    /**
     * Columns of the chapter cursors, the same as BibleProvider.CONTENT_URI.
     */
    private static final String VERSE_COLUMNS = "SELECT _id, numero, texto, mark, bis FROM verses ";

    private final Context context;
    private final OpenHelper helper;
    private SQLiteDatabase db;

    public BibleDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.helper = new OpenHelper(this.context);
    }

    /**
     * Must be called before any other member. Several instances (the screens and BibleProvider)
     * open the same file, so the first open, which creates the database, is done under one lock.
     */
    public void open() {
        synchronized (BibleDatabase.class) {
            db = helper.getWritableDatabase();
        }
    }

    public void close() {
        helper.close();
    }

    /**
     * A random verse as [verse number, book id, chapter, book name, text], or an empty list.
     */
    public ArrayList<String> getRandomVerse() {
        return getRow("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto FROM verses v"
                + " JOIN books b ON b._id = v.libro ORDER BY RANDOM() LIMIT 1");
    }

    /**
     * The verse of the day for AppHelper.getDailyVerse: the same day gives the same verse. The
     * list holds [verse number, book id, chapter, book name, text, verse id, chapter count], the
     * first five in the order of getRandomVerse; it is empty when there are no verses.
     */
    public ArrayList<String> getVerseOfDay(int dayOfYear) {
        return getRow("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto, v._id, b.capitulos"
                + " FROM verses v JOIN books b ON b._id = v.libro ORDER BY v._id"
                + " LIMIT 1 OFFSET ? % (SELECT COUNT(*) FROM verses)", String.valueOf(dayOfYear));
    }

    /**
     * Number of books; AppHelper.prepareActivity stores it as bookTotal.
     */
    public int getBookCount() {
        return Integer.parseInt(getString("SELECT COUNT(*) FROM books"));
    }

    /**
     * Chapters of a book, 0 for an unknown book.
     */
    public int getChapterCount(int bookId) {
        String count = getString("SELECT capitulos FROM books WHERE _id = ?", String.valueOf(bookId));
        return count == null ? 0 : Integer.parseInt(count);
    }

    public String getBookName(int bookId) {
        return getString("SELECT nombre FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    /**
     * The book number for the book id of a verse link "B:<linkId> <chap>:<verse>", which is the
     * book key (books.clave); 0 when no book has it.
     */
    public int getBookNumber(int linkId) {
        String number = getString("SELECT _id FROM books WHERE clave = ?", String.valueOf(linkId));
        return number == null ? 0 : Integer.parseInt(number);
    }

    /**
     * The key that headers, commentaries and notes are looked up by; null for an unknown book.
     */
    public Integer getBookKey(int bookId) {
        String key = getString("SELECT clave FROM books WHERE _id = ?", String.valueOf(bookId));
        return key == null ? null : Integer.valueOf(key);
    }

    /**
     * Section header shown above a verse, or null.
     */
    public String getHeader(int key, int chap, int verse) {
        return getString("SELECT texto FROM headers WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(key), String.valueOf(chap), String.valueOf(verse));
    }

    /**
     * Commentary (HTML, may hold verse links) shown under a verse, or null.
     */
    public String getCommentary(int key, int chap, int verse) {
        return getString("SELECT texto FROM commentaries WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(key), String.valueOf(chap), String.valueOf(verse));
    }

    /**
     * The user's note of a verse as "text|date", or null.
     */
    public String getNote(int key, int chap, int verse) {
        return getString("SELECT n.notas || '|' || n.date FROM notes n"
                + " JOIN verses v ON v._id = n._id JOIN books b ON b._id = v.libro"
                + " WHERE b.clave = ? AND v.capitulo = ? AND v.numero = ?",
                String.valueOf(key), String.valueOf(chap), String.valueOf(verse));
    }

    /**
     * The text of a verse's note, or null when it has none.
     */
    public String getNoteText(int verseId) {
        return getString("SELECT notas FROM notes WHERE _id = ?", String.valueOf(verseId));
    }

    /**
     * Stores the note of a verse with today's date; an empty text deletes it. The notes list and
     * the chapter are told through their provider URIs, so their loaders reload.
     */
    public void saveNote(int verseId, String text) {
        if (TextUtils.isEmpty(text)) {
            db.execSQL("DELETE FROM notes WHERE _id = ?", new Object[]{verseId});
        } else {
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
            db.execSQL("INSERT OR REPLACE INTO notes (_id, notas, date) VALUES (?, ?, ?)",
                    new Object[]{verseId, text, date});
        }
        context.getContentResolver().notifyChange(BibleProvider.NOTES_URI, null);
        context.getContentResolver().notifyChange(BibleProvider.CONTENT_URI, null);
    }

    /**
     * Verses of a chapter with the columns _id, numero, texto, mark, bis.
     */
    public Cursor getVerses(int book, int chap) {
        return db.rawQuery(VERSE_COLUMNS + "WHERE libro = ? AND capitulo = ? ORDER BY numero",
                new String[]{String.valueOf(book), String.valueOf(chap)});
    }

    /**
     * Verses of a chapter whose text contains the given text, same columns as getVerses.
     */
    public Cursor searchVerses(int book, int chap, String text) {
        return db.rawQuery(VERSE_COLUMNS + "WHERE libro = ? AND capitulo = ? AND texto LIKE ? ORDER BY numero",
                new String[]{String.valueOf(book), String.valueOf(chap), "%" + text + "%"});
    }

    public boolean isFavorite(String id) {
        return getString("SELECT _id FROM favorites WHERE _id = ?", id) != null;
    }

    /**
     * Adds the verse to the favourites, or removes it when it is one. Returns true when added.
     */
    public boolean toggleFavorite(String id) {
        if (isFavorite(id)) {
            db.execSQL("DELETE FROM favorites WHERE _id = ?", new Object[]{id});
            return false;
        }
        db.execSQL("INSERT INTO favorites (_id) VALUES (?)", new Object[]{id});
        return true;
    }

    /**
     * Stores the mark colour of a verse; 0 clears it. Returns true when the verse was found.
     */
    public boolean setMark(String id, int color) {
        ContentValues values = new ContentValues();
        values.put("mark", String.valueOf(color));
        return db.update("verses", values, "_id = ?", new String[]{id}) > 0;
    }

    /**
     * Runs a query on the open database; BibleProvider answers its URIs with it.
     */
    Cursor query(String sql, String... args) {
        return db.rawQuery(sql, args);
    }

    /**
     * First column of the first row as a String, or null when there is no row.
     */
    private String getString(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        String value = null;
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    /**
     * All columns of the first row as Strings, or an empty list when there is no row.
     */
    private ArrayList<String> getRow(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        ArrayList<String> row = new ArrayList<>();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.add(cursor.getString(i));
            }
        }
        cursor.close();
        return row;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private final Context context;

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs assets/bible.sql. Lines starting with "--" are comments; every statement ends with
         * ";" at the end of a line, so a ";" inside the verse text does not split it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(SQL_FILE), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("--")) {
                        sql.append(line).append('\n');
                    }
                }
            } catch (IOException e) {
                throw new SQLException("Cannot read " + SQL_FILE, e);
            }
            for (String statement : sql.toString().split(";\n")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
