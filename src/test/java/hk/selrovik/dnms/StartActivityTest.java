/*
 * Tests StartActivity, the launcher splash, with Robolectric. The splash shows the app name and
 * copies each asset in the result folder into the app's files directory. After 3 s it starts
 * MainActivity and finishes. The tests check the copies' content, the timing on either side of
 * 3000 ms, that an existing file is kept, and, with FailingAssetRead, that a failed copy leaves no
 * file behind.
 */
package hk.selrovik.dnms;

import static hk.selrovik.dnms.ResultActivityTest.asset;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void launchShowsSplashCopiesResultAssetsThenOpensMainAfterThreeSeconds() throws Exception {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The first child of the content frame must be a TextView.
        assertEquals("DNMS", ((TextView) content.getChildAt(0)).getText().toString());

        String[] assets = splash.getAssets().list("result");
        // The count is fixed, so adding or removing a result asset means changing it here.
        assertEquals(12, assets.length);
        for (String name : assets) {
            // Copies are compared through asset, so each must hold the asset with CRLF line
            // endings.
            assertEquals(asset("result/" + name), read(new File(splash.getFilesDir(), name)));
        }

        // Nothing has started at 2900 ms, and the next 100 ms reach the start of MainActivity,
        // which pins the delay inside that window.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anExistingCopyIsNotOverwritten() throws Exception {
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stage1en.html");
        // A file already present is left as it is, even though its content differs from the asset.
        Files.write(copy.toPath(), "kept".getBytes(UTF_8));
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("kept", read(copy));
    }

    /** Test-only: every read of an asset fails, as a broken package or storage would make it. */
    @Implements(className = "android.content.res.AssetManager$AssetInputStream")
    public static class FailingAssetRead {
        @Implementation
        protected int read(byte[] buffer, int offset, int count) throws IOException {
            // Failing every read makes the copy fail on its first read call.
            throw new IOException("read failed");
        }
    }

    @Test
    @Config(shadows = FailingAssetRead.class)
    public void aFailedCopyLeavesNoPartialFileSoTheNextStartCopiesAgain() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Because existing copies are never overwritten, a partial file would stay for good. An
        // empty directory shows none was kept, and the activity still built without throwing.
        assertEquals(0, splash.getFilesDir().list().length);
    }
}
