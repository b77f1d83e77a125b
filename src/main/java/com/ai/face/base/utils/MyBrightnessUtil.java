/*
 * Brightness helpers that work on the activity's window attributes, so a value affects only that
 * window and leaves the system setting unchanged. A separate helper starts a HomeExitTimer.
 */
package com.ai.face.base.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import app.face.core.HomeExitTimer;

public class MyBrightnessUtil {

    /**
     * 设置屏幕亮度
     */
    public static void setBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // LayoutParams takes 0 to 1 for an explicit level and a negative value to follow the
        // user's preference; the change applies only once setAttributes runs.
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    /**
     * 获取屏幕亮度
     */
    public static float getBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        return lp.screenBrightness;
    }

    /**
     * 启动调暗屏幕亮度的计时器
     */
    public static void setDarkBrightness(Context context, Boolean isFinish) {
        // A new timer is created and started on every call, and no reference to it is kept for
        // cancelling.
        HomeExitTimer timer = new HomeExitTimer(context, isFinish);
        timer.start();
    }
}
