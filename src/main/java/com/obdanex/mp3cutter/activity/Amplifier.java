/*
 * Lets the user set a volume gain for one audio file, preview it, and save an amplified MP3. The
 * file arrives as the launching intent's data, FMCUtils reads its stream info into mMusic, and the
 * original file is loaded into a MediaPlayer. Turning the circle bar or pressing Silent or Max
 * sets mGain, then a background thread runs FFmpeg options that write the first ten seconds with
 * the volume filter to a private temp file. That file is then played in place of the original.
 * Saving asks for a name through ExportFileDialog and hands a full-length command to
 * ConverterActivity, and this activity finishes when that returns.
 */
package com.obdanex.mp3cutter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.fmpegmediaconverter.activity.ConverterActivity;
import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.ffmpeg.ShellUtils;
import com.obdanex.fmpegmediaconverter.util.FMCUtils;
import com.obdanex.mp3cutter.R;
import com.obdanex.fmpegmediaconverter.logger.Logger;
import com.obdanex.mp3cutter.model.Music;
import com.obdanex.mp3cutter.utils.AppUtils;
import com.obdanex.mp3cutter.widget.CircleBar;
import com.obdanex.mp3cutter.widget.OnCircleBarRotatingListener;
import com.obdanex.mp3cutter.widget.TypefaceTextView;
import com.obdanex.savefiledialog.ExportFileDialog;
import com.obdanex.savefiledialog.OutFile;

import java.io.File;
import java.util.Locale;

/**
 * Handles clicks for all five controls itself, and listens for completion on each MediaPlayer it
 * creates so the play icon resets when playback ends.
 */
