/*
 * Covers MainActivity's launch, form and permission handling under Robolectric. The settings file
 * holds seven comma-separated fields: adjust, max, min and delay, then exact, reverse and the
 * switch as 0 or 1. Launch fills the form from this file, and Save writes the form back in the
 * same order and copies the values into MainActivity's static fields. The permission tests feed
 * results to the activity and read the toasts and started activities.
 */
package com.peltara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchFillsTheFormFromSettingsAsksForPermissionsAndStartsScanner() throws Exception {
        // Exact is 1 and reverse and the switch are 0, as the checkbox asserts below show.
        Launch.saveSettingsFile("3,12,2,50,1,0,0");
        MainActivity a = Launch.mainActivity();

        assertEquals("3,12,2,50", Launch.numbers(a));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBox2)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.switch1)).isChecked());

        // Overlay permission is not set in this test, so launch asks for the microphone and also
        // opens the overlay settings page with request code 0.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.intent.getAction());
        assertEquals("package:com.peltara.app", page.intent.getDataString());
        assertEquals(0, page.requestCode);

        // Scanner is the first service that launch starts.
        Intent scanner = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(Scanner.class.getName(), scanner.getComponent().getClassName());
    }

    @Test
    public void settingsWithAnotherFieldCountLeaveTheLayoutDefaults() throws Exception {
        // A file with four fields instead of seven leaves the boxes at the layout's 0,15,0,10.
        Launch.saveSettingsFile("3,12,2,50");
        MainActivity a = Launch.mainActivity();

        assertEquals("0,15,0,10", Launch.numbers(a));
    }

    @Test
    public void switchOnAtLaunchHidesTheFirstTaskFromRecents() throws Exception {
        ActivityManager.AppTask first = ShadowAppTask.newInstance();
        ActivityManager.AppTask second = ShadowAppTask.newInstance();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setAppTasks(Arrays.asList(first, second));
        // A seventh field of 1 turns the switch on, and only the first of the two app tasks is
        // excluded from recents.
        Launch.saveSettingsFile("0,15,0,10,0,0,1");
        Launch.mainActivity();

        assertTrue(shadowOf(first).isExcludedFromRecents());
        assertFalse(shadowOf(second).isExcludedFromRecents());
    }

    @Test
    public void saveWritesTheSettingsFileAndAppliesTheValues() throws Exception {
        MainActivity a = Launch.mainActivity();
        Launch.fillForm(a, "-2,12,3,50", false, true);
        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);

        button(a, "保存").performClick();

        try (FileInputStream in = a.openFileInput("settings")) {
            // Exact unchecked and reverse and the switch checked give the trailing 0,1,1.
            assertEquals("-2,12,3,50,0,1,1", new String(in.readAllBytes()));
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Save also applies the values to the static fields the session reads.
        assertEquals(-2, MainActivity.adjust);
        assertEquals(12, MainActivity.maxVolume);
        assertEquals(3, MainActivity.minVolume);
        assertEquals(50, MainActivity.delay);
        assertFalse(MainActivity.isExact);
        assertTrue(MainActivity.isReverse);

        // An emptied box is saved as it stands and keeps its field's old value.
        ((TextView) a.findViewById(R.id.textBox2)).setText("");
        button(a, "保存").performClick();
        assertEquals(12, MainActivity.maxVolume);
    }

    @Test
    public void aboutShowsTheDescriptionDialog() {
        MainActivity a = Launch.mainActivity();

        button(a, "关于").performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("关于", shadowOf(dialog).getTitle().toString());
        // Only a fragment of the message is checked.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("若开启音量反转"));
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void overlayPermissionResultIsToasted() {
        MainActivity a = Launch.mainActivity();
        // Peeking leaves the overlay request queued, and receiveResult finds that request again by
        // its intent.
        Intent page = shadowOf(a).peekNextStartedActivityForResult().intent;

        ShadowSettings.setCanDrawOverlays(true);
        // The overlay state and the result code are set together, so either one may decide which
        // toast appears.
        shadowOf(a).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(a).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionOpensTheAppDetailsPage() {
        // With overlay permission granted, launch opens no overlay page, which leaves the
        // permission dialog as the only started activity.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Launch.mainActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(a).getNextStartedActivity(); // the system's permission dialog

        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result starts nothing.
        assertNull(shadowOf(a).peekNextStartedActivity());

        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result opens this app's details page in system settings.
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:com.peltara.app", page.getDataString());
    }

    @Test
    public void verifyPermissionAsksForTheMicrophoneWhileItIsNotGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = Launch.mainActivity();
        // While the microphone is granted, no request is made.
        a.verifyPermission(a);
        assertNull(shadowOf(a).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // After the permission is revoked, the same call requests RECORD_AUDIO.
        a.verifyPermission(a);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Collects every view in the window whose text contains the word and returns the first one, so
     * the word must pick out the intended button; get(0) throws IndexOutOfBoundsException when
     * nothing matches.
     */
    static View button(MainActivity a, String word) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
