/*
 * Lets the beam bar's WebView report a height chosen by its page rather than by its layout params.
 * Once a non-negative height is set, every measure pass keeps WebView's width and replaces only
 * the height.
 */
package com.pv.twonky.nativebeam;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of the beam bar. Once the bar's page has given it a height
 * (setInternalHeightInPixel), it measures itself at that height whatever its layout params say.
 */
public class BeamWebView extends WebView {

    /**
     * -1 means unset, and any negative value leaves the measurement entirely to WebView.
     */
    private int mInternalHeightInPixel = -1;

    public BeamWebView(Context context) {
        super(context);
    }

    /**
     * Nothing requests a layout here, so the new height takes effect only on the next measure
     * pass.
     */
    public void setInternalHeightInPixel(int heightInPixel) {
        mInternalHeightInPixel = heightInPixel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures the width first, and the override below then swaps only the
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mInternalHeightInPixel >= 0) {
            setMeasuredDimension(getMeasuredWidth(), mInternalHeightInPixel);
        }
    }
}
