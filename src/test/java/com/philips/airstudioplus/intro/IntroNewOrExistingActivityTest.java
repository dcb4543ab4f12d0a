/*
 * Checks IntroNewOrExistingActivity's layout and where each answer leads. open builds a fresh
 * activity, presses Back for 0 or clicks the given button id, asserts that the activity finishes,
 * and returns the started activity's class name. The test calls open in order: Back leaves
 * runIntroNewOrExisting true, New makes it false, and Existing still leads to MainActivity.
 */
package com.philips.airstudioplus.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;
import com.philips.airstudioplus.ews.WifiSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The question shows below the action bar; New leads to the Wi-Fi setup, Existing to the main
 * screen, the choice is remembered, and Back returns to the intro.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroNewOrExistingActivityTest {

    private String open(int button) {
        IntroNewOrExistingActivity a = Robolectric.buildActivity(IntroNewOrExistingActivity.class).setup().get();
        // Android resource ids are nonzero, so 0 can mean Back.
        if (button == 0) {
            a.onBackPressed();
        } else {
            a.findViewById(button).performClick();
        }
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newAndExistingLeadOnAndAreRemembered_backReturnsToTheIntro() {
        Application app = RuntimeEnvironment.getApplication();
        IntroNewOrExistingActivity shown = Robolectric.buildActivity(IntroNewOrExistingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The question is the first child of the New button's parent. Its y position in the window
        // must be at least the action bar's height.
        View question = ((ViewGroup) shown.findViewById(R.id.fragment_wifisetupnewspeaker_bn).getParent()).getChildAt(0);
        int[] at = new int[2];
        question.getLocationInWindow(at);
        assertTrue(at[1] >= shown.getSupportActionBar().getHeight());

        assertEquals(IntroActivity.class.getName(), open(0));
        // Back makes no choice, so the question still runs.
        assertTrue(IntroNewOrExistingActivity.runIntroNewOrExisting(app));

        assertEquals(WifiSetupActivity.class.getName(), open(R.id.fragment_wifisetupnewspeaker_bn));
        assertFalse(IntroNewOrExistingActivity.runIntroNewOrExisting(app));

        assertEquals(MainActivity.class.getName(), open(R.id.fragment_wifisetupexistingspeaker_bn));
    }
}
