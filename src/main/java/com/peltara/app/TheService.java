/*
 * Started by MainActivity.startFloatingService for each measuring session: it places the same
 * invisible full-screen overlay as Scanner and starts a new AudioRecordDemo recording thread.
 * onDestroy removes the overlay only; the recording ends on its own once MainActivity.isRun is
 * false.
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

public class TheService extends Service {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Kept in a field, unlike in Scanner, so onDestroy can remove it.
     */
    private View view;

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
        // Touches and focus pass through the overlay.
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
        view = new View(this);
        windowManager.addView(view, layoutParams);

        // The instance is not kept; its thread holds it alive until the loop breaks, and
        // theMaxVolume is read from MainActivity.main during construction.
        new AudioRecordDemo(this).getNoiseLevel();


    }

    /**
     * Removes this session's overlay, so a stopped session leaves no window behind.
     */
    @Override
    public void onDestroy() {
        windowManager.removeView(view);
        super.onDestroy();
    }
}
