/*
 * Base for setup steps that have only a Next button. A subclass passes its layout and button id to
 * the constructor, and onCreateView inflates the layout and finds the button. onActivityCreated
 * wires the button's click to the abstract next, passing the setup activity, and onResume sets the
 * Setup title. The setup menu offers help, and other items fall through to the superclass.
 */
package com.philips.airstudioplus.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstudioplus.R;

/**
 * A setup step with one Next button, the setup menu (help) and the setup title; Next calls next.
 */
public abstract class WifiSetupNextStepFragment extends AirSetupFragment {

    private final int mLayout;
    private final int mNextButtonId;
    /**
     * Null until onCreateView, and stays null if the layout has no view with mNextButtonId.
     */
    private Button mNextButton = null;

    protected WifiSetupNextStepFragment(int layout, int nextButtonId) {
        mLayout = layout;
        mNextButtonId = nextButtonId;
    }

    /**
     * Opens the step that Next leads to.
     */
    protected abstract void next(WifiSetupActivity parent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayout, container, false);
        mNextButton = (Button) view.findViewById(mNextButtonId);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the button, next cannot be reached from this screen.
        if (mNextButton != null) {

            mNextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    WifiSetupActivity parent = getParentActivity();

                    // When getParentActivity returns null, the click does nothing.
                    if (parent != null) {
                        next(parent);
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the Sherlock activity's menu inflater rather than the one passed in.
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {

        case R.id.info_help: {
            showHelp();
            success = true;
        }
        break;

        default: {
            success = super.onOptionsItemSelected(item);

        }

        }
        return success;
    }

    @Override
    public void onResume() {
        super.onResume();

        WifiSetupActivity parent = getParentActivity();

        if (parent != null) {

            ActionBar actionBar = parent.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(R.string.setup);
            }

        }

        // Asks for the options menu again each time the step resumes.
        setHasOptionsMenu(true);
    }
}
