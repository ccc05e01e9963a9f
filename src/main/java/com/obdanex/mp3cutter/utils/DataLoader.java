package com.obdanex.mp3cutter.utils;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

/**
 * Builds the loader of the audio files of the media store.
 */
public class DataLoader {

    /** Columns read by index by the music list. */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC
    };

    /**
     * @param filter when not empty, only files whose title, artist or album contain it are listed
     */
    public static CursorLoader getLoader(Context context, String filter) {
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(filter)) {
            selection = MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST
                    + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?";
            String like = "%" + filter + "%";
            selectionArgs = new String[]{like, like, like};
        }
        return new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, selectionArgs, MediaStore.Audio.Media.TITLE);
    }
}
