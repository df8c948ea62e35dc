package daily.bible;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Cursor adapter of the book grid and the verse lists. Each screen subclasses it to restyle the
 * rows in getView after the columns are bound.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {

    public VerseCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
