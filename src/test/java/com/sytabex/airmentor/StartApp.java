package com.sytabex.airmentor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;

import standin.StubSensor;
import standin.StubServer;

/**
 * The host's part of starting the app (mvn -q test -Dtest=StartApp): stand-in servers up, Bluetooth on, the stand-in
 * sensor nearby, the launcher activity started as Android starts it, then each activity and service it starts; each
 * screen is saved to target/screens/n-Activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubSensor sensor = new StubSensor(app, MAC, "air mentor");   // nearby
    private int screens = 0;

    @Test
    public void start() throws Exception {
        System.setProperty("org.slf4j.simpleLogger.log.com.sytabex", "warn");   // the app's own log: warnings only
        StubServer.start();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        follow("First start:", launcher);

        // A phone already set up: the wizard's flag, the sensor bound as Device Center binds it, a last location.
        app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("OOBE", true)
                .putFloat("latitude", 25.0478f).putFloat("longitude", 121.5319f)
                .putStringSet("BleAddresses", Collections.singleton(MAC)).commit();
        app.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE).edit().putString("name", "air mentor")
                .putBoolean("bind", true).putBoolean("connect", true).commit();
        follow("Second start, set up, last location in Taipei:", launcher);
    }

    /** Starts the activity, then each activity and service it starts, for a few steps. */
    private void follow(String title, Intent intent) throws Exception {
        System.out.println(title);
        for (int step = 0; intent != null && intent.getComponent() != null && step < 4; step++) {
            String name = intent.getComponent().getClassName().replaceAll(".*\\.", "");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            if (controller.get().isFinishing()) {   // as on Android, an activity finished in onCreate goes no further
                System.out.println("  " + name + " finished in onCreate");
            } else {
                controller.start().postCreate(null).resume().visible();
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                            service).create().startCommand(0, 1);
                }
                File file = new File("target/screens", ++screens + "-" + name + ".png");
                file.getParentFile().mkdirs();
                for (int frame = 0; frame < 3; frame++) {   // Robolectric draws no frames itself
                    sensor.advertise();   // the sensor nearby advertises and sends its reading
                    sensor.notifyLive();
                    Wait.settle(1500);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // the app's timers too
                    View screen = controller.get().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                    screen.draw(new Canvas(bitmap));
                    try (OutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                System.out.println("  " + name + (controller.get().isFinishing() ? " finished" : " shows") + ": " + file);
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
