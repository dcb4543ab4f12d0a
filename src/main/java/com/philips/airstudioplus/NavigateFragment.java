/*
 * Shows the Home and Now Playing navigation buttons and routes their clicks to the host
 * MainActivity. newInstance stores a screen type code in the arguments. onCreateView reads that
 * code back through getType and hands it to formatFragment, which disables and highlights the Now
 * Playing button on the screens where it applies.
 */
package com.philips.airstudioplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.philips.airstack.ALog;

public class NavigateFragment extends SherlockFragment {
    /**
     * Argument key for the screen type code, set by newInstance and read by getType.
     */
    private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";

    /**
     * Screen type codes. formatFragment acts on TYPE_DMRPLAYER, TYPE_EQUALIZER and TYPE_DMRQUEUE,
     * and clickedNowPlay acts on TYPE_DMRQUEUE.
     */
    public static final int TYPE_HOME = 0;
    public static final int TYPE_DMRWEBVIEW = 1;
    public static final int TYPE_DMRPLAYER = 2;
    public static final int TYPE_DMRQUEUE = 3;
    public static final int TYPE_EQUALIZER = 4;
    public static final int TYPE_BROWSE = 5;
    
    private ImageButton mHomeButton;
    private ImageButton mNowPlayButton;
    
    /**
     * True on tablets, read from the is_tablet boolean resource in onCreateView; it stays false if
     * that lookup throws.
     */
    private boolean tabletMode = false;

    public static NavigateFragment newInstance(int typeCode) {
	NavigateFragment f = new NavigateFragment();

	// Supply type input as an argument.
	Bundle args = new Bundle();
	args.putInt(FRAGMENT_TYPE_KEY, typeCode);
	f.setArguments(args);

	return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.fragment_navigate, container, false);

	mHomeButton = (ImageButton) v.findViewById(R.id.btn_navigation_home);
	mHomeButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		clickedHome();
	    }
	});

	mNowPlayButton = (ImageButton) v
		.findViewById(R.id.btn_navigation_nowplay);
	mNowPlayButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		clickedNowPlay();
	    }
	});

	try {
		// Must be read before formatFragment below, which uses it for the equalizer and queue
		// types.
		this.tabletMode = getResources().getBoolean(R.bool.is_tablet);
	} catch (Exception ignore) {
	}
	
	// initialise the fragment with values based on the fragment type
	int fragType = getType();
	formatFragment(fragType);

	return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public void onPause() {
	super.onPause();
    }
    
    @Override
    public void onDestroy() {
	super.onDestroy();
    }
    
    /**
     * Returns true only when the fragment is attached and the home layout was requested; otherwise
     * it returns false.
     */
    public boolean clickedHome() {
	boolean ok = false;

	ALog.d("Navigate", "Clicked Navigate Home");

	MainActivity activity = (MainActivity) getActivity();
	if (activity != null) {
	    activity.showHomeLayout(false);
	    ok = true;
	}

	return ok;
    }

    public boolean clickedNowPlay() {
	boolean ok = false;

	ALog.d("Navigate", "Clicked Navigate NowPlaying");

	MainActivity activity = (MainActivity) getActivity();
	if (activity != null) {
	    ok = true;

	    // On the queue screen the button acts like Back; on any other type it opens the
	    // now-playing layout.
	    if(getType() == NavigateFragment.TYPE_DMRQUEUE)
		// behave as back pressed, if we're on NowPlay fragment already
		activity.onBackPressed();
	    else
		activity.showNowPlayingLayout();
	}

	return ok;
    }

    private int getType() {
	// A missing key reads as 0, which is TYPE_HOME. Negative codes are also mapped to TYPE_HOME,
	// while codes above 5 pass through unchanged.
	int type = getArguments().getInt(FRAGMENT_TYPE_KEY);
	if (type < 0)
	    type = NavigateFragment.TYPE_HOME;

	return type;
    }

    // -----------------------
    // 		helpers
    // -----------------------
    
    // initialise the fragment
    // depending whether it's used in home, dmrwebview or dmrplayer as type
    private void formatFragment(int type) {
	// On the player screen the Now Playing button is always disabled and shown selected. On the
	// equalizer and queue screens this happens only on tablets, and other types leave the button
	// enabled.
	switch (type) {
	case NavigateFragment.TYPE_DMRPLAYER:
	    mNowPlayButton.setEnabled(false);
	    mNowPlayButton.setSelected(true);
	    break;
	case NavigateFragment.TYPE_EQUALIZER:
		disableNPButtonOnTablets();
		break;
	case NavigateFragment.TYPE_DMRQUEUE:
	    disableNPButtonOnTablets();
	    break;
	case NavigateFragment.TYPE_DMRWEBVIEW:
	case NavigateFragment.TYPE_HOME:	    
	case NavigateFragment.TYPE_BROWSE:
	default:
	    break;
	}
    }

    private void disableNPButtonOnTablets() {
    	if(tabletMode) {
    		mNowPlayButton.setEnabled(false);
    		mNowPlayButton.setSelected(true);    		
    	}
    }
    
}
