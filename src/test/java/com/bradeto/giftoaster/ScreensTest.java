/*
 * Drives the editor and the screens it opens under Robolectric. Each test writes real media into a
 * temporary folder, opens EditActivity on it, and moves by tapping RecyclerView rows and dialog
 * items. Results are read back from started intents, shared preferences or the exported GIF. Child
 * screens are built separately from the intents the editor started, so their outcome reaches the
 * editor only through receiveResult. Every interaction is followed by TestSupport.settle, so that
 * background tasks and the main looper are drained before the next assertion.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import app.banner.BannerUtil;
import media.store.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A fresh folder for each test, deleted afterwards, so media written by one test never feeds
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EditActivity editor(int sourceType, String... paths) {
        // Passes the source type under "ed_st" and the paths under "ed_sl". The tests use 1 with a
        // single MP4 and 2 with a list of JPEGs.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                new Intent().putExtra("ed_st", sourceType).putExtra("ed_sl", paths)).setup().get();
        // Frames load in the background; settling first means the frame count and the menu are in
        // place before any assertion.
        TestSupport.settle();
        return editor;
    }

    private static void tapMenu(EditActivity editor, EditActivity.MenuItemType type) {
        // The row is found by the item's index in the adapter's list, so it stays correct if the
        // menu order changes.
        TestSupport.tapRow(editor.recyclerView, editor.menuAdapter.menuItems.items.indexOf(type));
        TestSupport.settle();
    }

    private static AlertDialog make(EditActivity editor) {
        // Finds the make button by its visible label. The dialog that opens depends on the source
        // and on the error-check preference.
        withText(editor.getWindow().getDecorView(), editor.getString(R.string.make_capital)).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string. Returns null when
     * nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // The loop condition rechecks instanceof, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Chooses a row of the editor's banner menu; gives the screen it started, if any. */
    private static Intent banner(EditActivity editor, int row) {
        tapMenu(editor, EditActivity.MenuItemType.BANNER);
        // Tapping the BANNER menu item shows an AlertDialog list. Its child views exist once the
        // tap has been settled.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row index serves as position and as id.
        list.performItemClick(list.getChildAt(row), row, row);
        TestSupport.settle();
        // Null when the chosen row acted in place instead of opening a screen, which the checks on
        // rows 0 and 1 rely on.
        return shadowOf(editor).getNextStartedActivity();
    }

    private static Intent exportAtActualSize(EditActivity editor) {
        // Only the export dialog has this list. A plain notice dialog has none, and the lookup
        // then gives null.
        RecyclerView rows = make(editor).findViewById(R.id.recyclerView);
        // Taps row 11 of the export list. The intent started afterwards carries the written GIF's
        // path under "rs_fp".
        TestSupport.tapRow(rows, 11);
        TestSupport.settle();
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Pixels with a bright channel inside [x0, x1) x [y0, y1). */
    private static int marked(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        // The mask 0x808080 keeps the top bit of red, green and blue. A pixel counts when any
        // channel is 128 or more: 0x7f7f7f gives 0, 0x800000 counts. Near-black compression noise
        // therefore stays uncounted.
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((image.getRGB(x, y) & 0x808080) != 0)
                    n++;
        return n;
    }

    @Test
    public void settingOffSkipsTheUntouchedRangeNotice() throws Exception {
        // Four solid-colour 32x32 frames at 10 fps.
        File video = TestSupport.writeMp4(tmp.getRoot(), "v.mp4", 32, 32, 10, new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff});
        EditActivity editor = editor(1, video.getPath());
        // With no range chosen for the video, make shows only a message, so the dialog has no
        // recyclerView.
        AlertDialog notice = make(editor);
        assertEquals(editor.getString(R.string.dialog_no_video_range_text),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertNull(notice.findViewById(R.id.recyclerView));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference "pref_userInputErrorCheckEnabled" defaults to true, so the box starts
        // checked. One click stores false, and the editor's context reads that value back.
        assertTrue(settings.errorCheckBox.isChecked());
        settings.errorCheckBox.performClick();
        assertFalse(BannerUtil.getBooleanPref(editor, "pref_userInputErrorCheckEnabled", true));
        // A newly built settings screen shows the stored value, which proves it was persisted and
        // not only toggled in the view.
        assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get().errorCheckBox.isChecked());

        // With the check off, make opens the export list even though no range was chosen.
        assertNotNull(make(editor).findViewById(R.id.recyclerView));
    }

    @Test
    public void frameSelectDropsAFrameAndTheExportHasOneFewer() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++)
            paths[i] = TestSupport.writeJpeg(tmp.getRoot(), i + ".jpg", 64, 48, colors[i]).getPath();
        // Red, green and blue 64x48 JPEGs, loaded as source type 2.
        EditActivity editor = editor(2, paths);
        assertEquals("3 frames", editor.frameCountTextView.getText().toString());

        tapMenu(editor, EditActivity.MenuItemType.FRAME_SELECT);
        Intent started = shadowOf(editor).getNextStartedActivity();
        // The intent the editor started is replayed into a real SelectFramesActivity.
        SelectFramesActivity select = Robolectric.buildActivity(SelectFramesActivity.class, started).setup().get();
        TestSupport.settle();
        // All three frames start selected. Taps on 1 and 0 deselect green and red. The tap on 2 is
        // refused with the toast, because it would leave no frame. The tap on 0 then reselects
        // red, giving [0, 2].
        for (int position : new int[] {1, 0, 2})
            TestSupport.tapRow(select.recyclerView, position);
        assertEquals(editor.getString(R.string.toast_select_frames_at_least_one), ShadowToast.getTextOfLatestToast());
        TestSupport.tapRow(select.recyclerView, 0);
        // Back stores the choice in the static pendingFrames and not in the intent. The result
        // below is therefore delivered with null data.
        select.onBackPressed();
        assertEquals("[0, 2]", Arrays.toString(SelectFramesActivity.pendingFrames.indices));
        shadowOf(editor).receiveResult(started, shadowOf(select).getResultCode(), null);
        TestSupport.settle();
        // The editor clears the static hand-off once applied, so a later result cannot apply it
        // again.
        assertNull(SelectFramesActivity.pendingFrames);
        assertEquals("2 frames", editor.frameCountTextView.getText().toString());

        Intent report = exportAtActualSize(editor);
        assertEquals("2", report.getStringExtra("rs_efc"));
        assertEquals("2", report.getStringExtra("rs_tfc"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(report.getStringExtra("rs_fp"))));
        // getNumImages(true) scans the whole file, so it counts the frames actually written. With
        // red and blue kept, image 1 is blue, sampled at its centre (32, 24).
        assertEquals(2, reader.getNumImages(true));
        FiltersTest.assertColor(Color.BLUE, reader.read(1).getRGB(32, 24));
    }

    @Test
    public void bannerScreensPlaceTextAndImageOnTheExportedFrame() throws Exception {
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++)
            paths[i] = TestSupport.writeJpeg(tmp.getRoot(), i + ".jpg", 320, 240, Color.BLACK).getPath();
        EditActivity editor = editor(2, paths);

        // Row 2 opens TextBannerActivity. The text "GIF" and spinner position 0 are taken on idle.
        Intent started = banner(editor, 2);
        TextBannerActivity text = Robolectric.buildActivity(TextBannerActivity.class, started).setup().get();
        ((EditText) text.findViewById(R.id.textEditText)).setText("GIF");
        ((Spinner) text.findViewById(R.id.positionSpinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        text.onBackPressed();
        // Delivered as cancelled, yet the export below still shows the banner, so the choices are
        // kept whatever the result code.
        shadowOf(editor).receiveResult(started, Activity.RESULT_CANCELED, null);
        TestSupport.settle();

        // Row 3 opens ImageBannerActivity with spinner position 2 and size progress 20.
        started = banner(editor, 3);
        ImageBannerActivity image = Robolectric.buildActivity(ImageBannerActivity.class, started).setup().get();
        ((Spinner) image.findViewById(R.id.positionSpinner)).setSelection(2);
        ((SeekBar) image.findViewById(R.id.sizeSeekBar)).setProgress(20);
        ShadowLooper.idleMainLooper();
        image.onBackPressed();
        shadowOf(editor).receiveResult(started, Activity.RESULT_CANCELED, null);
        TestSupport.settle();

        // Rows 0 and 1 start no screen, and the export afterwards still carries both banners.
        assertNull(banner(editor, 0));
        assertNull(banner(editor, 1));
        File gif = new File(exportAtActualSize(editor).getStringExtra("rs_fp"));
        BufferedImage frame = ImageIO.read(gif);
        assertEquals(320, frame.getWidth());
        // The text must mark more than 50 pixels in the top-left 160x120 quarter.
        assertTrue(marked(frame, 0, 0, 160, 120) > 50);
        // The top-right 64x64 corner holds 4096 pixels. More than 3600 bright ones means the image
        // nearly fills it.
        assertTrue(marked(frame, 256, 0, 320, 64) > 60 * 60);
        // The strip below the image on the right and the whole lower half stay completely dark, so
        // neither banner spills or is drawn elsewhere.
        assertEquals(0, marked(frame, 160, 64, 320, 120));
        assertEquals(0, marked(frame, 0, 120, 320, 240));
    }

    @Test
    public void chosenBannerImageIsStoredAndLeavingClosesTheList() throws Exception {
        // One red JPEG in the folder. The provider is rooted there and registered under the
        // authority "media", so the chooser lists it as row 0.
        TestSupport.writeJpeg(tmp.getRoot(), "b.jpg", 40, 30, Color.RED);
        MediaStoreProvider.setRoot(tmp.getRoot());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActivityController<ChooseBannerImageActivity> controller = Robolectric.buildActivity(ChooseBannerImageActivity.class).setup();
        ChooseBannerImageActivity choose = controller.get();
        TestSupport.settle();
        TestSupport.tapRow(choose.recyclerView, 0);
        // Choosing stores the picture under the banner directory as "image.jpg" and writes
        // "thumbnail.jpg" beside it.
        choose.chooseText.performClick();
        TestSupport.settle();
        assertEquals("image.jpg", BannerUtil.getImageFilename(choose));
        assertTrue(new File(BannerUtil.getBannerDirectory(choose), "thumbnail.jpg").exists());

        // Taken before destroy, so the check looks at the very cursor the list used.
        Cursor cursor = choose.adapter.cursor;
        controller.pause().stop().destroy();
        assertTrue(cursor.isClosed());
    }

    @Test
    public void emptyBannerTextIsKeptAndDrawsNothing() throws Exception {
        Bitmap black = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        black.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The editor's frame is handed over as JPEG bytes under "jba".
        Intent intent = new Intent().putExtra("jba", jpeg.toByteArray());
        TextBannerActivity text = Robolectric.buildActivity(TextBannerActivity.class, intent).setup().get();
        // Something is drawn on the black preview before any edit.
        assertTrue(drawn(text) > 0);

        ((EditText) text.findViewById(R.id.textEditText)).setText("");
        // Empty text is stored as the empty string, not replaced by a default.
        assertEquals("", BannerUtil.getText(text));
        assertEquals(0, drawn(text));
        // A fresh screen on the same intent reads the stored empty text back, so nothing is drawn
        // again.
        text = Robolectric.buildActivity(TextBannerActivity.class, intent).setup().get();
        assertEquals("", ((EditText) text.findViewById(R.id.textEditText)).getText().toString());
        assertEquals(0, drawn(text));
    }

    private static int drawn(TextBannerActivity text) {
        // Uses the same 0x808080 test as marked on the preview shown in imageView, whose drawable
        // must be a BitmapDrawable.
        Bitmap preview = ((BitmapDrawable) text.imageView.getDrawable()).getBitmap();
        int n = 0;
        for (int y = 0; y < preview.getHeight(); y++)
            for (int x = 0; x < preview.getWidth(); x++)
                if ((preview.getPixel(x, y) & 0x808080) != 0)
                    n++;
        return n;
    }
}
