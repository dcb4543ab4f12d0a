/*
 * Shows the final setup screen, whose Done button asks the parent WifiSetupActivity to finish and
 * start the main activity. It adds the setup menu, whose help item opens the parent's help layout.
 * On resume it sets the action bar title, and on pause it makes the action bar visible.
 */
package com.philips.airstudioplus.ews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstudioplus.R;

public class WifiSetupDoneFragment extends AirSetupFragment {
	/**
	 * Null until onCreateView runs. onActivityCreated attaches the click handler only if the
	 * layout holds the button.
	 */
	private Button mDoneButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
		
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetup_done, container, false);
		
		mDoneButton = (Button) view.findViewById(R.id.fragment_wifisetup_done_bn);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    if(mDoneButton != null) {
	    	mDoneButton.setOnClickListener(
	    		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				    	// Looked up at click time, so a click after the fragment is detached does
				    	// nothing.
				    	WifiSetupActivity a = getParentActivity();
				    	if(a != null) {
				    		a.finishAndStartMainActivity();
				    	}
					}
	    		}
	    	);
	    }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SherlockFragmentActivity sa = getSherlockActivity();
        sa.getSupportMenuInflater().inflate(R.menu.setup, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.info_help:      
	            showHelp();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected WifiSetupActivity getParentActivity() {
		Activity a = getActivity();
		if(a == null) {
			return null;
		}
		
		// Null for a detached fragment or a host other than WifiSetupActivity, so the click, help,
		// resume and pause code then skip their work.
		return (a instanceof WifiSetupActivity) ? (WifiSetupActivity) a : null;
	}
	
	@Override
	protected void showHelp() {
		if(getParentActivity() != null) {
			getParentActivity().showHelpLayout();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		WifiSetupActivity a = getParentActivity();
		if(a != null) {
	        ActionBar bar = a.getSupportActionBar();
	        if(bar != null) {
	        	bar.setTitle(R.string.setup);
	        } 
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
    	// Leaves the action bar visible whenever this screen pauses; nothing in this class hides
    	// it.
    	WifiSetupActivity a = getParentActivity();
    	if(a != null) {
    		ActionBar actionBar = a.getSupportActionBar();
    		if(actionBar != null) {
    			actionBar.show();
    		}
    	}
	}
	
    @Override
    public void onDestroy () {
    	super.onDestroy();
    }
}
