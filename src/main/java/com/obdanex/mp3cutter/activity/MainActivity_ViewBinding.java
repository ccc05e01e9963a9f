/*
 * Binds the view with id nativeAdView to MainActivity's mAdView field, searching the window's
 * decor view unless a root view is passed. unbind clears the field and drops the activity. A
 * second call throws IllegalStateException.
 */
package com.obdanex.mp3cutter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.NativeExpressAdView;
import com.obdanex.mp3cutter.R;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.mAdView = Utils.findRequiredViewAsType(source, R.id.nativeAdView, "field 'mAdView'", NativeExpressAdView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAdView = null;
    }
}
