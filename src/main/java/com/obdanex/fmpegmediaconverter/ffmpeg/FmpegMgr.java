package com.obdanex.fmpegmediaconverter.ffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs {@link Command}s with the ffmpeg program that the app ships as its asset "ffmpeg".
 */
public class FmpegMgr {
    private static final String FFMPEG = "ffmpeg";
    private static FmpegMgr sInstance;

    private final String mFmpegPath;

    private FmpegMgr(String fmpegPath) {
        mFmpegPath = fmpegPath;
    }

    /**
     * @return the one manager, installing the program in the app's files folder on first use
     * @throws IOException when the program can't be installed
     */
    public static synchronized FmpegMgr getInstance(Context context) throws IOException {
        File program = new File(context.getFilesDir(), FFMPEG);
        // The asset is copied again when this process has no manager yet or the file lost its
        // execute bit. So the first call in each process always rewrites the file.
        if (sInstance == null || !program.canExecute()) {
            // FileOutputStream truncates, so an older copy is fully replaced.
            try (InputStream in = context.getAssets().open(FFMPEG);
                 OutputStream out = new FileOutputStream(program)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // On failure this throws and sInstance keeps its previous value.
            if (!program.setExecutable(true)) {
                throw new IOException("Can't make " + program + " executable");
            }
            sInstance = new FmpegMgr(program.getAbsolutePath());
        }
        return sInstance;
    }

    public void runFmpegCommand(Command command, ShellUtils.ShellCallback callback)
            throws IOException, InterruptedException {
        List<String> commandList = command.getCommandList();
        // The program path goes first because ProcessBuilder takes the first list element as the
        // program.
        commandList.add(0, mFmpegPath);
        ShellUtils.execCommand(commandList, callback);
    }
}
