/*
 * Holds an audio file's path, name, codec and bitrate text, duration in milliseconds and as text,
 * format and album id, all set through setters. Only the path, name, duration and album id have
 * getters.
 */
package com.obdanex.mp3cutter.model;

/**
 * An audio file picked by the user, with the media information read from it.
 */
public class Music {
    private String mPath;
    private String mName;
    private String mAudioBitrate;
    private String mAudioCodec;
    private long mDuration;
    /**
     * Set separately from mDuration; nothing in this class keeps the two in step.
     */
    private String mDurationStr;
    private String mFormat;
    private long mAlbumId;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAudioBitrate(String audioBitrate) {
        mAudioBitrate = audioBitrate;
    }

    public void setAudioCodec(String audioCodec) {
        mAudioCodec = audioCodec;
    }

    /** @return the duration in ms */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setDurationStr(String durationStr) {
        mDurationStr = durationStr;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(long albumId) {
        mAlbumId = albumId;
    }
}
