/*
 * Checks how MainActivity responds to the runtime permission answer. Each test launches the
 * activity with no permissions granted, so setup confirms that it asks for
 * MainActivity.requiredPermissions under request code 1. The test then feeds an answer straight
 * into onRequestPermissionsResult and checks the tab bar that follows.
 */
package com.bradeto.giftoaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ShadowActivity.PermissionsRequest request;

    @Before
    public void launchWithoutPermissions() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the request instead of showing a prompt; the recorded request is
        // replayed by answer().
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(MainActivity.requiredPermissions, request.requestedPermissions);
    }

    /**
     * Delivers the results directly, because nothing answers the recorded request on its own.
     * Idling the main looper runs any UI work the answer posted before the tabs are read.
     */
    private TabLayout answer(int... results) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.tabs);
    }

    @Test
    public void grantedPermissionsShowToolbarAndFourTabs() {
        int granted = PackageManager.PERMISSION_GRANTED;
        TabLayout tabs = answer(granted, granted, granted);
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertEquals(4, tabs.getTabCount());
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++)
            titles[i] = tabs.getTabAt(i).getText().toString();
        // The tabs appear in this fixed order: photos, videos, GIFs, then bursts.
        assertArrayEquals(new String[] {"Photos", "Videos", "GIFs", "Bursts"}, titles);
    }

    @Test
    public void oneDenialShowsToastAndNoTabs() {
        // A single denial among the answers is enough to skip building the tabs.
        TabLayout tabs = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.toast_permissionGrantFailure), ShadowToast.getTextOfLatestToast());
        assertEquals(0, tabs.getTabCount());
    }
}
