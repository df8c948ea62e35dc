package daily.bible;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

/**
 * Edits the user's note of one verse in a dialog. The screens build it in field initialisers,
 * before onCreate, so the constructor only keeps the activity.
 */
public class NoteEditor {

    private final Activity activity;

    public NoteEditor(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the dialog prefilled with the stored note. Save stores the text (empty text deletes
     * the note) and reloads the screen's list with loader 112, because the callers reload before
     * the user has saved.
     */
    public void show(final int verseId) {
        BibleDatabase database = new BibleDatabase(activity);
        database.open();
        final EditText input = new EditText(activity);
        input.setText(database.getNoteText(verseId));
        database.close();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.notes)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int which) {
                        BibleDatabase database = new BibleDatabase(activity);
                        database.open();
                        database.saveNote(verseId, input.getText().toString());
                        database.close();

                        if (activity instanceof LoaderManager.LoaderCallbacks) {
                            LoaderManager.getInstance((AppCompatActivity) activity).restartLoader(112, null,
                                    (LoaderManager.LoaderCallbacks<Cursor>) activity);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
