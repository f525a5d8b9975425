package com.sytabex.airmentor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds (HTTP replies and AsyncTasks finish on other threads). */
public final class Wait {
    private Wait() {
    }

    public static void until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Draws the screen as the display would (Robolectric draws no frames) until the condition holds. */
    public static void untilDrawn(Activity activity, Callable<Boolean> condition) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        until(() -> {
            decor.draw(new Canvas(frame));
            return condition.call();
        }, 15000);
    }

    /** Lets background work finish and its results reach the main thread. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
