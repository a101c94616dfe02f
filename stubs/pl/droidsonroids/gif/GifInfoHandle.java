// Stand-in for android-gif-drawable's GifInfoHandle, the handle on one open GIF (the library
// decodes in native code, which cannot load on the JVM). Decoding hands on to the JDK's
// javax.imageio GIF reader; frames are composited onto the full logical screen with their offsets
// and disposal methods.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

public class GifInfoHandle {
	/** The open GIF; the static reads take it, as the library's take its native pointer. */
	public final Gif gif;

	public GifInfoHandle(String path) throws IOException {
		this.gif = new Gif(new File(path));
	}

	/** Height of the logical screen in pixels. */
	public synchronized int getHeight() {
		return this.gif.height;
	}

	/** Number of frames. */
	public synchronized int getNumberOfFrames() {
		return this.gif.frameCount;
	}

	/** Width of the logical screen in pixels. */
	public synchronized int getWidth() {
		return this.gif.width;
	}

	/** Releases the reader and the canvas; the handle decodes no frame afterwards. */
	public synchronized void recycle() {
		this.gif.recycle();
	}

	/** Draws frame {@code index}, composited over the frames before it, into {@code bitmap}. */
	public synchronized void seekToFrame(int index, Bitmap bitmap) throws IOException {
		int[] argb = this.gif.render(index);
		int w = Math.min(this.gif.width, bitmap.getWidth());
		int h = Math.min(this.gif.height, bitmap.getHeight());
		bitmap.setPixels(argb, 0, this.gif.width, 0, 0, w, h);
	}

	public static int getNumberOfFrames(Gif gif) {
		return gif.frameCount;
	}

	/** Delay of frame {@code index} in milliseconds. */
	public static int getFrameDuration(Gif gif, int index) {
		return gif.delays[index];
	}

	/** Sum of all frame delays in milliseconds. */
	public static int getDuration(Gif gif) {
		int total = 0;
		for (int d : gif.delays)
			total += d;
		return total;
	}

	/** One GIF file read through javax.imageio, with the canvas of the last frame composited. */
	public static final class Gif {
		public final int width, height, frameCount;
		final int[] delays;
		final int[] left, top, disposal;
		ImageInputStream input;
		ImageReader reader;
		int[] canvas;
		int[] saved;
		int composed = -1;

		static final int NONE = 0, KEEP = 1, RESTORE_BACKGROUND = 2, RESTORE_PREVIOUS = 3;

		Gif(File file) throws IOException {
			if (!file.isFile())
				throw new IOException("No such file: " + file);
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext())
				throw new IOException("No GIF reader");
			this.reader = readers.next();
			this.input = ImageIO.createImageInputStream(file);
			try {
				this.reader.setInput(this.input, false, false);
				this.frameCount = this.reader.getNumImages(true);
				if (this.frameCount < 1)
					throw new IOException("No frames in " + file);
				this.delays = new int[frameCount];
				this.left = new int[frameCount];
				this.top = new int[frameCount];
				this.disposal = new int[frameCount];
				int right = 0, bottom = 0;
				for (int i = 0; i < frameCount; i++) {
					Node root = this.reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
					IIOMetadataNode descriptor = child(root, "ImageDescriptor");
					if (descriptor != null) {
						left[i] = intAttr(descriptor, "imageLeftPosition");
						top[i] = intAttr(descriptor, "imageTopPosition");
						right = Math.max(right, left[i] + intAttr(descriptor, "imageWidth"));
						bottom = Math.max(bottom, top[i] + intAttr(descriptor, "imageHeight"));
					}
					IIOMetadataNode control = child(root, "GraphicControlExtension");
					if (control != null) {
						// delayTime is in hundredths of a second
						delays[i] = intAttr(control, "delayTime") * 10;
						String method = control.getAttribute("disposalMethod");
						disposal[i] = "doNotDispose".equals(method) ? KEEP
								: "restoreToBackgroundColor".equals(method) ? RESTORE_BACKGROUND
								: "restoreToPrevious".equals(method) ? RESTORE_PREVIOUS : NONE;
					}
				}
				int w = 0, h = 0;
				IIOMetadata stream = this.reader.getStreamMetadata();
				if (stream != null) {
					IIOMetadataNode screen = child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
					if (screen != null) {
						w = intAttr(screen, "logicalScreenWidth");
						h = intAttr(screen, "logicalScreenHeight");
					}
				}
				// A screen smaller than the frames (or missing) is widened to hold them.
				this.width = Math.max(w, right);
				this.height = Math.max(h, bottom);
				if (this.width <= 0 || this.height <= 0)
					throw new IOException("Empty GIF " + file);
			} catch (IOException | RuntimeException e) {
				recycle();
				throw e;
			}
		}

		/** The full canvas (ARGB, width x height) after frame {@code index} is drawn. */
		int[] render(int index) throws IOException {
			if (this.reader == null)
				throw new IllegalStateException("GIF recycled");
			if (index < 0 || index >= frameCount)
				throw new IndexOutOfBoundsException("Frame " + index + " of " + frameCount);
			if (this.canvas == null || index < this.composed) {
				// Frames build on the ones before them, so going back starts over.
				this.canvas = new int[width * height];
				this.composed = -1;
			}
			while (this.composed < index) {
				if (this.composed >= 0)
					dispose(this.composed);
				int k = this.composed + 1;
				if (disposal[k] == RESTORE_PREVIOUS)
					this.saved = this.canvas.clone();
				draw(k);
				this.composed = k;
			}
			return this.canvas;
		}

		void dispose(int k) throws IOException {
			if (disposal[k] == RESTORE_PREVIOUS && this.saved != null) {
				System.arraycopy(this.saved, 0, this.canvas, 0, this.canvas.length);
			} else if (disposal[k] == RESTORE_BACKGROUND) {
				// The frame's area goes back to transparent.
				int w = this.reader.getWidth(k), h = this.reader.getHeight(k);
				for (int y = Math.max(0, top[k]); y < Math.min(height, top[k] + h); y++)
					for (int x = Math.max(0, left[k]); x < Math.min(width, left[k] + w); x++)
						this.canvas[y * width + x] = 0;
			}
		}

		void draw(int k) throws IOException {
			java.awt.image.BufferedImage image = this.reader.read(k);
			int w = image.getWidth(), h = image.getHeight();
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				int cy = top[k] + y;
				if (cy < 0 || cy >= height)
					continue;
				image.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					int cx = left[k] + x;
					// Transparent pixels leave what is below them.
					if (cx >= 0 && cx < width && (row[x] >>> 24) != 0)
						this.canvas[cy * width + cx] = row[x];
				}
			}
		}

		void recycle() {
			if (this.reader != null) {
				this.reader.dispose();
				this.reader = null;
			}
			if (this.input != null) {
				try {
					this.input.close();
				} catch (IOException ignored) {
				}
				this.input = null;
			}
			this.canvas = null;
			this.saved = null;
		}

		static IIOMetadataNode child(Node parent, String name) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (name.equals(n.getNodeName()))
					return (IIOMetadataNode) n;
			return null;
		}

		static int intAttr(IIOMetadataNode node, String name) {
			String value = node.getAttribute(name);
			return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
		}
	}
}
