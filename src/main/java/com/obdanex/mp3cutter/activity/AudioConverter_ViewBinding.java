/*
 * Looks up each of the activity's seven annotated views by id under a root view and assigns it to
 * the matching field. findRequiredViewAsType fails if a view is missing or has the wrong type.
 * unbind clears them again.
 */
package com.obdanex.mp3cutter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obdanex.mp3cutter.R;

public class AudioConverter_ViewBinding implements Unbinder {
  private AudioConverter target;

  @UiThread
  public AudioConverter_ViewBinding(AudioConverter target) {
    // Uses the activity's decor view as the root, so the content view must already be set, as
    // onCreate does by calling setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AudioConverter_ViewBinding(AudioConverter target, View source) {
    this.target = target;

    target.mBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mBtnCancel'", Button.class);
    target.mBtnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'mBtnClose'", Button.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgress'", ProgressBar.class);
    target.mDialogTitle = Utils.findRequiredViewAsType(source, R.id.audio_converter_dialog_title, "field 'mDialogTitle'", TextView.class);
    target.mTxtProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mTxtProgress'", TextView.class);
    target.mProcessStatus = Utils.findRequiredViewAsType(source, R.id.tv_process_failed, "field 'mProcessStatus'", TextView.class);
    target.mProgressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioConverter target = this.target;
    // Clearing target first makes a second unbind throw instead of silently nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnCancel = null;
    target.mBtnClose = null;
    target.mProgress = null;
    target.mDialogTitle = null;
    target.mTxtProgress = null;
    target.mProcessStatus = null;
    target.mProgressContainer = null;
  }
}
