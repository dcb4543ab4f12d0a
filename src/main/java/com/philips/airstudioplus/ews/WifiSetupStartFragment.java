/*
 * Starts the setup flow. Once the activity is ready, a background thread records the phone's
 * current Wi-Fi SSID as the home network and then tries to join the speaker's setup access point.
 * A failed join is retried by a one-shot Timer about once a second. Past the retry limit the
 * fragment is removed and the failed-to-find screen is shown; a successful join removes it and
 * calls showStart2WifiSetupLayout. The joins run on the worker and timer threads, so screen
 * changes are posted with runOnUiThread, and onDestroy stops the scan and any pending retry.
 */
package com.philips.airstudioplus.ews;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstack.ALog;
import com.philips.airstack.CustomWifiManager;
import com.philips.airstack.WifiNetwork;
import com.philips.airstudioplus.R;

import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupStartFragment extends SherlockFragment {

    private Button mStartWifiSetupButton = null;
    /**
     * Incremented only by the retry task and never reset within this fragment instance.
     */
    private int mAccessPointRetryAttempts = 0; 
    /**
     * Created and started in onActivityCreated; each start makes one connection attempt and then
     * ends.
     */
    WifiManagerThread mWifiThread = null;
    private CustomWifiManager mCustomWifiManager = null;
    /**
     * Holds the Timer of the pending retry so that onDestroy can cancel it; every retry creates a
     * fresh one.
     */
    private Timer mTimer = null;
    /**
     * Lets the anonymous Runnables pass this fragment to destroyFragment, since inside them "this"
     * is the Runnable.
     */
    private SherlockFragment mFragment = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetupstart, container, false);
        mStartWifiSetupButton = (Button) view.findViewById(R.id.fragment_wifisetupstart_bn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mStartWifiSetupButton != null) {

            mStartWifiSetupButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Activity parent = getActivity();

                    // The click is ignored unless the host is a WifiSetupActivity.
                    if (parent != null && parent instanceof WifiSetupActivity) {
                        ((WifiSetupActivity) parent).showSetupWebViewLayout();

                    }
                }
            });
        }

        // Further retries after this thread's single attempt run on Timer threads, not on this
        // one.
        mWifiThread = new WifiManagerThread();
        mWifiThread.start();
        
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

    protected WifiSetupActivity getParentActivity() {
        Activity tempActivity = getActivity();
        WifiSetupActivity parent = null;

        if (tempActivity == null) {
            parent = null;
        } else if (tempActivity instanceof WifiSetupActivity) {
            parent = (WifiSetupActivity) tempActivity;
        } else {
            parent = null;
        }

        return parent;
    }

    protected void showHelp() {

        if (getParentActivity() != null) {
            getParentActivity().showHelpLayout();
        }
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

        setHasOptionsMenu(true);

    }

    /**
     * Called only from the worker thread and from Timer tasks, never on the UI thread. It returns
     * without doing anything when the fragment is detached, when the manager has not been created
     * yet, or when no Wi-Fi network is currently connected.
     */
    private void connectToSpeakerAccessPoint() {

        if (getActivity() != null && mCustomWifiManager != null) {
            
            WifiNetwork wifi = mCustomWifiManager.getConnectedWifiNetwork();
            
            if(wifi != null)
            {
                // Read before the join attempt below, so it is the SSID of the network the phone
                // was on before switching.
                String networkSSID = wifi.getSsid();
                
                WifiSetupActivity parent = (WifiSetupActivity) getActivity();
                if(parent != null && networkSSID != null) {
                    parent.setHomeNetworkSSID(networkSSID);
                }
                    
                ALog.d("WIFISetup","CustomWifiManager created...");
                
                // The SSID to join is fixed; a false result leads to a scheduled retry.
                boolean success = mCustomWifiManager.connectToWifiNetwork("Philips_Install");

                if (!success) {

                    TimerTask task = new TimerTask() {

                        public void run() {

                            // Each retry ends its own Timer, so its thread does not linger.
                            mTimer.cancel();
                            connectToSpeakerAccessPoint();
                            mAccessPointRetryAttempts++;

                        }
                    };

                    // Retries run one second apart. The task increments the counter only after its
                    // nested call returns, so retry n checks the value n-1. Retry 61 therefore
                    // sees 60 and gives up, about a minute after the first attempt.
                    if (mAccessPointRetryAttempts < 60) 
                    {
                        mTimer = new Timer();
                        mTimer.schedule(task, 1000);
                        ALog.d("WIFISetup","Retrying to connect to Philips_Install access point");
                    } 
                    else 
                    {
                        ALog.e("WIFISetup","Exceeded retry attempts.");
                        
                        // Fragment and layout changes must run on the UI thread, and at this point
                        // the code is running on a Timer or worker thread.
                        parent.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                    
                                // The host is looked up again when the Runnable runs, because the
                                // fragment may have been detached between posting and running.
                                WifiSetupActivity activity = getParentActivity();

                                if (activity != null) {
                                    activity.destroyFragment(mFragment);
                                    activity.showStartFailedToFindAPLayout();
                                }
                            }
                        });
                    }
                } 
                else 
                {
                    
                    if(parent != null)
                    {
                        // The result is only logged; the screen moves on whenever
                        // connectToWifiNetwork returned true.
                        boolean connected = CustomWifiManager.isWifiConnectedToANetwork(parent);
                        ALog.d("WIFISetup","connectToSpeakerAccessPoint::Philips_Install" + connected);

                    parent.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            WifiSetupActivity activity = getParentActivity();

                            if (activity != null) {
                                activity.destroyFragment(mFragment);
                                activity.showStart2WifiSetupLayout();
                            }
                        }
                    });

                    }
                }
                
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();       
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any scan the manager started, and a pending retry. The manager is null if the
        // worker thread never ran with an attached activity.
        if (mCustomWifiManager != null) {
            mCustomWifiManager.stopScan();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * An inner, non-static class, so it can call getActivity and assign mCustomWifiManager on the
     * enclosing fragment.
     */
    class WifiManagerThread extends Thread {

        public void run() {

            Activity parent = getActivity();
            if (parent != null) {
                // If the fragment is already detached when the thread runs, no manager is created
                // and no join is tried.
                final WifiManager wifiManager = (WifiManager) parent.getSystemService(Context.WIFI_SERVICE);
                ConnectivityManager connManager = (ConnectivityManager) parent.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                mCustomWifiManager = new CustomWifiManager(wifiManager, connManager, parent);
                
                connectToSpeakerAccessPoint();
            }
        }

    }
}
