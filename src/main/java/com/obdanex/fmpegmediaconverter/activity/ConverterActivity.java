/*
 * Runs one conversion through ConvertService and mirrors it on screen: a title, a progress bar
 * with percent, and at the end a status line with a Play button on success. getStartIntent packs
 * the command and its details as extras, and onCreate forwards all of them to the service only on
 * a fresh start. The activity registers itself as the service's Callback in onCreate and
 * unregisters in onDestroy. The ending is saved in the instance state and shown again after
 * recreation.
 */
package com.obdanex.fmpegmediaconverter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdanex.fmpegmediaconverter.R;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.service.ConvertService;
import com.obdanex.fmpegmediaconverter.util.Utils;

import java.util.Locale;

/**
 * Runs a command in {@link ConvertService} and shows its progress and its end.
 */
public class ConverterActivity extends AppCompatActivity implements ConvertService.Callback {
    private static final String ARG_LARGE_NATIVE_UNIT_ID = "ARG_LARGE_NATIVE_UNIT_ID";
    private static final String STATE_END = "STATE_END";
    private static final String STATE_SUCCESS = "STATE_SUCCESS";

    private TextView mTitle;
    private ProgressBar mProgress;
    private TextView mPercent;
    private TextView mStatus;
    private Button mCancel;
    private Button mPlay;
    private String mOutPath;

    /**
     * Most extra keys are inline literals, and onCreate reads "ARG_OUT_PATH" and
     * "ARG_PROCESS_TITLE" back by the same text, so a renamed key must change in both places.
     * Because the command goes in as an extra, Command must be a type the Intent can carry.
     */
    public static Intent getStartIntent(Context context, Class<?> parentClass, Command command,
                                        String outPath, long durationMs, String title,
                                        int notifIconId, String largeNativeUnitId) {
        Intent intent = new Intent(context, ConverterActivity.class);
        intent.putExtra("ARG_COMMAND", command);
        intent.putExtra("ARG_OUT_PATH", outPath);
        intent.putExtra("ARG_OUT_DURATION", durationMs);
        intent.putExtra("ARG_PARENT_CLASS", parentClass);
        intent.putExtra("ARG_PROCESS_TITLE", title);
        intent.putExtra("ARG_NOTIF_ICON_ID", notifIconId);
        intent.putExtra(ARG_LARGE_NATIVE_UNIT_ID, largeNativeUnitId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmc_activity_converter);
        mTitle = (TextView) findViewById(R.id.process_title);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mPercent = (TextView) findViewById(R.id.tv_convert_current);
        mStatus = (TextView) findViewById(R.id.summary);
        mCancel = (Button) findViewById(R.id.cancel);
        mPlay = (Button) findViewById(R.id.play);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Cancel button stays visible until showEnd hides it.
                startService(ConvertService.getStopIntent(ConverterActivity.this));
            }
        });
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Utils.getPlayIntent(ConverterActivity.this, mOutPath));
            }
        });

        // Registration comes before the start request, so callbacks sent by the process reach this
        // activity.
        ConvertService.register(this);
        Intent intent = getIntent();
        if (ConvertService.isRunning() || intent.getBooleanExtra("fromNotification", false)) {
            // reopened while a process runs: show it, start nothing new
            intent = ConvertService.getIntent() != null ? ConvertService.getIntent() : intent;
        } else if (savedInstanceState == null) {
            // This only happens on a first creation that is not a reopening, so rotating the
            // screen never starts a second process. The service receives every extra that
            // getStartIntent put.
            startService(ConvertService.getStartIntent(this, intent.getExtras()));
        }
        mOutPath = intent.getStringExtra("ARG_OUT_PATH");
        mTitle.setText(intent.getStringExtra("ARG_PROCESS_TITLE"));
        // Resets the bar to 0 and the label to "0%" until the service reports progress.
        onProgressChanged(null, 0, 0);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_END)) {
            // recreated after the end: show that end again
            boolean success = savedInstanceState.getBoolean(STATE_SUCCESS);
            if (success) {
                setResult(RESULT_OK);
            }
            showEnd(savedInstanceState.getString(STATE_END), success);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A visible status line marks that the run has ended. Success is inferred from the Play
        // button, which showEnd shows only on success.
        if (mStatus.getVisibility() == View.VISIBLE) {
            outState.putString(STATE_END, mStatus.getText().toString());
            outState.putBoolean(STATE_SUCCESS, mPlay.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        ConvertService.unRegister(this);
        super.onDestroy();
    }

    @Override
    public void onFailed(final ConvertService.Status cause) {
        // CANCEL shows the canceled text, and any other status shows the failed text. Neither case
        // offers Play.
        showEnd(getString(cause == ConvertService.Status.CANCEL
                ? R.string.fmc_notif_title_canceled : R.string.fmc_notif_title_failed), false);
    }

    @Override
    public void onProgressChanged(String currentLabel, final int percent, long total) {
        // Callbacks are posted to the UI thread, so the service may call them from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setProgress(percent);
                mPercent.setText(String.format(Locale.US, "%d%%", percent));
            }
        });
    }

    @Override
    public void onProcessStart(final String processTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitle.setText(processTitle);
            }
        });
    }

    @Override
    public void onSuccess(String path) {
        // RingtoneEditActivity reads this RESULT_OK when its cut request returns.
        setResult(RESULT_OK);
        showEnd(getString(R.string.fmc_saved_to, path), true);
    }

    private void showEnd(final String status, final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(status);
                mStatus.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.GONE);
                mPlay.setVisibility(success ? View.VISIBLE : View.GONE);
            }
        });
    }
}
