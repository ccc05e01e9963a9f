package com.obdanex.mp3cutter.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.fmpegmediaconverter.util.Utils;

import java.io.File;

public class AppUtils {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows a dialog with the given message; a button is added only when its text id is > 0.
     */
    public static void showAlertDialog(Activity activity, @StringRes int msgId,
                                       @StringRes int positiveId, DialogInterface.OnClickListener okListener,
                                       @StringRes int negativeId, DialogInterface.OnClickListener cancelListener) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msgId);
        if (positiveId > 0) {
            builder.setPositiveButton(positiveId, okListener);
        }
        if (negativeId > 0) {
            builder.setNegativeButton(negativeId, cancelListener);
        }
        builder.show();
    }

    public static void hideSoftInput(View view, Context context) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKey(Activity activity) {
        hideSoftInput(activity.getCurrentFocus(), activity);
    }

    /**
     * @return the media store content uri of the audio file at path, or null when it is not there
     */
    public static Uri getRingtoneUri(Context context, String path) {
        Uri uri = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        return uri;
    }

    /**
     * Asks the media scanner to scan the file at path.
     */
    public static void notifySystem(Context context, String path) {
        Utils.notifySystem(context, path);
    }

    /**
     * @return an intent sharing the audio file, or null when the file does not exist
     */
    public static Intent getShareFileIntent(File file, Context context) {
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return intent;
    }

    /**
     * @return the title in the file's metadata, or else the file name without its extension
     */
    public static String retrieveMediaTitle(Context context, String path) {
        String title = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            // no metadata: the file name is used
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignored
            }
        }
        return TextUtils.isEmpty(title) ? FileUtils.getNameWithoutExtension(new File(path).getName()) : title;
    }

    /**
     * @return the time in text, written in pattern, in milliseconds
     */
    public static long getTimeFromPattern(String pattern, String text) {
        return Utils.getTimeFromPattern(pattern, text);
    }
}
