/*
 * Binds RingtoneSelect's loading progress bar, ringtone list and ad view to mProgress, mRingList
 * and mAdView by id, searching under the decor view unless a root is passed. Every lookup is
 * required, so a missing view or a view of another type throws. unbind clears all three fields.
 */
package com.obdanex.mp3cutter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.obdanex.mp3cutter.R;

public class RingtoneSelect_ViewBinding implements Unbinder {
    private RingtoneSelect target;

    @UiThread
    public RingtoneSelect_ViewBinding(RingtoneSelect target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RingtoneSelect_ViewBinding(RingtoneSelect target, View source) {
        this.target = target;

        target.mProgress = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'mProgress'", ProgressBar.class);
        target.mRingList = Utils.findRequiredViewAsType(source, R.id.lv_ringtone, "field 'mRingList'", ListView.class);
        target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RingtoneSelect target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is dropped before the fields are cleared, so a second unbind fails the null
        // check above and throws.
        this.target = null;

        target.mProgress = null;
        target.mRingList = null;
        target.mAdView = null;
    }
}
