package net.quavavo.bookshelf.ble.server.inapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import host.Pen;
import host.Phone;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** Test base: the phone and a pen set up, and every screen closed after each test; the main screen linked to a pen. */
abstract class Screens {
    protected Pen pen;
    protected MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        pen = new Pen("SAYPEN_01", "AA:BB:CC:DD:EE:01");
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Whether the app's player holds this file of the server. */
    static boolean playing(String file) {
        return MainActivity._player != null && shadowOf(MainActivity._player).getDataSource()
                .equals(DataSource.toDataSource("http://" + System.getProperty("app.server") + "/files/" + file));
    }

    /** MainActivity for the pen, with the pen's link up; logged in (auto login) when email is given. */
    static MainActivity main(Pen pen, String email) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (email != null) {
            app.getSharedPreferences("autologin_spf", 0).edit().putString("autologin_key_email", email).commit();
        }
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("DEVICE_NAME", pen.device.getName()).putExtra("DEVICE_ADDRESS", pen.device.getAddress());
        MainActivity main = (MainActivity) Phone.launch(intent);
        idle(1);
        pen.accept(true);
        idle(0);
        return main;
    }
}
