package com.peltara.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android's launcher does, after resetting the app's static fields. */
final class Launch {
    private static final int[] NUMBER_BOXES = {R.id.textBox, R.id.textBox2, R.id.textBox3, R.id.textBox4};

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

    /** Types adjust, max, min and delay ("0,15,0,10") into the number boxes and sets the two modes. */
    static void fillForm(MainActivity a, String numbers, boolean exact, boolean reverse) {
        String[] n = numbers.split(",");
        for (int i = 0; i < n.length; i++) {
            ((TextView) a.findViewById(NUMBER_BOXES[i])).setText(n[i]);
        }
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(exact);
        ((CheckBox) a.findViewById(R.id.checkBox2)).setChecked(reverse);
    }

    /** The number boxes as they stand, comma-separated. */
    static String numbers(MainActivity a) {
        StringJoiner n = new StringJoiner(",");
        for (int id : NUMBER_BOXES) {
            n.add(((TextView) a.findViewById(id)).getText());
        }
        return n.toString();
    }

    /** The next service that the app started, passing over the others. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the main looper until the app's background threads make the condition true. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
