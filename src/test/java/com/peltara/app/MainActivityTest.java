package com.peltara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchFillsTheFormFromSettingsAsksForPermissionsAndStartsScanner() throws Exception {
        Launch.saveSettingsFile("3,12,2,50,1,0,0");
        MainActivity a = Launch.mainActivity();

        assertEquals("3", text(a, R.id.textBox));
        assertEquals("12", text(a, R.id.textBox2));
        assertEquals("2", text(a, R.id.textBox3));
        assertEquals("50", text(a, R.id.textBox4));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBox2)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.switch1)).isChecked());

        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.intent.getAction());
        assertEquals("package:com.peltara.app", page.intent.getDataString());
        assertEquals(0, page.requestCode);

        Intent scanner = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(Scanner.class.getName(), scanner.getComponent().getClassName());
    }

    @Test
    public void settingsWithAnotherFieldCountLeaveTheLayoutDefaults() throws Exception {
        Launch.saveSettingsFile("3,12,2,50");
        MainActivity a = Launch.mainActivity();

        assertEquals("0", text(a, R.id.textBox));
        assertEquals("15", text(a, R.id.textBox2));
        assertEquals("0", text(a, R.id.textBox3));
        assertEquals("10", text(a, R.id.textBox4));
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
