package daily.bible;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Waits for work that CursorLoader and Volley do on real background threads. */
final class Loaders {

    private Loaders() {
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many SQLite databases of the process are open now. */
    static long openDatabases() {
        ArrayList<SQLiteDatabase> all = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return all.stream().filter(SQLiteDatabase::isOpen).count();
    }
}
