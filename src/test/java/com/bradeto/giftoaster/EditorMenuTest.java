/*
 * Robolectric tests that drive EditActivity's menu as a user would. Each test writes small JPEG,
 * MP4 or GIF files into a temporary folder, launches the editor on them, taps menu rows or works
 * dialogs, and then reads what the exporter would write. Results are compared as short tone
 * strings (one letter per sampled pixel), frame counts, frame durations, crop and size strings,
 * row labels and row highlights. TestSupport.settle is called after each action, before anything
 * is asserted.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.frame.impl.AnimatedGifExporter;
import app.frame.impl.CustomGifExporter;
import app.frame.source.FrameSequence;
import app.graphics.Rect2;
import app.graphics.Size;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.graphics.Color.WHITE;
import static com.bradeto.giftoaster.EditActivity.MenuItemType.*;

@RunWith(RobolectricTestRunner.class)
public class EditorMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so a test can drive the lifecycle after launch, as the leave-during-preview test does.
     */
    private ActivityController<EditActivity> controller;

    /** The editor as the main screen starts it ("ed_st" source type, "ed_rt" export type). */
    private EditActivity launch(int sourceType, int exportType, File... files) {
        // The paths go into the "ed_sl" string array in argument order, which is the frame order
        // the tests expect.
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("ed_st", sourceType).putExtra("ed_rt", exportType).putExtra("ed_sl", paths);
        // setup() takes the activity through creation to a resumed, visible state before it is
        // returned.
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        TestSupport.settle();
        return controller.get();
    }

    private EditActivity photos(File... files) {
        return launch(2, 1, files);
    }

    private EditActivity video(int frames) throws IOException {
        // Alternating red and blue frames let the centre-tone string show exactly which frames
        // survive; for example, 6 frames give RBRBRB.
        int[] colors = new int[frames];
        for (int i = 0; i < frames; i++)
            colors[i] = i % 2 == 0 ? RED : BLUE;
        return launch(1, 1, TestSupport.writeMp4(tmp.getRoot(), "v.mp4", 32, 16, 10, colors));
    }

    /** A JPEG whose four quadrants have the given colours (top left, top right, bottom left, bottom right). */
    private File photo(String name, int width, int height, int tl, int tr, int bl, int br) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Each pixel picks its quadrant by comparing x and y with half the size. For 40x20, a
        // pixel with x < 20 and y < 10 is in the top left.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                bitmap.setPixel(x, y, y < height / 2 ? (x < width / 2 ? tl : tr) : (x < width / 2 ? bl : br));
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossy JPEG shifts the flat colours slightly, and tone's wide thresholds absorb that
            // shift.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private File solid(String name, int width, int height, int color) throws IOException {
        return TestSupport.writeJpeg(tmp.getRoot(), name, width, height, color);
    }

    private static View row(EditActivity activity, EditActivity.MenuItemType type) {
        // The index is the item's position in the live menu list, so it follows rows that appear
        // only for some sources, such as LOOP.
        int index = activity.menuAdapter.menuItems.items.indexOf(type);
        // Scrolling and then idling the looper makes the RecyclerView bind the row, so the view
        // holder lookup finds a view for it.
        activity.recyclerView.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        return activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps the menu row as a finger would, then lets what it started finish. */
    private static void tap(EditActivity activity, EditActivity.MenuItemType type) {
        TestSupport.tapRow(activity.recyclerView, activity.menuAdapter.menuItems.items.indexOf(type));
        TestSupport.settle();
    }

    private static AlertDialog dialog() {
        // Returns the newest dialog shown by any code, so the tests call it right after the action
        // that opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Closes the dialog the way the user does (back key or a touch outside), which cancels it. */
    private static void cancel(AlertDialog dialog) {
        // Uses cancel rather than dismiss, so any cancel handling the editor attached runs just as
        // it would for the user.
        dialog.cancel();
        TestSupport.settle();
    }

    private static SeekBar seekBar(AlertDialog dialog) {
        return dialog.findViewById(R.id.seekBar);
    }

    /** Picks the entry with this text from the latest list dialog. */
    private static void choose(String text) {
        ListView list = dialog().getListView();
        // Clicks every entry whose text matches; performItemClick runs the list's item listener
        // with that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
        TestSupport.settle();
    }

    private static List<Object> options() {
        ListView list = dialog().getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i));
        return items;
    }

    /** What the exporter will read. */
    private static FrameSequence exported(EditActivity activity) {
        // The exporter's class decides which field holds the source; any other exporter type fails
        // the cast.
        return activity.editorState.exporter instanceof CustomGifExporter
                ? ((CustomGifExporter) activity.editorState.exporter).source
                : ((AnimatedGifExporter) activity.editorState.exporter).source;
    }

    /** R, G, B, W for a near-primary colour, K for black, - for transparent. */
    private static char tone(int c) {
        // An alpha under 128 counts as transparent, and a channel above 160 counts as on. The
        // checks run in order, so (250, 20, 30) gives R, (200, 200, 200) gives W, and yellow (255,
        // 255, 0) gives R.
        if (Color.alpha(c) < 128) return '-';
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        if (r > 160 && g > 160 && b > 160) return 'W';
        if (r > 160) return 'R';
        if (g > 160) return 'G';
        if (b > 160) return 'B';
        return 'K';
    }

    /** The tones at the centres of the four quadrants of an exported frame. */
    private static String quadrants(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        // Samples the centre of each quadrant, away from the borders between colours, in the same
        // order photo uses. For 40x20 the samples are (10,5), (30,5), (10,15) and (30,15).
        return "" + tone(frame.getPixel(w / 4, h / 4)) + tone(frame.getPixel(3 * w / 4, h / 4))
                + tone(frame.getPixel(w / 4, 3 * h / 4)) + tone(frame.getPixel(3 * w / 4, 3 * h / 4));
    }

    /** The centre tone of every exported frame, in export order. */
    private static String order(EditActivity activity) {
        FrameSequence frames = exported(activity);
        StringBuilder tones = new StringBuilder();
        for (int i = 0; i < frames.getFrameCount(); i++) {
            // One letter per frame, sampled at the centre, so "RGB" means red, green and blue
            // frames in that order.
            Bitmap frame = frames.frameAt(i);
            tones.append(tone(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)));
        }
        return tones.toString();
    }

    /**
     * Walks a's size, so b must be at least as large. It counts exact ARGB mismatches.
     */
    private static int differing(Bitmap a, Bitmap b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    count++;
        return count;
    }

    private static boolean highlighted(EditActivity activity, EditActivity.MenuItemType type) {
        View row = row(activity, type);
        int color = activity.getResources().getColor(R.color.editorItemHighlight);
        // A highlighted row's icon carries the editorItemHighlight colour as an SRC_ATOP filter;
        // any other filter, or none, reads as not highlighted.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageView) row.findViewById(R.id.imageView)).getColorFilter());
    }

    private static String crop(EditActivity activity) {
        Rect2 crop = activity.editorState.renderer.crop;
        // Formats origin, crop size and the resolution the export dialog picks at 1.0. For
        // example, one quarter turn of a 40x20 photo gives 0,0 20x40 -> 20x40.
        Size size = activity.new ExportDialog().chooseResolution(1.0);
        return crop.origin.x + "," + crop.origin.y + " " + crop.size.width + "x" + crop.size.height
                + " -> " + size.width + "x" + size.height;
    }

    private static String label(EditActivity activity, EditActivity.MenuItemType type) {
        return ((TextView) row(activity, type).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void directionCyclesFourOrdersOfTheExport() throws IOException {
        EditActivity activity = photos(solid("r.jpg", 16, 16, RED),
                solid("g.jpg", 16, 16, GREEN), solid("b.jpg", 16, 16, BLUE));
        // Three photos export in the order given, and LOOP is not in this photo menu.
        assertEquals("RGB", order(activity));
        assertFalse(activity.menuAdapter.menuItems.items.contains(LOOP));

        // Four taps cycle through reversed, back-and-forth, reversed back-and-forth, and forward
        // again. With 3 frames, back-and-forth is RGBG, 3 + 1 = 4 frames, because the end frames
        // are not repeated. The highlight goes off only when the order returns to forward.
        tap(activity, DIRECTION);
        assertEquals("BGR", order(activity));
        assertTrue(highlighted(activity, DIRECTION));
        tap(activity, DIRECTION);
        assertEquals("RGBG", order(activity));
        assertEquals("4 frames", activity.frameCountTextView.getText().toString());
        tap(activity, DIRECTION);
        assertEquals("BGRG", order(activity));
        tap(activity, DIRECTION);
        assertEquals("RGB", order(activity));
        assertFalse(highlighted(activity, DIRECTION));
    }

    @Test
    public void rotationsTurnFramesAndCrop() throws IOException {
        File quads = photo("q.jpg", 40, 20, RED, GREEN, BLUE, WHITE);
        EditActivity activity = photos(quads, quads);
        assertEquals("0,0 40x20 -> 40x20", crop(activity));

        // A clockwise quarter turn swaps the crop width and height. The quadrants R G / B W become
        // B R / W G.
        tap(activity, ROTATE_CW90);
        assertEquals("0,0 20x40 -> 20x40", crop(activity));
        Bitmap frame = exported(activity).frameAt(1);
        assertEquals(20, frame.getWidth());
        assertEquals("BRWG", quadrants(frame));
        // Four clockwise turns return the crop and the frame to the start.
        tap(activity, ROTATE_CW90);
        tap(activity, ROTATE_CW90);
        tap(activity, ROTATE_CW90);
        assertEquals("0,0 40x20 -> 40x20", crop(activity));
        assertEquals("RGBW", quadrants(exported(activity).frameAt(1)));

        // Turning counter-clockwise puts the old top right, G, in the top left, giving G W / R B.
        tap(activity, ROTATE_CCW90);
        assertEquals("0,0 20x40 -> 20x40", crop(activity));
        assertEquals("GWRB", quadrants(exported(activity).frameAt(0)));
    }

    @Test
    public void flipsMirrorTheFrames() throws IOException {
        File quads = photo("q.jpg", 40, 20, RED, GREEN, BLUE, WHITE);
        EditActivity activity = photos(quads, quads);

        // The flips compose: horizontal swaps columns (GRWB), vertical then swaps rows (WBGR), and
        // undoing the horizontal leaves only the vertical (BWRG).
        tap(activity, FLIP_HORZ);
        assertEquals("GRWB", quadrants(exported(activity).frameAt(0)));
        tap(activity, FLIP_VERT);
        assertEquals("WBGR", quadrants(exported(activity).frameAt(1)));
        tap(activity, FLIP_HORZ);
        assertEquals("BWRG", quadrants(exported(activity).frameAt(0)));
    }

    @Test
    public void scaleSwitchesFitAndFillOfGroupedPhotos() throws IOException {
        EditActivity activity = photos(solid("wide.jpg", 40, 20, RED),
                solid("tall.jpg", 20, 40, BLUE));
        // In fit mode the red 40x20 photo leaves transparent bands: (20, 2) is empty while (20,
        // 20) is red. The tall blue photo leaves a transparent band at its side, at (2, 20).
        Bitmap fit = exported(activity).frameAt(0);
        assertEquals("-R", "" + tone(fit.getPixel(20, 2)) + tone(fit.getPixel(20, 20)));
        assertEquals('-', tone(exported(activity).frameAt(1).getPixel(2, 20)));

        // Fill covers the whole frame with each photo, and the row label switches to Fill.
        tap(activity, SCALE);
        assertEquals("RRRR", quadrants(exported(activity).frameAt(0)));
        assertEquals("BBBB", quadrants(exported(activity).frameAt(1)));
        assertEquals("Fill", label(activity, SCALE));

        // A second tap returns to fit, and the band comes back.
        tap(activity, SCALE);
        assertEquals('-', tone(exported(activity).frameAt(0).getPixel(20, 2)));
    }

    @Test
    public void speedDialogScalesTheDurations() throws IOException {
        File red = solid("r.jpg", 16, 16, RED);
        EditActivity activity = photos(red, red);
        // Photo frames start with duration 1.0. The plus button gives 1 / 1.1 at once, and
        // progress 19 gives 2.0x, so the duration becomes 0.5.
        assertEquals(1.0, exported(activity).frameDuration(1), 1e-9);

        tap(activity, PLAYBACK_SPEED);
        AlertDialog speed = dialog();
        speed.findViewById(R.id.plusButton).performClick();
        assertEquals(1 / 1.1, exported(activity).frameDuration(1), 1e-9);
        seekBar(speed).setProgress(19);
        cancel(speed);
        assertEquals(0.5, exported(activity).frameDuration(0), 1e-9);
        assertEquals("2.0x", label(activity, PLAYBACK_SPEED));
    }

    @Test
    public void bannerMenuSwitchesTheWatermarks() throws IOException {
        File blue = solid("b.jpg", 160, 80, BLUE);
        EditActivity activity = photos(blue, blue);
        Bitmap plain = exported(activity).frameAt(0);

        tap(activity, BANNER);
        choose(activity.getString(R.string.insert_text_banner));
        assertTrue(differing(plain, exported(activity).frameAt(0)) > 20);
        assertTrue(highlighted(activity, BANNER));

        tap(activity, BANNER);
        choose(activity.getString(R.string.remove_text_banner));
        assertEquals(0, differing(plain, exported(activity).frameAt(0)));

        tap(activity, BANNER);
        choose(activity.getString(R.string.insert_image_banner));
        assertTrue(differing(plain, exported(activity).frameAt(1)) > 20);
    }

    @Test
    public void fpsDialogChangesTheVideoSamples() throws IOException {
        EditActivity activity = video(30);
        // Thirty alternating frames export one for one.
        assertEquals("RBRBRB", order(activity).substring(0, 6));
        assertEquals(30, exported(activity).getFrameCount());

        tap(activity, FPS);
        AlertDialog fps = dialog();
        // Progress 4 keeps every other frame: the 15 red frames at even indices remain, each
        // lasting 0.2.
        seekBar(fps).setProgress(4);
        cancel(fps);
        assertEquals("RRRRRRRRRRRRRRR", order(activity));
        assertEquals(0.2, exported(activity).frameDuration(3), 1e-9);
    }

    @Test
    public void loopDialogRepeatsTheVideoExport() throws IOException {
        // GIF delays are in hundredths of a second, so the third frame lasts 0.3.
        EditActivity activity = launch(4, 2, TestSupport.writeGif(tmp.getRoot(), "a.gif", 16, 16,
                new int[] {0xff0000, 0x00ff00, 0x0000ff}, new int[] {10, 20, 30}));

        tap(activity, LOOP);
        AlertDialog loop = dialog();
        // Progress 2 plays the three frames three times, 9 frames in all; the counter reads "3
        // frames (3)".
        seekBar(loop).setProgress(2);
        cancel(loop);
        assertEquals("RGBRGBRGB", order(activity));
        assertEquals(0.3, exported(activity).frameDuration(8), 1e-9);
        assertEquals("3 frames (3)", activity.frameCountTextView.getText().toString());
    }

    @Test
    public void freeModeCapsFpsAndSpeedWithToasts() throws IOException {
        // In free mode, fps progress 19 is refused with a toast and all 20 frames remain.
        EditActivity activity = video(20);
        tap(activity, FPS);
        seekBar(dialog()).setProgress(19);
        cancel(dialog());
        assertEquals(activity.getString(R.string.toast_freemode_fps), ShadowToast.getTextOfLatestToast());
        assertEquals(20, exported(activity).getFrameCount());

        // Speed progress 14 on a video is refused with its own toast, and the frame duration stays
        // 0.1.
        tap(activity, PLAYBACK_SPEED);
        seekBar(dialog()).setProgress(14);
        cancel(dialog());
        assertEquals(activity.getString(R.string.toast_freemode_playback_speed_video), ShadowToast.getTextOfLatestToast());
        assertEquals(0.1, exported(activity).frameDuration(0), 1e-9);

        File red = solid("r.jpg", 16, 16, RED);
        activity = photos(red, red);
        tap(activity, PLAYBACK_SPEED);
        // On photos, progress 299 brings the video-specific toast's photo counterpart, and the
        // duration lands at 0.1.
        seekBar(dialog()).setProgress(299);
        cancel(dialog());
        assertEquals(activity.getString(R.string.toast_freemode_playback_speed_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(0.1, exported(activity).frameDuration(0), 1e-9);
    }

    @Test
    public void previewPlaysTheChosenFramesUntilStopped() throws IOException {
        EditActivity activity = video(40);
        // A 40-frame video offers these three preview choices, in this order.
        tap(activity, PREVIEW);
        assertEquals(Arrays.asList(activity.getString(R.string.preview_first_30_frames),
                activity.getString(R.string.preview_overall_30_frames),
                activity.getString(R.string.preview_overall_50_frames)), options());

        choose(activity.getString(R.string.preview_first_30_frames));
        // The first-30 preview plays 30 frames of 0.1 each, with the menu hidden and the stop
        // label shown.
        assertTrue(activity.previewPlayer.playing);
        assertEquals(30, activity.previewPlayer.frameCount);
        assertEquals(0.1, activity.previewPlayer.frameDurations[29], 1e-9);
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, activity.stopPreviewTextView.getVisibility());

        // Tapping the stop label ends playback and brings the menu back.
        activity.stopPreviewTextView.performClick();
        TestSupport.settle();
        assertFalse(activity.previewPlayer.playing);
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        assertEquals(View.GONE, activity.stopPreviewTextView.getVisibility());
    }

    @Test
    public void leavingDuringPreviewStartsNoNewPreviewTask() throws IOException {
        EditActivity activity = video(40);
        tap(activity, PREVIEW);
        choose(activity.getString(R.string.preview_first_30_frames));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Tearing the activity down mid-preview must open no further dialog, so the latest dialog
        // stays the same object.
        controller.pause().stop().destroy();
        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rangeBarReleaseChangesTheRange() throws IOException {
        EditActivity activity = video(40);
        tap(activity, RANGE);
        AlertDialog range = dialog();
        CrystalRangeSeekbar bar = range.findViewById(R.id.rangeSeekBar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Drags the right thumb from the bar's right end to its middle. The 40 frames last 4.0
        // seconds at 0.1 each, so half is 0:02.0.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        assertEquals("0:00.0 ~ 0:02.0", ((TextView) range.findViewById(R.id.textView)).getText().toString());
        // While dragging, only the label changes; the export still has 40 frames.
        assertEquals(40, exported(activity).getFrameCount());

        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // The release applies the range, leaving 20 frames, and the row stays highlighted after
        // the dialog closes.
        assertEquals(20, exported(activity).getFrameCount());
        cancel(range);
        assertTrue(highlighted(activity, RANGE));
    }
}
