/*
 * Holds the settings and run state shared through static fields with the measuring and polling
 * code, and the screen that edits them. onCreate restores seven comma-separated values from the
 * private file "settings" into the views, asks for overlay permission if missing, can hide the
 * task from recents, creates the headset checker and starts Scanner. Scanner's thread then calls
 * start and stop: start copies the views into the static fields and starts TheService, whose
 * recorder reads those fields on every measurement; stop clears isRun, which ends that recording
 * loop, and stops TheService. saveSettings writes the same seven values back and applies them at
 * once.
 */
package com.peltara.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Set in onCreate; AudioRecordDemo, HeadsetPlugReceiver and Scanner reach the activity through
     * it, so none of them may run before onCreate.
     */
    public static MainActivity main;

    /**
     * True from start until stop; the recording loop checks it on each pass and Scanner chooses
     * between start and stop by it.
     */
    public static boolean isRun = false;

    /**
     * Defaults used until the text boxes hold numbers: adjust is added to each computed level,
     * maxVolume and minVolume clamp it, and delay is the pause in milliseconds between readings.
     */
    public static int adjust = 0, maxVolume = 15, minVolume = 0, delay = 10;
    public static boolean isReverse, isExact;
    public HeadsetPlugReceiver headsetPlugReceiver;
    private boolean onCreate = true;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        main = this;
        // If the file is missing, read returns a one-character string, so split yields one part
        // and the views keep their layout values; a text box holding a comma also changes the
        // count and skips the restore.
        String[] s = read().split(",");
        if (s.length == 7) {
            ((TextView) findViewById(R.id.textBox)).setText(s[0]);
            ((TextView) findViewById(R.id.textBox2)).setText(s[1]);
            ((TextView) findViewById(R.id.textBox3)).setText(s[2]);
            ((TextView) findViewById(R.id.textBox4)).setText(s[3]);
            ((CheckBox) findViewById(R.id.checkBox)).setChecked(Integer.valueOf(s[4]) != 0);
            ((CheckBox) findViewById(R.id.checkBox2)).setChecked(Integer.valueOf(s[5]) != 0);
            ((Switch) findViewById(R.id.switch1)).setChecked(Integer.valueOf(s[6]) != 0);
        }
        // Request code 0 sends the outcome to onActivityResult, which only reports it by toast.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_LONG).show();
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                    0);

        }

        // The switch's restored value decides whether the app's first task is hidden from the
        // recent-apps list.
        if (((Switch) findViewById(R.id.switch1)).isChecked()) {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
                if (appTaskList != null && appTaskList.size() > 0) {
                    ActivityManager.AppTask task = appTaskList.get(0);
                    task.setExcludeFromRecents(true);
                }
            }
        }

        // headsetPlugReceiver must exist before the Scanner thread polls it.
        headsetPlugReceiver = new HeadsetPlugReceiver();
        runScanner();

    }

    public void runScanner() {

        Intent service = new Intent(this, Scanner.class);
        startService(service);
    }

    /**
     * Called from the Scanner polling thread. isRun is set first, so repeated polls while running
     * do nothing. An empty or non-numeric box keeps its field's old value.
     */
    public void start() {
        if (!isRun) {
            isRun = true;
            // The fields are filled before TheService starts, since its recording thread reads
            // them from the first measurement.
            adjust = number(R.id.textBox, adjust);
            maxVolume = number(R.id.textBox2, maxVolume);
            minVolume = number(R.id.textBox3, minVolume);
            delay = number(R.id.textBox4, delay);
            isExact = ((CheckBox) findViewById(R.id.checkBox)).isChecked();
            isReverse = ((CheckBox) findViewById(R.id.checkBox2)).isChecked();
            startFloatingService();
            isRun = true;

        }
    }

    public void stop() {

        if (isRun) {
            // Cleared before stopping the service: TheService.onDestroy only removes the overlay,
            // and the recording thread ends only when it sees this flag false.
            isRun = false;
            stopService(new Intent(this, TheService.class));
        }
    }

    public void startFloatingService() {

        // Without overlay permission the service is not started here; the permission screen's
        // result only produces a toast.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_SHORT).show();
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                    0);

        } else {
            startService(new Intent(this, TheService.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case REQUEST_RECORD_AUDIO:
                    // At the first denied permission this opens the app's system settings page and
                    // stops looking; onActivityResult has no case for its code 200, so returning
                    // from that page does nothing.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // 这里是拒绝就弹出引导
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 200);

                            break;
                        }
                    }

                    break;

            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "授权成功", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shared by both RECORD_AUDIO requests and the settings-page launch.
     */
    private static final int REQUEST_RECORD_AUDIO = 200;
    private static String[] PERMISSIONS_RECORD_AUDIO = {"android.permission.RECORD_AUDIO"
    };

    public void verifyPermission(Context c) {
        if (ActivityCompat.checkSelfPermission(c, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_RECORD_AUDIO, REQUEST_RECORD_AUDIO);
        }
    }

    public String read() {
        // The request is asynchronous, so reading goes on at once whatever the user chooses.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_RECORD_AUDIO, REQUEST_RECORD_AUDIO);
        }
        FileInputStream in = null;
        byte[] buf = {0};
        try {
            in = MainActivity.this.openFileInput("settings");
            // The buffer is sized from available(); if the file cannot be opened it stays the
            // one-byte default, so the caller still gets a string.
            buf = new byte[in.available()];
            in.read(buf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return new String(buf);

    }

    public void save(String s) {
        //保存文件
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the previous contents, so each save holds only the latest
            // seven values.
            out = MainActivity.this.openFileOutput("settings", Activity.MODE_PRIVATE);
            out.write(s.getBytes());
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                    Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void saveSettings(View view) {
        // Fields go in the order onCreate reads them back: four text boxes, then the two check
        // boxes and the switch as 0 or 1, for example "0,15,0,10,1,0,1".
        String s = ((TextView) findViewById(R.id.textBox)).getText().toString() + ",";
        s += ((TextView) findViewById(R.id.textBox2)).getText().toString() + ",";
        s += ((TextView) findViewById(R.id.textBox3)).getText().toString() + ",";
        s += ((TextView) findViewById(R.id.textBox4)).getText().toString() + ",";
        s += (((CheckBox) findViewById(R.id.checkBox)).isChecked() ? 1 : 0) + ",";
        s += (((CheckBox) findViewById(R.id.checkBox2)).isChecked() ? 1 : 0) + ",";
        s += (((Switch) findViewById(R.id.switch1)).isChecked() ? 1 : 0);
        save(s);
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();

        // Also applied to the static fields right away, so a running measurement uses the new
        // values on its next reading without restarting.
        adjust = number(R.id.textBox, adjust);
        maxVolume = number(R.id.textBox2, maxVolume);
        minVolume = number(R.id.textBox3, minVolume);
        delay = number(R.id.textBox4, delay);
        isExact = ((CheckBox) findViewById(R.id.checkBox)).isChecked();
        isReverse = ((CheckBox) findViewById(R.id.checkBox2)).isChecked();
    }

    /**
     * The number in a text box, or old when the box is empty or not a number.
     */
    private int number(int id, int old) {
        try {
            return Integer.valueOf(((TextView) findViewById(id)).getText().toString());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    public void information(View view) {
        // A positive button with no listener just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("关于").setMessage(
                "自动音量调节，作者：Sample Studio by demo_dev，酷安主页：www.profile.example/u/000000\n" +
                        "本软件的应用场景为:\n" +
                        "在嘈杂的环境中或安静的环境中佩戴耳机时（若使用外放则麦克风会被扬声器干扰），能够自动地将手机的音量调节到适宜的大小," +
                        "周围噪音增大则调高音量；周围噪音减小则降低音量。\n" +
                        "若开启音量反转，则可以实现周围环境有声音时降低手机音量的功能\n" +
                        "连接耳机会自动开启服务，断开耳机会自动停止服务，正常情况下无需手动启动关闭服务。")
                .setPositiveButton("确定", null).show();
    }
}
