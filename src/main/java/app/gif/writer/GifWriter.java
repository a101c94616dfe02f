/*
 * Turns Android bitmaps into GIF blocks on a stream owned by the caller. addFrame reads the pixels
 * of a frame and builds a local palette in buildColorTable, exactly through exactPalette or
 * otherwise through medianCut and its helpers. On the first frame it writes the logical screen and
 * loop extension once. It then writes a graphic control block, an image descriptor, the palette
 * and LZW data packed by LzwOutput. State carries between calls: width and height from the first
 * frame clip later frames, firstFrame gates the screen block, and pixels, indexedPixels and
 * colorTable are replaced on every frame.
 */
package app.gif.writer;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a GIF89a stream frame by frame. The caller writes the header with writeHeader, sets open,
 * loopCount and, before each addFrame, frameDelay; it writes the trailer (0x3B) itself.
 * The first frame fixes the logical screen size. Each frame gets its own colour table, built from
 * its pixels (exact when it has at most 256 colours, median cut otherwise), and LZW image data.
 * Pixels are taken as opaque.
 */
public class GifWriter {
	/**
	 * Never closed or flushed by this class; the caller owns it.
	 */
	public OutputStream output;
	/** True while frames may be added: the header was written and no trailer yet. */
	public boolean open;
	/** NETSCAPE2.0 loop count written after the first frame's screen: 0 loops forever, -1 writes none. */
	public int loopCount = -1;
	/** Delay of the next frame in hundredths of a second. */
	public int frameDelay;
	public Bitmap currentImage;
	/** The current frame's ARGB pixels. */
	public int[] pixels;
	/** The current frame's pixels as indexes into colorTable. */
	public byte[] indexedPixels;
	/** The current frame's colour table, RGB triplets, a power of two entries long. */
	public byte[] colorTable;
	/**
	 * Stays true if the first frame returns early, so the next frame sets the screen size again.
	 */
	public boolean firstFrame = true;

	/**
	 * Logical screen size, taken from the first frame that reaches addFrame; later frames are cut
	 * to it.
	 */
	private int width, height;

	/**
	 * Writes the low eight bits of each char, so only single-byte characters come out unchanged.
	 * Also used to write the NETSCAPE2.0 identifier.
	 */
	public void writeHeader(String signature) throws IOException {
		for (int i = 0; i < signature.length(); i++)
			output.write(signature.charAt(i));
	}

	/**
	 * Writes one frame at the top-left corner, cut to the logical screen. Returns false (and writes
	 * nothing) when the writer is not open or the image is null, and false when writing fails.
	 */
	public boolean addFrame(Bitmap image) {
		if (image == null || !open)
			return false;
		try {
			currentImage = image;
			if (firstFrame) {
				width = image.getWidth();
				height = image.getHeight();
			}
			// A frame larger than the screen is cropped to its top-left part, and a smaller one
			// stays smaller. For example, a 100x80 screen and a 120x60 frame give w=100 and h=60.
			int w = Math.min(image.getWidth(), width);
			int h = Math.min(image.getHeight(), height);
			if (w <= 0 || h <= 0)
				return false;
			pixels = new int[w * h];
			// Stride w yields row-major order, pixel (x, y) at y*w+x, which is the order
			// non-interlaced image data needs.
			image.getPixels(pixels, 0, w, 0, 0, w, h);
			// Built before any byte of the frame is written, because its bit count feeds both the
			// descriptor flag and the LZW minimum code size.
			int tableBits = buildColorTable();
			if (firstFrame) {
				// The screen block must follow the header and come before any frame, and the loop
				// extension must follow it, hence only on the first frame.
				writeLogicalScreen();
				if (loopCount >= 0)
					writeLoopExtension();
				firstFrame = false;
			}
			writeGraphicControl();
			writeImageDescriptor(w, h, tableBits);
			output.write(colorTable);
			// The GIF minimum code size is at least 2, so a 1-bit table still codes with 2, while
			// 5 bits stays 5.
			writeImageData(Math.max(2, tableBits));
			return true;
		} catch (IOException e) {
			// Bytes already written for this frame stay in the stream; nothing is rolled back.
			return false;
		}
	}

