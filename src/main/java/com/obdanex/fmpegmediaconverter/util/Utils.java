package com.obdanex.fmpegmediaconverter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Tells the media scanner about the file at the path.
     */
    public static void notifySystem(Context context, String path) {
        if (path != null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(intent);
        }
    }

    /**
     * @param pattern a pattern such as "HH:mm:ss.SS", whose digits after the dot are a fraction
     *                of a second, as ffmpeg prints its times (hundredths)
     * @return the milliseconds of the time in the text, or -1 when it doesn't parse
     */
    public static long getTimeFromPattern(String pattern, String text) {
        String[] textParts = text.trim().split("\\.");
        try {
            long ms = utcFormat(pattern.split("\\.")[0]).parse(textParts[0]).getTime();
            if (textParts.length > 1) {
                ms += Math.round(Double.parseDouble("0." + textParts[1]) * 1000);
            }
            return ms;
        } catch (ParseException | NumberFormatException e) {
            return -1;
        }
    }

    public static String formatTime(String pattern, long ms) {
        return utcFormat(pattern).format(new Date(ms));
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Intent getPlayIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
        return intent;
    }
}
