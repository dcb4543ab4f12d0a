/*
 * Supplies the third intro slide as a fragment. A host creates it with newInstance, and the
 * framework later asks onCreateView for its view, which is inflated from fragment_intro3.
 */
package com.philips.airstudioplus.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.philips.airstudioplus.R;

/**
 * Slide 3 of the three introduction slides that IntroActivity pages through.
 * 
 * @see {@link SherlockFragment}
 * 
 */
public class Intro3Fragment extends SherlockFragment
{
    /**
     * Retrieves the new instance of this fragment.
     * 
     * @return the new instance of this fragment.
     */
    public static Intro3Fragment newInstance()
    {
        // A plain constructor call with no arguments bundle, so nothing needs restoring when the
        // fragment is recreated.
        return new Intro3Fragment();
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
        // The view is not attached here: with false, the container serves only for layout params,
        // and the fragment manager does the adding.
        return inflater.inflate(R.layout.fragment_intro3, container, false);
    }
}