	/** Fills colorTable and indexedPixels from pixels; returns the table size in bits (1 to 8). */
	private int buildColorTable() {
		int n = pixels.length;
		indexedPixels = new byte[n];
		// Median cut runs only when the frame has more than 256 distinct colours.
		int[] palette = exactPalette();
		if (palette != null) {
			// The palette came from these same pixels, so every lookup finds its colour.
			Map<Integer, Integer> index = new HashMap<>();
			for (int i = 0; i < palette.length; i++)
				index.put(palette[i], i);
			for (int i = 0; i < n; i++)
				indexedPixels[i] = (byte) (int) index.get(pixels[i] & 0xFFFFFF);
		} else {
			palette = medianCut();
		}
		// Smallest power of two that holds the palette, never below 2 entries. For example, 1
		// colour gives 1 bit, 3 colours give 2 bits (4 entries) and 256 colours give 8 bits.
		int bits = 1;
		while ((1 << bits) < palette.length)
			bits++;
		// Entries past palette.length stay zero as padding, and no pixel index points at them.
		colorTable = new byte[3 * (1 << bits)];
		for (int i = 0; i < palette.length; i++) {
			// The byte casts keep the low byte of each shift: red, green, then blue.
			colorTable[3 * i] = (byte) (palette[i] >> 16);
			colorTable[3 * i + 1] = (byte) (palette[i] >> 8);
			colorTable[3 * i + 2] = (byte) palette[i];
		}
		return bits;
	}

	/** The frame's distinct colours if there are at most 256, else null. */
	private int[] exactPalette() {
		// The value is the order in which a colour was first seen, which becomes its palette
		// position.
		Map<Integer, Integer> seen = new HashMap<>();
		for (int p : pixels) {
			// Alpha is dropped, so colours that differ only in alpha count once.
			int rgb = p & 0xFFFFFF;
			if (!seen.containsKey(rgb)) {
				// Checked before adding, so exactly 256 colours still count as exact, and the
				// 257th new colour gives up.
				if (seen.size() == 256)
					return null;
				seen.put(rgb, seen.size());
			}
		}
		int[] palette = new int[seen.size()];
		for (Map.Entry<Integer, Integer> e : seen.entrySet())
			palette[e.getValue()] = e.getKey();
		return palette;
	}

	/**
	 * Median cut over a 5-bit-per-channel histogram: the box with the most pixels that can still be
	 * split is cut at the pixel median of its widest channel, until there are 256 boxes. Each box's
	 * colour is the mean of its pixels; each pixel takes the nearest colour. Fills indexedPixels.
	 */
	private int[] medianCut() {
		// 32768 bins, one for each 5-bit red, green and blue triple. The sums keep full 8-bit
		// values, so box means are not rounded to 5 bits.
		int[] count = new int[32768];
		long[] sumR = new long[32768], sumG = new long[32768], sumB = new long[32768];
		int[] bin = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			// For example, r=200, g=100, b=50 gives 25<<10 | 12<<5 | 6 = 25600 + 384 + 6 = 25990.
			int k = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
			// Remembers each pixel's bin so the final index lookup needs no recomputation.
			bin[i] = k;
			count[k]++;
			sumR[k] += r;
			sumG[k] += g;
			sumB[k] += b;
		}
		int used = 0;
		for (int c : count)
			if (c > 0)
				used++;
		// Only occupied bins are listed, in ascending key order, so boxes cover occupied colours
		// only.
		int[] bins = new int[used];
		used = 0;
		for (int k = 0; k < 32768; k++)
			if (count[k] > 0)
				bins[used++] = k;

		// boxes are ranges [start, end) of bins
		int[] start = new int[256], end = new int[256];
		int boxes = 1;
		start[0] = 0;
		end[0] = used;
		while (boxes < 256) {
			int best = -1, bestPixels = 0, bestShift = 0;
			for (int bx = 0; bx < boxes; bx++) {
				// A one-bin box cannot be split. When all boxes are single bins, the loop below
				// ends with fewer than 256 colours.
				if (end[bx] - start[bx] < 2)
					continue;
				int shift = widestChannel(bins, start[bx], end[bx]);
				int pixelsInBox = 0;
				for (int i = start[bx]; i < end[bx]; i++)
					pixelsInBox += count[bins[i]];
				// Only a strictly larger count replaces best, so ties keep the earlier box.
				if (best < 0 || pixelsInBox > bestPixels) {
					best = bx;
					bestPixels = pixelsInBox;
					bestShift = shift;
				}
			}
			if (best < 0)
				break;
			sortByChannel(bins, start[best], end[best], bestShift);
			// The cut falls after the first bin where the running count reaches half the box. The
			// loop stops one bin short, so both halves keep at least one bin. For example, counts
			// 5,1,1,1 (8 pixels) cut after the first bin, since 2*5 >= 8.
			int half = 0, cut = start[best] + 1;
			for (int i = start[best]; i < end[best] - 1; i++) {
				half += count[bins[i]];
				cut = i + 1;
				if (2 * half >= bestPixels)
					break;
			}
			// The upper half becomes a new box, and the old box keeps the lower half, so each box
			// remains a contiguous range of bins.
			start[boxes] = cut;
			end[boxes] = end[best];
			end[best] = cut;
			boxes++;
		}

