package daily.bible;

import android.os.Bundle;

/**
 * Hosts SettingsFragment. Permission and activity results of the fragment's own requests reach it
 * through FragmentActivity, which routes them by the fragment's request index.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
