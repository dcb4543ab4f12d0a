/*
 * Entry screen that starts the media stack and, after a two-second splash, hands over to the intro
 * or to MainActivity. If the stack's service is already running, it hands over at once without
 * showing the splash. Back is ignored while the splash is up.
 */
package com.philips.airstudioplus;

import android.content.Intent;
import android.os.Bundle;

import com.philips.airstack.ALog;
import com.philips.airstack.AirController;
import com.philips.airstack.AirService;
import com.philips.airstudioplus.intro.IntroActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AirFragmentActivity {

    /**
     * Splash display time, in milliseconds, before goToNextActivity runs.
     */
    public static final long SPLASH_DURATION = 2000L;

    private Timer mTimer = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A running service means the stack was started earlier, so the splash is skipped and
        // passing true suppresses the intro.
        if (AirService.isServiceRunning()) {
            goToNextActivity(true);
        } else {
            setContentView(R.layout.activity_splashscreen);
            AirController.instance().start(getApplication());
            ALog.d("Debug", "Start called on Twonky stack");

            // Runs once, after SPLASH_DURATION, on the Timer's own background thread rather than
            // the main thread.
            TimerTask mainTask = new TimerTask() {

                public void run() {
                    goToNextActivity(false);
                }
            };
            mTimer = new Timer();
            mTimer.schedule(mainTask, SPLASH_DURATION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the Timer's thread, and a pending hand-over of a splash that was destroyed early.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    // ----------------------------------
    // Hardware key events
    // ----------------------------------

    public void onBackPressed() {
        // nothing to do here during splashactivity
        // override back button
    }

    // ---------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------

    private void goToNextActivity(boolean returningFromService) {

	// The intro is shown only when runIntroduction says so and this is not a return to an already
	// running service. Otherwise MainActivity opens, reusing an existing instance through the
	// flags, and the splash finishes either way.
	boolean showIntro = IntroActivity.runIntroduction(this);
	
        if(showIntro && !returningFromService) {
            Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
       } else {
	    Intent i = new Intent(this, MainActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();
	}
    }

}
