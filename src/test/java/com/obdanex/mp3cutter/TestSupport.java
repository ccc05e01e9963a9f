package com.obdanex.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;

import com.obdanex.fmpegmediaconverter.activity.ConverterActivity;
import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.fmpegmediaconverter.service.ConvertService;
import com.obdanex.fmpegmediaconverter.util.FMCUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shared helpers of the tests: real audio files made with Debian's ffmpeg, waiting for work
 * that other threads post to the main looper, and the app's save-and-convert steps.
 */
public final class TestSupport {

    /**
     * Makes a sine tone of the given length; the file's extension chooses its format.
     */
    public static File makeAudio(File file, double seconds) throws Exception {
        // ffmpeg writes into the folder but does not create it.
        file.getParentFile().mkdirs();
        // -y overwrites a file left by an earlier test; the output is never read, and -loglevel
        // error keeps it short.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, file.getPath())
                .redirectErrorStream(true).start();
        // A nonzero exit means no usable file, so the test stops here instead of failing later on
        // a missing input.
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg could not make " + file);
        }
        return file;
    }

    /**
     * Runs the main looper until the condition holds, for 60 seconds at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, so slow ffmpeg runs on worker threads count against it.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Callbacks that worker threads post to the main looper run only when it is idled
            // here; the sleep gives those threads time to work.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * @return the file's facts as the app reads them; an empty ClipItem when they can't be read
     */
    public static ClipItem info(final String path) throws Exception {
        final ClipItem[] clip = new ClipItem[1];
        FMCUtils.getFileInfo(RuntimeEnvironment.getApplication(), path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem item) {
                clip[0] = item;
            }

            @Override
            public void onError() {
                // A ClipItem holding only the path marks a failed read, so the wait below ends on
                // either outcome.
                clip[0] = new ClipItem(path);
            }
        });
        waitFor(() -> clip[0] != null);
        return clip[0];
    }

    /**
     * Presses Done in the save-file dialog; returns the ConverterActivity intent started for a result.
     */
    public static Intent save(Activity activity) {
        // The dialog is added by a fragment transaction; running the pending ones makes it
        // findable by its tag.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Export Dialog");
        dialog.getDialog().findViewById(R.id.done_action).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConverterActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the conversion as the app does and returns the written file's path.
     */
    public static String convert(Intent intent) throws Exception {
        ActivityController<ConverterActivity> converter =
                Robolectric.buildActivity(ConverterActivity.class, intent).setup();
        // Robolectric only records the started service, so it is built and started here.
        Intent service = shadowOf(converter.get()).getNextStartedService();
        Robolectric.buildService(ConvertService.class, service).create().startCommand(0, 1);
        // The summary appears only when the run has ended.
        waitFor(() -> converter.get().findViewById(R.id.summary).isShown());
        assertEquals(Activity.RESULT_OK, shadowOf(converter.get()).getResultCode());
        converter.destroy();
        String out = intent.getStringExtra("ARG_OUT_PATH");
        // The file must be non-empty, not merely present.
        assertTrue(out, new File(out).length() > 0);
        return out;
    }
}
