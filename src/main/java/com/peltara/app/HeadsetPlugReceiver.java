/*
 * Reports the audio output state as a code: 1 for a wired headset, 2 for a connected Bluetooth
 * A2DP, headset or health profile, -1 when the device has no Bluetooth adapter, and -2 when
 * Bluetooth is off or nothing is connected. Scanner polls it to decide whether to start or stop
 * measuring.
 */
package com.peltara.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

public class HeadsetPlugReceiver {
    /**
     * Both fields are set at construction from MainActivity.main, so the activity must exist
     * first.
     */
    AudioManager audioManager = (AudioManager) MainActivity.main.getSystemService(Context.AUDIO_SERVICE);
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public int getHeadSetStatus(Context context) {

        //有线耳机
        boolean hasLineHeadset = audioManager.isWiredHeadsetOn();
        if (hasLineHeadset) {
            return 1;
        }
        if (bluetoothAdapter == null) { // 设备不支持蓝牙
            return -1;
        }

        if (!bluetoothAdapter.isEnabled()) {//蓝牙没开
            return -2;
        }

        //蓝牙耳机
        int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);          //可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);    //蓝牙头戴式耳机，支持语音输入输出
        int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);    //蓝牙穿戴式设备

        //查看是否蓝牙是否连接到三种设备的一种，以此来判断是否处于连接状态还是打开并没有连接的状态
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            return 2;
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            return 2;
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            return 2;
        } else {
            return -2;
        }
    }
}
