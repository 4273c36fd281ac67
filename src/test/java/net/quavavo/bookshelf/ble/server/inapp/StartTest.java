/*
 * Follows the app's start from the launcher. After three seconds of main looper time the intro
 * screen starts the scan intro, which opens the scan list for a result. The pen advertises to the
 * running scan, and choosing its row returns the pen's name and address. The scan intro passes
 * these to MainActivity, which opens a GATT link to the pen. The second test presses exit on the
 * scan list and checks that the cancelled result closes the scan intro without starting anything.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import host.Phone;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screens {

    @Test
    public void launcherShowsIntroThenScanListAndTheChosenPenOpensMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity intro = Phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(intro instanceof PassActivity);

        // Advances the main looper clock so that the intro's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity scanIntro = Phone.launch(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
        Intent scanIntent = shadowOf(scanIntro).getNextStartedActivity();
        Activity scan = Phone.launch(scanIntent);
        // advertise stays false until a scan callback is registered, so this polls until the scan
        // list is scanning, delivering the pen once on each call.
        assertTrue(Phone.until(() -> pen.advertise(-60)));

        ListView list = scan.findViewById(R.id.new_devices);
        shadowOf(list).populateItems();
        assertEquals("SAYPEN_01", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertTrue(scan.isFinishing());

        // Activities built separately do not pass results to one another, so the scan list's
        // result is handed back to the scan intro by hand.
        shadowOf(scanIntro).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        Intent main = shadowOf(scanIntro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:01", main.getStringExtra("DEVICE_ADDRESS"));
        assertEquals("SAYPEN_01", main.getStringExtra("DEVICE_NAME"));
        assertTrue(scanIntro.isFinishing());

        Phone.launch(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A GATT link recorded on the pen's device shows that MainActivity connected within a
        // second of looper time.
        assertTrue(pen.gatt() != null);
    }

    @Test
    public void exitOnTheScanListEndsTheApp() throws Exception {
        Activity scanIntro = Phone.launch(new Intent(RuntimeEnvironment.getApplication(), IntroDeviceScanActivity.class));
        Intent scanIntent = shadowOf(scanIntro).getNextStartedActivity();
        Activity scan = Phone.launch(scanIntent);
        scan.findViewById(R.id.btn_exit).performClick();
        assertTrue(scan.isFinishing());

        shadowOf(scanIntro).receiveResult(scanIntent, Activity.RESULT_CANCELED, shadowOf(scan).getResultIntent());
        assertTrue(scanIntro.isFinishing());
        // No started activity after the cancel shows that the app ends here.
        assertEquals(null, shadowOf(scanIntro).getNextStartedActivity());
    }
}