		int[] palette = new int[boxes];
		for (int bx = 0; bx < boxes; bx++) {
			long r = 0, g = 0, b = 0, c = 0;
			for (int i = start[bx]; i < end[bx]; i++) {
				int k = bins[i];
				r += sumR[k];
				g += sumG[k];
				b += sumB[k];
				c += count[k];
			}
			// Mean weighted by pixel counts. c is never zero because every listed bin holds at
			// least one pixel.
			palette[bx] = (int) ((r / c) << 16 | (g / c) << 8 | (b / c));
		}

		// Matching is done per bin using the bin's own mean, so all pixels in a bin share one
		// index, which may belong to a box other than the bin's own.
		int[] nearest = new int[32768];
		for (int k : bins) {
			int c = count[k];
			nearest[k] = nearestColor(palette, (int) (sumR[k] / c), (int) (sumG[k] / c), (int) (sumB[k] / c));
		}
		for (int i = 0; i < pixels.length; i++)
			indexedPixels[i] = (byte) nearest[bin[i]];
		return palette;
	}

	/** The bit shift (10 red, 5 green, 0 blue) of the channel with the widest range in the bins. */
	private static int widestChannel(int[] bins, int from, int to) {
		// Red is tried first, then green, then blue. Only a strictly wider range wins, so ties
		// favour red, then green.
		int bestShift = 10, bestRange = -1;
		for (int shift = 10; shift >= 0; shift -= 5) {
			int lo = 31, hi = 0;
			for (int i = from; i < to; i++) {
				int v = (bins[i] >> shift) & 31;
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
			if (hi - lo > bestRange) {
				bestRange = hi - lo;
				bestShift = shift;
			}
		}
		return bestShift;
	}

	/** Sorts bins[from, to) by one channel with a counting sort (32 values). */
	private static void sortByChannel(int[] bins, int from, int to, int shift) {
		// A stable counting sort. offsets[v+1] counts value v, and the prefix sum makes offsets[v]
		// the first slot for v. For example, values 3,1,3 put the 1 in slot 0 and the two 3s in
		// slots 1 and 2, keeping their order.
		int[] offsets = new int[33];
		for (int i = from; i < to; i++)
			offsets[((bins[i] >> shift) & 31) + 1]++;
		for (int v = 0; v < 32; v++)
			offsets[v + 1] += offsets[v];
		int[] sorted = new int[to - from];
		for (int i = from; i < to; i++)
			sorted[offsets[(bins[i] >> shift) & 31]++] = bins[i];
		System.arraycopy(sorted, 0, bins, from, sorted.length);
	}

	private static int nearestColor(int[] palette, int r, int g, int b) {
		// Squared RGB distance, at most 3*255*255 = 195075, so it fits in an int. On ties the
		// first palette entry wins.
		int best = 0, bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int dr = ((palette[i] >> 16) & 0xFF) - r, dg = ((palette[i] >> 8) & 0xFF) - g, db = (palette[i] & 0xFF) - b;
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Little-endian, as GIF requires. For example, 300 is written as 0x2C then 0x01; values above
	 * 65535 lose their high bits.
	 */
	private void writeShort(int value) throws IOException {
		output.write(value & 0xFF);
		output.write((value >> 8) & 0xFF);
	}

	/** Screen size, no global colour table, 8 bits of colour resolution. */
	private void writeLogicalScreen() throws IOException {
		writeShort(width);
		writeShort(height);
		// 0x70 is 0111 0000: bit 7 clear, bits 4 to 6 set to 7, and the sort and size bits zero.
		output.write(0x70);
		output.write(0); // background colour index
		output.write(0); // no aspect ratio
	}

	private void writeLoopExtension() throws IOException {
		// Application extension: a 0x21 0xFF introducer, an 11-byte identifier, then a 3-byte
		// sub-block of 1 and the little-endian count, then a zero terminator.
		output.write(0x21);
		output.write(0xFF);
		output.write(11);
		writeHeader("NETSCAPE2.0");
		output.write(3);
		output.write(1);
		writeShort(loopCount);
		output.write(0);
	}

	/** Delay in hundredths; disposal "leave in place"; no transparency. */
	private void writeGraphicControl() throws IOException {
		output.write(0x21);
		output.write(0xF9);
		output.write(4);
		// Disposal method 1 sits in bits 2 to 4, and the transparency flag in bit 0 stays clear,
		// so the transparent index byte written below is ignored.
		output.write(1 << 2);
		writeShort(frameDelay);
		output.write(0);
		output.write(0);
	}

	/** At (0, 0), with a local colour table of 2^tableBits entries, not interlaced. */
	private void writeImageDescriptor(int w, int h, int tableBits) throws IOException {
		output.write(0x2C);
		writeShort(0);
		writeShort(0);
		writeShort(w);
		writeShort(h);
		// 0x80 flags a local table, and the low three bits hold tableBits-1. For example, 8 bits
		// gives 0x87, a 256-entry table.
		output.write(0x80 | (tableBits - 1));
	}

	/** indexedPixels as LZW codes (variable width, up to 12 bits) in sub-blocks of up to 255 bytes. */
	private void writeImageData(int minCodeSize) throws IOException {
		output.write(minCodeSize);
		LzwOutput out = new LzwOutput(output);
		// Clear and end codes sit just above the pixel indexes. For example, minCodeSize 8 gives
		// clear 256, end 257, and 258 as the first new code.
		int clear = 1 << minCodeSize, endOfInformation = clear + 1;
		// open addressing: key (prefix << 8 | index) + 1, 0 for empty
		int[] keys = new int[8192], codes = new int[8192];
		// One bit wider than minCodeSize, so the clear and end codes fit.
		int codeSize = minCodeSize + 1, next = endOfInformation + 1;
		out.write(clear, codeSize);
		// Needs at least one pixel, which addFrame ensures by rejecting w or h of zero or less.
		int prefix = indexedPixels[0] & 0xFF;
		for (int i = 1; i < indexedPixels.length; i++) {
			int k = indexedPixels[i] & 0xFF;
			int key = (prefix << 8 | k) + 1;
			// The unsigned shift keeps the top 13 bits of the product, giving a slot from 0 to
			// 8191.
			int slot = (key * 0x9E3779B1 >>> 19) & 8191;
			while (keys[slot] != 0 && keys[slot] != key)
				slot = (slot + 1) & 8191;
			// The prefix-plus-pixel string already has a code, so the string grows and the next
			// pixel is read.
			if (keys[slot] == key) {
				prefix = codes[slot];
				continue;
			}
			// Emits the code of the longest known string, then gives the extended string the next
			// code.
			out.write(prefix, codeSize);
			if (next < 4096) {
				keys[slot] = key;
				codes[slot] = next++;
				// The width grows once next passes 2^codeSize. With 9-bit codes, assigning 512
				// makes next 513, and later codes are written with 10 bits; growth stops at 12.
				if (next > (1 << codeSize) && codeSize < 12)
					codeSize++;
			} else {
				// the table is full: start over
				out.write(clear, codeSize);
				keys = new int[8192];
				codeSize = minCodeSize + 1;
				next = endOfInformation + 1;
			}
			prefix = k;
		}
		// The last pending string, then the end code, both at the current width.
		out.write(prefix, codeSize);
		out.write(endOfInformation, codeSize);
		out.finish();
	}

	/** Packs codes least significant bit first into data sub-blocks. */
	private static class LzwOutput {
		public final OutputStream output;
		public final byte[] block = new byte[255];
		/**
		 * bits holds pending output bits from the lowest upward, and bitCount says how many are
		 * valid.
		 */
		public int blockLength, bits, bitCount;

		public LzwOutput(OutputStream output) {
			this.output = output;
		}

		public void write(int code, int size) throws IOException {
			// The new code goes above the bits already pending. At most 7 + 12 = 19 bits are ever
			// pending, which fits in an int.
			bits |= code << bitCount;
			bitCount += size;
			while (bitCount >= 8) {
				writeByte(bits & 0xFF);
				bits >>>= 8;
				bitCount -= 8;
			}
		}

		public void writeByte(int value) throws IOException {
			block[blockLength++] = (byte) value;
			// A full 255-byte block goes out at once, led by its length byte.
			if (blockLength == 255)
				flushBlock();
		}

		public void flushBlock() throws IOException {
			if (blockLength > 0) {
				output.write(blockLength);
				output.write(block, 0, blockLength);
				blockLength = 0;
			}
		}

		/** Writes the last bits and the block terminator. */
		public void finish() throws IOException {
			// A final partial byte is padded with zero high bits.
			if (bitCount > 0)
				writeByte(bits & 0xFF);
			bits = 0;
			bitCount = 0;
			flushBlock();
			// The zero-length block ends the image data.
			output.write(0);
		}
	}
}
