/*
 * Connects a RingtonesCursorAdapter.ViewHolder to its row layout. The constructor finds five child
 * views of source by id and assigns them to the holder's fields. findRequiredViewAsType fails when
 * a view is missing or has the wrong type, and the quoted field name appears in its error. unbind
 * sets those fields back to null and can run only once.
 */
package com.obdanex.mp3cutter.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obdanex.mp3cutter.R;

public class RingtonesCursorAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RingtonesCursorAdapter.ViewHolder target;

  @UiThread
  public RingtonesCursorAdapter$ViewHolder_ViewBinding(RingtonesCursorAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.ringtoneTypeIcon = Utils.findRequiredViewAsType(source, R.id.iv_type, "field 'ringtoneTypeIcon'", ImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'txtTitle'", TextView.class);
    target.txtArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'txtArtist'", TextView.class);
    target.txtAlbum = Utils.findRequiredViewAsType(source, R.id.album, "field 'txtAlbum'", TextView.class);
    target.options = Utils.findRequiredViewAsType(source, R.id.iv_options, "field 'options'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RingtonesCursorAdapter.ViewHolder target = this.target;
    // Clearing target before the fields makes a second unbind call throw instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ringtoneTypeIcon = null;
    target.txtTitle = null;
    target.txtArtist = null;
    target.txtAlbum = null;
    target.options = null;
  }
}
