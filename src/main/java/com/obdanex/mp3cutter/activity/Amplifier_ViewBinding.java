/*
 * Assigns the Amplifier activity's nine view fields from views found by id, and clears them again
 * on unbind. The one-argument constructor searches the activity window's decor view, while the
 * two-argument one takes any root view. unbind works only once, and after it the activity's view
 * fields are null.
 */
package com.obdanex.mp3cutter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.widget.CircleBar;
import com.obdanex.mp3cutter.widget.TypefaceTextView;

public class Amplifier_ViewBinding implements Unbinder {
    /**
     * Activity whose fields are bound; nulled by unbind to mark the binding as cleared.
     */
    private Amplifier target;

    @UiThread
    public Amplifier_ViewBinding(Amplifier target) {
        // Uses the window's decor view as the root for every lookup.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public Amplifier_ViewBinding(Amplifier target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type; the string names
        // the field in that error.
        target.mCircleBar = Utils.findRequiredViewAsType(source, R.id.circle_bar, "field 'mCircleBar'", CircleBar.class);
        target.mTxtGainValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'mTxtGainValue'", TypefaceTextView.class);
        target.mSilent = Utils.findRequiredViewAsType(source, R.id.bt_silent, "field 'mSilent'", Button.class);
        target.mNormal = Utils.findRequiredViewAsType(source, R.id.bt_normal, "field 'mNormal'", Button.class);
        target.mMax = Utils.findRequiredViewAsType(source, R.id.bt_max, "field 'mMax'", Button.class);
        target.mMode = Utils.findRequiredViewAsType(source, R.id.tv_mode, "field 'mMode'", TextView.class);
        target.mAmplify = Utils.findRequiredViewAsType(source, R.id.btn_amplify, "field 'mAmplify'", LinearLayout.class);
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgress'", ProgressBar.class);
        target.mPlay = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'mPlay'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        Amplifier target = this.target;
        // A second unbind throws here, because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to the views.
        target.mCircleBar = null;
        target.mTxtGainValue = null;
        target.mSilent = null;
        target.mNormal = null;
        target.mMax = null;
        target.mMode = null;
        target.mAmplify = null;
        target.mProgress = null;
        target.mPlay = null;
    }
}
