/*
 * Drives MainActivity's four picker tabs over a fixed set of photos, GIFs, videos and burst shots
 * served by a media provider rooted at a temporary folder. Each file's modification time is set
 * from a shared base so that list order and burst grouping are predictable. Helpers select a tab
 * and reach into its grid for cells, badges, the footer and thumbnail colours. The Make button's
 * started intent is then checked for screen, source type, result type and paths. Later tests check
 * cursor closing, teardown during loading, and that the Make button follows whichever tab is
 * shown.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.gif.ui.GifListFragment;
import app.gif.ui.ImagePickerFragment;
import app.gif.ui.ThumbnailFragment;
import app.gif.ui.VideoPickerFragment;

import media.store.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class PickerTabsTest {

    /**
     * Base modification time; each file's offset from it fixes the order within each tab.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private File p1, p3, v1, v2, g1, g2, b1, b2, b3;

    @Before
    public void launch() throws IOException {
        File dir = folder.getRoot();
        // Three shots that share a name stem and lie 100 ms and 150 ms apart form the one burst
        // group in the burst tab.
        b1 = dated(TestSupport.writeJpeg(dir, "20200101_120000_001.jpg", 32, 32, 0xff808080), 0);
        b2 = dated(TestSupport.writeJpeg(dir, "20200101_120000_002.jpg", 32, 32, 0xff808080), 100);
        b3 = dated(TestSupport.writeJpeg(dir, "20200101_120000_003.jpg", 32, 32, 0xff808080), 250);
        // This shot has another name stem and lies seconds later, so it does not join the burst
        // group.
        dated(TestSupport.writeJpeg(dir, "20200101_130000_009.jpg", 32, 32, 0xff808080), 5000);
        g1 = dated(TestSupport.writeGif(dir, "g1.gif", 16, 16, new int[] {0xff0000, 0x00ff00}, new int[] {10, 10}), 6000);
        g2 = dated(TestSupport.writeGif(dir, "g2.gif", 16, 16, new int[] {0x0000ff}, new int[] {10}), 7000);
        p1 = dated(TestSupport.writeJpeg(dir, "p1.jpg", 64, 48, 0xffff0000), 10_000);
        dated(TestSupport.writeJpeg(dir, "p2.jpg", 64, 48, 0xff00ff00), 20_000);
        p3 = dated(TestSupport.writeJpeg(dir, "p3.jpg", 64, 48, 0xff0000ff), 30_000);
        v1 = dated(TestSupport.writeMp4(dir, "v1.mp4", 16, 16, 10, new int[] {0xffff0000, 0xffff0000}), 40_000);
        v2 = dated(TestSupport.writeMp4(dir, "v2.mp4", 16, 16, 10, new int[] {0xffffff00, 0xffffff00}), 50_000);
        MediaStoreProvider.setRoot(dir);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Permissions are granted beforehand, so the activity builds its tabs at once and no
        // request answer is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.requiredPermissions);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
    }

    private static File dated(File file, long offsetMs) {
        file.setLastModified(T0 + offsetMs);
        return file;
    }

    /** Selects the tab as a user would and returns its grid, laid out with thumbnails loaded. */
    private RecyclerView tab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        TestSupport.settle();
        // FragmentPagerAdapter tags each page as "android:switcher:" plus the container id and the
        // position, so the tab's fragment can be found.
        String tag = "android:switcher:" + R.id.container + ":" + index;
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recyclerView);
    }

    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String footer(RecyclerView grid) {
        // The last adapter item is the footer that shows the file count.
        return text(cell(grid, grid.getAdapter().getItemCount() - 1), R.id.fileCountTextView);
    }

    private static String badge(RecyclerView grid, int position) {
        TextView badge = cell(grid, position).findViewById(R.id.selectedTextView);
        // A hidden badge reads as empty, so unselected cells compare equal to "".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The thumbnail's centre colour, two high bits per channel. */
    private static int thumbnailColor(RecyclerView grid, int position) {
        ImageView image = cell(grid, position).findViewById(R.id.imageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Masking keeps the top two bits of each channel and drops alpha, so JPEG noise vanishes.
        // For example, 0xfe0101 masks to 0xc00000.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xc0c0c0;
    }

    private Intent make() {
        activity.makeTextView.performClick();
        // Returns null when Make started nothing, as when it showed a toast instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertScreen(Class<?> screen, int sourceType, int resultType, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(sourceType, intent.getIntExtra("ed_st", 0));
        assertEquals(resultType, intent.getIntExtra("ed_rt", 0));
    }

    private static String[] paths(File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++)
            paths[i] = files[i].getAbsolutePath();
        return paths;
    }

    @Test
    public void photosTabListsAllImagesAndMakeSendsThemInTapOrder() {
        RecyclerView grid = tab(0);
        // Nine files are seven JPEGs plus the two GIFs, which the photos tab also lists.
        assertEquals("9 files", footer(grid));
        // Newest first: position 0 is p3 (blue) and position 2 is p1 (red).
        assertEquals(0x0000c0, thumbnailColor(grid, 0));
        assertEquals(0xc00000, thumbnailColor(grid, 2));

        TestSupport.tapRow(grid, 2);
        TestSupport.tapRow(grid, 0);
        assertEquals("1", badge(grid, 2));
        // Badges count taps: p1 was tapped first, so it shows 1, and p3 shows 2.
        assertEquals("2", badge(grid, 0));
        assertEquals("", badge(grid, 1));
        assertEquals("MAKE (2)", activity.makeTextView.getText().toString());
        assertEquals(View.VISIBLE, activity.makeTextView.getVisibility());

        Intent intent = make();
        assertScreen(EditActivity.class, 2, 1, intent);
        // Paths follow tap order, p1 then p3, not grid order.
        assertArrayEquals(paths(p1, p3), intent.getStringArrayExtra("ed_sl"));
    }

    @Test
    public void onePhotoGivesToastAndNoEditor() {
        TestSupport.tapRow(tab(0), 1);
        assertNull(make());
        assertEquals(activity.getString(R.string.toast_at_least_2photos_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void footerReloadClearsSelection() {
        RecyclerView grid = tab(0);
        TestSupport.tapRow(grid, 0);
        TestSupport.tapRow(grid, 1);
        // Position 9 is the footer after the nine files; clicking it reloads the grid and drops
        // the selection.
        cell(grid, 9).performClick();
        TestSupport.settle();
        assertEquals("", badge(grid, 0));
        assertEquals("MAKE (0)", activity.makeTextView.getText().toString());
        assertEquals(View.GONE, activity.makeTextView.getVisibility());
        assertNull(make());
    }

    @Test
    public void videosTabMakeSendsVideosInTapOrder() {
        RecyclerView grid = tab(1);
        assertEquals("2 files", footer(grid));
        // Position 0 is the newer video, v2, which is yellow.
        assertEquals(0xc0c000, thumbnailColor(grid, 0));

        TestSupport.tapRow(grid, 1);
        TestSupport.tapRow(grid, 0);
        Intent intent = make();
        assertScreen(EditActivity.class, 1, 1, intent);
        assertArrayEquals(paths(v1, v2), intent.getStringArrayExtra("ed_sl"));
    }

    @Test
    public void gifTabMakeOffersPhotosVideoAndGif() {
        RecyclerView grid = tab(2);
        assertEquals("2 files", footer(grid));
        TestSupport.tapRow(grid, 1);
        TestSupport.tapRow(grid, 0);

        Class<?>[] screens = {GIFToPhotoActivity.class, EditActivity.class, EditActivity.class};
        // Photo output leaves the result type at 0; video output is 2 and GIF output is 1.
        int[] resultTypes = {0, 2, 1};
        int[] labels = {R.string.gif_to_photo, R.string.gif_to_video, R.string.gif_to_gif};
        for (int choice = 0; choice < 3; choice++) {
            activity.makeTextView.performClick();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(activity.getString(labels[choice]), list.getAdapter().getItem(choice).toString());
            // The dialog reappears on each Make click, and the GIFs stay selected in tap order
            // between choices.
            list.performItemClick(null, choice, choice);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertScreen(screens[choice], 4, resultTypes[choice], intent);
            assertArrayEquals(paths(g1, g2), intent.getStringArrayExtra("ed_sl"));
        }
    }

    @Test
    public void burstTabGroupsNumberedShotsWithIntervals() {
        RecyclerView grid = tab(3);
        // The three grouped shots make a single entry, which the footer counts as one file.
        assertEquals("1 files", footer(grid));
        assertEquals("3", text(cell(grid, 0), R.id.burstTagTextView));

        TestSupport.tapRow(grid, 0);
        Intent intent = make();
        assertScreen(EditActivity.class, 3, 1, intent);
        assertArrayEquals(paths(b1, b2, b3), intent.getStringArrayExtra("ed_sl"));
        // Gaps between shots give 100 and 150 ms, and the last shot repeats the previous gap: 150.
        assertArrayEquals(new int[] {100, 150, 150}, intent.getIntArrayExtra("ed_dr"));
    }

    @Test
    public void tabsLeftBehindCloseTheirCursors() {
        // Each tab's adapter cursor is taken while that tab is shown.
        Cursor[] cursors = {((ImagePickerFragment.MediaAdapter) tab(0).getAdapter()).cursor,
                ((VideoPickerFragment.VideoAdapter) tab(1).getAdapter()).cursor,
                ((GifListFragment.GifAdapter) tab(2).getAdapter()).cursor,
                ((ThumbnailFragment.ThumbnailAdapter) tab(3).getAdapter()).cursor};
        tab(0);
        // After going back to the first tab, all four earlier cursors are closed, the first tab's
        // included.
        for (Cursor cursor : cursors)
            assertTrue(cursor.isClosed());
    }

    @Test
    public void leavingWhileThumbnailsLoadDoesNotCrash() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on any thread are collected, not left to kill the run. The old handler is
        // restored in finally, so other tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            // Thumbnail loading is held back so the activity is destroyed while loads are still
            // pending.
            CountDownLatch gate = TestSupport.holdBackground();
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            gate.countDown();
            TestSupport.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void makeButtonFollowsTheVisibleTab() {
        RecyclerView photos = tab(0);
        TestSupport.tapRow(photos, 0);
        TestSupport.tapRow(photos, 1);
        assertEquals("MAKE (2)", activity.makeTextView.getText().toString());

        TestSupport.tapRow(tab(1), 0);
        // Each tab keeps its own selection; Make counts only the visible tab's picks.
        assertEquals("MAKE (1)", activity.makeTextView.getText().toString());
        assertScreen(EditActivity.class, 1, 1, make());

        tab(0);
        assertEquals("MAKE (2)", activity.makeTextView.getText().toString());
        // Returning to the photos tab brings back its two picks and its source type 2.
        assertScreen(EditActivity.class, 2, 1, make());
    }
}