public class Amplifier extends AppCompatActivity implements
        View.OnClickListener, MediaPlayer.OnCompletionListener {
    /**
     * Preview output name inside the app-private "bin" directory; each preview overwrites it
     * because the command passes -y.
     */
    private static final String PREVIEW_FILE_NAME = "PrevTemp.mp3";
    /**
     * Seconds of audio each preview renders; passed to -t before -i so only the start of the input
     * is read.
     */
    private static final long PREVIEW_DURATION = 10L;
    /**
     * Identifies the ConverterActivity launch in onActivityResult.
     */
    private static final int REQUEST_CODE_CONVERT = 100;
    private final double MAX_GAIN = 790.0;

    @BindView(R.id.circle_bar)
    CircleBar mCircleBar;

    @BindView(R.id.tv_value)
    TypefaceTextView mTxtGainValue;

    @BindView(R.id.bt_silent)
    Button mSilent;

    @BindView(R.id.bt_normal)
    Button mNormal;

    @BindView(R.id.bt_max)
    Button mMax;

    @BindView(R.id.tv_mode)
    TextView mMode;

    @BindView(R.id.btn_amplify)
    LinearLayout mAmplify;

    @BindView(R.id.progress_bar)
    ProgressBar mProgress;

    @BindView(R.id.iv_play)
    ImageView mPlay;

    /**
     * File the MediaPlayer plays: the original path, or mTmpPath once a preview succeeds;
     * setNormalMode switches it back.
     */
    private String mPreviewPath;
    private String mTmpPath;
    /**
     * Set by the shell callback when a preview process starts, so stopPreview can destroy it.
     */
    private Process mPreviewProcess;
    private Thread mPreviewThread;
    private AlertDialog mErrorDialog;
    /**
     * Gain multiplier for the volume filter, from 0.1 to 8.0; shown to the user as a percentage,
     * gain × 100.
     */
    private float mGain;

    private MediaPlayer mMediaPlayer;
    /**
     * True between onStop and onStart; playSong checks it so a preview that finishes in the
     * background does not start playback.
     */
    private boolean mStopped;
    private Music mMusic;
    /**
     * Previews started but not yet reported complete; the UI leaves the busy state and plays the
     * result only when this drops to zero.
     */
    private int mNumPreviewProcess = 0;
    /**
     * Gain at the last ring release. The starting value of -1 differs from every reachable gain,
     * so the first release at a non-normal gain always previews.
     */
    private float mLastGainValue = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amplifier);
        // Views must be bound before setupCircleBar and the listener calls below use them.
        ButterKnife.bind(this);
        setupCircleBar();
        mSilent.setOnClickListener(this);
        mNormal.setOnClickListener(this);
        mMax.setOnClickListener(this);
        mAmplify.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        // Computing the path also deletes any preview file left from an earlier run.
        mTmpPath = getTempFilePath();
        Drawable drawable = mProgress.getIndeterminateDrawable();
        if (drawable != null) {
            // Tints the spinner white; skipped if the bar has no indeterminate drawable.
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        // init runs before handleIntent so the normal-mode UI is in place even when no audio gets
        // loaded.
        init();
        handleIntent();
    }

    /**
     * Reads only the intent's data string. With none, nothing is loaded and mMusic stays null, so
     * the save button does nothing.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String dataString = intent.getDataString();
        if (!TextUtils.isEmpty(dataString)) {
            getAudioInfo(dataString);
        }
    }

    /**
     * Puts the UI in normal mode: play button visible, ring at its normal position, gain 1 (100%).
     */
    private void init() {
        mProgress.setVisibility(View.INVISIBLE);
        mPlay.setVisibility(View.VISIBLE);
        mPlay.setImageResource(R.drawable.ic_play);
        mCircleBar.setProgressValue(0.12658228F);
        mGain = 1f;
        setViewsWithPercent(mGain * 100);
    }

    /**
     * Reads stream info asynchronously. A file counts as audio only if an audio codec was found;
     * otherwise the same failure dialog as onError is shown, and closing it finishes the activity.
     */
    private void getAudioInfo(final String path) {
        FMCUtils.getFileInfo(this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem clip) {
                if (clip.audioCodec != null) {
                    mMusic = new Music();
                    mMusic.setPath(path);
                    String name = AppUtils.retrieveMediaTitle(Amplifier.this, path);
                    mMusic.setName(name);
                    mMusic.setAudioBitrate(clip.audioBitrate);
                    mMusic.setAudioCodec(clip.audioCodec);
                    mMusic.setDuration(clip.durationInMilli);
                    mMusic.setDurationStr(clip.duration);
                    // Example: an extension of ".mp3" becomes "mp3"; an empty value or a lone "."
                    // is kept as it is.
                    String format = FileUtils.getExtension(clip.path);
                    if (!TextUtils.isEmpty(format) && format.length() > 1)
                        format = format.substring(1);
                    mMusic.setFormat(format);
                    onAudioPicked();
                } else
                    showFailedMessageDialog(getString(R.string.read_file_failed), true);
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed), true);
            }
        });
    }

    /**
     * Points the player at the original file without starting it; the user starts it with the play
     * button.
     */
    private void onAudioPicked() {
        mPreviewPath = mMusic.getPath();
        setMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open failure dialog, and stops the preview process before its temp file is
        // deleted.
        super.onDestroy();
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
        releaseMediaPlayer();
        stopPreview();
        FileUtils.deleteFile(mTmpPath);
    }

    /**
     * pausePlay also resets the icon; the field is nulled so later calls see no player.
     */
    private void releaseMediaPlayer() {
        pausePlay();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
        pausePlay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopped = false;
    }

    /**
     * The ring starts at 130 degrees and sweeps up to 290. Its listener maps the reported value to
     * gain as 0.1 + 7.9 × value, so value 0 gives 0.1 (10%) and value 1 gives 8.0 (800%).
     */
    private void setupCircleBar() {
        mCircleBar.setProgressRingNormalResId(R.drawable.ic_volume_ring_normal);
        mCircleBar.setProgressRingActiveResId(R.drawable.ic_volume_ring_active);
        mCircleBar.setProgressBackgroundResId(R.drawable.ic_volume_bg);
        mCircleBar.setSelectedNormalIndResId(R.drawable.ic_volume_selected);
        mCircleBar.setSelectedPressedIndResId(R.drawable.ic_volume_selected);
        mCircleBar.setStartAngle(130);
        mCircleBar.setMaxSweepAngle(290);
        mCircleBar.setOnCircleBarRotatingListener(new OnCircleBarRotatingListener() {
            @Override
            public void onStart(float value) {
                // Hides the spinner while the user drags; onRelease shows it again if previews are
                // still pending.
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void selected(float value) {
                // Example: value 0.5 gives 0.1 + 3.95 = 4.05, shown as 405.0%.
                mGain = 0.1f + (7.9f * value);
                setViewsWithPercent(mGain * 100);
                Logger.i("Value", value + "," + mGain);
            }

            @Override
            public void onRelease(float value) {
                mGain = 0.1f + (7.9f * value);
                // No new preview starts when the gain is exactly 1 or unchanged since the last
                // release. In that case the spinner comes back only if an earlier preview is still
                // pending.
                if (mGain != 1f && mLastGainValue != mGain) {
                    pausePlay();
                    startPreview();
                } else {
                    if (mNumPreviewProcess > 0)
                        mProgress.setVisibility(View.VISIBLE);
                }
                mLastGainValue = mGain;
            }
        });
    }

    /**
     * Builds and shows the dialog on the UI thread so it can be called from FMCUtils callbacks.
     * When finish is set, the OK button and any dismissal both close the activity. The dialog is
     * kept in mErrorDialog so onDestroy can dismiss it.
     */
    private void showFailedMessageDialog(final String message, final boolean finish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Amplifier.this,
                        R.style.customAlert);
                builder.setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (finish)
                                            finish();
                                    }
                                })
                        .setCancelable(true);
                mErrorDialog = builder.create();
                mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finish)
                            finish();
                    }
                });
                if (!isFinishing())
                    mErrorDialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                playClicked();
                break;
            case R.id.bt_silent:
                // Silent and Max set mGain before startPreview because the preview thread reads
                // mGain when it builds its command.
                setSilentMode();
                startPreview();
                break;
            case R.id.bt_normal:
                // Normal needs no rendering: it stops any preview, returns mPreviewPath to the
                // original file and plays that.
                stopPreview();
                setNormalMode();
                setMediaPlayer();
                playSong();
                break;
            case R.id.bt_max:
                setMaxMode();
                startPreview();
                break;
            case R.id.btn_amplify:
                pausePlay();
                showSaveDialog();
                break;
        }
    }

    /**
     * Builds a default name of the form base + "-" + saved_file_prefix. An existing suffix from an
     * earlier save is cut at its last occurrence, the base is cut to 15 characters, and an empty
     * base becomes "AUD". Example with prefix P: "Song-P" becomes "Song", then "Song-P"; a
     * 20-character title keeps its first 15 characters.
     */
    private void showSaveDialog() {
        if (mMusic == null)
            return;
        String signStr = "-" + getString(R.string.saved_file_prefix);
        String defaultName = mMusic.getName();
        int signIndex = defaultName.lastIndexOf(signStr);
        if (signIndex >= 0)
            defaultName = defaultName.substring(0, signIndex);
        if (defaultName.length() > 15)
            defaultName = defaultName.substring(0, 15);
        if (defaultName.isEmpty())
            defaultName = "AUD";
        String name = defaultName + signStr;
        String extension = "mp3";
        // Output goes to Mp3Cutter/Amplifier under the dialog's external directory.
        String savePath = new File(ExportFileDialog.EXTERNAL_DIR, "/Mp3Cutter/Amplifier").getPath();
        ExportFileDialog.show(getFragmentManager(), savePath, name, extension,
                0, new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile outFile) {
                        startAmplify(outFile);
                    }
                }
        );
    }

    /**
     * Toggles play and pause; with no player loaded it only shows the play icon.
     */
    private void playClicked() {
        if (mMediaPlayer == null) {
            mPlay.setImageResource(R.drawable.ic_play);
        } else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlay.setImageResource(R.drawable.ic_play);
        } else {
            mMediaPlayer.start();
            mPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Stops any preview, then passes ConverterActivity the full command, the output path, the
     * duration, MainActivity's class, a notification icon and the large_native_unit_id string. It
     * is started for a result so onActivityResult can close this screen.
     */
    private void startAmplify(final OutFile outFile) {
        stopPreview();
        Class<?> clazz = MainActivity.class;
        Command command = buildCommand(outFile);
        String path = outFile.path;
        float duration = mMusic.getDuration();
        String title = getString(R.string.processing);
        int notifIconId = R.drawable.ic_notification;
        String largeNativeUnitId = getString(R.string.large_native_unit_id);
        // The duration is rounded up to a whole number, e.g. 12345.2 becomes 12346.
        Intent intent = ConverterActivity.getStartIntent(Amplifier.this, clazz, command, path, Math.round(Math.ceil(duration)), title, notifIconId, largeNativeUnitId);
        startActivityForResult(intent, REQUEST_CODE_CONVERT);
    }

    /**
     * Renders the whole file. -y allows overwriting the chosen path, -t after -i limits the output
     * to the stored duration, libmp3lame encodes MP3, and the volume filter applies mGain (e.g.
     * volume=4.05). -map_metadata -1 drops the source tags so only the dialog's title, artist and
     * album are written. The output path must come last.
     */
    private Command buildCommand(OutFile outFile) {
        Command.Builder cmdBuilder = new Command.Builder();
        cmdBuilder.addOption("-y");
        cmdBuilder.addCommand("-i", mMusic.getPath());
        cmdBuilder.addCommand("-t", mMusic.getDuration() + "");
        cmdBuilder.addCommand("-acodec", "libmp3lame");
        cmdBuilder.addCommand("-af", "volume=" + mGain);
        cmdBuilder.addCommand("-map_metadata", "-1");
        cmdBuilder.addCommand("-metadata", "title=" + outFile.title);
        cmdBuilder.addCommand("-metadata", "artist=" + outFile.artist);
        cmdBuilder.addCommand("-metadata", "album=" + outFile.album);
        cmdBuilder.addValue(outFile.path);
        return cmdBuilder.build();
    }

    /**
     * Each call counts one more pending preview, pauses playback, cancels any running preview and
     * shows the spinner. The command then runs on a new thread and reports through
     * mPreviewShellCallback.
     */
    private void startPreview() {
        mNumPreviewProcess++;
        Logger.i("mNumPreviewProcess1::", mNumPreviewProcess + "");
        pausePlay();
        stopPreview();
        mPlay.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Command.Builder cmdBuilder = new Command.Builder();
                    cmdBuilder.addOption("-y");
                    // -t before -i limits reading of the input to its first PREVIEW_DURATION
                    // seconds.
                    cmdBuilder.addCommand("-t", "" + PREVIEW_DURATION);
                    cmdBuilder.addCommand("-i", mMusic.getPath());
                    cmdBuilder.addCommand("-acodec", "libmp3lame");
                    // mGain is read when the thread runs, so the preview uses the gain current at
                    // that moment.
                    cmdBuilder.addCommand("-af", "volume=" + mGain);
                    cmdBuilder.addValue(mTmpPath);
                    FMCUtils.execCommand(Amplifier.this, cmdBuilder.build(), mPreviewShellCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    mPreviewShellCallback.processComplete(-1);
                }
            }
        });
        mPreviewThread.start();
    }

    private void pausePlay() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        mPlay.setImageResource(R.drawable.ic_play);
    }

    /**
     * Interrupts the preview thread and destroys its process, clearing both fields so a repeat
     * call does nothing; the pending count is left unchanged.
     */
    private void stopPreview() {
        if (mPreviewThread != null) {
            mPreviewThread.interrupt();
            mPreviewThread = null;
        }

        if (mPreviewProcess != null) {
            mPreviewProcess.destroy();
            mPreviewProcess = null;
        }
    }

    /**
     * Receives each preview's process and completion. Completion work runs on the UI thread
     * because it updates views and the player.
     */
    private ShellUtils.ShellCallback mPreviewShellCallback = new ShellUtils.ShellCallback() {

        @Override
        public void onStartProcess(Process p) {
            mPreviewProcess = p;
        }

        @Override
        public void shellOut(String msg) {

        }

        @Override
        public void processComplete(final int exitValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clamped at zero so extra completions cannot push the count negative.
                    mNumPreviewProcess--;
                    Logger.i("mNumPreviewProcess::", mNumPreviewProcess + "");
                    if (mNumPreviewProcess < 0) {
                        mNumPreviewProcess = 0;
                    }
                    // Only the last outstanding preview updates the UI, so results from superseded
                    // previews are never played; a nonzero exit just restores the play button.
                    if (mNumPreviewProcess <= 0) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mPlay.setVisibility(View.VISIBLE);
                        if (exitValue == 0) {
                            // From here the player plays the rendered temp file instead of the
                            // original.
                            mPreviewPath = mTmpPath;
                            setMediaPlayer();
                            playSong();
                        }
                    }
                }
            });

        }
    };

    /**
     * Highlights a mode only when the percentage is exactly 10, 100 or 800; any other value clears
     * all highlights. Example: 405 goes to resetModes and shows "405.0%".
     */
    private void setViewsWithPercent(float p) {
        if (p == 10) {/*Silent mode*/
            setSilentMode();
        } else if (p == 100) {/*Normal mode*/
            setNormalMode();
        } else if (p == 800) {/*Max mode*/
            setMaxMode();
        } else {
            resetModes();
        }
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale.
        String s = String.format(Locale.ENGLISH, "%.1f%%", p);
        mTxtGainValue.setText(s);
    }

    /**
     * Sets gain 0.1 and the ring to its start, and highlights Silent while the other two buttons
     * take the normal style.
     */
    private void setSilentMode() {
        mMode.setText(R.string.silent);
        String s = String.format(Locale.ENGLISH, "%.1f%%", 10.0f);
        mTxtGainValue.setText(s);
        mCircleBar.setProgressValue(0f);
        mGain = 0.1f;
        mSilent.setBackgroundResource(R.drawable.ic_btn_active);
        mSilent.setTextColor(Color.WHITE);
        mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
        mNormal.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
        mMax.setBackgroundResource(R.drawable.ic_btn_normal);
        mMax.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
    }

    /**
     * When a file is loaded, this also points playback back at the original file, since normal
     * gain needs no rendered preview.
     */
    private void setNormalMode() {
        if (mMusic != null)
            mPreviewPath = mMusic.getPath();
        mMode.setText(R.string.normal);
        String s = String.format(Locale.ENGLISH, "%.1f%%", 100.0f);
        mTxtGainValue.setText(s);
        // Same ring position that init uses for normal mode.
        mCircleBar.setProgressValue(0.12658228F);
        mGain = 1f;
        mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
        mSilent.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
        mNormal.setBackgroundResource(R.drawable.ic_btn_active);
        mNormal.setTextColor(Color.WHITE);
        mMax.setBackgroundResource(R.drawable.ic_btn_normal);
        mMax.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
    }

    /**
     * Leaves the mode label and the gain unchanged; only the three buttons return to the normal
     * style.
     */
    private void resetModes() {
        mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
        mSilent.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
        mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
        mNormal.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
        mMax.setBackgroundResource(R.drawable.ic_btn_normal);
        mMax.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
    }

    /**
     * Gain 8.0 (800%) with the ring at its end.
     */
    private void setMaxMode() {
        mMode.setText(R.string.max);
        String s = String.format(Locale.ENGLISH, "%.1f%%", 800.0);
        mGain = 8f;
        mTxtGainValue.setText(s);
        mCircleBar.setProgressValue(1f);
        mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
        mSilent.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
        mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
        mNormal.setTextColor(ContextCompat.getColor(Amplifier.this,
                R.color.gain_modes_text_color));
        mMax.setBackgroundResource(R.drawable.ic_btn_active);
        mMax.setTextColor(Color.WHITE);
    }

    /**
     * Returns the preview file's path in the app's private "bin" directory, deleting any old file
     * there first so a stale preview is never played.
     */
    private String getTempFilePath() {
        File f = new File(getDir("bin", MODE_PRIVATE), PREVIEW_FILE_NAME);
        FileUtils.deleteFile(f.getPath());
        return f.getAbsolutePath();
    }

    /**
     * Replaces the player with one for mPreviewPath, releasing the old one first. With a null path
     * no player is made; playSong and playClicked treat a null player as nothing to play.
     */
    void setMediaPlayer() {
        releaseMediaPlayer();
        mMediaPlayer = mPreviewPath == null ? null : MediaPlayer.create(this, Uri.parse(mPreviewPath));
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * Starts the current player unless the activity is stopped, and switches the UI to the playing
     * state.
     */
    public void playSong() {
        // MediaPlayer.create returns null when the file cannot be opened
        if (!mStopped && mMediaPlayer != null) {
            mMediaPlayer.start();
            mPlay.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
            mPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Resets only the icon; the next press of the play button restarts the finished player.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mPlay.setImageResource(R.drawable.ic_play);
        Logger.i("OnCompletin::", "true");
    }

    /**
     * Any result from the converter, success or not, closes this activity; other request codes go
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONVERT) {
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
