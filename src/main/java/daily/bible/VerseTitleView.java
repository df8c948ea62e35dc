package daily.bible;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the verse on the verse image screen (layout id verseTitle). VerseActivity sets
 * its size, text and click listener.
 */
public class VerseTitleView extends AppCompatTextView {

    public VerseTitleView(Context context) {
        super(context);
    }

    public VerseTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerseTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
