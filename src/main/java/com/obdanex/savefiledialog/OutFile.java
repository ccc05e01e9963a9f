/*
 * Holds the output path and the title, artist, album and name given for it, all set by the
 * constructor as public fields.
 */
package com.obdanex.savefiledialog;

/**
 * The output file chosen in {@link ExportFileDialog}.
 */
public class OutFile {
    public String path;
    public String title;
    public String artist;
    public String album;
    public String name;

    public OutFile(String path, String title, String artist, String album, String name) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.name = name;
    }
}
