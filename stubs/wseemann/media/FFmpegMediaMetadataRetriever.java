// Stand-in for FFmpegMediaMetadataRetriever (wseemann, native FFmpeg, which cannot load on the
// JVM): reads a video's metadata and frames through jcodec's FrameGrab (MP4 with H.264).
package wseemann.media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

public class FFmpegMediaMetadataRetriever {
	/** Width of the video as stored (before the rotate tag), in pixels. */
	public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
	/** Height of the video as stored (before the rotate tag), in pixels. */
	public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
	/** Duration in milliseconds. */
	public static final String METADATA_KEY_DURATION = "duration";
	/** getFrameAtTime option: the frame shown at the time, not only a sync frame. */
	public static final int OPTION_CLOSEST = 3;

	SeekableByteChannel channel;
	FrameGrab grab;
	DemuxerTrackMeta meta;

	/** Opens the video file; throws IllegalArgumentException if it cannot be read. */
	public void setDataSource(String path) throws IllegalArgumentException {
		release();
		try {
			// Only a local file path is opened here; the library's setDataSource(String) also
			// takes network URLs.
			this.channel = NIOUtils.readableChannel(new File(path));
			this.grab = FrameGrab.createFrameGrab(this.channel);
			this.meta = this.grab.getVideoTrack().getMeta();
		} catch (IOException | JCodecException | RuntimeException e) {
			release();
			throw new IllegalArgumentException("Cannot read video " + path, e);
		}
	}

	/** The value for {@code key} as a string, or null if the key is unknown or no video is open. */
	public String extractMetadata(String key) {
		if (this.meta == null)
			return null;
		switch (key) {
			case METADATA_KEY_VIDEO_WIDTH:
			case METADATA_KEY_VIDEO_HEIGHT: {
				Size size = this.meta.getVideoCodecMeta().getSize();
				return String.valueOf(key.equals(METADATA_KEY_VIDEO_WIDTH) ? size.getWidth() : size.getHeight());
			}
			case METADATA_KEY_DURATION:
				return String.valueOf(Math.round(this.meta.getTotalDuration() * 1000d));
			case "rotate": {
				// the rotation tag in degrees: 0, 90, 180 or 270
				DemuxerTrackMeta.Orientation o = this.meta.getOrientation();
				if (o == DemuxerTrackMeta.Orientation.D_90)
					return "90";
				if (o == DemuxerTrackMeta.Orientation.D_180)
					return "180";
				if (o == DemuxerTrackMeta.Orientation.D_270)
					return "270";
				return "0";
			}
			// Keys other than width, height, duration and "rotate" give null here, while the
			// library also answers keys such as title or framerate.
			default:
				return null;
		}
	}

	/**
	 * The frame shown at {@code timeUs} microseconds (the last frame for times at or past the end),
	 * unrotated, as an ARGB_8888 bitmap; null if it cannot be decoded.
	 */
	public Bitmap getFrameAtTime(long timeUs, int option) {
		if (this.grab == null)
			return null;
		try {
			Picture picture = null;
			// The option is ignored and every seek is frame-precise, while the library's
			// OPTION_PREVIOUS_SYNC, OPTION_NEXT_SYNC and OPTION_CLOSEST_SYNC return a sync frame.
			double seconds = timeUs / 1000000d;
			if (seconds < this.meta.getTotalDuration())
				picture = this.grab.seekToSecondPrecise(Math.max(0, seconds)).getNativeFrame();
			if (picture == null && this.meta.getTotalFrames() > 0)
				picture = this.grab.seekToFramePrecise(this.meta.getTotalFrames() - 1).getNativeFrame();
			return picture == null ? null : toBitmap(picture);
		} catch (IOException | JCodecException | RuntimeException e) {
			return null;
		}
	}

	public void release() {
		if (this.channel != null) {
			NIOUtils.closeQuietly(this.channel);
		}
		this.channel = null;
		this.grab = null;
		this.meta = null;
	}

	static Bitmap toBitmap(Picture picture) {
		Picture rgb = picture;
		if (picture.getColor() != ColorSpace.RGB) {
			rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		}
		// Only the cropped area is picture; the rest pads the coded size.
		int w = picture.getCroppedWidth(), h = picture.getCroppedHeight();
		int x0 = picture.getStartX(), y0 = picture.getStartY();
		byte[] data = rgb.getPlaneData(0);
		int stride = rgb.getWidth() * 3;
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			int p = (y0 + y) * stride + x0 * 3;
			for (int x = 0; x < w; x++, p += 3) {
				// jcodec stores each sample as value - 128
				int r = data[p] + 128, g = data[p + 1] + 128, b = data[p + 2] + 128;
				argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}
}
