/*
 * Tests the frame sources (GIF, video, still image, joined lists) directly, then tests
 * GIFToPhotoActivity saving frames to the Pictures folder. The GIF and MP4 files are made in a
 * temporary folder through TestSupport, and each source is closed once checked. The save tests
 * drive the activity through its Save button and the confirming dialog. They then read the written
 * files and the broadcasts sent for them, and one test holds background work back to destroy the
 * activity while a save is still in progress.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.frame.source.SizedSource;
import app.graphics.ScaleMode;
import app.graphics.Size;
import app.media.source.GifSource;
import app.media.source.ImageFileSource;
import app.media.source.IndexedSource;
import app.media.source.SequenceSource;
import app.media.source.VideoSource;
import media.store.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Checks blue, green and red each within 40 and ignores alpha, since decoded GIF, video and
     * JPEG colours drift a little.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 40);
    }

    /**
     * Writes a GIF of solid frames, one colour and one delay per frame, and returns its path.
     */
    private String gif(String name, int width, int height, int[] colors, int[] delays) throws Exception {
        return TestSupport.writeGif(tmp.getRoot(), name, width, height, colors, delays).getPath();
    }

    @Test
    public void gifsJoinIntoOneIndexAndStillsAreRefused() throws Exception {
        IndexedSource joined = new IndexedSource(new SizedSource[] {
                new GifSource(gif("a.gif", 8, 6, new int[] {0xff0000, 0x00ff00}, new int[] {10, 20})),
                new GifSource(gif("b.gif", 10, 4, new int[] {0x0000ff, 0xffff00, 0xffffff}, new int[] {5, 5, 30}))});
        // A second check counts the frames anew.
        assertTrue(joined.isReady() && joined.isReady());
        // Frame indices run across the sources in order: two frames from a.gif, then three from
        // b.gif.
        assertEquals(5, joined.getFrameCount());
        double[] durations = new double[5];
        for (int i = 0; i < 5; i++)
            durations[i] = joined.frameDuration(i);
        // GIF delays count hundredths of a second, so 10, 20, 5, 5 and 30 become these seconds.
        assertArrayEquals(new double[] {0.1, 0.2, 0.05, 0.05, 0.3}, durations, 1e-9);
        // The joined size is the largest width and largest height among the parts: 10 from b.gif
        // and 6 from a.gif.
        assertEquals("10x6", joined.getSize().width + "x" + joined.getSize().height);
        // Index 1 is a.gif's second frame (green); index 3 is b.gif's second frame (yellow),
        // sampled at the centre of its 10x4 frame.
        assertColor(0x00ff00, joined.frameAt(1).getPixel(4, 3));
        assertColor(0xffff00, joined.frameAt(3).getPixel(5, 2));
        joined.close();

        // A single-frame GIF is not accepted as a source, and neither is one whose delays are all
        // zero.
        assertFalse(new GifSource(gif("still.gif", 8, 6, new int[] {0xff0000}, new int[] {10})).isReady());
        assertFalse(new GifSource(gif("instant.gif", 8, 6, new int[] {0xff0000, 0x00ff00}, new int[] {0, 0})).isReady());
    }

    @Test
    public void videoSourceReadsSizeDurationAndFrames() throws Exception {
        // Five red frames followed by five blue frames, so the colour changes halfway through the
        // one-second clip.
        File mp4 = TestSupport.writeMp4(tmp.getRoot(), "v.mp4", 32, 16, 10,
                new int[] {0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0x0000ff, 0x0000ff, 0x0000ff, 0x0000ff, 0x0000ff});
        VideoSource video = new VideoSource(mp4.getPath());
        assertTrue(video.isReady());
        assertEquals("32x16", video.getSize().width + "x" + video.getSize().height);
        assertEquals(1.0, video.getDuration(), 1e-3);
        assertColor(0xff0000, video.frameAt(0.2).getPixel(16, 8));
        assertColor(0x0000ff, video.frameAt(0.75).getPixel(16, 8));
        // A time past the end still returns a frame, the last one.
        assertColor(0x0000ff, video.frameAt(5.0).getPixel(16, 8));
        video.close();

        // A missing file gives a source that is not ready, with no exception thrown.
        assertFalse(new VideoSource(new File(tmp.getRoot(), "missing.mp4").getPath()).isReady());
        SequenceSource twice = new SequenceSource(new SizedSource[] {new VideoSource(mp4.getPath()), new VideoSource(mp4.getPath())});
        assertTrue(twice.isReady() && twice.isReady());
        // A sequence's duration is the sum of its parts: two one-second clips make 2.0.
        assertEquals(2.0, twice.getDuration(), 1e-3);
        twice.close();
    }

    @Test
    public void stillImageRendersAtTheRequestedSizeAndScaleMode() throws Exception {
        File jpg = TestSupport.writeJpeg(tmp.getRoot(), "p.jpg", 64, 48, Color.RED);
        // Image sources go through the media content provider, so it is pointed at the temp folder
        // and registered under the "media" authority first.
        MediaStoreProvider.setRoot(tmp.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // aspectFill fills the whole 10x10 target, so the 64x48 red image is cropped, not
        // letterboxed, and even the top edge pixel is red.
        Bitmap thumb = new ImageFileSource(RuntimeEnvironment.getApplication(), jpg.getPath()).renderFrame(0, new Size(10, 10), ScaleMode.aspectFill);
        assertEquals("10x10", thumb.getWidth() + "x" + thumb.getHeight());
        assertColor(Color.RED, thumb.getPixel(5, 0));
    }

    private ActivityController<GIFToPhotoActivity> gifToPhotos(int[] colors) throws Exception {
        // Source type 4 marks GIF input; the single GIF has three frames, one colour each.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GIFToPhotoActivity.class)
                .putExtra("ed_st", 4).putExtra("ed_sl", new String[] {gif("c.gif", 8, 6, colors, new int[] {10, 10, 10})});
        ActivityController<GIFToPhotoActivity> controller = Robolectric.buildActivity(GIFToPhotoActivity.class, intent).setup();
        TestSupport.settle();
        return controller;
    }

    /** Taps Save and answers yes, which starts the save. */
    private static void save(GIFToPhotoActivity activity) {
        activity.saveTextView.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The folder where saved frames and copies are written, under the public Pictures directory.
     */
    private static File savedFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIFToaster");
    }

    @Test
    public void gifToPhotosSavesChosenFramesInAscendingOrder() throws Exception {
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff};
        GIFToPhotoActivity activity = gifToPhotos(colors).get();
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());

        // Frames are tapped out of order, third before first, to show that the save sorts them.
        TestSupport.tapRow(activity.recyclerView, 2);
        TestSupport.tapRow(activity.recyclerView, 0);
        save(activity);
        TestSupport.settle();

        List<String> scanned = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            scanned.add(new File(broadcast.getData().getPath()).getName().replaceAll(".*_", ""));
        // The order is ascending by frame despite the tap order.
        assertEquals(List.of("1.jpg", "3.jpg"), scanned);
        File dir = savedFolder();
        for (File file : dir.listFiles())
            assertColor(file.getName().endsWith("_1.jpg") ? colors[0] : colors[2], BitmapFactory.decodeFile(file.getPath()).getPixel(4, 3));
        assertEquals(2, dir.listFiles().length);
        assertEquals(activity.getString(R.string.toast_save_to_gallery_succeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifToPhotosReportsAFailedSaveAndFinishesASaveLeftRunning() throws Exception {
        ActivityController<GIFToPhotoActivity> controller = gifToPhotos(new int[] {0xff0000, 0x00ff00, 0x0000ff});
        GIFToPhotoActivity activity = controller.get();
        TestSupport.tapRow(activity.recyclerView, 0);
        File dir = savedFolder();
        dir.getParentFile().mkdirs();
        // A plain file takes the folder's name, so the folder cannot be made and the save has to
        // fail.
        assertTrue(dir.createNewFile());
        save(activity);
        TestSupport.settle();
        assertEquals(activity.getString(R.string.toast_save_to_gallery_failed), ShadowToast.getTextOfLatestToast());

        // The folder is freed and a second frame is chosen; frame 0 is still selected from before
        // the failed save.
        dir.delete();
        TestSupport.tapRow(activity.recyclerView, 1);
        // Background work is held back until the gate opens, so the activity is torn down while
        // the save is still pending.
        CountDownLatch gate = TestSupport.holdBackground();
        save(activity);
        controller.pause().stop().destroy();
        gate.countDown();
        TestSupport.settle();
        // The save still finishes after destroy and writes both chosen frames.
        assertEquals(2, dir.listFiles().length);
        // The decoder is released once the late save is done.
        assertNull(activity.gifDecoder);
    }
}
