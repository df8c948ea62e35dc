package daily.bible;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the verse on the verse image screen (layout id verseTitle). AnointingObtained sets
 * its size, text and click listener.
 */
public class CommandKingdom extends AppCompatTextView {

    public CommandKingdom(Context context) {
        super(context);
    }

    public CommandKingdom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommandKingdom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
