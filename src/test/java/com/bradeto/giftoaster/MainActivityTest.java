package com.bradeto.giftoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void grantedPermissionsShowToolbarAndFourTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] granted = new int[MainActivity.requiredPermissions.length];
        activity.onRequestPermissionsResult(1, MainActivity.requiredPermissions, granted);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.toolbar));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
    }
}
