/*
 * Checks that one Scanner poll starts or stops the measuring session according to the headset
 * state. With a wired headset, it shows the start toast, starts TheService and sets isRun. With no
 * headset while a session runs, it shows the stop toast, stops TheService and clears isRun.
 */
package com.peltara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Scanner polls at once when it is created, then every 10 s: each test sees that first poll. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void pluggedHeadsetStartsMeasuring() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Launch.mainActivity();
        a.getSystemService(AudioManager.class).setWiredHeadsetOn(true);

        Robolectric.buildService(Scanner.class, Launch.nextStartedService(Scanner.class)).create();

        Launch.until(() -> "已启动智能音量服务".equals(ShadowToast.getTextOfLatestToast()));
        // Each outcome is awaited with Launch.until rather than checked once.
        Launch.until(() -> Launch.nextStartedService(TheService.class) != null);
        assertTrue(MainActivity.isRun);
    }

    @Test
    public void unpluggedHeadsetStopsMeasuring() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Launch.mainActivity();
        Intent scanner = Launch.nextStartedService(Scanner.class);
        a.start();
        // With Bluetooth off and no wired headset set, the poll sees no headset.
        shadowOf(a.headsetPlugReceiver.bluetoothAdapter).setEnabled(false);

        Robolectric.buildService(Scanner.class, scanner).create();

        Launch.until(() -> "已关闭智能音量服务".equals(ShadowToast.getTextOfLatestToast()));
        // A one-element array lets the lambda keep the stopped intent for the assertion below.
        Intent[] stopped = new Intent[1];
        Launch.until(() -> (stopped[0] = shadowOf(a.getApplication()).getNextStoppedService()) != null);
        assertFalse(MainActivity.isRun);
        assertEquals(TheService.class.getName(), stopped[0].getComponent().getClassName());
    }
}
