package daily.bible;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's screens. The screens call no member of their own here, so it only
 * fixes the AppCompat base.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
