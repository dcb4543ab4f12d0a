/*
 * Exercises IntroActivity, its static runIntroduction check, and its hand-off to
 * IntroNewOrExistingActivity and MainActivity. Small helpers idle the main looper, read the class
 * name of the next started activity, and search a view tree for a TextView showing exact text.
 * State written by one method is read by the next: a_ uses up the intro's showings, b_ switches
 * the intro off and records a choice, and c_ starts AirService and checks that Back stops it.
 */
package com.philips.airstudioplus.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.philips.airstack.AirService;
import com.philips.airstack.TestStack;
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The intro's slides, its showing count, Skip, the swipe past the last slide and Back. The
 * intro keeps its preferences in a static field across the methods, so they run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started, so a missing start fails the assertEquals instead
        // of throwing.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Depth-first search that matches a TextView's whole text exactly.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_threeSlidesAndEachShowingCountsUntilTheIntroStops() {
        // The first check is true, and building the activity counts one showing. Two more builds
        // raise the count to 2 and then 3, after which runIntroduction returns false.
        assertTrue(IntroActivity.runIntroduction(app));
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.fragment_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int slide = 0; slide < 3; slide++) {
            pager.setCurrentItem(slide);
            idle();
            // Slide index 0, 1 or 2 picks intro1_text, intro2_text or intro3_text.
            int text = new int[] { R.string.intro1_text, R.string.intro2_text, R.string.intro3_text }[slide];
            assertTrue(shows(pager, a.getString(text)));
        }
        assertEquals(1, a.getNumIntrosShown());

        for (int shown = 2; shown <= 3; shown++) {
            assertTrue(IntroActivity.runIntroduction(app));
            a = Robolectric.buildActivity(IntroActivity.class).setup().get();
            assertEquals(shown, a.getNumIntrosShown());
        }
        assertFalse(IntroActivity.runIntroduction(app));
    }

    @Test
    public void b_swipePastTheLastSlideAndSkipLeadOn() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.fragment_viewpager);
        pager.setCurrentItem(2);
        idle();
        long t = SystemClock.uptimeMillis();
        // A 200 px leftward drag (x 300 to 100) on the last slide has no next slide to move to and
        // starts IntroNewOrExistingActivity instead.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertEquals(IntroNewOrExistingActivity.class.getName(), nextStarted(a));

        // Skip while the new-or-existing choice is still open: that screen follows, the intro is off.
        a.findViewById(R.id.btn_intro_skipintro).performClick();
        assertEquals(IntroNewOrExistingActivity.class.getName(), nextStarted(a));
        // Skip also switches the intro off for later checks.
        assertFalse(IntroActivity.runIntroduction(app));

        // Once a choice is made, Skip goes to the main screen.
        IntroNewOrExistingActivity choice = Robolectric.buildActivity(IntroNewOrExistingActivity.class).setup().get();
        // Choosing an existing speaker records the choice. After that, Skip on a new intro starts
        // MainActivity and finishes the intro.
        choice.findViewById(R.id.fragment_wifisetupexistingspeaker_bn).performClick();
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        again.findViewById(R.id.btn_intro_skipintro).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void c_backShutsTheAppDown() {
        TestStack.startAirService(app);

        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Waits until a stopped service is recorded and takes its intent as the result.
        Intent stopped = TestStack.await(() -> shadowOf(app).getNextStoppedService());
        assertEquals(AirService.class.getName(), stopped.getComponent().getClassName());
    }
}
