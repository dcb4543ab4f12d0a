/*
 * Hosts the speaker's setup page and waits for it to report completion. onCreateView finds the
 * WebView. onActivityCreated then enables JavaScript, keeps navigation inside the view, registers
 * SetupInterface and loads the page, in that order, so the interface exists before the page runs.
 * When the page calls onSetupCompleted, the install ID is parsed and stored in the activity on the
 * UI thread, this fragment is destroyed and the completed layout is shown. Menu and title handling
 * match the Next-step screens.
 */
package com.philips.airstudioplus.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstack.ALog;
import com.philips.airstudioplus.R;

/**
 * Shows the speaker's own setup page (R.string.setup_page_url, on the install network), where the
 * user picks the home network. The page reports its outcome through the JavaScript interface
 * "AndroidSetupInterface"; its install ID is handed to the activity and the completed step follows.
 */
public class WifiSetupWebViewFragment extends AirSetupFragment {

    /** Name under which the page finds SetupInterface. */
    private static final String JS_INTERFACE_SETUP = "AndroidSetupInterface";

    /**
     * Null until onCreateView; if the layout lacks the view it stays null, and then no page is
     * loaded.
     */
    private WebView mWebView = null;
    private SherlockFragment mFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept so the Runnable below can name the fragment.
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetupwebview, container, false);
        mWebView = (WebView) view.findViewById(R.id.fragment_wifisetupwebview_wv);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mWebView != null) {
            // The page can call AndroidSetupInterface only while JavaScript is on.
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Links of the setup page stay in this view instead of opening a browser.
            mWebView.setWebViewClient(new WebViewClient());
            // Registered before loadUrl, so the first page load already sees the interface.
            mWebView.addJavascriptInterface(new SetupInterface(), JS_INTERFACE_SETUP);

            String url = getString(R.string.setup_page_url);
            ALog.d("WIFISetup", "Loading setup page " + url);
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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

        // Requests the options menu again on every resume, as the Next-step screens do.
        setHasOptionsMenu(true);
    }

    /**
     * Called by the setup page once the speaker has taken the home network. The target SDK is below
     * 17, so the page reaches this public method without an annotation.
     */
    public class SetupInterface {

        /**
         * Runs on the page's thread, so the screen change is posted with runOnUiThread.
         * 
         * @param installID the speaker's install ID, a decimal number as the speaker later announces
         *            it in pns:X_installID.
         */
        public void onSetupCompleted(final String installID) {
            ALog.d("WIFISetup", "Setup page completed, install ID: " + installID);

            // Without an activity, the report is dropped.
            WifiSetupActivity parent = getParentActivity();

            if (parent != null) {
                parent.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Looked up again because the activity can be gone by the time the posted
                        // Runnable runs.
                        WifiSetupActivity activity = getParentActivity();

                        if (activity != null) {
                            // Parses a decimal ID, so "1234" gives 1234; a null, empty or
                            // non-numeric string makes parseInt throw NumberFormatException on the
                            // UI thread.
                            activity.setInstallID(Integer.parseInt(installID));
                            // Removes this fragment first, then shows the completed layout.
                            activity.destroyFragment(mFragment);
                            activity.showSetupCompletedLayout();
                        }
                    }
                });
            }
        }
    }
}
