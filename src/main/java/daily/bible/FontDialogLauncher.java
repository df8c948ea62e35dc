package daily.bible;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Lets the user pick the verse text size of the chapter screen and reopens the chapter with it.
 */
public class FontDialogLauncher {

    // Sizes offered, in sp. The lists use fontSize for verses, +2 for headings and -4 for comments;
    // 0, the unset value, keeps the layout sizes.
    private static final int[] SIZES = {14, 16, 18, 20, 22, 24, 26, 28, 30};

    private final Activity activity;

    public FontDialogLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the sizes with the stored one checked. A tap stores "fontSize", starts the chapter
     * again with the same extras and finishes the current screen.
     */
    public void show(final Integer verse, final Integer book, final Integer chap, final Integer count,
                     final String name, final Integer daily) {
        final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(activity);
        int current = prefs.getInt("fontSize", 0);

        String[] labels = new String[SIZES.length];
        int checked = -1;
        for (int i = 0; i < SIZES.length; i++) {
            labels[i] = String.valueOf(SIZES[i]);
            if (SIZES[i] == current) {
                checked = i;
            }
        }

        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("fontSize", SIZES[which]).apply();
                        dialog.dismiss();

                        Intent intent = new Intent(activity, ChapterActivity.class);
                        intent.putExtra("Book", (int) book);
                        intent.putExtra("Chap", (int) chap);
                        intent.putExtra("Ver", (int) verse);
                        intent.putExtra("ChapQuant", (int) count);
                        intent.putExtra("BookName", name);
                        intent.putExtra("Daily", (int) daily);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
