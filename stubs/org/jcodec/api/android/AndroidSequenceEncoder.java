// Stand-in for jcodec-android's AndroidSequenceEncoder (not served): turns each Bitmap into a
// jcodec RGB Picture and hands it on to jcodec's SequenceEncoder (H.264 in MP4).
package org.jcodec.api.android;

import android.graphics.Bitmap;

import java.io.IOException;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

public class AndroidSequenceEncoder extends SequenceEncoder {

	public AndroidSequenceEncoder(SeekableByteChannel out, Rational fps) throws IOException {
		super(out, fps, Format.MOV, Codec.H264, null);
	}

	/**
	 * Encodes one frame. H.264 needs an even width and height, so an odd last column or row is
	 * left out.
	 */
	public void encodeImage(Bitmap bitmap) throws IOException {
		int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		Picture picture = Picture.create(w, h, ColorSpace.RGB);
		byte[] data = picture.getPlaneData(0);
		for (int i = 0, p = 0; i < argb.length; i++) {
			int c = argb[i];
			// jcodec stores each sample as value - 128
			data[p++] = (byte) (((c >> 16) & 0xFF) - 128);
			data[p++] = (byte) (((c >> 8) & 0xFF) - 128);
			data[p++] = (byte) ((c & 0xFF) - 128);
		}
		encodeNativeFrame(picture);
	}
}
