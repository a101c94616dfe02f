/*
 * Starts the app's first screen once and records what it shows. The media provider is rooted at
 * the chosen folder and registered before MainActivity starts. If the activity asks for
 * permissions, they are granted and the request is answered through onRequestPermissionsResult.
 * Two settle passes then let loading finish before the decor view is drawn into a bitmap.
 * printTexts walks only the views that are shown.
 */
package com.bradeto.giftoaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import media.store.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host here, launches MainActivity on a folder of the user's photos,
 * videos and GIFs, served through the media-store stand-in. The permissions are granted as the
 * user would in the system dialog; then the screen is written to a PNG and its visible texts to
 * the console. Not part of the test run (surefire takes *Test classes); run it as the README says:
 * mvn -B test -Dtest=Start -Dstart.folder=DIR [-Dstart.png=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Uses the working directory when start.folder is not set.
        MediaStoreProvider.setRoot(new File(System.getProperty("start.folder", ".")).getAbsoluteFile());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        // Installed just now, as on a device (the host otherwise reports the epoch).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Null when the activity requested no permissions, in which case no result is replayed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // settle returns once the looper is idle after at least two rounds. A second call gives
        // work that was started late another chance to finish.
        TestSupport.settle();
        TestSupport.settle();

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view. draw paints the whole window hierarchy into this
        // bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The default is target/start.png. FileOutputStream fails if the parent folder does not
        // exist.
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so nothing under a hidden parent is printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
