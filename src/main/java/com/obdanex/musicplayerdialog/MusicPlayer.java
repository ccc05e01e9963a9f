/*
 * Opens an audio file in a MediaPlayer and, if that works, shows an alert dialog whose only view
 * is an image that toggles playback, then starts playing right after the dialog is shown. Three
 * listeners share the one player: a tap on the image pauses or resumes it and swaps the icon,
 * completion sets the play icon, and dismissing the dialog releases the player, so nothing may use
 * it after dismissal.
 */
package com.obdanex.musicplayerdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.obdanex.mp3cutter.R;

import java.io.File;

/**
 * A small dialog that plays an audio file, with a play/pause control.
 */
public class MusicPlayer {

    /**
     * Shows the dialog and starts playing; shows nothing when the file can't be opened.
     */
    public static void play(Context context, String path) {
        File file = new File(path);
        // MediaPlayer.create returns null when it can't prepare the source, and a missing file
        // also gives null, so the single check below covers both cases.
        final MediaPlayer player = file.exists() ? MediaPlayer.create(context, Uri.fromFile(file)) : null;
        if (player == null) {
            return;
        }
        final ImageView control = new ImageView(context);
        // 16 dp in pixels; for example, a density of 2.0 gives 32 px of padding on each side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        control.setPadding(padding, padding, padding, padding);
        // Starts on the pause icon because playback begins as soon as the dialog opens.
        control.setImageResource(R.drawable.ic_pause);
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                    control.setImageResource(R.drawable.ic_play);
                } else {
                    player.start();
                    control.setImageResource(R.drawable.ic_pause);
                }
            }
        });
        // After completion isPlaying is false, so the next tap takes the start branch, which plays
        // again from the beginning.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                control.setImageResource(R.drawable.ic_play);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(file.getName())
                .setMessage(R.string.play_pause)
                .setView(control)
                .setPositiveButton(R.string.ok, null)
                .create();
        // Releasing on dismiss ties the player's lifetime to the dialog's, and the OK button has
        // no listener of its own, so it only dismisses.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                player.release();
            }
        });
        dialog.show();
        player.start();
    }
}
