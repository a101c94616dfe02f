/*
 * Transforms each frame of a wrapped sequence as it is read. The steps run in order: rotation,
 * horizontal flip, vertical flip, then the filter, image watermark and text watermark, each only
 * when the settings BannerUtil reads from the context enable it. The frame count passes through
 * unchanged, and durations are divided by speed.
 */
package app.frame.impl;

import android.content.Context;
import android.graphics.Bitmap;

import app.banner.BannerUtil;
import app.frame.source.FrameSequence;
import app.frame.source.FrameSource;
import app.graphics.Rect2;

public class TransformedFrames implements FrameSource, FrameSequence {
	
	public FrameSequence source;
	public Rect2 crop;
	public double speed;
	public boolean flipHorizontal;
	public boolean flipVertical;
	public int rotationDegrees;
	public Context context;
	
	public TransformedFrames(Context context, FrameSource source) {
		this.crop = Rect2.ZERO;
		this.speed = 1;
		this.flipHorizontal = false;
		this.flipVertical = false;
		this.rotationDegrees = 0;
		this.context = context;
		this.source = (FrameSequence)source;
	}
	
	@Override
	public int getFrameCount() {
		return source.getFrameCount();
	}

	@Override
	public Bitmap frameAt(int index) {
		try {
			Bitmap bitmap = source.frameAt(index);
			if (bitmap == null) {
				return bitmap;
			}
			// Any multiple of 360, negatives included, skips rotation.
			if (rotationDegrees % 360 != 0) {
				bitmap = BannerUtil.rotateBitmap(bitmap, rotationDegrees);
			}
			if (flipHorizontal) {
				bitmap = BannerUtil.flipHorizontal(bitmap);
			}
			if (flipVertical) {
				bitmap = BannerUtil.flipVertical(bitmap);
			}
			int filterMode = BannerUtil.getFilterMode(context);
			// A filter mode of 0 means no filter is applied.
			if (filterMode != 0) {
				bitmap = BannerUtil.applyFilter(context, filterMode, bitmap);
			}
			if (BannerUtil.isImageEnabled(context)) {
				bitmap = BannerUtil.applyImageWatermark(context, bitmap);
			}
			if (BannerUtil.isTextEnabled(context)) {
				bitmap = BannerUtil.applyTextWatermark(context, bitmap);
			}
			return bitmap;
		} catch (Exception ex) {
			// Any exception gives null, the same as a null source frame, and the exporters skip
			// null frames.
			return null;
		}
	}

	@Override
	public double frameDuration(int index) {
		// Speed 2 turns a 0.1 s frame into 0.05 s. With speed 0, double division gives Infinity or
		// NaN.
		return source.frameDuration(index) / speed;
	}

}
