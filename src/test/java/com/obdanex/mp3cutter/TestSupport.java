package com.obdanex.mp3cutter;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shared helpers of the tests: real audio files made with Debian's ffmpeg, and waiting for
 * work that other threads post to the main looper.
 */
public final class TestSupport {

    /**
     * Makes a sine tone of the given length; the file's extension chooses its format.
     */
    public static File makeAudio(File file, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, file.getPath())
                .redirectErrorStream(true).start();
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg could not make " + file);
        }
        return file;
    }

    /**
     * Runs the main looper until the condition holds, for 60 seconds at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
