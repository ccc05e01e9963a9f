/*
 * Robolectric tests of the Amplifier screen, run on real tone files that ffmpeg makes. start()
 * registers the file with ShadowMediaPlayer, opens the screen with the file's path as the intent
 * data, and taps play until the icon turns to pause, which shows the file has been read. The tests
 * then press the mode and amplify buttons, take the converter intent from the save dialog through
 * TestSupport, and either run the conversion or read its -af argument. mAmp holds the current
 * screen for the helpers, and the @After step waits for the progress bar to hide so preview work
 * doesn't run past the test.
 */
package com.obdanex.mp3cutter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AmplifierTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Amplifier mAmp;

    @Test
    public void maxThenAmplifyWritesALouderFile() throws Exception {
        File in = TestSupport.makeAudio(new File(mApp.getCacheDir(), "in.mp3"), 1);
        start(in);
        mAmp.findViewById(R.id.bt_max).performClick();
        mAmp.findViewById(R.id.btn_amplify).performClick();
        String out = TestSupport.convert(TestSupport.save(mAmp));
        assertTrue(out.endsWith(".mp3"));
        // volumedetect reports the mean volume in dB; an 800% gain is about 18 dB (20 * log10 8 ≈
        // 18.1), and the test asks for a rise of more than 12 dB.
        assertTrue(meanVolume(out) > meanVolume(in.getPath()) + 12);
    }

    @Test
    public void modeButtonsSetTheGainAndShowItInPercent() throws Exception {
        start(TestSupport.makeAudio(new File(mApp.getCacheDir(), "in.wav"), 1));
        // Each row holds a button id, the percent text it must show and the resource of the mode
        // label it must show.
        Object[][] modes = {{R.id.bt_silent, "10.0%", R.string.silent},
                {R.id.bt_max, "800.0%", R.string.max}, {R.id.bt_normal, "100.0%", R.string.normal}};
        for (Object[] mode : modes) {
            mAmp.findViewById((Integer) mode[0]).performClick();
            assertEquals(mode[1], text(R.id.tv_value));
            assertEquals(mAmp.getString((Integer) mode[2]), text(R.id.tv_mode));
            mAmp.findViewById(R.id.btn_amplify).performClick();
            List<String> args = ((Command) TestSupport.save(mAmp).getParcelableExtra("ARG_COMMAND")).getCommandList();
            // The gain travels as "volume=<factor>" in the argument right after -af; for example,
            // 800.0% has to match a factor of 8.0 times 100, within 0.01.
            String volume = args.get(args.indexOf("-af") + 1);
            assertEquals(Float.parseFloat(((String) mode[1]).replace("%", "")),
                    Float.parseFloat(volume.replace("volume=", "")) * 100, 0.01);
        }
    }

    @Test
    public void buttonsPressedBeforeAFileIsReadNeitherCrashNorSpin() throws Exception {
        mAmp = Robolectric.buildActivity(Amplifier.class).setup().get();
        // No file has been read yet; the test passes when these clicks don't crash and the play
        // icon ends up visible.
        for (int id : new int[]{R.id.btn_amplify, R.id.bt_normal, R.id.bt_silent}) {
            mAmp.findViewById(id).performClick();
        }
        TestSupport.waitFor(() -> mAmp.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE);
    }

    /** Starts the screen as the music list does and waits until the file is read: then play plays. */
    private void start(File file) throws Exception {
        // Media info with a 1000 ms duration and no preparation delay, so the shadow player can
        // prepare this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        mAmp = Robolectric.buildActivity(Amplifier.class,
                new Intent(mApp, Amplifier.class).setData(Uri.parse(file.getPath()))).setup().get();
        ImageView play = (ImageView) mAmp.findViewById(R.id.iv_play);
        // The click inside the wait repeats play until the screen has read the file, and the
        // ic_pause icon shows that playback began.
        TestSupport.waitFor(() -> {
            play.performClick();
            return shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause;
        });
    }

    @After
    public void waitForPreviews() throws Exception {
        // Waits until the progress bar is no longer visible.
        View progress = mAmp.findViewById(R.id.progress_bar);
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) mAmp.findViewById(id)).getText().toString();
    }

    private static double meanVolume(String path) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-i", path, "-af", "volumedetect", "-f", "null", "-")
                .redirectErrorStream(true).start();
        // With "\\A" as the delimiter, next() returns the whole output at once, and
        // redirectErrorStream puts ffmpeg's report on this stream.
        String log = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        p.waitFor();
        // Takes the number from a line such as "mean_volume: -20.5 dB".
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(log);
        assertTrue(log, m.find());
        return Double.parseDouble(m.group(1));
    }
}
