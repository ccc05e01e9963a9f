/*
 * Assigns Merger's list and merge-button fields from views found under a given root, by default
 * the window's decor view. It fails if either id is missing or has the wrong type. unbind nulls
 * both fields and drops the target, so a second call throws IllegalStateException.
 */
package com.obdanex.mp3cutter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obdanex.mp3cutter.R;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

public class Merger_ViewBinding implements Unbinder {
  private Merger target;

  @UiThread
  public Merger_ViewBinding(Merger target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Merger_ViewBinding(Merger target, View source) {
    this.target = target;

    target.mDList = Utils.findRequiredViewAsType(source, R.id.d_list, "field 'mDList'", DynamicListView.class);
    target.mMerge = Utils.findRequiredViewAsType(source, R.id.btn_merge, "field 'mMerge'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Merger target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDList = null;
    target.mMerge = null;
  }
}
