/*
 * Sends the user to HomeActivity either at once, when the stored preference says so, or after
 * paging through the slides. The pager builds each slide on demand. A page-change listener keeps
 * the button label in step with the current page. The button advances one page, or opens home from
 * the last page. Both exits tag the intent with where they came from.
 */
package daily.bible;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Launcher. Pages the six permission slides and then opens the home screen. Once the user has
 * chosen never to be asked again, the home screen opens at once.
 */
public class IntroActivity extends BaseActivity {

    private static final int SLIDE_COUNT = 6;

    private ViewPager pager;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return is needed, because otherwise the layout and pager would still be set up on an
        // activity that is already finishing.
        if (AppHelper.INSTANCE.getPreferences(this).getBoolean("neverPermissions", false)) {
            openHome("Splash");
            return;
        }

        setContentView(R.layout.activity_intro);
        pager = findViewById(R.id.introPager);
        nextButton = findViewById(R.id.introNext);

        // This behaviour still calls setMenuVisibility(true) on the slide that becomes current,
        // which is where PermissionSlideFragment runs its pending action.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return PermissionSlideFragment.newInstance(position, SLIDE_COUNT);
            }

            @Override
            public int getCount() {
                return SLIDE_COUNT;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton(position);
            }
        });
        // The listener fires only on page changes, so the label for the starting page (0 on a
        // fresh launch) is set here.
        updateButton(pager.getCurrentItem());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = pager.getCurrentItem() + 1;
                // On the last slide, next is 6, which fails this test, so the button opens home
                // instead.
                if (next < SLIDE_COUNT) {
                    pager.setCurrentItem(next);
                } else {
                    openHome("IntroActivity");
                }
            }
        });
    }

    private void updateButton(int position) {
        nextButton.setText(position == SLIDE_COUNT - 1 ? R.string.intro_done : R.string.next);
    }

    private void openHome(String ref) {
        Intent intent = new Intent(this, HomeActivity.class);
        // The extra is "Splash" when the slides are skipped and "IntroActivity" when they are
        // completed.
        intent.putExtra("Ref", ref);
        startActivity(intent);
        // Finishing removes this screen, so pressing back from home does not return to the slides.
        finish();
    }
}
