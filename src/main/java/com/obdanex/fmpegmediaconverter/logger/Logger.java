/*
 * Thin static wrappers over android.util.Log that use this class's simple name for a null tag and
 * an empty string for a null message, all gated by one constant flag.
 */
package com.obdanex.fmpegmediaconverter.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = Logger.class.getSimpleName();
    /**
     * When false, every method does nothing; as a compile-time constant, the guarded calls can be
     * dropped entirely.
     */
    private static final boolean DEBUG = true;


    public static void i(String tag, String info){
        if(DEBUG) {
            Log.i(tag == null ? TAG : tag, info == null ? "" : info);
        }
    }

    public static void e(String tag, String error){
        if(DEBUG) {
            Log.e(tag == null ? TAG : tag, error == null ? "" : error);
        }
    }

    public static void v(String tag, String verbose){
        if(DEBUG) {
            Log.v(tag == null ? TAG : tag, verbose == null ? "" : verbose);
        }
    }

    public static void d(String tag, String debug){
        if(DEBUG) {
            Log.d(tag == null ? TAG : tag, debug == null ? "" : debug);
        }
    }

    public static void w(String tag, String warning){
        if(DEBUG) {
            Log.w(tag == null ? TAG : tag, warning == null ? "" : warning);
        }
    }
}
