/*
 * Follows one session's lifecycle. Start copies the form into MainActivity's static fields and
 * starts TheService, and creating the service adds an application-overlay window. Stop clears
 * isRun and stops the service, and destroying the service removes the overlay. Without overlay
 * permission, start asks for that permission instead of starting the service.
 */
package com.peltara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TheServiceTest {

    @Test
    public void startReadsTheFormAndRunsTheSessionUntilStop() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Launch.mainActivity();
        Launch.fillForm(a, "2,12,1,20", true, false);

        // The distinct values 2, 12, 1 and 20 show that each box maps to its own field.
        a.start();
        assertTrue(MainActivity.isRun);
        assertEquals(2, MainActivity.adjust);
        assertEquals(12, MainActivity.maxVolume);
        assertEquals(1, MainActivity.minVolume);
        assertEquals(20, MainActivity.delay);
        assertTrue(MainActivity.isExact);
        assertFalse(MainActivity.isReverse);

        ServiceController<TheService> session =
                Robolectric.buildService(TheService.class, Launch.nextStartedService(TheService.class)).create();
        View overlay = null;
        ShadowWindowManagerImpl windows = Shadow.extract(session.get().getSystemService(WindowManager.class));
        // Scans every window held by the service's WindowManager and keeps the last one whose type
        // is TYPE_APPLICATION_OVERLAY.
        for (View v : windows.getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlay = v;
            }
        }
        assertNotNull(overlay);

        a.stop();
        assertFalse(MainActivity.isRun);
        assertEquals(TheService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        // destroy runs TheService's teardown, as the system would after the stop.
        session.destroy();
        // The same view is gone after destroy, not just some overlay.
        assertFalse(windows.getViews().contains(overlay));

        // A box emptied before the next session keeps its old value.
        ((TextView) a.findViewById(R.id.textBox4)).setText("");
        a.start();
        assertEquals(20, MainActivity.delay);
        // An emptied box does not stop start from sending a new TheService intent.
        assertNotNull(Launch.nextStartedService(TheService.class));
    }

    @Test
    public void startWithoutOverlayPermissionAsksForIt() {
        MainActivity a = Launch.mainActivity();
        // Drops the overlay request that launch made, so the request checked below comes from
        // start.
        shadowOf(a).getNextStartedActivityForResult();

        a.start();

        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // When the permission is missing, start asks for it and starts no service.
        assertNull(Launch.nextStartedService(TheService.class));
    }
}
