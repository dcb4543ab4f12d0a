package com.philips.airstudioplus.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Window;
import com.philips.airstack.ALog;
import com.philips.airstudioplus.AirFragmentActivity;
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;
import com.philips.airstudioplus.ews.WifiSetupActivity;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Shows the introduction slides to the user.
 * 
 * @see {@link AirFragmentActivity}
 * 
 */
public class IntroActivity extends AirFragmentActivity
{
    // Singleton instance of an intro activity
    private static IntroActivity _instance = null;

    /**
     * Preference key holding how many times the intro has been shown. It lives in the
     * "com.philips.airstudio" file, which IntroNewOrExistingActivity also uses under its own key.
     */
    private static final String SHOW_INTRO_SCREENS = "com.philips.airstudio.showIntro";
    /**
     * The intro is shown while the stored count is below this. Stored 2 shows it; stored 3 does
     * not.
     */
    private static final int NUM_TIMES_SHOW_INTRO = 3;

    /**
     * Cached across all instances and static calls. Whichever context first calls one of the
     * methods below opens the file.
     */
    private static SharedPreferences mPreferences = null;

    /**
     * Retrieves the singleton instance of the intro activity
     * 
     * @return the singleton instance of the intro activity
     */
    public static IntroActivity instance()
    {
        // _instance is only assigned in onCreate, and cleared in onDestroy. Until then, and after,
        // this returns an object built with new, not one started by the system.
        if (null == _instance)
        {
            _instance = new IntroActivity();
        }

        return _instance;
    }

    /** The tab view pager's object reference. */
    private ViewPager mViewPager = null;

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before content is set, so these calls come ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // adds the animation.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        // Kept so IntroNewOrExistingActivity can finish this activity through instance().
        _instance = this;
        setContentView(R.layout.activity_intro);

        // Each showing of the intro counts, so runIntroduction stops offering it after
        // NUM_TIMES_SHOW_INTRO. A re-creation of the same showing (savedInstanceState set) does not.
        if (savedInstanceState == null)
        {
            incrementNumTimesDisplayedIntro();
        }
        
        mViewPager = (ViewPager) findViewById(R.id.fragment_viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.fragment_viewpager_indicator);
        // The adapter is attached first because the indicator takes its page count from the
        // pager's adapter.
        indicator.setViewPager(mViewPager);

        // Override a scroll listener so we can detect when the user tries to overscroll. This will
        // allow the user to scroll past the 3rd fragment to the next activity
        mViewPager.setOnTouchListener(new OverScrollListener(mViewPager));

