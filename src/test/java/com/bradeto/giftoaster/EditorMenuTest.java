package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import app.frame.impl.AnimatedGifExporter;
import app.frame.impl.CustomGifExporter;
import app.frame.source.FrameSequence;
import app.graphics.Size;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.bradeto.giftoaster.EditActivity.MenuItemType.*;

@RunWith(RobolectricTestRunner.class)
public class EditorMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int R_ = Color.RED, G_ = Color.GREEN, B_ = Color.BLUE, W_ = Color.WHITE;

    /** The editor as the main screen starts it ("ed_st" source type, "ed_rt" export type). */
    private EditActivity launch(int sourceType, int exportType, File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("ed_st", sourceType).putExtra("ed_rt", exportType).putExtra("ed_sl", paths);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    private EditActivity photos(File... files) {
        return launch(2, 1, files);
    }

    private EditActivity video(int frames) throws IOException {
        int[] colors = new int[frames];
        for (int i = 0; i < frames; i++)
            colors[i] = i % 2 == 0 ? R_ : B_;
        return launch(1, 1, TestSupport.writeMp4(tmp.getRoot(), "v.mp4", 32, 16, 10, colors));
    }

    /** A JPEG whose four quadrants have the given colours (top left, top right, bottom left, bottom right). */
    private File photo(String name, int width, int height, int tl, int tr, int bl, int br) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                bitmap.setPixel(x, y, y < height / 2 ? (x < width / 2 ? tl : tr) : (x < width / 2 ? bl : br));
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static View row(EditActivity activity, EditActivity.MenuItemType type) {
        int index = activity.menuAdapter.menuItems.items.indexOf(type);
        activity.recyclerView.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        return activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps the menu row as a finger would: down and up over it in the list. */
    private static void tap(EditActivity activity, EditActivity.MenuItemType type) {
        View row = row(activity, type);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static SeekBar seekBar(AlertDialog dialog) {
        return dialog.findViewById(R.id.seekBar);
    }

    /** Picks the entry with this text from the latest list dialog. */
    private static void choose(String text) {
        ListView list = dialog().getListView();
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
        return activity.editorState.filter instanceof CustomGifExporter
                ? ((CustomGifExporter) activity.editorState.filter).source
                : ((AnimatedGifExporter) activity.editorState.filter).source;
    }

    /** R, G, B, W for a near-primary colour, K for black, - for transparent. */
    private static char tone(int c) {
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
        return "" + tone(frame.getPixel(w / 4, h / 4)) + tone(frame.getPixel(3 * w / 4, h / 4))
                + tone(frame.getPixel(w / 4, 3 * h / 4)) + tone(frame.getPixel(3 * w / 4, 3 * h / 4));
    }

    /** The centre tone of every exported frame, in export order. */
    private static String order(EditActivity activity) {
        FrameSequence frames = exported(activity);
        StringBuilder tones = new StringBuilder();
        for (int i = 0; i < frames.getFrameCount(); i++) {
            Bitmap frame = frames.frameAt(i);
            tones.append(tone(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)));
        }
        return tones.toString();
    }

    private static boolean highlighted(EditActivity activity, EditActivity.MenuItemType type) {
        View row = row(activity, type);
        int color = activity.getResources().getColor(R.color.editorItemHighlight);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                .equals(((android.widget.ImageView) row.findViewById(R.id.imageView)).getColorFilter());
    }

    @Test
    public void directionCyclesFourOrdersOfTheExport() throws IOException {
        EditActivity activity = photos(photo("r.jpg", 16, 16, R_, R_, R_, R_),
                photo("g.jpg", 16, 16, G_, G_, G_, G_), photo("b.jpg", 16, 16, B_, B_, B_, B_));
        assertEquals("RGB", order(activity));
        assertFalse(activity.menuAdapter.menuItems.items.contains(LOOP));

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
}
