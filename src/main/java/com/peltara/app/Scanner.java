/*
 * Runs as a started service that places an invisible full-screen overlay and then polls the
 * headset state every ten seconds. While MainActivity.isRun is true, a -2 status (Bluetooth off or
 * nothing connected) stops measuring; while it is false, a wired (1) or Bluetooth (2) headset
 * starts it. Status -1 does neither.
 */
package com.peltara.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class Scanner extends Service {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The overlay takes no focus or touches, so input passes to whatever lies underneath; it
        // is a plain View sized to the real display.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        layoutParams.width = dm.widthPixels;
        layoutParams.height = dm.heightPixels;
        layoutParams.x = 0;
        layoutParams.y = 0;
        View view = new View(this);
        // Adding this window type needs overlay permission, which MainActivity requests in
        // onCreate.
        windowManager.addView(view, layoutParams);

        // 每隔十秒检查耳机状态，据此启动或停止服务
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has no exit, and it reaches MainActivity.main and its
                // headsetPlugReceiver directly, so both must be set before this service is
                // created, as MainActivity.onCreate does.
                while (true) {
                    if (MainActivity.isRun) {
                        if (MainActivity.main.headsetPlugReceiver.getHeadSetStatus(MainActivity.main) == -2) {
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplication(), "已关闭智能音量服务", Toast.LENGTH_SHORT).show();
                                }
                            };
                            // Toasts need a looper thread, so they are posted to the activity's
                            // handler rather than shown from this thread.
                            MainActivity.main.handler.post(task);
                            MainActivity.main.stop();
                        }
                    } else {
                        if (MainActivity.main.headsetPlugReceiver.getHeadSetStatus(MainActivity.main) == 1 || MainActivity.main.headsetPlugReceiver.getHeadSetStatus(MainActivity.main) == 2) {
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplication(), "已启动智能音量服务", Toast.LENGTH_SHORT).show();
                                }
                            };
                            MainActivity.main.handler.post(task);
                            MainActivity.main.start();
                        }
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }
}
