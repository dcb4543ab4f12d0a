/*
 * Shows a help screen whose button opens a support FAQ page in an external app, with the device's
 * current language and country added to the page address. The button is found in onCreateView and
 * wired in onActivityCreated. onResume uses the inherited getParentActivity only to give the
 * action bar the help title.
 */
package com.philips.airstudioplus.ews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.philips.airstudioplus.R;

import java.util.Locale;

public class WifiSetupHelpFragment extends AirSetupFragment {

    private Button mHelpButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetuphelp, container, false);
        mHelpButton = (Button) view.findViewById(R.id.fragment_wifisetuphelp_bn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mHelpButton != null) {

            mHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The locale is read at click time, so a change made while the screen is open
                    // is used. getISO3Language gives a three-letter code and getCountry a
                    // two-letter one; for English in the United Kingdom the query ends in
                    // scy=GB&slg=eng.
                    String lg = Locale.getDefault().getISO3Language();
                    String cy = Locale.getDefault().getCountry();

                    String uriStr = new String("http://support.example/cgi-bin/cpindex.pl?ctn=AW3000/10&hlt=Link_FAQs&mid=Link_FAQs&scy="
                            + cy + "&slg=" + lg);

                    // ACTION_VIEW with a web URI lets the system pick an installed app that
                    // handles the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uriStr));
                    startActivity(intent);

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        WifiSetupActivity parent = getParentActivity();

        if (parent != null) {

            ActionBar actionBar = parent.getSupportActionBar();

            if (actionBar != null) {
                // The setup screens set their own title again when they resume, replacing this
                // one.
                actionBar.setTitle(R.string.info_help);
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
    }
}
