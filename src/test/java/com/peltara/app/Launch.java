package com.peltara.app;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** Starts MainActivity as Android's launcher does, after resetting the app's static fields. */
final class Launch {

    static MainActivity mainActivity() {
        MainActivity.main = null;
        MainActivity.isRun = false;
        MainActivity.adjust = 0;
        MainActivity.maxVolume = 15;
        MainActivity.minVolume = 0;
        MainActivity.delay = 10;
        MainActivity.isReverse = false;
        MainActivity.isExact = false;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static void saveSettingsFile(String contents) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings", Activity.MODE_PRIVATE)) {
            out.write(contents.getBytes());
        }
    }
}
