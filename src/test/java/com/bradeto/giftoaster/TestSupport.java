/*
 * Synchronises the tests with the app's background work and creates media files for it to load.
 * settle and holdBackground both queue a marker task on AsyncTask.SERIAL_EXECUTOR. Because that
 * executor runs tasks one after another, the marker runs only after everything queued before it,
 * or blocks everything queued after it. tapRow turns a list position into down and up touch events
 * on the row's centre. The writers produce solid-colour JPEG, animated GIF and MP4 files through
 * Android Bitmap, the JDK's ImageIO and jcodec.
 */
package com.bradeto.giftoaster;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Shared by the tests: waits for the app's AsyncTasks and writes media files to feed it. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Lets the AsyncTasks queued so far finish (they run on a real thread, one after another),
     * then runs what they posted to the main looper; repeats while that queues more work.
     */
    public static void settle() {
        // At most 20 rounds. If work keeps arriving, the method returns after the last round
        // without failing.
        for (int round = 0; round < 20; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            // The serial executor runs this countdown only after every task queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            try {
                // A minute per round, so a hung task fails the test instead of blocking it
                // forever.
                if (!latch.await(60, TimeUnit.SECONDS))
                    throw new AssertionError("background work did not finish");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
            // round > 0 forces a second round. Work posted while the first round idled, such as a
            // new task started from onPostExecute, is therefore awaited as well.
            if (ShadowLooper.getShadowMainLooper().isIdle() && round > 0)
                return;
        }
    }

    /** Holds the AsyncTasks queued from now on until the returned gate is opened (counted down). */
    public static CountDownLatch holdBackground() {
        CountDownLatch gate = new CountDownLatch(1);
        // This task blocks the serial executor, so every later AsyncTask waits until the gate is
        // counted down or a minute passes. Callers must open the gate before calling settle, or
        // settle can time out.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the executor's thread.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /**
     * Taps the list row at {@code position} as a finger would: a down and an up on its centre,
     * then a pause, so that the next tap is not taken for a double tap.
     */
    public static void tapRow(RecyclerView list, int position) {
        // Scrolling first gives the row a view; findViewByPosition returns null for rows that are
        // not laid out.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null)
            throw new AssertionError("row " + position + " is not laid out");
        // The centre is in the list's own coordinates, which dispatchTouchEvent on the list
        // expects. For example, left 0 and width 320 give x = 160.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, with metaState 0, so the pair is read as a
        // short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper clock by a second also runs the click callbacks that the up event
        // posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A JPEG of one solid colour. */
    public static File writeJpeg(File dir, String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel. Quality 95 keeps the solid colour close after JPEG
        // compression.
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** An animated GIF written by the JDK: one solid-colour frame per entry, delays in hundredths. */
    public static File writeGif(File dir, String name, int width, int height, int[] colors, int[] delays) throws IOException {
        File file = new File(dir, name);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // No stream metadata is given, so the writer's defaults apply to the whole file.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < colors.length; i++) {
                // TYPE_INT_RGB, so any alpha byte in the colour is ignored.
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        image.setRGB(x, y, colors[i]);
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
                // Per-frame metadata starts from the writer's default for this image type. It is
                // edited in the native tree and then set back.
                IIOMetadata metadata = writer.getDefaultImageMetadata(type, null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(format);
                // GraphicControlExtension carries the frame's delay and disposal. child creates
                // the node when the default tree lacks it.
                IIOMetadataNode control = child(tree, "GraphicControlExtension");
                control.setAttribute("delayTime", Integer.toString(delays[i]));
                control.setAttribute("disposalMethod", "none");
                metadata.setFromTree(format, tree);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return file;
    }

    /**
     * Returns the first child with that node name, or appends a new empty one and returns that.
     */
    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeName().equals(name))
                return (IIOMetadataNode) node;
        IIOMetadataNode node = new IIOMetadataNode(name);
        parent.appendChild(node);
        return node;
    }

    /** An H.264 MP4 at the given fps written by jcodec: one solid-colour frame per entry. */
    public static File writeMp4(File dir, String name, int width, int height, int fps, int[] colors) throws IOException {
        File file = new File(dir, name);
        // Frames are spaced by fps/1; for example, 10 gives one frame every 0.1 s.
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(file), Rational.R(fps, 1));
        for (int color : colors) {
            // An RGB picture has one interleaved plane of 3 bytes per pixel. jcodec stores samples
            // offset by -128, so red 0xff0000 becomes R 127, G -128 and B -128.
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] data = picture.getPlaneData(0);
            for (int p = 0; p < width * height; p++) {
                data[p * 3] = (byte) (((color >> 16) & 0xff) - 128);
                data[p * 3 + 1] = (byte) (((color >> 8) & 0xff) - 128);
                data[p * 3 + 2] = (byte) ((color & 0xff) - 128);
            }
            encoder.encodeNativeFrame(picture);
        }
        // finish writes the remaining container data. Without it the MP4 file is incomplete.
        encoder.finish();
        return file;
    }
}
