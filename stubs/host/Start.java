/*
 * The start: runs the app from its launcher under Robolectric as the phone would start it, with the
 * pen and server stand-ins, and saves a picture of each screen it reaches in target/screens/.
 * Run (README): mvn -q test -Dtest=Start
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Pen pen = new Pen("SAYPEN_01", "AA:BB:CC:DD:EE:01");
        Context app = RuntimeEnvironment.getApplication();
        Activity intro = Phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(intro, "1-intro");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity scanIntro = Phone.launch(shadowOf(intro).getNextStartedActivity());
        Activity scan = Phone.launch(shadowOf(scanIntro).getNextStartedActivity());
        Phone.until(() -> pen.advertise(-60));
        show(scan, "2-scan-list");
    }

    static void show(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + ": " + file);
    }
}
