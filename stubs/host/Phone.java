/*
 * The phone's part under Robolectric (the host, not rebuilt), for the start and the tests:
 * Bluetooth LE on, the UartService binding that Robolectric does not make by itself (and an unbind
 * that, as on a phone, calls no onServiceDisconnected), media that
 * its MediaPlayer accepts, and the server stand-in with the server address setting pointed at it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.quavavo.bookshelf.ble.server.inapp.UartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.AppServer;

public class Phone {
    private static AppServer server;
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    public static void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent uart = new Intent(app, UartService.class);
        UartService service = Robolectric.setupService(UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(uart, new ComponentName(app, UartService.class), service.onBind(uart));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        if (server == null) {
            server = new AppServer(new File("stubs/server"), 0);
        }
        System.setProperty("app.server", "127.0.0.1:" + server.port());
    }

    /** Starts the activity that the intent names, as the phone's system does. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Closes every activity started since the last call, so that none of their threads outlives the test. */
    public static void tearDown() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            launched.get(i).pause().stop().destroy();
        }
        launched.clear();
    }

    /** Runs the main looper until the condition holds, while the app's own threads work; false after 15 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
