package com.obdanex.fmpegmediaconverter.ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Runs a command line and reports its output line by line.
 */
public class ShellUtils {

    public interface ShellCallback {
        void onStartProcess(Process p);

        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }

    /**
     * Starts the command (error output merged), hands each output line to the callback,
     * then its exit value. ffmpeg ends its progress lines with a carriage return, which
     * ends a line here too.
     */
    public static void execCommand(List<String> commandList, ShellCallback callback)
            throws IOException, InterruptedException {
        // Error output is merged because ffmpeg writes its progress there; without it, the
        // callback would see no progress.
        Process process = new ProcessBuilder(commandList).redirectErrorStream(true).start();
        // The process is handed over before reading starts, so the caller holds it while this call
        // blocks.
        callback.onStartProcess(process);
        StringBuilder line = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    // Empty pieces are skipped, so "\r\n" gives one line rather than an extra
                    // empty one.
                    if (line.length() > 0) {
                        callback.shellOut(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
        }
        // A last line without a line end is still reported.
        if (line.length() > 0) {
            callback.shellOut(line.toString());
        }
        // Called only after the output ends; waitFor blocks until the process exits.
        callback.processComplete(process.waitFor());
    }
}
