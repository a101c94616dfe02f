/*
 * Runs the editor's export end to end on three solid-colour JPEGs and checks both the written file
 * and the report screen that opens afterwards. The export helper builds the editor from intent
 * extras, taps Make, then picks a resolution row. It records that row's size text in chosenSize so
 * each test can compare it with the output. The GIF tests read frames and metadata through
 * ImageIO, and the video test decodes frames with jcodec. The last test builds ReportActivity on
 * its own from hand-made extras, then checks its info dialog and its gallery copy.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One colour per source image, in path order, so frame i of any export can be checked against
     * COLORS[i].
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Set by export() before it taps, from the same row it taps, so it always names the size the
     * export was asked for.
     */
    private String chosenSize;

    /** Opens the editor on three JPEGs (320x240 after the first), taps Make and the first resolution row; gives the report's intent. */
    private Intent export(int sourceType, int renderType, int[] durations, int firstWidth, int firstHeight) throws Exception {
        // Every image after the first is fixed at 320x240, so a test can vary only the first
        // image's size and see how a mismatched size is handled.
        String[] paths = new String[COLORS.length];
        for (int i = 0; i < paths.length; i++)
            paths[i] = TestSupport.writeJpeg(tmp.getRoot(), i + ".jpg", i == 0 ? firstWidth : 320, i == 0 ? firstHeight : 240, COLORS[i]).getPath();
        Intent intent = new Intent().putExtra("ed_st", sourceType).putExtra("ed_rt", renderType)
                .putExtra("ed_sl", paths).putExtra("ed_dr", durations);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Lets the editor finish loading the images before the Make label is searched for; the
        // search would find nothing on an unsettled view tree.
        TestSupport.settle();
        withText(editor.getWindow().getDecorView(), editor.getString(R.string.make_capital)).performClick();
        // Runs the posted click work so the resolution dialog exists before it is fetched as the
        // latest dialog.
        ShadowLooper.idleMainLooper();
        RecyclerView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.recyclerView);
        // Reads the size text from the row at position 1 before tapping it; that is the same
        // position tapRow uses next, so chosenSize matches the export.
        chosenSize = ((TextView) rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.detailTextView)).getText().toString();
        TestSupport.tapRow(rows, 1);
        TestSupport.settle();
        // Only the activity started by the finished export is returned; the class check fails fast
        // if the export opened something else or nothing.
        Intent report = shadowOf(editor).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        return report;
    }

    /**
     * Searches depth first, parents before children and children in index order, and returns the
     * first TextView whose whole text equals the given string, or null. contentEquals compares the
     * shown CharSequence, so styled text matches too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Compares the blue, green and red bytes in turn, each within 40, and ignores alpha so lossy
     * JPEG, GIF or video colours still pass. For example, expected 0xffff0000 and actual
     * 0xffe81010 pass, since 255-232=23, and both 0x10 bytes are 16 from zero.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 40);
    }

    /**
     * Looks only at direct children and returns the first with the exact name; a missing node
     * fails the test and names the node it wanted.
     */
    private static IIOMetadataNode child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeName().equals(name))
                return (IIOMetadataNode) node;
        throw new AssertionError("no " + name);
    }

    @Test
    public void photosMakeFirstResolutionWritesGifAndOpensReport() throws Exception {
        Intent report = export(2, 1, null, 320, 240);
        // Pins the size of the tapped row for 320x240 sources; the GIF checks below expect exactly
        // this size.
        assertEquals("20x15", chosenSize);

        File gif = new File(report.getStringExtra("rs_fp"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // Passing true makes the reader scan the whole stream, so the count is exact: one frame
        // per source photo.
        assertEquals(3, reader.getNumImages(true));
        IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        // The logical screen size in the GIF header must equal the chosen export size.
        assertEquals("20x15", screen.getAttribute("logicalScreenWidth") + "x" + screen.getAttribute("logicalScreenHeight"));
        for (int i = 0; i < 3; i++) {
            Node frame = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            // GIF delays count hundredths of a second, so 100 means each photo is held for one
            // second.
            assertEquals("100", child(frame, "GraphicControlExtension").getAttribute("delayTime"));
            // Pixel (10, 7) is the centre of the 20x15 frame, which keeps the check away from any
            // edge blending when the image is scaled.
            assertColor(COLORS[i], reader.read(i).getRGB(10, 7));
        }
        assertEquals(String.valueOf(gif.length()), report.getStringExtra("rs_fs"));
        // Three frames of one second each give the duration extra of 3.0.
        assertEquals(3.0, Double.parseDouble(report.getStringExtra("rs_dr")), 1e-9);
        assertEquals("3", report.getStringExtra("rs_efc"));

        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        assertEquals(View.VISIBLE, activity.gifView.getVisibility());
        // The report shows the written GIF at its own width, not the width of the source images.
        assertEquals(20, activity.gifView.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void burstShotOfAnotherSizeIsScaledToTheGifSizeAndTheFileClosed() throws Exception {
        // 20x16 against the chosen 20x15: only the height differs.
        Intent report = export(3, 1, new int[] {100, 100, 100}, 20, 16);
        assertEquals("20x15", chosenSize);
        File gif = new File(report.getStringExtra("rs_fp"));
        // Each entry under /proc/self/fd links to a file this process still holds open; after
        // resolving the links, none may be the GIF, so the writer must have closed it.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(gif.getCanonicalPath(), fd.getCanonicalPath());
        BufferedImage first = ImageIO.read(gif);
        // The 20x16 first shot comes out at the GIF's 20x15 size rather than its own.
        assertEquals("20x15", first.getWidth() + "x" + first.getHeight());
    }

    @Test
    public void burstToVideoWritesThirtyFramesASecond() throws Exception {
        // The first shot, 20x16, differs from the chosen 32x16 in its width only.
        Intent report = export(3, 2, new int[] {500, 1000, 500}, 20, 16);

        // Render type 2 writes a video, so the result path is opened as a movie and read with
        // jcodec.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(report.getStringExtra("rs_fp"))));
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        org.jcodec.common.model.Size size = meta.getVideoCodecMeta().getSize();
        assertEquals(chosenSize, size.getWidth() + "x" + size.getHeight());
        // The shot durations add up to 500+1000+500 = 2000 ms, and at 30 frames a second that
        // makes 60 frames.
        assertEquals(60, meta.getTotalFrames());
        // These are the midpoints of each shot's span: 0 to 0.5 s, 0.5 to 1.5 s and 1.5 to 2.0 s.
        double[] times = {0.25, 1.0, 1.75};
        for (int i = 0; i < 3; i++) {
            Picture yuv = grab.seekToSecondPrecise(times[i]).getNativeFrame();
            Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            byte[] data = rgb.getPlaneData(0);
            // Byte offset of the centre pixel in the packed RGB plane, three bytes per pixel. For
            // 32x16 this is (8*32+16)*3 = 816.
            int p = (size.getHeight() / 2 * rgb.getWidth() + size.getWidth() / 2) * 3;
            // jcodec keeps 8-bit samples shifted down by 128, so adding 128 brings each channel
            // back to 0..255 before the comparison.
            assertColor(COLORS[i], Color.rgb(data[p] + 128, data[p + 1] + 128, data[p + 2] + 128));
        }
    }

    @Test
    public void reportListsInfoAndSavesCopy() throws Exception {
        // The GIF is 8x6 with two frames, but the report's extras claim other figures; the dialog
        // must show the extras, not the file's own values.
        File gif = TestSupport.writeGif(tmp.getRoot(), "result.gif", 8, 6, new int[] {0xff0000, 0x00ff00}, new int[] {10, 10});
        Intent intent = new Intent().putExtra("rs_fp", gif.getPath()).putExtra("rs_fs", "1536").putExtra("rs_dr", "83.46")
                .putExtra("rs_w", "320").putExtra("rs_h", "240").putExtra("rs_efc", "3").putExtra("rs_tfc", "4");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // Lets the report finish its first layout so its list rows exist before one is tapped.
        ShadowLooper.idleMainLooper();

        // Row 2 of the report list opens the info dialog.
        TestSupport.tapRow(report.recyclerView, 2);
        ShadowLooper.idleMainLooper();
        RecyclerView info = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.recyclerView);
        String[] rows = new String[4];
        for (int i = 0; i < 4; i++) {
            View row = info.getLayoutManager().findViewByPosition(i);
            rows[i] = ((TextView) row.findViewById(R.id.titleTextView)).getText() + ": " + ((TextView) row.findViewById(R.id.detailTextView)).getText();
        }
        // 1536 bytes shows as 1 KB, so the fraction is dropped. 83.46 s becomes 1 min 23.46 s,
        // shown to tenths as 1:23.5. The resolution comes from rs_w and rs_h, and the frame count
        // comes from rs_efc over rs_tfc.
        assertEquals(Arrays.asList("File size: 1 KB", "Duration: 1:23.5", "Resolution: 320x240", "Frame count: 3 / 4"), Arrays.asList(rows));

        // Row 0 saves a copy of the file under Pictures/GIFToaster.
        TestSupport.tapRow(report.recyclerView, 0);
        TestSupport.settle();
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIFToaster").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".GIF"));
        // The saved copy must match the source byte for byte, so no re-encoding takes place.
        assertTrue(Arrays.equals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(saved[0].toPath())));
        assertEquals(report.getString(R.string.toast_save_to_gallery_succeeded), ShadowToast.getTextOfLatestToast());
    }
}
