/*
 * Checks the help screen from two places. openHelp taps Help on the shared main activity and
 * builds AirHelpActivity from the captured intent. It reads the shown text, presses Up and asserts
 * that help finishes. The test compares the text with the home help string, then opens the player
 * and compares it with the player help string. main must be assigned before openHelp is called.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.philips.airstack.TestStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Menu Help opens the home help on the home screen and the player help on the player; Up returns. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private MainActivity main;

	/** Opens help from the main screen's menu and returns the text it shows; Up closes it. */
	private String openHelp() {
		shadowOf(main).clickMenuItem(R.id.settings_help);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity help = Robolectric.buildActivity(AirHelpActivity.class, intent).setup().get();
		ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
		// The text is found by position: the first child of the content view, then that child's
		// first child, which must be a TextView or the cast throws.
		String text = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
		return text;
	}

	@Test
	public void helpFromHomeAndFromPlayer() {
		TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.help_home_text), openHelp());

		main.setCurrentDMR(stack.speaker);
		// Now playing needs the current speaker set just above. The wait makes sure the player has
		// replaced home before help is opened again.
		shadowOf(main).clickMenuItem(R.id.now_playing);
		TestStack.await(() -> !main.homeFragmentOnTop());
		assertEquals(main.getString(R.string.help_player_text), openHelp());
	}
}
