/*
 * Runs one ffmpeg command at a time as an Android service, showing progress in a foreground
 * notification and reporting to statically registered callbacks. A start intent carries the
 * Command and output details; handleCommand copies them into fields, and startConvert launches a
 * worker thread, blocking on mLockObj until the shell process has started or has failed to start.
 * Each shell output message is scanned for ffmpeg's time= value to compute a percentage, and the
 * exit value decides between success and failure in opFinished. A stop intent runs cancel(), which
 * kills the process and deletes the output. The running flag, listener list and last start intent
 * are static and shared by all callers.
 */
package com.obdanex.fmpegmediaconverter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.obdanex.fmpegmediaconverter.R;
import com.obdanex.fmpegmediaconverter.activity.ConverterActivity;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.obdanex.fmpegmediaconverter.ffmpeg.ShellUtils;
import com.obdanex.fmpegmediaconverter.logger.Logger;
import com.obdanex.fmpegmediaconverter.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ConvertService extends Service {

    /**
     * handleCommand tells start and stop intents apart by action; an intent with any other action
     * does nothing.
     */
    private static final String CONVERT_ACTION = "com.obdanex.fmpegmediaconverter.START";
    private static final String STOP_ACTION = "com.obdanex.fmpegmediaconverter.STOP";
    private static final int NOTIFICATION_ID = 1;
    private final IBinder mBinder = new LocalBinder();

    /**
     * cancel() sets this before it kills the process, so opFinished does not report the resulting
     * exit a second time.
     */
    private boolean mCancelled;
    /**
     * Denominator for the progress percentage; it must use the same unit as the value
     * Utils.getTimeFromPattern returns, and it is 1 when the start intent lacks it.
     */
    private long mOutDuration;
    private String mOutPath;

    private NotificationManager mNotificationManager;
    /**
     * True after startForeground has posted the progress notification; showProgressNotification
     * rebuilds the builder and content intent only while this is false.
     */
    private boolean mInForeground;


    private FmpegMgr mFmpegMgr;
    private Command mCommand;
    private Class<?> mParentClass;

    private Thread mConvertThread;
    private String mProcessTitle;
    private int mNotifIconId;

    public static boolean isRunning() {
        return !sProcessFinished;
    }

    /**
     * Starts true so the first start intent is accepted; startConvert sets it to false, and
     * opFinished or cancel() sets it back to true.
     */
    private static boolean sProcessFinished = true;


    /**
     * handleCommand reads ARG_COMMAND (a Command, required), ARG_OUT_PATH (required),
     * ARG_OUT_DURATION, ARG_PARENT_CLASS, ARG_PROCESS_TITLE and ARG_NOTIF_ICON_ID from these
     * extras.
     */
    public static Intent getStartIntent(Context context, Bundle data) {
        Intent i = new Intent(context, ConvertService.class);
        i.setAction(CONVERT_ACTION);
        if (data != null) {
            i.putExtras(data);
        }
        return i;
    }

    public static Intent getStopIntent(Context context) {
        Intent i = new Intent(context, ConvertService.class);
        i.setAction(STOP_ACTION);
        return i;
    }

    public static Intent getIntent() {
        return sStartIntent;
    }

    /**
     * Lets clients bound in the same process call the public methods on this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public ConvertService getServiceInstance() {
            return ConvertService.this;
        }
    }

    /*
      *
      * To start and stop the process from anywhere
      * bind to the service instance
       *
      * */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * PROCESSING only drives the progress notification; listeners receive FAIL or CANCEL through
     * onFailed.
     */
    public enum Status {
        SUCCESS,
        FAIL,
        CANCEL,
        PROCESSING
    }

    /**
     * Coordinates startConvert, which waits on this object, with wakeStartConvert, which the
     * worker thread calls once the process has started or has failed to start.
     */
    private final Object mLockObj = new Object();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (intent != null) {
            handleCommand(intent);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it; a null
        // intent is simply ignored.
        return START_NOT_STICKY;
    }


    private void handleCommand(Intent i) {
        String action = i.getAction();
        if (CONVERT_ACTION.equals(action)) {

            // A start request that arrives while a conversion is running is dropped without
            // telling the caller.
            if (sProcessFinished) {

                mCommand = i.getParcelableExtra("ARG_COMMAND");
                if (mCommand == null) {
                    // Fails before any running state changes, so isRunning() still reports false.
                    throw new IllegalArgumentException("command should not be null");
                }

                // Must not be null, because checkExistingOutDir calls lastIndexOf on it without
                // checking.
                mOutPath = i.getStringExtra("ARG_OUT_PATH");
                mOutDuration = i.getLongExtra("ARG_OUT_DURATION", 1);

                mParentClass = (Class<?>) i.getSerializableExtra("ARG_PARENT_CLASS");

                mProcessTitle = i.getStringExtra("ARG_PROCESS_TITLE");
                // When the extra is missing, an icon id of 0 is passed straight to setSmallIcon.
                mNotifIconId = i.getIntExtra("ARG_NOTIF_ICON_ID", 0);

                if (TextUtils.isEmpty(mProcessTitle)) {
                    mProcessTitle = getString(R.string.fmc_notif_ticker_processing);
                }

                // intent for relaunching the process
                sStartIntent = i;

                // call out
                for (Callback c : sListeners) {
                    if (c != null) {
                        c.onProcessStart(mProcessTitle);
                    }
                }

                // Blocks the calling thread, which is the main thread for onStartCommand, until
                // the worker signals that the process started or failed.
                startConvert();

            }

        } else if (STOP_ACTION.equals(action)) {
            cancel();
        }
    }


    /**
     * Receives the process handle, each output message and the exit value from FmpegMgr's shell
     * run; any nonzero exit value counts as a failure.
     */
    private ShellUtils.ShellCallback mShellCallback = new ShellUtils.ShellCallback() {
        @Override
        public void onStartProcess(Process p) {
            mProcess = p;
            // mProcess is set before startConvert is woken, so the handle exists by the time the
            // waiting thread resumes.
            wakeStartConvert();
        }

        @Override
        public void shellOut(String msg) {
            Logger.i("Shell::", msg);
            sendProgress(msg);
        }

        @Override
        public void processComplete(int exitValue) {
            opFinished(exitValue != 0);
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Notifications are cleared only when no conversion is running, so an active job's
        // progress notification survives the task being swiped away.
        if (sProcessFinished) {
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
            }
        }
    }

    /**
     * Listen for operation finished
     *
     * @param failed true if the operation failed
     */
    private void opFinished(boolean failed) {
        // After cancel() this branch is skipped, because cancel() has already cleaned up and
        // notified the listeners.
        if (!mCancelled) {
            if (failed) {
                if (mProcess != null) {
                    mProcess.destroy();
                }
            }

            if (mProcess != null) {
                try {
                    // Waits for the process to exit before the output file is deleted or reported.
                    mProcess.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Set before the end notification is shown, so a late progress message no longer
            // reposts the foreground progress notification.
            sProcessFinished = true;

            if (failed) {
                showNotification(Status.FAIL, -1);
                Utils.deleteFile(mOutPath);
            } else {
                showNotification(Status.SUCCESS, -1);
            }

            Utils.notifySystem(this, mOutPath);

            for (Callback c : sListeners) {
                if (c != null) {
                    if (failed) {
                        c.onFailed(Status.FAIL);
                    } else {
                        c.onSuccess(mOutPath);
                    }
                }
            }
        }
    }

    /**
     * Runs on mConvertThread; FmpegMgr is created on the first run and reused by later conversions
     * in this service instance.
     */
    Runnable mConvertRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFmpegMgr == null) {

                try {
                    mFmpegMgr = FmpegMgr.getInstance(ConvertService.this);

                } catch (IOException e) {
                    // onStartProcess may never fire on these error paths, so startConvert is woken
                    // here before the failure is reported.
                    wakeStartConvert();
                    opFinished(true);
                    return;
                }
            }


            try {
                mFmpegMgr.runFmpegCommand(mCommand, mShellCallback);
            } catch (Exception e) {
                wakeStartConvert();
                opFinished(true);
            }
        }
    };


    private Process mProcess;

    /**
     * Wakes startConvert, which waits until the shell process has started or can't be started.
     */
    private void wakeStartConvert() {
        try {
            synchronized (mLockObj) {
                mLockObj.notifyAll();
            }
        } catch (IllegalMonitorStateException e) {
        }
    }

    /**
     * Start the conversion process if not already running
     */
    private void startConvert() {
        // The worker cannot enter wakeStartConvert's synchronized block until wait() releases this
        // lock, so its notifyAll cannot come before the wait starts.
        synchronized (mLockObj) { // block until the shell process has started

            checkExistingOutDir();
            // Marked as running before the thread starts, so isRunning() reports true and later
            // start intents are dropped.
            sProcessFinished = false;
            mCancelled = false;

            mConvertThread = new Thread(mConvertRunnable);
            mConvertThread.start();

            try {
                mLockObj.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized on the service, as is showNotification, so progress updates and notification
     * changes never interleave.
     */
    private void sendProgress(String msg) {
        synchronized (this) {
            if (msg != null) {
                Scanner sc = new Scanner(msg);
                // The lookbehind takes the text after time= up to the next space; from frame=  120
                // fps=30 time=00:00:05.00 bitrate=… it yields 00:00:05.00.
                Pattern timePattern = Pattern.compile("(?<=time=)[^ ]*");
                String s = sc.findWithinHorizon(timePattern, 0);
                if (s != null) {
                    // Only ffmpeg status lines, which begin with frame= or size=, count as
                    // progress; other messages containing time= are ignored.
                    if (msg.startsWith("frame=") || msg.startsWith("size=")) {

                /*
                * get time divide by total time to
                * get the progress percent
                * */
                        double mediaDuration = mOutDuration;
                        s = s.trim().replace(" ", "");
                        String progress = s;
                        double timeCode = Utils.getTimeFromPattern("HH:mm:ss.SS", s);
                        // With a timeCode of 5000 and mOutDuration of 20000 this gives 25.0, which
                        // the cast below turns into 25.
                        timeCode = (timeCode / mediaDuration) * 100;

                        // Values past the end are clamped to 100 and the label is replaced by the
                        // formatted total, so listeners never see a time beyond the output length.
                        if (timeCode > 100) {
                            progress = Utils.formatTime("HH:mm:ss.SS", mOutDuration);
                            timeCode = 100;
                        }

                        // A negative result skips both the notification and the listeners.
                        if (!(timeCode < 0)) {
                            showNotification(Status.PROCESSING, (int) timeCode);
                            for (Callback c : sListeners) {
                                if (c != null) {
                                    c.onProgressChanged(progress, (int) timeCode, mOutDuration);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private static Intent sStartIntent;
    /**
     * The copy-on-write list lets the notification loops iterate while callbacks register or
     * unregister, and lets unRegister remove entries while iterating.
     */
    private static List<Callback> sListeners = new CopyOnWriteArrayList<>();

    /**
     * Adds only Callback instances, each at most once as judged by identity; any other object is
     * silently ignored.
     */
    public static void register(Object o) {
        if (o instanceof Callback && !isRegistered(o)) {
            sListeners.add((Callback) o);
        }
    }

    /**
     * The iterator walks a snapshot, so removing from the list inside the loop does not throw.
     */
    public static void unRegister(Object callback) {
        Iterator<Callback> it = sListeners.iterator();
        while (it.hasNext()) {
            Object _c = it.next();
            if (_c == callback) {
                sListeners.remove(_c);
            }
        }
    }

    public static boolean isRegistered(Object o) {
        for (Callback _c : sListeners) {
            if (_c == o) {
                return true;
            }
        }
        return false;
    }


    private void cancel() {
        // Set first, so opFinished ignores the exit of the process destroyed below.
        mCancelled = true;
        if (!sProcessFinished) {
            if (mConvertThread != null && mConvertThread.isAlive()) {
                mConvertThread.interrupt();
            }
            if (mProcess != null) {
                mProcess.destroy();
            }
            mConvertThread = null;
            mProcess = null;
            Utils.deleteFile(mOutPath);
            Utils.notifySystem(this, mOutPath);
            showNotification(Status.CANCEL, -1);
            sProcessFinished = true;
        }
        // Listeners get CANCEL even when no conversion was running.
        for (Callback c : sListeners) {
            if (c != null) {
                c.onFailed(Status.CANCEL);
            }
        }
    }

    private RemoteViews mNotifRemView;
    private NotificationCompat.Builder mNotifBuilder;

    private void checkExistingOutDir() {


        String outPathDir = mOutPath;
        // For /data/out/a.mp4 the directory becomes /data/out; a path with no slash is kept whole
        // and created as a directory itself.
        int index = outPathDir.lastIndexOf("/");
        if (index != -1) {
            outPathDir = outPathDir.substring(0, index);
        }

        if (!TextUtils.isEmpty(outPathDir)) {
            File dir = new File(outPathDir);
            if (!dir.exists()) {
                boolean b = new File(outPathDir).mkdirs();
                Logger.i("Create dir::", b + "");
            }
        }


    }


    private void showNotification(Status status, int progress) {
        synchronized (this) {
            // A single RemoteViews layout serves both the progress and the end states, switching
            // which content group is visible.
            if (mNotifRemView == null) {
                mNotifRemView = new RemoteViews(getPackageName(),
                        R.layout.fmc_notification_progress);
            }
            if (status == Status.PROCESSING) {
                // Progress that arrives after the run has finished or been cancelled is dropped,
                // so it cannot put the service back in the foreground.
                if (!sProcessFinished) {
                    showProgressNotification(progress);
                }
            } else {
                // Leaving the foreground removes the ongoing notification, and the end
                // notification is then posted under the same id.
                stopForeground(true);
                mInForeground = false;
                showEndNotification(status);
            }
        }
    }

    public void showEndNotification(Status status) {

        try {
            mNotifBuilder = new NotificationCompat.Builder(this)
                    .setContent(mNotifRemView)
                    .setSmallIcon(mNotifIconId);

            Intent target = new Intent(this, mParentClass);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(mParentClass);
            stackBuilder.addNextIntent(target);

            PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // After failure or cancel the notification opens mParentClass with its parent stack;
            // after success it launches the play intent for the output file instead.
            PendingIntent pi2 = PendingIntent.getActivity(this
                    , 0
                    , Utils.getPlayIntent(this, mOutPath)
                    , PendingIntent.FLAG_ONE_SHOT);

            mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
            mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);
            switch (status) {

                case SUCCESS: {
                    mNotifBuilder.setTicker(getString(R.string.fmc_notif_ticker_completed));
                    mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_convert_process_completed));
                    mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_notif_summary_click_to_play));
                    mNotifBuilder.setContentIntent(pi2);
                    break;
                }

                case FAIL: {
                    mNotifBuilder.setTicker(getString(R.string.fmc_notif_ticker_failed));
                    mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_notif_title_failed));
                    mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_notif_summary_click_here));
                    mNotifBuilder.setContentIntent(pi);
                    break;
                }


                case CANCEL: {
                    mNotifBuilder.setTicker(getString(R.string.fmc_notif_ticker_canceled));
                    mNotifRemView.setTextViewText(R.id.title, getString(R.string.fmc_notif_title_canceled));
                    mNotifRemView.setTextViewText(R.id.summary, getString(R.string.fmc_notif_summary_click_here));
                    mNotifBuilder.setContentIntent(pi);
                    break;
                }
            }
            mNotifBuilder.setAutoCancel(true);
            mNotificationManager.notify(NOTIFICATION_ID, mNotifBuilder.build());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public void showProgressNotification(int progress) {
        // The builder, content intent and visibility are set up only on the first update of a run;
        // later calls just change the text and the progress bar.
        if (!mInForeground) {

            mNotifBuilder = new NotificationCompat.Builder(this)
                    .setContent(mNotifRemView)
                    .setSmallIcon(mNotifIconId);

            Intent target = new Intent(this, ConverterActivity.class);
            target.putExtra("fromNotification", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ConverterActivity.class);
            stackBuilder.addNextIntent(target);

            PendingIntent pi = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotifRemView.setViewVisibility(R.id.progress_content, View.VISIBLE);
            mNotifRemView.setViewVisibility(R.id.finishing_content, View.INVISIBLE);
            mNotifBuilder.setContentIntent(pi);
            mNotifBuilder.setTicker(mProcessTitle);
        }

        mNotifRemView.setTextViewText(R.id.tv_convert_current, progress + "%");
        mNotifRemView.setProgressBar(R.id.progress_bar, 100, progress, false);
        mNotifRemView.setTextViewText(R.id.tv_convert_total, "100%");
        mNotifRemView.setTextViewText(R.id.process_title, mProcessTitle);

        mInForeground = true;
        Notification n = mNotifBuilder.build();
        // Each update is reposted through startForeground with the same id, which replaces the
        // notification on screen.
        startForeground(NOTIFICATION_ID, n);
    }


    public interface Callback {
        /**
         * @param cause - Can be: Cancel or Fail.
         */
        void onFailed(Status cause);

        /**
         * @param currentLabel - [HH:mm:ss.SS]  formatted label.
         * @param percent      - Current progress in range [0 - 100]
         * @param total        - The total duration.
         */
        void onProgressChanged(String currentLabel, int percent, long total);

        /**
         * Process Start.
         *
         * @param processTitle - The String that can be shown in UI to identify the
         *                     operation type like: Conversion...
         */
        void onProcessStart(String processTitle);

        /**
         * @param path - The out path of converted file, provided in the start intent
         */
        void onSuccess(String path);
    }
}
