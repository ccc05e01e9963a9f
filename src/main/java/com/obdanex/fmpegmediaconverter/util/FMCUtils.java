/*
 * Runs ffmpeg commands through FmpegMgr and reads a media file's information from the lines ffmpeg
 * prints. getFileInfo starts a worker thread and runs `-i path`. It passes each printed line to
 * readInfoLine, which fills a ClipItem, and after the command returns it posts the outcome to the
 * main thread. When the command can't be run, the callback gets exit value 1.
 */
package com.obdanex.fmpegmediaconverter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdanex.fmpegmediaconverter.ffmpeg.ClipItem;
import com.obdanex.fmpegmediaconverter.ffmpeg.Command;
import com.obdanex.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.obdanex.fmpegmediaconverter.ffmpeg.ShellUtils;

import java.io.IOException;

public class FMCUtils {

    /**
     * Receives the result of getFileInfo on the main thread; each call ends in one of the two
     * methods.
     */
    public interface FileInfoListener {
        void onFinished(ClipItem clip);

        void onError();
    }

    /**
     * Runs the command on the calling thread; a command that can't be run ends in
     * processComplete with a non-zero value.
     */
    public static void execCommand(Context context, Command command, ShellUtils.ShellCallback callback) {
        try {
            FmpegMgr.getInstance(context).runFmpegCommand(command, callback);
        } catch (IOException | InterruptedException e) {
            callback.processComplete(1);
        }
    }

    /**
     * Reads the duration and the audio stream of a file with `ffmpeg -i path` off the UI thread
     * and answers on the main thread: onFinished when a duration was read, onError otherwise.
     */
    public static void getFileInfo(final Context context, final String path, final FileInfoListener listener) {
        // Bound to the main looper, so the listener runs on the UI thread whichever thread called
        // getFileInfo.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled in place by readInfoLine as lines arrive, and read back once the command
                // has returned.
                final ClipItem clip = new ClipItem(path);
                Command command = new Command.Builder().addCommand("-i", path).build();
                // ffmpeg exits non-zero here by design: the command names no output
                execCommand(context, command, new ShellUtils.ShellCallback() {
                    @Override
                    public void onStartProcess(Process p) {
                    }

                    @Override
                    public void shellOut(String shellLine) {
                        // Trimmed so that indented output lines still match the startsWith checks
                        // in readInfoLine.
                        readInfoLine(clip, shellLine.trim());
                    }

                    @Override
                    public void processComplete(int exitValue) {
                    }
                });
                // Posted only after execCommand returns, so every output line has already been
                // read. A clip with no duration, including one from a run that failed to start,
                // ends in onError.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (clip.duration != null) {
                            listener.onFinished(clip);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads one trimmed output line into the clip. Only the first Duration line that parses and
     * the first audio Stream line are used, because the null checks skip later ones.
     */
    private static void readInfoLine(ClipItem clip, String line) {
        if (line.startsWith("Duration:") && clip.duration == null) {
            // For "Duration: 00:03:25.40, start: 0.000000, bitrate: 128 kb/s" this gives
            // "00:03:25.40", which parses to 205000 + 400 = 205400 ms.
            String duration = line.split(",")[0].replace("Duration:", "").trim();
            long ms = Utils.getTimeFromPattern("HH:mm:ss.SS", duration);
            // A negative result means the text didn't parse. The duration stays null, so a later
            // line can still set it.
            if (ms >= 0) {
                clip.duration = duration;
                clip.durationInMilli = ms;
            }
        } else if (line.startsWith("Stream") && line.contains("Audio:") && clip.audioCodec == null) {
            // 6 is the length of "Audio:". For example, "Stream #0:0: Audio: mp3, 44100 Hz,
            // stereo, fltp, 128 kb/s" splits into " mp3", " 44100 Hz", " stereo", " fltp" and "
            // 128 kb/s".
            String[] parts = line.substring(line.indexOf("Audio:") + 6).split(",");
            // Only the first word is the codec, so "aac (LC)" gives "aac" and the example gives
            // "mp3".
            clip.audioCodec = parts[0].trim().split(" ")[0];
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                // The part after the frequency is taken as the channel mode: "44100 Hz" is
                // followed by "stereo".
                if (part.endsWith("Hz")) {
                    clip.audioFrequency = part;
                    if (i + 1 < parts.length) {
                        clip.audioMode = parts[i + 1].trim();
                    }
                } else if (part.contains("kb/s")) {
                    // Only the number is kept, so "128 kb/s" gives "128".
                    clip.audioBitrate = part.split(" ")[0];
                }
            }
        }
    }
}