        Button skipBtn = (Button)findViewById(R.id.btn_intro_skipintro);
        skipBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The user skipped the intro, so don't show it again
                if( IntroNewOrExistingActivity.runIntroNewOrExisting( IntroActivity.this ) )
                {
                    // This activity is not finished here. IntroNewOrExistingActivity finishes it
                    // through instance(), or returns to it on back.
                    setDontShowIntroAgain();

                    startIntroNewOrExistingActivity();
                }
                else
                {
                    setDontShowIntroAgain();

                    finishAndStartMainActivity();
                }
            }
        });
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
        // A destroyed intro is no longer held by instance(); a newer one may already be.
        if (_instance == this)
        {
            _instance = null;
        }
    }

    /**
     * Starts the IntroNewOrExistingActivity.
     */
    public void startIntroNewOrExistingActivity()
    {
        Intent introIntent = new Intent( this, IntroNewOrExistingActivity.class );
        // With CLEAR_TOP | SINGLE_TOP, an instance already in the task is reused and anything
        // above it is cleared, instead of stacking a new copy.
        introIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(introIntent);
    }

    /**
     * Launches the main activity and finishes this activity.
     */
    public void finishAndStartMainActivity()
    {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(mainIntent);

        // Finished so that back from MainActivity does not return to the intro.
        finish();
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
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public synchronized void onBackPressed()
    {
        ALog.d( "Activitie", "Stopping IntroAcitivy & shutting down stack" );
        // Back on the intro calls MainActivity.shutdown with this activity before the default
        // handling finishes it.
        MainActivity.shutdown( this );
        super.onBackPressed();
    }

    /**
     * Determines if we should run the introduction or not.
     * 
     * @param context the context to retrieve the preferences.
     * @return true if we should run the introduction, false otherwise
     */
    public static boolean runIntroduction( Context context )
    {
        // A null context returns false, so the intro is skipped.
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
                prevIntros = mPreferences.getInt( SHOW_INTRO_SCREENS, 0 );
            }
            // The skip value 0xFFFF is far above NUM_TIMES_SHOW_INTRO, so it also yields false.
            if( prevIntros < NUM_TIMES_SHOW_INTRO )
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
    public int getNumIntrosShown()
    {
        int prevIntros = 0;

        if( mPreferences == null )
        {
            mPreferences = getSharedPreferences( "com.philips.airstudio",
                    Context.MODE_PRIVATE );
        }
        if( mPreferences != null )
        {
            prevIntros = mPreferences.getInt( SHOW_INTRO_SCREENS, 0 );
        }
        return prevIntros;
    }

    /**
     * Sets the internal number of times the intro has been shown.
     */
    public void setDontShowIntroAgain()
    {
        // 0xFFFF (65535) stays above NUM_TIMES_SHOW_INTRO even after later increments.
        setNumTimesDisplayedIntro( 0xFFFF );
    }

    public void incrementNumTimesDisplayedIntro()
    {
        if( mPreferences == null )
        {
            mPreferences = getSharedPreferences( "com.philips.airstudio",
                    Context.MODE_PRIVATE );
        }
        if( mPreferences != null )
        {
            // Read and write are separate steps. commit() writes synchronously, so the new count
            // is on disk before this returns.
            int intros = mPreferences.getInt( SHOW_INTRO_SCREENS, 0 );

            // Save out the number of times we've shown the intro
            mPreferences.edit().putInt( SHOW_INTRO_SCREENS, intros + 1 ).commit();
        }
    }

    /**
     * Stores the number of times the intro has been shown in the prefs.
     * 
     * @param num the number of intros shown
     */
    private void setNumTimesDisplayedIntro( final int num )
    {
        if( mPreferences == null )
        {
            mPreferences = getSharedPreferences( "com.philips.airstudio",
                    Context.MODE_PRIVATE );
        }
        // Overwrites the count outright rather than adding to it.
        if( mPreferences != null )
        {
            // Save out the number of times we've shown the intro
            mPreferences.edit().putInt( SHOW_INTRO_SCREENS, num ).commit();
        }
    }

    /**
     * ViewPager adapter for selecting the current view for the intro slides.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Constructor.
         * 
         * @param fm the instance of the FragmentManager.
         */
        public ViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(int position)
        {
            // Positions 0 to 2 match getCount(). Any other position returns null.
            SherlockFragment fragment = null;
            switch (position)
            {
            case 0:
                fragment = Intro1Fragment.newInstance();
                break;

            case 1:
                fragment = Intro2Fragment.newInstance();
            	break;
                
            case 2:
                fragment = Intro3Fragment.newInstance();
            	break;

            default:
                fragment = null;
                break;
            }

            return fragment;
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount()
        {
            // Must match the cases in getItem. OverScrollListener treats getCount() - 1 as the
            // last page.
            return 3;
        }
    }
    
    /**
     * The method touch listener to determine when a user has tried to overscroll either
     * the earlier fragment or the last fragment.
     */
    private class OverScrollListener implements View.OnTouchListener
    {
        /**
         * X of the latest ACTION_DOWN. eventHandled limits each gesture to one overscroll action
         * until the next DOWN resets it.
         */
        private float mXStartPos;
        private ViewPager overscrollViewPager;
        private boolean eventHandled = false;
        
        public OverScrollListener(ViewPager viewPager)
        {
            overscrollViewPager = viewPager;
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent ev)
        {
            boolean handled = false;

            final float xPos = ev.getX();

            switch (ev.getAction())
            {
            case MotionEvent.ACTION_DOWN:
            {
                mXStartPos = xPos;
                eventHandled = false;
                // Only DOWN reports the event as handled. MOVE and other actions return false and
                // reach the pager's own touch handling.
                handled = true;
                break;
            }

            case MotionEvent.ACTION_MOVE:

                // Later MOVEs in the same gesture are ignored once an overscroll has fired.
                if (eventHandled)
                {
                    // only handle one event at a time within view pager
                    break;
                }

                final PagerAdapter fragmentPagerAdapter = overscrollViewPager.getAdapter();
                if (fragmentPagerAdapter == null)
                {
                    // invalid
                    break;
                }

                // Any change in X counts, with no minimum distance. For example, DOWN at 300 and
                // MOVE at 299 on page 2 of 3 fires onOverScrollRight.
                if (mXStartPos < xPos && overscrollViewPager.getCurrentItem() == 0)
                {
                    // scrolling right toward the left-hand page - we are at the leftmost page
                    onOverScrollLeft();
                    eventHandled = true;
                }
                else if (mXStartPos > xPos
                        && overscrollViewPager.getCurrentItem() == fragmentPagerAdapter
                                .getCount() - 1)
                {
                    // scrolling left toward the right-hand page - we are at the rightmost page
                    onOverScrollRight();
                    eventHandled = true;
                }

                break;

            default:
            }

            return handled;
        }

        private void onOverScrollLeft()
        {
            // We're already the first, so we can't overscroll left.
        }

        /**
         * Unlike the skip button, this neither consults runIntroNewOrExisting nor changes either
         * stored count.
         */
        private void onOverScrollRight()
        {
            // We're at the last view page now and the user wants to see the
            // next one. So launch the next activity
            startIntroNewOrExistingActivity();
        }
    }
}
