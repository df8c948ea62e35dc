package daily.bible;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Lists the chapters of a book and opens the one tapped in the chapter screen.
 */
public class ChapterPicker {

    private final Activity activity;

    public ChapterPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows chapters 1..count titled with the book name. A tap saves the chapter under
     * "last" + name and the book under "lastBook", as chapter navigation does, then opens it.
     */
    public void show(final Integer book, final Integer count, final String name) {
        String[] chapters = new String[count];
        for (int i = 0; i < count; i++) {
            chapters[i] = String.valueOf(i + 1);
        }

        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setItems(chapters, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int chap = which + 1;

                        SharedPreferences.Editor editor = AppHelper.INSTANCE.getPreferences(activity).edit();
                        editor.putString("last" + name, String.valueOf(chap));
                        editor.putInt("lastBook", book);
                        editor.apply();

                        Intent intent = new Intent(activity, ChapterActivity.class);
                        intent.putExtra("Book", (int) book);
                        intent.putExtra("Chap", chap);
                        intent.putExtra("ChapQuant", (int) count);
                        intent.putExtra("BookName", name);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
