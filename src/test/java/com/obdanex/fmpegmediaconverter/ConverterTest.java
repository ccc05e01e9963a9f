/*
 * Robolectric tests of three converter helpers: reading a file's facts with FMCUtils.getFileInfo,
 * parsing time text with Utils.getTimeFromPattern, and building an ffmpeg argument list with
 * Command.Builder. The file-info test starts two reads whose listeners write into shared array
 * slots chosen by index, then runs the main looper until both reads have answered.
 */
package com.obdanex.fmpegmediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.util.FMCUtils;
import com.obdanex.fmpegmediaconverter.util.Utils;
import com.obdanex.mp3cutter.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void getFileInfoReadsDurationAndAudioStreamAndFailsOnMissingFile() throws Exception {
        File input = TestSupport.makeAudio(new File(mApp.getCacheDir(), "in.mp3"), 2);
        final ClipItem[] clip = new ClipItem[1];
        // Slot 0 is for the real file and slot 1 for the missing one, and the wait below needs a
        // clip in slot 0 and an error in slot 1.
        final boolean[] error = new boolean[2];
        FMCUtils.getFileInfo(mApp, input.getPath(), listener(clip, error, 0));
        FMCUtils.getFileInfo(mApp, new File(mApp.getCacheDir(), "missing.mp3").getPath(), listener(clip, error, 1));
        TestSupport.waitFor(() -> clip[0] != null && error[1]);
        assertFalse(error[0]);
        // The 2 s tone has to read as 2000 ms, within 60 ms either way.
        assertEquals(2000, clip[0].durationInMilli, 60);
        assertEquals("mp3", clip[0].audioCodec);
        assertEquals("44100 Hz", clip[0].audioFrequency);
        // The lavfi sine source makes a single-channel tone, so the file reads as mono.
        assertEquals("mono", clip[0].audioMode);
        assertNotNull(clip[0].audioBitrate);
    }

    private static FMCUtils.FileInfoListener listener(final ClipItem[] clip, final boolean[] error, final int index) {
        return new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem item) {
                clip[index] = item;
            }

            @Override
            public void onError() {
                error[index] = true;
            }
        };
    }

    @Test
    public void getTimeFromPatternReadsHundredthsAndRefusesNotAvailable() {
        // 01:02:03.45 traces as (1 h * 60 + 2 min) * 60 + 3 s = 3723 s, which is 3723000 ms, plus
        // 45 hundredths, which is 450 ms, giving 3723450.
        assertEquals(((1 * 60 + 2) * 60 + 3) * 1000 + 450, Utils.getTimeFromPattern("HH:mm:ss.SS", "01:02:03.45"));
        // -1 marks text that doesn't fit the pattern, such as the N/A that ffmpeg prints for an
        // unknown time.
        assertEquals(-1, Utils.getTimeFromPattern("HH:mm:ss.SS", "N/A"));
    }

    @Test
    public void commandBuilderLeavesOutAMissingValue() {
        // The expected list shows the rules: a null value drops its whole option, a name without a
        // dash gains one, and the value is trimmed.
        Command command = new Command.Builder().addCommand("-y", null).addCommand("i", " in.mp3 ")
                .addValue("out.mp3").build();
        assertEquals(List.of("-y", "-i", "in.mp3", "out.mp3"), command.getCommandList());
    }
}
