/*
 * Drives the app's launch under Robolectric and saves the first real screen as a PNG so it can be
 * looked at without a device. It builds StartActivity, advances the main looper past the splash
 * delay, and takes the intent the splash recorded. It then builds the activity that intent names
 * and draws its window into a bitmap.
 */
package hk.selrovik.dnms;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host, Robolectric, does: the launcher (StartActivity), its 3 s splash,
 * then the activity it opens, saved as target/start.png. Not a test: run it with
 * {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advancing the clock by 3 s runs the splash's delayed start. StartActivityTest shows that
        // nothing has started yet at 2900 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric only records a start, so a new activity is built from the class the intent
        // names; passing the intent along keeps its extras.
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling runs any tasks still queued on the main looper before the window is captured.
        shadowOf(getMainLooper()).idle();

        View root = shown.getWindow().getDecorView();
        // The decor view's size comes from the w360dp-h640dp qualifier on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + shown.getClass().getSimpleName() + "; picture: " + png.getAbsolutePath());
    }
}
