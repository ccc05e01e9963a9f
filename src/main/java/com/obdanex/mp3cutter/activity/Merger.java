/*
 * Builds an ordered list of audio files and merges them into one file with an FFmpeg concat
 * command that ConverterActivity runs. Files come either from the launching intent's data or as
 * results from RingtoneSelect. getAudioInfo probes each file through FMCUtils, looks up its album
 * id in MediaStore and appends it to mDListAdapter. That adapter is the one source for the visible
 * list, the command inputs and the total duration. The list supports swipe to remove, long press
 * to drag and tap to play. Pressing merge with at least two files opens the export dialog; its
 * output file feeds buildCommand and merge, and the screen finishes when the converter returns.
 */
package com.obdanex.mp3cutter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.fmpegmediaconverter.activity.ConverterActivity;
import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.util.FMCUtils;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.adapter.AudioMergerListAdapter;
import com.obdanex.mp3cutter.model.Music;
import com.obdanex.mp3cutter.utils.AppUtils;
import com.obdanex.musicplayerdialog.MusicPlayer;
import com.obdanex.savefiledialog.ExportFileDialog;
import com.obdanex.savefiledialog.OutFile;
import com.obdanex.videoplayer.player.ToolBarActivity;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.io.File;
import java.util.List;

/**
 * Audio merger screen: lets the user pick audio files, reorder or remove them and
 * merge them into a single output audio file.
 */

public class Merger extends ToolBarActivity implements View.OnClickListener {

    /**
     * Assigned by ButterKnife.bind in onCreate through Merger_ViewBinding.
     */
    @BindView(R.id.d_list) DynamicListView mDList;
    @BindView(R.id.btn_merge) LinearLayout mMerge;

    /**
     * Backing list that buildCommand, getTotalDuration and the click handlers all read.
     */
    private AudioMergerListAdapter mDListAdapter;

