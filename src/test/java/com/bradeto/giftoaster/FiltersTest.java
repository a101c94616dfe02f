/*
 * Checks BannerUtil's colour filters both on their own and through the editor-to-filter-screen
 * round trip. The first test runs every mode on one solid colour, checks the output size and the
 * colour rules of the first modes, and checks that the source bitmap is left untouched. The second
 * test opens the filter screen from the editor's menu and picks a mode. It then returns to the
 * editor with a cancelled result and checks that the editor's frames still come back filtered.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.util.HashSet;
import java.util.Set;

import app.banner.BannerUtil;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A colour with three distinct channel values, so grey, ordering and inversion each leave a
     * different mark.
     */
    private static final int COLOR = Color.rgb(200, 120, 40);

    @Test
    public void eachModeTreatsAKnownColourItsOwnWayAndKeepsTheSize() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(COLOR);
        // Mode 0 hands back the very same bitmap instance, with no copy made.
        assertSame(source, BannerUtil.applyFilter(context, 0, source));

        Set<Integer> results = new HashSet<>();
        for (int mode = 1; mode <= 20; mode++) {
            Bitmap out = BannerUtil.applyFilter(context, mode, source);
            assertEquals(6 + "x" + 4, out.getWidth() + "x" + out.getHeight());
            int c = out.getPixel(5, 3);
            assertNotEquals("mode " + mode, COLOR, c);
            // Set.add returns false for a colour already produced, so any two modes giving the
            // same pixel fail here.
            assertTrue("mode " + mode + " repeats another", results.add(c));
            if (mode == 1)
                assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
            if (mode == 2)
                assertTrue(Color.red(c) > Color.green(c) && Color.green(c) > Color.blue(c));
            // Mode 3 inverts each channel: 255-200=55, 255-120=135, 255-40=215.
            if (mode == 3)
                assertEquals(Color.rgb(55, 135, 215), c);
        }
        // The source pixel is unchanged after all twenty modes, so filters write to a new bitmap
        // and never to their input.
        assertEquals(COLOR, source.getPixel(5, 3));
    }

    @Test
    public void stripTapStoresModeAndEditorFramesCarryIt() throws Exception {
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++)
            paths[i] = TestSupport.writeJpeg(tmp.getRoot(), i + ".jpg", 64, 48, COLOR).getPath();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                new Intent().putExtra("ed_st", 2).putExtra("ed_sl", paths)).setup().get();
        TestSupport.settle();
        assertColor(COLOR, pixel(editor.previewImageView));
        // The row index is looked up from the menu's item list, so the test still taps FILTER if
        // the menu order changes.
        TestSupport.tapRow(editor.recyclerView, editor.menuAdapter.menuItems.items.indexOf(EditActivity.MenuItemType.FILTER));
        TestSupport.settle();
        Intent handoff = shadowOf(editor).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), handoff.getComponent().getClassName());

        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, handoff).setup().get();
        TestSupport.settle();
        // 21 rows cover mode 0 plus the twenty filter modes checked above.
        assertEquals(21, filters.adapter.getItemCount());
        assertColor(COLOR, pixel(filters.imageView));

        TestSupport.tapRow(filters.recyclerView, 3);
        TestSupport.settle();
        // Tapping a row stores its position as the filter mode, read back through the filter
        // activity as a context.
        assertEquals(3, BannerUtil.getFilterMode(filters));
        assertColor(Color.rgb(55, 135, 215), pixel(filters.imageView));
        View checkMark = filters.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkMarkView);
        assertEquals(View.VISIBLE, checkMark.getVisibility());

        // The editor gets a cancelled result with no data, yet its frames below are still
        // filtered. The editor therefore reads the stored mode, not anything carried by the
        // result.
        shadowOf(editor).receiveResult(handoff, Activity.RESULT_CANCELED, null);
        TestSupport.settle();
        // The first frame of the editor's third layer carries the inverted colour, not only the
        // preview.
        assertColor(Color.rgb(55, 135, 215), editor.editorState.thirdLayer.frameAt(0).getPixel(10, 10));
        assertColor(Color.rgb(55, 135, 215), pixel(editor.previewImageView));
    }

    /**
     * Samples the centre pixel of the image view's bitmap; the cast fails if the view holds any
     * other kind of drawable.
     */
    private static int pixel(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Each of blue, green and red must be within 12 of the expected value, which is tighter than
     * elsewhere; filtered bitmaps go through no lossy step after decoding.
     */
    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 12);
    }
}
