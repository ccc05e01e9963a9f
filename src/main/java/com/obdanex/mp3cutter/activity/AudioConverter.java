/*
 * Runs an ffmpeg conversion of the file named by the launching intent's "path" extra into an
 * AAC-encoded tmp.m4a in the app's private "bin" directory, while showing a percentage progress
 * dialog. handleIntent picks the paths and starts a worker thread running mRunnable. The shell
 * callback stores the process, passes each output line it reports to sendProgress, and posts
 * opFinished to the UI thread on completion. A zero exit returns the output path as the "temp"
 * extra with RESULT_OK, and any other exit shows the failure view. Cancel, back and onPause
 * destroy an unfinished process and finish, which deletes the partial output.
 */
package com.obdanex.mp3cutter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.ffmpeg.ShellUtils;
import com.obdanex.fmpegmediaconverter.logger.Logger;
import com.obdanex.fmpegmediaconverter.util.FMCUtils;
import com.obdanex.fmpegmediaconverter.util.Utils;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.utils.AppUtils;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class AudioConverter extends AppCompatActivity {

    @BindView(R.id.btn_cancel) Button mBtnCancel;
    @BindView(R.id.btn_close) Button mBtnClose;
    @BindView(R.id.progress_bar) ProgressBar mProgress;
    @BindView(R.id.audio_converter_dialog_title) TextView mDialogTitle;
    @BindView(R.id.progress) TextView mTxtProgress;
    @BindView(R.id.tv_process_failed) TextView mProcessStatus;
    @BindView(R.id.progress_container) LinearLayout mProgressContainer;

    private String mFilePath;
    private String mOutPath;
    private Process mProcess;

    /**
     * Total input length parsed from ffmpeg's "Duration:" line; -1 means not yet known, and no
     * progress is shown until it is set.
     */
    private long mFileDuration = -1;

    /**
     * Set by cancel before the process is destroyed, so the completion callback ignores that run.
     */
    private boolean mCanceled;
    /**
     * Set once the process completes without cancel, whether it succeeded or failed; finish, back
     * and onPause use it to decide between cancelling and closing.
     */
    private boolean mFinished;
    private Thread mThread;

    private ShellUtils.ShellCallback mShellCallback = new ShellUtils.ShellCallback() {
        @Override
        public void onStartProcess(Process p) {
            // Kept so the cancel button can destroy the running process.
            mProcess = p;
        }

        @Override
        public void shellOut(String shellLine) {
            Logger.i("Shell::", shellLine);
            sendProgress(shellLine);
        }

        @Override
        public void processComplete(final int exitValue) {
            // After a cancel, completion neither sets mFinished nor touches the views of a closing
            // activity.
            if (!mCanceled) {
                mFinished = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any nonzero exit code is treated as failure.
                        opFinished(exitValue != 0);
                    }
                });
            }
        }
    };

    private void opFinished(boolean error) {
        if (error) {
            // Failure: the progress and title are hidden and cancel is swapped for close, so the
            // user dismisses the dialog.
            mProcessStatus.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.GONE);
            mDialogTitle.setVisibility(View.GONE);
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnClose.setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent();
            // mFinished is already true here, so the overridden finish keeps this file for the
            // caller.
            intent.putExtra("temp", mOutPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    private String getTempPath() {
        // Every run reuses one fixed path, and any earlier file there is deleted first so a stale
        // result can't be returned.
        File tmpDir = getDir("bin", MODE_PRIVATE);
        File file = new File(tmpDir, "tmp.m4a");
        FileUtils.deleteFile(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            mFinished=false;
            Command.Builder builder = new Command.Builder();

            // Lets ffmpeg overwrite an existing output file without prompting.
            builder.addOption("-y");

            builder.addCommand("-i",mFilePath);
            // AAC encoder, matching the .m4a extension of mOutPath.
            builder.addCommand("-acodec", "libfdk_aac");

            builder.addValue(mOutPath);

            FMCUtils.execCommand(AudioConverter.this, builder.build(), mShellCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_converter);
        ButterKnife.bind(this);


        initViews();

        // Default result, so any exit before success reports cancellation.
        setResult(RESULT_CANCELED);

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the process has completed, cancel does nothing.
                if (!mFinished) {
                    mCanceled = true;
                    if (mThread != null) {
                        mThread.interrupt();
                    }

                    if (mProcess != null) {
                        mProcess.destroy();
                    }

                    // The overridden finish deletes the partial output because mFinished is still
                    // false.
                    finish();
                }
            }
        });


        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after bind and initViews because the conversion's callbacks update the bound views.
        handleIntent();

    }

    @Override
    public void finish() {
        // Before the process completes, the output is treated as partial and deleted; after
        // completion, success or failure, it is left in place.
        if (!mFinished)
            FileUtils.deleteFile(mOutPath);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back during a conversion acts as cancel.
        if (!mFinished)
            mBtnCancel.callOnClick();
        else
            super.onBackPressed();
    }

    private void initViews() {
        mTxtProgress.setText(String.format(Locale.US, "%d%%", 0));
        mProgress.setProgress(0);

        mProcessStatus.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.VISIBLE);
        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnClose.setVisibility(View.INVISIBLE);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            mFilePath = intent.getStringExtra("path");
            if (TextUtils.isEmpty(mFilePath))
                finish();
            else {
                //is an extension m4a
                mOutPath = getTempPath();

                convert();
            }
        }
    }

    private void convert() {
        mThread = new Thread(mRunnable);
        mThread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Makes the dialog-styled window span the full screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        setFinishOnTouchOutside(false);
    }

    private void showProcessInfo(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 is the no-value sentinel and leaves the display unchanged.
                if (progress != -1) {
                    mProgress.setProgress(progress);
                    mTxtProgress.setText(String.format(Locale.US, "%d%%", progress));
                }
            }
        });
    }

    private void sendProgress(String shellOut) {
        // Locks on the activity so output lines reported on different threads update mFileDuration
        // consistently.
        synchronized (this) {

            if (mFileDuration == -1) {
                if (shellOut.contains("Duration:")) {
                    // For "  Duration: 00:01:40.00, start: ..." the first comma-separated part,
                    // stripped of the label and trimmed, is "00:01:40.00".
                    String fileTime = shellOut.split(",")[0];
                    fileTime = fileTime.replace("Duration:", "");
                    fileTime = fileTime.trim();
                    try {
                        mFileDuration = AppUtils.getTimeFromPattern("HH:mm:ss.SS", fileTime);
                    } catch (Exception e) {
                        // A line that fails to parse leaves the duration unknown, so a later
                        // "Duration:" line can still set it.
                        mFileDuration = -1;
                    }
                }
            }

            double progress = -1;
            if (mFileDuration != -1) {
                double finishedDuration = mFileDuration;

                Scanner sc = new Scanner(shellOut);
                // Horizon 0 scans the whole line; the lookbehind takes the text after "time=" up
                // to the next space, so "time=00:00:25.00 bitrate=..." yields "00:00:25.00".
                String currentTime = sc.findWithinHorizon(Pattern.compile("(?<=time=)[^ ]*"), 0);

                if (currentTime != null) {
                    currentTime = currentTime.trim();
                    currentTime = currentTime.replace(" ", "");
                    double currentDuration = Utils.getTimeFromPattern("HH:mm:ss.SS", currentTime);
                    // If both parsers return the same unit, 25 s of a 100 s input gives 25; values
                    // past the end are capped at 100.
                    progress = (currentDuration / finishedDuration) * 100;
                    if (progress > 100)
                        progress = 100;
                }

                if (progress < 0) {
                    return;
                }
                showProcessInfo((int) progress);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels an unfinished conversion rather than letting it continue in
        // the background.
        if (!mFinished)
            mBtnCancel.callOnClick();
    }
}
