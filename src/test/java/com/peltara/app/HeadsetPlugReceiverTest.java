/*
 * Checks the codes getHeadSetStatus returns. It gives 1 for a wired headset and -2 when Bluetooth
 * is off or on with no connected profile. It gives 2 when any of A2DP, HEADSET or HEALTH is
 * connected, and -1 when the device has no Bluetooth.
 */
package com.peltara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPlugReceiverTest {

    @Test
    public void wiredHeadsetIsCheckedFirst() {
        MainActivity a = Launch.mainActivity();
        shadowOf(a.headsetPlugReceiver.bluetoothAdapter).setEnabled(false);
        a.getSystemService(AudioManager.class).setWiredHeadsetOn(true);

        assertEquals(1, a.headsetPlugReceiver.getHeadSetStatus(a));
    }

    @Test
    public void bluetoothStates() {
        MainActivity a = Launch.mainActivity();
        ShadowBluetoothAdapter bluetooth = shadowOf(a.headsetPlugReceiver.bluetoothAdapter);

        bluetooth.setEnabled(false);
        assertEquals(-2, a.headsetPlugReceiver.getHeadSetStatus(a));
        bluetooth.setEnabled(true);
        assertEquals(-2, a.headsetPlugReceiver.getHeadSetStatus(a));
        for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET, BluetoothProfile.HEALTH}) {
            bluetooth.setProfileConnectionState(profile, BluetoothProfile.STATE_CONNECTED);
            assertEquals(2, a.headsetPlugReceiver.getHeadSetStatus(a));
            // Each profile is disconnected again, so the next one is the only connection when it
            // is checked.
            bluetooth.setProfileConnectionState(profile, BluetoothProfile.STATE_DISCONNECTED);
        }

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // This receiver is created after Bluetooth support is turned off, unlike the one
        // MainActivity built at launch.
        assertEquals(-1, new HeadsetPlugReceiver().getHeadSetStatus(a));
    }
}
