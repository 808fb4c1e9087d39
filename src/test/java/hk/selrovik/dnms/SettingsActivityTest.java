/*
 * Tests the navigation around the settings screens with Robolectric. It checks the menu item and
 * text links that start each screen, the text those screens show, and where each screen's up arrow
 * leads. open builds a screen and at once checks that every screen but MainActivity shows the up
 * arrow. RecordingUp captures the up intent, and the information page is read back from its
 * WebView. Assets and patient extras come from ResultActivityTest.
 */
package hk.selrovik.dnms;

import static hk.selrovik.dnms.ResultActivityTest.asset;
import static hk.selrovik.dnms.ResultActivityTest.patient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Records where up leads: Robolectric has no activity manager to take the app back there. */
    @Implements(Activity.class)
    public static class RecordingUp extends ShadowActivity {
        /**
         * Static so the test can read what the shadow saw; each up click overwrites it.
         */
        static Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            upIntent = intent;
            // Returning true reports the navigation as done, while the activity stays where it is.
            return true;
        }
    }

    private static <T extends AppCompatActivity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        // MainActivity is the top screen and is exempt; every other class passed in must have a
        // non-null action bar.
        assertTrue(type == MainActivity.class || (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        return activity;
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each click is checked before
        // the next one. A screen that started nothing makes this throw a NullPointerException.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity) {
        // innerText gathers the text of the whole content view, so the checks do not depend on
        // which view holds each string.
        return ShadowView.innerText(activity.findViewById(android.R.id.content));
    }

    private static String infoPage() {
        InformationActivity info = open(InformationActivity.class);
        return shadowOf((WebView) info.findViewById(R.id.wvInfo)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mainMenuOpensSettingsWhoseEntriesOpenTheirPages() {
        MainActivity main = open(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), started(main));

        // SettingsActivity is built fresh; the intent recorded above is checked only for its
        // target.
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.tvDisclaimer).performClick();
        assertEquals(DisclaimerActivity.class.getName(), started(settings));
        settings.findViewById(R.id.tvAcknowledgement).performClick();
        assertEquals(AcknowledgementActivity.class.getName(), started(settings));
        settings.findViewById(R.id.tvInformation).performClick();
        assertEquals(InformationActivity.class.getName(), started(settings));
    }

    @Test
    public void disclaimerShowsItsText() {
        String text = text(open(DisclaimerActivity.class));
        assertTrue(text, text.startsWith("Disclaimer") && text.contains("aid for health professionals"));
    }

    @Test
    public void acknowledgementShowsItsText() {
        String text = text(open(AcknowledgementActivity.class));
        assertTrue(text, text.startsWith("Acknowledgement") && text.contains("KDIGO"));
    }

    @Test
    public void informationShowsTheEnglishPage() throws Exception {
        // The page must match the asset exactly, including the CRLF endings that asset adds.
        assertEquals(asset("info/info_en.html"), infoPage());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void informationShowsTheChinesePageUnderAChineseLocale() throws Exception {
        // The zh-rHK qualifier, a regional variant, still selects the Chinese page.
        assertEquals(asset("info/info_zh.html"), infoPage());
    }

    @Test
    @Config(shadows = RecordingUp.class)
    public void upArrowReturnsToTheParentScreen() {
        // Each pair is a screen and the parent its up arrow must lead to.
        Class<?>[][] parents = {{SettingsActivity.class, MainActivity.class}, {ResultActivity.class, MainActivity.class},
            {DisclaimerActivity.class, SettingsActivity.class}, {AcknowledgementActivity.class, SettingsActivity.class},
            {InformationActivity.class, SettingsActivity.class}};
        for (Class<?>[] pair : parents) {
            AppCompatActivity screen = Robolectric.buildActivity(pair[0].asSubclass(AppCompatActivity.class),
                    patient(1f, "mg/dL")).setup().get();
            // android.R.id.home is the menu item id that the up arrow sends.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(pair[1].getName(), RecordingUp.upIntent.getComponent().getClassName());
        }
    }
}
