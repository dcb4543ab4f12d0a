package com.philips.airstudioplus.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.philips.airstudioplus.R;

/**
 * Lets the user choose between setting up a new speaker or using an existing one.
 * 
 * @see {@link SherlockFragment}
 * 
 */
public class IntroNewOrExistingFragment extends SherlockFragment
{
    // new speaker button
    private Button mNewSpeakerButton = null;

    // existing speaker button
    private Button mExistingSpeakerButton = null;

    /**
     * Retrieves the new instance of this fragment.
     * 
     * @return the new instance of this fragment.
     */
    public static IntroNewOrExistingFragment newInstance()
    {
        // A fresh fragment has no arguments, so an empty Bundle is always attached here, before
        // the fragment is added.
        IntroNewOrExistingFragment introFragment = new IntroNewOrExistingFragment();

        Bundle bundle = introFragment.getArguments();
        if (null == bundle)
        {
            bundle = new Bundle();
        }

        introFragment.setArguments( bundle );

        return introFragment;
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.fragment_wifisetupneworexisting, container, false);

        // Setup the buttons in this fragment
        mNewSpeakerButton = (Button) view.findViewById(R.id.fragment_wifisetupnewspeaker_bn);
        // Either button may be null if the layout lacks its id. onActivityCreated checks for that
        // before wiring listeners.
        mExistingSpeakerButton = (Button) view.findViewById(R.id.fragment_wifisetupexistingspeaker_bn);

        return view;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.app.SherlockFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Listeners are wired here because the view exists by now and getActivity() is attached.
        super.onActivityCreated(savedInstanceState);

        if( null != mNewSpeakerButton )
        {
            mNewSpeakerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // New speaker: go to the Wi-Fi setup
                    IntroNewOrExistingActivity activity = ( IntroNewOrExistingActivity ) getActivity();
                    // getActivity() is null once detached. The cast assumes
                    // IntroNewOrExistingActivity hosts this fragment.
                    if( null != activity )
                    {
                        // Recorded before leaving, so the new-or-existing screen is not offered
                        // again.
                        activity.incrementNumTimesDisplayedIntroNewOrExisting();
                        activity.finishAndStartWifiSetupActivity();
                    }
                }
            });
        }

        if( null != mExistingSpeakerButton )
        {
            mExistingSpeakerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Existing speaker: go to the main activity
                    IntroNewOrExistingActivity activity = ( IntroNewOrExistingActivity ) getActivity();
                    if( null != activity )
                    {
                        // Same count as the new-speaker path. Either choice ends the offer.
                        activity.incrementNumTimesDisplayedIntroNewOrExisting();
                        activity.finishAndStartMainActivity();
                    }
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
