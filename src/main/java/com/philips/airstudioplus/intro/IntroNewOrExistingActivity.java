package com.philips.airstudioplus.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Window;
import com.philips.airstack.ALog;
import com.philips.airstudioplus.AirFragmentActivity;
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;
import com.philips.airstudioplus.ews.WifiSetupActivity;

/**
 * Activity to ask the user if they're adding a new or existing speaker to the system.
 * 
 * @see {@link AirFragmentActivity}
 * 
 */
public class IntroNewOrExistingActivity extends AirFragmentActivity
{
    // Singleton instance of an intro activity
    private static IntroNewOrExistingActivity _instance = null;

    // container for fragments
    private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;

    /**
     * Separate key in the same "com.philips.airstudio" file as IntroActivity's intro count.
     */
    private static final String SHOW_INTRO_NEWOREXISTING = "com.philips.airstudio.showIntroNewOrExisting";
    /**
     * Shown until one choice is recorded. Stored 0 gives true and stored 1 gives false.
     */
    private static final int NUM_TIMES_SHOW_INTRO_NEWOREXISTING = 1;

    /**
     * A separate cache from IntroActivity's, opened on the same preference file.
     */
    private static SharedPreferences mPreferences = null;

    /**
     * Retrieves the singleton instance of the intro activity
     * 
     * @return the singleton instance of the intro activity
     */
    public static IntroNewOrExistingActivity instance()
    {
        // _instance is only assigned in onCreate. Until then this returns an object built with
        // new, not one started by the system.
        if (null == _instance)
        {
            _instance = new IntroNewOrExistingActivity();
        }

        return _instance;
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // adds the animation.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        _instance = this;
        setContentView(R.layout.activity_introneworexisting);

        // Added without the back stack, so back goes straight to onBackPressed below.
        showIntroNewOrExistingLayout();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void showIntroNewOrExistingLayout()
    {
        ALog.d( "Activitie", "showIntroNewOrExistingLayout called" );
        IntroNewOrExistingFragment introFragment = IntroNewOrExistingFragment.newInstance();
        showFragment(introFragment, false);
    }

    /**
     * Returns the commit id, or -1 if there is no manager or transaction, or if commit throws.
     * Committing after the state has been saved throws IllegalStateException. That is caught here,
     * and the fragment is then not shown.
     */
    private synchronized int showFragment(Fragment fragment, boolean addToBackStack)
    {
        int retval = -1;

        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null)
        {
            FragmentTransaction fragTrans = fragMan.beginTransaction();
            if (fragTrans != null)
            {
                fragTrans.replace(FRAGMENT_CONTAINER_ID, fragment);
                if (addToBackStack)
                {
                    // Pushed unnamed, so it can only be popped by position, not by name.
                    fragTrans.addToBackStack(null);
                    // Log
                    ALog.d("Activitie", "Added fragment to back stack: " + String.valueOf(fragment.getClass()));
                }

                // trap but ignore illegal state when swapping fragments in backgrounded activity
                try
                {
                    retval = fragTrans.commit();
                    // Log
                    ALog.d("Activitie", "Added new fragment: " + String.valueOf(fragment.getClass()));
                }
                catch (Exception e)
                {
                    ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
                }
            }
        }

        return retval;
    }

    /**
     * Launches the main activity and finishes this activity.
     */
    public void finishAndStartMainActivity()
    {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(mainIntent);

        finish();

        try
        {
            // Closes the IntroActivity left below this one. Any exception from it is ignored so
            // the navigation above still stands.
            IntroActivity.instance().finish();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Launches the WifiSetup activity and finishes this activity.
     */
    public void finishAndStartWifiSetupActivity()
    {
        Intent ewsIntent = new Intent(this, WifiSetupActivity.class);
        ewsIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(ewsIntent);

        finish();

        try
        {
            // Closes the IntroActivity left below this one. Any exception from it is ignored so
            // the navigation above still stands.
            IntroActivity.instance().finish();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Launches the intro activity and finishes this activity.
     */
    public void finishAndStartIntroActivity()
    {
        Intent introIntent = new Intent(this, IntroActivity.class);
        // If IntroActivity is still below this one, CLEAR_TOP | SINGLE_TOP returns to that
        // instance rather than creating a new one.
        introIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(introIntent);

        finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public synchronized void onBackPressed()
    {
        // Back skips default handling. Since no count is written, this screen is offered again
        // next time.
        finishAndStartIntroActivity();
    }

    /**
     * Determines if we should run the introduction or not.
     * 
     * @param context the context to retrieve the preferences.
     * @return true if we should run the introduction, false otherwise
     */
    public static boolean runIntroNewOrExisting(Context context)
    {
        // A null context returns false, so this screen is skipped.
        boolean showIntro = false;

        if( context != null )
        {
            int prevIntros = 0;

            if( mPreferences == null )
            {
                mPreferences = context.getSharedPreferences( "com.philips.airstudio",
                        Context.MODE_PRIVATE );
            }
            if( mPreferences != null )
            {
                prevIntros = mPreferences.getInt( SHOW_INTRO_NEWOREXISTING, 0 );
            }
            if( prevIntros < NUM_TIMES_SHOW_INTRO_NEWOREXISTING )
            {
                showIntro = true;
            }
        }

        return showIntro;
    }

    /**
     * Retrieves the number of times that the intro has been shown.
     * 
     * @return the number of times that the intro has been shown.
     */
    public int getNumIntrosNewOrExistingShown()
    {
        int prevIntros = 0;

        if( mPreferences == null )
        {
            mPreferences = getSharedPreferences( "com.philips.airstudio",
                    Context.MODE_PRIVATE );
        }
        if( mPreferences != null )
        {
            prevIntros = mPreferences.getInt( SHOW_INTRO_NEWOREXISTING, 0 );
        }
        return prevIntros;
    }

    public void incrementNumTimesDisplayedIntroNewOrExisting()
    {
        if( mPreferences == null )
        {
            mPreferences = getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
        }
        if( mPreferences != null )
        {
            // Each choice adds one, so after a single button press runIntroNewOrExisting returns
            // false.
            int intros = mPreferences.getInt( SHOW_INTRO_NEWOREXISTING, 0 );

            // Save out the number of times we've shown the intro
            mPreferences.edit().putInt( SHOW_INTRO_NEWOREXISTING, intros + 1 ).commit();
        }
    }
}
