/*
 * Robolectric tests of the conversion screen driving a real ffmpeg through ConvertService,
 * covering the success, failure and cancel endings. start() builds ConverterActivity from its own
 * start intent, then takes the service intent the screen started and runs it in a
 * Robolectric-built service that is kept in mService. assertEnd runs the main looper until the
 * summary shows, then checks its text, the play and cancel buttons, and that the service has
 * stopped running. The @After step stops a service that is still running by sending it the stop
 * intent and destroys the last screen, so a run does not outlast its test.
 */
package com.obdanex.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdanex.fmpegmediaconverter.R;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.service.ConvertService;
import com.obdanex.mp3cutter.TestSupport;
import com.obdanex.mp3cutter.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<ConverterActivity> mController;
    /**
     * Later intents reach this same service instance through direct calls to onStartCommand.
     */
    private ConvertService mService;

    @After
    public void leaveServiceFinished() {
        if (ConvertService.isRunning()) {
            // The stop intent goes to the same instance, in the same way as the other intents the
            // tests deliver by hand.
            mService.onStartCommand(ConvertService.getStopIntent(mApp), 0, 9);
        }
        if (mController != null) {
            mController.destroy();
        }
    }

    /** Starts the screen as the app does and runs the service intent that it started. */
    private ConverterActivity start(Command command, File out, long durationMs) {
        mController = Robolectric.buildActivity(ConverterActivity.class, ConverterActivity.getStartIntent(mApp,
                MainActivity.class, command, out.getPath(), durationMs, "Cutting",
                com.obdanex.mp3cutter.R.drawable.ic_notification, "unit")).setup();
        ConverterActivity activity = mController.get();
        mService = Robolectric.buildService(ConvertService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
        return activity;
    }

    private static Command mp3Command(String input, File out) {
        return new Command.Builder().addOption("-y").addCommand("-i", input)
                .addCommand("-acodec", "libmp3lame").addValue(out.getPath()).build();
    }

    /** Waits for the end of the run and checks the end state that the screen shows. */
    private static void assertEnd(Activity activity, String status, int play) throws Exception {
        final TextView summary = (TextView) activity.findViewById(R.id.summary);
        // The summary becoming visible is what the test treats as the end of the run.
        TestSupport.waitFor(() -> summary.getVisibility() == View.VISIBLE);
        assertEquals(status, summary.getText().toString());
        assertEquals(play, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
        assertFalse(ConvertService.isRunning());
    }

    @Test
    public void convertsIntoNewFolderWithProgressAndSucceeds() throws Exception {
        File input = TestSupport.makeAudio(new File(mApp.getCacheDir(), "in.wav"), 3);
        // The "new" folder doesn't exist yet, so a successful run also shows that the output's
        // folder gets made.
        File out = new File(mApp.getCacheDir(), "new/out.mp3");
        // The declared 3000 ms equals the input's 3 s, which is what lets progress read exactly
        // 100% at the end.
        ConverterActivity activity = start(mp3Command(input.getPath(), out), out, 3000);
        assertEnd(activity, activity.getString(R.string.fmc_saved_to, out.getPath()), View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_convert_current)).getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(out)) {
            assertEquals(3, in.read(head));
        }
        // ffmpeg's MP3 output begins with an ID3 tag, so these three bytes show that real MP3 data
        // was written.
        assertEquals("ID3", new String(head, "US-ASCII"));

        // turned (recreated) after the end: it starts nothing again and still shows its end
        mController.recreate();
        // recreate keeps the same intent, yet the new screen must not start the service a second
        // time.
        assertNull(shadowOf(mController.get()).getNextStartedService());
        assertEnd(mController.get(), activity.getString(R.string.fmc_saved_to, out.getPath()), View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(mController.get()).getResultCode());
    }

    @Test(timeout = 120000)
    public void failedAndCanceledRunsEndInTheirStateAndDeleteTheOutput() throws Exception {
        File out = new File(mApp.getCacheDir(), "out.mp3");
        // A one-byte file already sits at the output path, so the test can see that a failed run
        // deletes it.
        Files.write(out.toPath(), new byte[]{1});
        // The input doesn't exist, so ffmpeg fails on it.
        ConverterActivity failed = start(mp3Command(new File(mApp.getCacheDir(), "missing.wav").getPath(), out), out, 3000);
        assertEnd(failed, failed.getString(R.string.fmc_notif_title_failed), View.GONE);
        // A failed run hands RESULT_CANCELED back to the caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertFalse(out.exists());
        mController.destroy();

        // the installed program is gone when the next run starts: it fails instead of hanging
        new File(mApp.getFilesDir(), "ffmpeg").delete();
        // A screen built from the same intent; its service intent goes to the service from the
        // earlier run, with start id 2.
        mController = Robolectric.buildActivity(ConverterActivity.class, failed.getIntent()).setup();
        mService.onStartCommand(shadowOf(mController.get()).getNextStartedService(), 0, 2);
        assertEnd(mController.get(), failed.getString(R.string.fmc_notif_title_failed), View.GONE);
        mController.destroy();

        // a 60 s tone read at its own pace, said to last 10 s: it shows progress, then is canceled
        Command slow = new Command.Builder().addOption("-y").addOption("-re").addCommand("-f", "lavfi")
                .addCommand("-i", "sine=duration=60").addCommand("-acodec", "libmp3lame").addValue(out.getPath()).build();
        // The -re flag reads the 60 s tone at real-time pace while the screen expects 10 s, so the
        // run lasts long enough to show some progress and still be cancelled.
        ConverterActivity canceled = start(slow, out, 10000);
        final ProgressBar progress = (ProgressBar) canceled.findViewById(R.id.progress_bar);
        TestSupport.waitFor(() -> progress.getProgress() > 0 && out.exists());
        // Cancel starts a service intent of its own, which is handed to the service on the next
        // line.
        canceled.findViewById(R.id.cancel).performClick();
        mService.onStartCommand(shadowOf(canceled).getNextStartedService(), 0, 2);
        assertEnd(canceled, canceled.getString(R.string.fmc_notif_title_canceled), View.GONE);
        // A cancelled run also removes its partial output.
        assertFalse(out.exists());
    }
}
