/*
 * Stand-in for Google Mobile Ads' BaseAdView, the common part of AdView and NativeExpressAdView (an ad service is not rebuilt here).
 * A plain empty view: it shows no ad and calls nothing outside.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BaseAdView extends View {
    private AdRequest mRequest;

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        mRequest = request;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mRequest = null;
    }
}
