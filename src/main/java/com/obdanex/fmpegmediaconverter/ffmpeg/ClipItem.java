/*
 * Holds the media properties of one file path as raw strings, and works out from which ones are
 * set whether the file has audio or video.
 */
package com.obdanex.fmpegmediaconverter.ffmpeg;

/*
* Class to hold media information
* */
public class ClipItem {

    public String duration;
    public long durationInMilli;

    public String videoBitrate;
    public String frameSize;
    public String videoCodec;
    public String frameRate;

    public String audioMode;
    public String audioBitrate;
    public String audioFrequency;
    public String path;
    public String audioCodec;
    public String rotate;


    public ClipItem(String path){
        this.path=path;
    }

    public boolean hasAudio(){
        return audioCodec!=null||audioBitrate!=null
                ||audioFrequency!=null||audioMode!=null;
    }

    /**
     * Only the video codec, frame size and bitrate count here; frameRate and rotate play no part
     * in the check.
     */
    public boolean isVideo(){
        return videoCodec!=null||frameSize!=null
                ||videoBitrate!=null;
    }
}
