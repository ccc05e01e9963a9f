/*
 * Lets the user pick a range of an audio file and cut it to mp3. The file comes from the intent's
 * data, or the user records it when the data is "record". Files other than mp3 or m4a first go
 * through AudioConverter, which returns a temporary copy. readFile then probes the file's duration
 * and shows the start and end fields in seconds. Play previews the range and stops it with a
 * delayed Runnable. Save asks for an output file, builds an ffmpeg command and hands it to
 * ConverterActivity, whose result can be passed back to a content-picking caller.
 */
package com.obdanex.mp3cutter.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.directoryexplorer.helper.PermissionUtils;
import com.obdanex.fmpegmediaconverter.activity.ConverterActivity;
import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.util.FMCUtils;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.utils.AppUtils;
import com.obdanex.savefiledialog.ExportFileDialog;
import com.obdanex.savefiledialog.OutFile;

import java.io.File;
import java.util.Locale;

/**
 * Cuts a part out of an audio file (the intent's data), or first records one (data "record").
 */
public class RingtoneEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent data equal to this text selects record mode instead of a path.
     */
    private static final String DATA_RECORD = "record";
    private static final int REQUEST_CODE_CONVERT_AUDIO = 1;
    private static final int REQUEST_CODE_CUT = 2;
    /**
     * onActivityResult and onRequestPermissionsResult branch on these codes, so the three must
     * differ.
     */
    private static final int REQUEST_CODE_RECORD_PERMISSION = 3;

    private LinearLayout mEditControls;
    private EditText mStartTime;
    private EditText mEndTime;
    private ImageView mPlay;
    private Button mSave;
    private Button mRecord;

    /**
     * When true, the saved cut's file uri is returned as this activity's result.
     */
    private boolean mWasGetContentIntent;
    /**
     * This is the path the user chose, used to name the output. mPath may differ from it, since
     * mPath can be the converter's temporary file.
     */
    private String mTitlePath;
    private String mPath;
    private long mDurationMs;
    /**
     * Kept in the instance state because the cut's result can arrive after the activity is
     * recreated.
     */
    private String mSavedPath;
    private String mRecordPath;
    /**
     * Non-null only while a preview plays, which is how playClicked decides between play and stop.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Non-null only while recording, which is how recordClicked decides between start and stop.
     */
    private MediaRecorder mRecorder;
    private AlertDialog mErrorDialog;
    private final Handler mHandler = new Handler();
    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopPlay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_edit);
        mEditControls = (LinearLayout) findViewById(R.id.edit_controls);
        mStartTime = (EditText) findViewById(R.id.start_time);
        mEndTime = (EditText) findViewById(R.id.end_time);
        mPlay = (ImageView) findViewById(R.id.play);
        mSave = (Button) findViewById(R.id.save);
        mRecord = (Button) findViewById(R.id.record);
        mPlay.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        // Stays hidden until onFileOpened has a readable file and its duration.
        mEditControls.setVisibility(View.GONE);
        if (savedInstanceState != null)
            mSavedPath = savedInstanceState.getString("saved_path");

        Intent intent = getIntent();
        mWasGetContentIntent = intent.getBooleanExtra("was_get_content_intent", false);
        String dataString = intent.getDataString();
        if (DATA_RECORD.equals(dataString)) {
            mRecord.setVisibility(View.VISIBLE);
            // The record button is shown at once. If the permission is denied,
            // onRequestPermissionsResult finishes the activity.
            if (!PermissionUtils.hasSelfPermissions(this, Manifest.permission.RECORD_AUDIO))
                PermissionUtils.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_PERMISSION);
        } else if (TextUtils.isEmpty(dataString)) {
            finish();
        } else {
            mRecord.setVisibility(View.GONE);
            openFile(dataString);
        }
    }

    private void openFile(String path) {
        mTitlePath = path;
        String extension = FileUtils.getExtension(path);
        // The extension is compared with its dot. Any other type, including none, goes to
        // AudioConverter, whose "temp" result comes back in onActivityResult.
        if (".mp3".equalsIgnoreCase(extension) || ".m4a".equalsIgnoreCase(extension)) {
            readFile(path);
        } else {
            Intent intent = new Intent(this, AudioConverter.class);
            intent.putExtra("path", path);
            startActivityForResult(intent, REQUEST_CODE_CONVERT_AUDIO);
        }
    }

    private void readFile(final String path) {
        FMCUtils.getFileInfo(this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem clip) {
                // A missing audio codec means the file has no usable audio stream, so it gets the
                // same failure dialog as an error.
                if (clip.audioCodec != null)
                    onFileOpened(path, clip.durationInMilli);
                else
                    showFailedMessageDialog(getString(R.string.read_file_failed));
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed));
            }
        });
    }

    private void onFileOpened(String path, long durationMs) {
        mPath = path;
        mDurationMs = durationMs;
        mStartTime.setText("0");
        // The end field starts at the full length with two decimals, so 83456 ms shows as "83.46".
        mEndTime.setText(String.format(Locale.US, "%.2f", durationMs / 1000.0));
        mRecord.setVisibility(View.GONE);
        mEditControls.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                playClicked();
                break;
            case R.id.save:
                // Stops any preview before the save dialog opens.
                stopPlay();
                double[] range = readRange();
                if (range == null)
                    Toast.makeText(this, R.string.editor_invalid_range, Toast.LENGTH_SHORT).show();
                else
                    showSaveDialog(range[0], range[1]);
                break;
            case R.id.record:
                recordClicked();
                break;
        }
    }

    /**
     * @return {start, end} in seconds, or null when not 0 <= start < end <= length
     */
    private double[] readRange() {
        // For example, 83456 ms gives a length of 83.456, which rounds to 83.46, so the prefilled
        // end is still accepted. For 83454 ms the rounded 83.45 is lower, so the limit stays
        // 83.454. An empty or non-numeric field throws and ends in null.
        double length = mDurationMs / 1000.0;
        // the end field is filled with the length rounded to 2 decimals, which may be above it
        double maxEnd = Math.max(length, Double.parseDouble(String.format(Locale.US, "%.2f", length)));
        try {
            double start = Double.parseDouble(mStartTime.getText().toString());
            double end = Double.parseDouble(mEndTime.getText().toString());
            if (start >= 0 && start < end && end <= maxEnd)
                return new double[]{start, end};
        } catch (NumberFormatException e) {
            // unparsable: outside
        }
        return null;
    }

    private void playClicked() {
        if (mMediaPlayer != null) {
            stopPlay();
            return;
        }
        double[] range = readRange();
        if (range == null) {
            Toast.makeText(this, R.string.editor_invalid_range, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new player is made for each preview and prepared synchronously.
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            // Releases the half-built player and restores the play icon, so mMediaPlayer is null
            // again.
            stopPlay();
            Toast.makeText(this, R.string.read_file_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // A start of 2.5 s seeks to 2500 ms.
        mMediaPlayer.seekTo((int) Math.round(range[0] * 1000));
        mMediaPlayer.start();
        mPlay.setImageResource(R.drawable.ic_pause);
        // A range from 2.5 to 10 s stops after 7500 ms.
        mHandler.postDelayed(mStopRunnable, Math.round((range[1] - range[0]) * 1000));
    }

    private void stopPlay() {
        // Removing the pending stop first keeps an old one from cutting short a preview started
        // later.
        mHandler.removeCallbacks(mStopRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPlay.setImageResource(R.drawable.ic_play);
    }

    private void showSaveDialog(final double start, final double end) {
        String signStr = "-" + getString(R.string.saved_file_prefix);
        String defaultName = AppUtils.retrieveMediaTitle(this, mTitlePath);
        // Cuts at the last "-" plus prefix, so re-editing a saved cut does not stack suffixes. The
        // base is then capped at 15 characters, and falls back to "AUD" when empty, before the
        // suffix is added again.
        int signIndex = defaultName.lastIndexOf(signStr);
        if (signIndex >= 0)
            defaultName = defaultName.substring(0, signIndex);
        if (defaultName.length() > 15)
            defaultName = defaultName.substring(0, 15);
        if (defaultName.isEmpty())
            defaultName = "AUD";
        String name = defaultName + signStr;
        String savePath = new File(ExportFileDialog.EXTERNAL_DIR, "/Mp3Cutter/Cutter").getPath();
        ExportFileDialog.show(getFragmentManager(), savePath, name, "mp3",
                0, new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile outFile) {
                        startCut(outFile, start, end);
                    }
                }
        );
    }

    private void startCut(OutFile outFile, double start, double end) {
        // Stored before launching, because onActivityResult needs it to build the returned uri.
        mSavedPath = outFile.path;
        // The duration passed is the cut's length in ms: 2.5 to 10 s gives 7500.
        Intent intent = ConverterActivity.getStartIntent(this, MainActivity.class,
                buildCommand(outFile, start, end), outFile.path, Math.round((end - start) * 1000),
                getString(R.string.processing), R.drawable.ic_notification,
                getString(R.string.large_native_unit_id));
        startActivityForResult(intent, REQUEST_CODE_CUT);
    }

    private Command buildCommand(OutFile outFile, double start, double end) {
        Command.Builder cmdBuilder = new Command.Builder();
        cmdBuilder.addOption("-y");
        // Seconds are written with three decimals, so 2.5 becomes "2.500". Because "-ss" and "-t"
        // come before "-i", they apply to the input, with "-t" being the length (end minus start).
        cmdBuilder.addCommand("-ss", String.format(Locale.US, "%.3f", start));
        cmdBuilder.addCommand("-t", String.format(Locale.US, "%.3f", end - start));
        cmdBuilder.addCommand("-i", mPath);
        cmdBuilder.addCommand("-acodec", "libmp3lame");
        // "-1" drops all metadata from the input. The title, artist and album entered in the
        // dialog are then set in its place.
        cmdBuilder.addCommand("-map_metadata", "-1");
        cmdBuilder.addCommand("-metadata", "title=" + outFile.title);
        cmdBuilder.addCommand("-metadata", "artist=" + outFile.artist);
        cmdBuilder.addCommand("-metadata", "album=" + outFile.album);
        // The output path goes last, and "-y" lets ffmpeg overwrite an existing file there.
        cmdBuilder.addValue(outFile.path);
        return cmdBuilder.build();
    }

    private void recordClicked() {
        if (mRecorder == null) {
            // Each recording overwrites the same private file. Its ".m4a" name lets openFile read
            // it directly, without conversion.
            mRecordPath = new File(getDir("bin", MODE_PRIVATE), "record.m4a").getAbsolutePath();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mRecordPath);
            try {
                mRecorder.prepare();
                mRecorder.start();
                mRecord.setText(R.string.editor_stop_recording);
            } catch (Exception e) {
                // Releasing also clears mRecorder, so the next press starts over from scratch.
                releaseRecorder();
                Toast.makeText(this, R.string.editor_record_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded: reading the file fails below
            }
            releaseRecorder();
            mRecord.setVisibility(View.GONE);
            // The recording becomes the file to edit, and also the source of the default output
            // name.
            openFile(mRecordPath);
        }
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_RECORD_PERMISSION) {
            // An empty result, as from a canceled request, also counts as denied.
            if (!PermissionUtils.verifyPermissions(grantResults))
                finish();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showFailedMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlert);
        builder.setMessage(message)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // Both OK and any other dismissal finish the activity, since there is
                            // no file to edit.
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                .setCancelable(true);
        mErrorDialog = builder.create();
        mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Not shown when the activity is already finishing. mErrorDialog is kept so onDestroy can
        // dismiss it.
        if (!isFinishing())
            mErrorDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONVERT_AUDIO) {
            String temp = data == null ? null : data.getStringExtra("temp");
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(temp))
                readFile(temp);
            else
                finish();
        } else if (requestCode == REQUEST_CODE_CUT) {
            // The file uri is returned only to a content-picking caller and only after a
            // successful cut. The activity finishes either way.
            if (mWasGetContentIntent && resultCode == RESULT_OK)
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(mSavedPath))));
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("saved_path", mSavedPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends any preview when the screen loses focus, and cancels its pending stop.
        stopPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog does not outlive the activity's window.
        if (mErrorDialog != null)
            mErrorDialog.dismiss();
        stopPlay();
        releaseRecorder();
    }
}
