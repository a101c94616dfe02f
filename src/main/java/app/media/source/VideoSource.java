/*
 * Pulls frames from a video file through an FFmpeg metadata retriever, with time given in seconds.
 * isReady opens the retriever, reads the rotate tag, width, height and duration, swaps width and
 * height for quarter-turn rotations, and stores the duration in microseconds. Any failure releases
 * the retriever and returns false. frameAt converts seconds to microseconds, clamps the result to
 * the duration, asks for the closest frame and rotates it to match the reported size.
 */
package app.media.source;

import android.graphics.Bitmap;

import app.banner.BannerUtil;
import app.frame.source.SizedSource;
import app.frame.source.TimedFrameSource;
import app.graphics.Size;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoSource implements SizedSource, TimedFrameSource {
    public FFmpegMediaMetadataRetriever retriever;
    public Size size = new Size(0, 0);
    public long durationMicros;
    public int rotation;
    public String path;

    public VideoSource(String path) {
        this.path = path;
    }

    @Override
    public Bitmap frameAt(double time) {
        // seconds to microseconds
        long micros = (long) (time * 1000000d);
        try {
            // Clamping keeps a request past the end on the last position, so 12.5 s of a 10 s
            // video asks for 10,000,000 microseconds.
            micros = Math.min(micros, this.durationMicros);
            Bitmap b = this.retriever.getFrameAtTime(micros, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
            // Rotations that are multiples of 360 need no turn, and a null frame is returned
            // without rotating.
            if(b != null && this.rotation % 360 != 0) {
                b = BannerUtil.rotateBitmap(b, this.rotation);
            }

            return b;
        } catch(Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        if(this.retriever != null) {
            // Nulling the field after release lets close run again safely before the retriever is
            // recreated.
            this.retriever.release();
            this.retriever = null;
        }
    }

    @Override
    public boolean isReady() {
        this.close();
        try {
            this.retriever = new FFmpegMediaMetadataRetriever();
            this.retriever.setDataSource(this.path);

            String rot = this.retriever.extractMetadata("rotate");
            // A missing rotate tag counts as 0; a value that is not a number throws and fails
            // isReady.
            this.rotation = rot != null ? Integer.parseInt(rot) : 0;

            this.size.width = Integer.parseInt(this.retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            this.size.height = Integer.parseInt(this.retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // A 90 or 270 degree rotation swaps the sides, so 1920x1080 rotated by 90 becomes
            // 1080x1920.
            if(this.rotation % 180 != 0) {
                int w = this.size.width;
                this.size.width = this.size.height;
                this.size.height = w;
            }

            // duration metadata is in milliseconds
            this.durationMicros = Long.parseLong(this.retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            return true;
        } catch(Exception e) {
            this.close();
            return false;
        }
    }

    @Override
    public Size getSize() {
        return this.size;
    }

    @Override
    public double getDuration() {
        // Microseconds become seconds, so 5,000,000 gives 5.0.
        return this.durationMicros / 1000000d;
    }
}
