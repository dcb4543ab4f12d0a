/*
 * Help screen that picks its layout and title from an int extra at creation and closes itself from
 * the action bar's home button.
 */
package com.philips.airstudioplus;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstack.ALog;

/**
 * Help screen. The "WhichHelp" extra picks the text: 1 the player help, 2 the home help.
 * Up returns to the screen that opened it.
 */
public class AirHelpActivity extends AirFragmentActivity {

	public static final String WHICH_HELP = "WhichHelp";
	public static final int HELP_PLAYER = 1;
	public static final int HELP_HOME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra the home help is shown.
		int whichHelp = getIntent().getIntExtra(WHICH_HELP, HELP_HOME);
		ALog.d(ALog.TAG_ACTIVITY, "AirHelpActivity::onCreate() WhichHelp:" + whichHelp);

		// Any value other than HELP_PLAYER, not just HELP_HOME, shows the home help.
		if (whichHelp == HELP_PLAYER) {
			setContentView(R.layout.activity_help_player);
			setTitle(R.string.help_player_title);
		} else {
			setContentView(R.layout.activity_help_home);
			setTitle(R.string.help_home_title);
		}

		ActionBar ab = getSupportActionBar();
		// The action bar can be absent, for example under a theme without one, so the up arrow is
		// set only when there is a bar.
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish() returns to whatever activity lies below in the task, not to a fixed parent.
			finish();
			break;
		default:
			// Other items go to the superclass, whose answer is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