    /**
     * Request code for picking one more file from RingtoneSelect.
     */
    private static final int FETCH_AUDIO_CODE = 300;
    /**
     * Request code for the converter; any result under it closes this screen.
     */
    private static final int REQUEST_CODE_CONVERT = 301;
    /**
     * The latest failure dialog, kept so onDestroy can dismiss it.
     */
    private AlertDialog mErrorDialog;
    /**
     * Assigned only when a network exists at onCreate, so otherwise it stays null and the
     * lifecycle methods check for that.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_merge_list);
        ButterKnife.bind(this);
        setupDynamicList();
        // With a connection, the ad layout is shown and the toolbar is hidden in its place.
        if (isNetworkAvailable()) {
            mAdView = (AdView) findViewById(R.id.adView);
            View ad_layout = findViewById(R.id.ad_layout);
            View toolbar = findViewById(R.id.toolbar);
            ad_layout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            // The emulator is registered as a test device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mAdView.loadAd(adRequest);
        }
        // Must run after setupDynamicList, because getAudioInfo adds to mDListAdapter, which has
        // to exist by then.
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        String data = intent.getDataString();
        // A launch without data starts with an empty list.
        if (!TextUtils.isEmpty(data)) {
            getAudioInfo(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked file is added only on RESULT_OK with data; a cancelled pick goes to the
        // superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == FETCH_AUDIO_CODE && data != null) {
            getAudioInfo(data.getDataString());
        } else if (requestCode == REQUEST_CODE_CONVERT) {
            // Any return from the converter, successful or not, ends the merger screen.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupDynamicList() {
        // The footer holds the add button and sits after the adapter's rows, at position
        // getCount().
        final View footer = LayoutInflater.from(this).inflate(R.layout.d_list_footer, null);
        mDList.addFooterView(footer);
        mMerge.setOnClickListener(this);
        footer.findViewById(R.id.add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAudioFile();
            }
        });
        mDListAdapter = new AudioMergerListAdapter(this);
        mDList.setAdapter(mDListAdapter);
        mDList.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                // Positions arrive sorted from highest to lowest, so each removal leaves the
                // remaining indices valid. For example, [4, 1] removes row 4 first, and row 1 is
                // still at index 1.
                for (int position : reverseSortedPositions) {
                    mDListAdapter.remove(position);
                }
            }
        });
        mDList.setDismissableManager(new DismissableManager() {

            @Override
            public boolean isDismissable(long l, int i) {
                // Only adapter rows can be swiped away, which excludes the footer. With three
                // items, positions 0 to 2 can be dismissed and position 3 cannot.
                return i < mDListAdapter.getCount();
            }
        });
        mDList.enableDragAndDrop();
        mDList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press starts a drag from the pressed row and always consumes the event.
                if (adapterView != null) {
                    mDList.startDragging(i);
                }

                return true;
            }
        });
        mDList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Music music = (Music) mDListAdapter.getItem(i);
                String filePath = music.getPath();
                // Playback is attempted first; if the file no longer exists on disk, its row is
                // removed.
                MusicPlayer.play(Merger.this, filePath);
                if (!new File(filePath).exists()) {
                    mDListAdapter.remove(i);
                }
            }
        });
    }


    private void getAudioInfo(final String path) {
        FMCUtils.getFileInfo(Merger.this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem clip) {
                // A null audio codec after probing rejects the file with the same message as a
                // probe error.
                if (clip.audioCodec != null) {
                    Music music = new Music();
                    music.setPath(path);
                    String name = AppUtils.retrieveMediaTitle(Merger.this, path);
                    music.setName(name);
                    music.setAudioBitrate(clip.audioBitrate);
                    music.setAudioCodec(clip.audioCodec);
                    music.setDuration(clip.durationInMilli);
                    music.setDurationStr(clip.duration);
                    // The first character of the extension is dropped, so ".mp3" is stored as
                    // "mp3". A result of a single character is kept as it is.
                    String format = FileUtils.getExtension(clip.path);
                    if (!TextUtils.isEmpty(format) && format.length() > 1) {
                        format = format.substring(1);
                    }
                    music.setFormat(format);
                    Cursor cursor = null;
                    // Stays -1 when the query throws, returns no cursor or finds no row. With no
                    // row, moveToFirst leaves the cursor unpositioned, getInt throws, and the
                    // catch closes the cursor.
                    long albumId = -1;
                    try {
                        // Finds the MediaStore row whose DATA column equals the file path.
                        cursor = getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID}, MediaStore.Audio.Media.DATA + "=?",
                                new String[]{music.getPath()},
                                null
                        );
                        if (cursor != null) {
                            cursor.moveToFirst();
                            albumId = cursor.getInt(0);
                            cursor.close();
                        }
                    } catch (Exception e) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    music.setAlbumId(albumId);
                    // Each accepted file is added at the end of the list.
                    mDListAdapter.addItem(music);
                } else {
                    showFailedMessageDialog(getString(R.string.read_file_failed), false);
                }
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed), false);
            }
        });
    }

    /**
     * checks whether network is available or not
     *
     * @return true if network is available otherwise false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        if (mDListAdapter != null) {
            mDListAdapter.filter();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_merge:
                // A merge needs at least two files; with fewer, a toast asks for more and nothing
                // else happens.
                if (mDListAdapter.getList() != null) {
                    if (mDListAdapter.getCount() < 2) {
                        Toast.makeText(getApplicationContext(), getString(R.string.choose_files_to_merge), Toast.LENGTH_LONG).show();
                    } else {
                        showSaveDialog();
                    }
                }
                break;
            case R.id.add_item:
                pickAudioFile();
                break;
        }
    }

    private void showSaveDialog() {
        // The default name is "AUD-" plus the saved_file_prefix string, in m4a to match the AAC
        // encoder in buildCommand, under Mp3Cutter/Merger in ExportFileDialog.EXTERNAL_DIR.
        final String title = "AUD-" + getString(R.string.saved_file_prefix);
        final String audioFormat = "m4a";
        final String path = new File(ExportFileDialog.EXTERNAL_DIR,
                "/Mp3Cutter/Merger").getPath();
        ExportFileDialog.show(getFragmentManager(), path,
                title, audioFormat, 0,
                new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile out) {
                        // The dialog calls back with the chosen path and tags, and only then does
                        // the merge start.
                        merge(out);
                    }
                });
    }

    private void merge(OutFile out) {
        Command command = buildCommand(out);
        String destPath = out.path;
        // Sum of durations in milliseconds, rounded to a whole number for the converter. For
        // example, files of 1500 and 2500 give 4000.
        float total = getTotalDuration();
        String title = getString(R.string.merging);
        // Passes the command, destination path, total duration, title, notification icon and ad
        // unit string to ConverterActivity.
        Intent intent = ConverterActivity.getStartIntent(this, MainActivity.class,
                command, destPath, Math.round(Math.ceil(total)), title,
                R.drawable.ic_notification, getString(R.string.large_native_unit_id));
        startActivityForResult(intent, REQUEST_CODE_CONVERT);
    }

    private Command buildCommand(OutFile out) {
        Command.Builder builder = new Command.Builder();
        // -y lets FFmpeg overwrite an existing file at the output path.
        builder.addOption("-y");
        List<Music> musicList = mDListAdapter.getList();
        // One -i per file in list order; the concat filter joins the inputs in that same order.
        for (Music music : musicList) {
            builder.addCommand("-i",
                    music.getPath());
        }
        // n must equal the number of -i inputs. v=0:a=1 takes no video and one audio stream from
        // each input, labelled [out]. With three files the value is concat=n=3:v=0:a=1[out].
        builder.addCommand("-filter_complex",
                "concat=n=" + mDListAdapter.getCount() + ":v=0:a=1[out]");
        // Only the filter output is written, and -vn drops any video.
        builder.addCommand("-map", "[out]");
        builder.addOption("-vn");
        builder.addCommand("-acodec", "libfdk_aac");
        builder.addCommand("-preset", "veryfast");
        // -map_metadata -1 discards the inputs' tags, so only the title, artist and album set
        // below end up in the output.
        builder.addCommand("-map_metadata", "-1");
        builder.addCommand("-metadata", "title=" + out.title);
        builder.addCommand("-metadata", "artist=" + out.artist);
        builder.addCommand("-metadata", "album=" + out.album);
        // The output path comes last, after all options.
        builder.addValue(out.path);
        return builder.build();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Calculate total sum of all the duration of music selected by the user
     *
     * @return the sum of durations of the music list selected for merging
     */
    private long getTotalDuration() {
        // Null entries are skipped, and an empty list gives 0.
        long result = 0;
        List<Music> musicList = mDListAdapter.getList();
        for (Music music : musicList) {
            if (music != null) {
                result += music.getDuration();
            }
        }
        return result;
    }

    private void pickAudioFile() {
        Intent intent = new Intent(this, RingtoneSelect.class);
        // The picked file comes back in onActivityResult under FETCH_AUDIO_CODE.
        intent.putExtra(RingtoneSelect.GET_CONTENT_ACTION, true);
        startActivityForResult(intent, FETCH_AUDIO_CODE);
    }


    private void showFailedMessageDialog(final String message, final boolean needToFinish) {
        // Posted to the UI thread, so the FMCUtils callbacks can call it from whatever thread they
        // run on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Merger.this);
                builder.setMessage(message)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // needToFinish is also checked on dismiss, so closing the
                                // cancelable dialog with back or an outside touch finishes the
                                // screen as well when asked.
                                if (needToFinish) {
                                    finish();
                                }
                            }
                        })
                        .setCancelable(true);
                mErrorDialog = builder.create();
                mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (needToFinish) {
                            finish();
                        }
                    }
                });

                // Skipped while finishing, because showing a dialog on a finishing activity would
                // leak its window.
                if (!isFinishing()) {
                    mErrorDialog.show();
                }
            }
        });
    }

}
