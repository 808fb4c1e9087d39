/*
 * Tests ResultActivity's report page with Robolectric. Each test builds the activity from intent
 * extras, reads back the HTML string last loaded into its WebView, and compares it with fixed text
 * followed by asset files read through asset. patient supplies a default patient that tests change
 * with putExtra. One test reaches the page through the real form by way of MainActivityTest.enter.
 * RecordingPrintManager replaces the print service in the single test that prints.
 */
package hk.selrovik.dnms;

import static hk.selrovik.dnms.MainActivityTest.enter;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Records the job that reaches the PrintManager: Robolectric has no print service, and its
     * WebView gives no print adapter.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static because Robolectric creates the shadow instance itself; it holds the name from
         * the latest print call.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                PrintAttributes attributes) {
            jobName = printJobName;
            // Returning null is enough, since the test reads only jobName.
            return null;
        }
    }

    private static ResultActivity open(Intent intent) {
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /** The extras MainActivity sends for a man of 60 who is not African American, without uACR. */
    static Intent patient(float serum, String serumUnit) {
        // Age is put as an int and serum as a float, the same types MainActivity sends. uACR is
        // left out, so the page carries no risk rating.
        return new Intent().putExtra("age", 60).putExtra("gender", "male").putExtra("aa", "no")
                .putExtra("serum", serum).putExtra("serumUnit", serumUnit).putExtra("uacrUnit", "mg/g");
    }

    private static String page(Intent intent) {
        return page(open(intent));
    }

    private static String page(ResultActivity result) {
        // This reads the HTML string rather than the rendered view, so the asserts compare exact
        // markup.
        return shadowOf((WebView) result.findViewById(R.id.wvResult)).getLastLoadDataWithBaseURL().data;
    }

    /** An asset as the app reads it, line by line with CRLF endings. */
    static String asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            // The page and StartActivity's copies hold each asset line with CRLF endings, so every
            // LF in the raw asset is widened to CRLF before comparing.
            return new String(in.readAllBytes(), UTF_8).replace("\n", "\r\n");
        }
    }

    @Test
    public void mainFormOpensThePageWithStagesRiskHeatmapAndGuidance() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        enter(main, R.id.etPatientName, "Chan Tai Man");
        enter(main, R.id.etAge, "60");
        enter(main, R.id.etSerum, "100");
        enter(main, R.id.etuACR, "45");
        main.findViewById(R.id.btnViewRecommendation).performClick();

        // The activity is built from the intent MainActivity recorded, so its extras are exactly
        // what the form produced.
        String page = page(open(shadowOf(main).getNextStartedActivity()));
        // A man of 60 with 100 µmol/L gets eGFR 70.4, which is G2 (60-89); a uACR of 45 mg/g is
        // A2, and that cell gives moderately increased risk. The heatmap and the stage 2 guidance
        // then follow directly, with nothing between them.
        assertEquals("<p>Patient: Chan Tai Man</p>"
                + "<p>eGFR: 70.4 ml/min/1.73m², uACR: 45.0 mg/g</p>"
                + "<p>CKD stage G2 (eGFR 60-89 ml/minute), uACR stage A2 (moderately increased)</p>"
                + "<p>Risk assessment: <span style='background-color: #FFE74C'>Moderately increased risk</span></p>"
                + asset("heatmap/heatmap_en.html") + asset("result/stage2en.html"), page);
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printMenuSendsAJobNamedAfterTheApp() {
        ResultActivity result = open(patient(1f, "mg/dL"));
        assertTrue(shadowOf(result).clickMenuItem(R.id.action_print));
        // The recorded name proves the menu item reached PrintManager.print.
        assertEquals("DNMS Result", RecordingPrintManager.jobName);
    }

    @Test
    public void creatinineInMicromolesIsConvertedAndSexAndAncestryScaleTheEgfr() {
        // 88.4 µmol/L and 1 mg/dL both give 81.1, so µmol/L is turned into mg/dL at 88.4 to 1.
        // From that baseline, female gives 60.2 (about ×0.742) and African American gives 98.3
        // (about ×1.212).
        assertTrue(page(patient(88.4f, "µmol/L")).startsWith("<p>eGFR: 81.1 ml/min"));
        assertTrue(page(patient(1f, "mg/dL")).startsWith("<p>eGFR: 81.1 ml/min"));
        assertTrue(page(patient(1f, "mg/dL").putExtra("gender", "female")).startsWith("<p>eGFR: 60.2 ml/min"));
        assertTrue(page(patient(1f, "mg/dL").putExtra("aa", "yes")).startsWith("<p>eGFR: 98.3 ml/min"));
    }

    @Test
    public void eachEgfrRangeGivesItsStageAndGuidanceWithNoRiskWithoutUacr() throws Exception {
        // One serum value per stage for the default man of 60, each landing inside its eGFR band,
        // from G1 to G5 with G3 split into 3a and 3b.
        float[] serum = {0.8f, 1f, 1.5f, 2f, 3f, 6f};
        String[] stages = {"1", "2", "3a", "3b", "4", "5"};
        for (int i = 0; i < stages.length; i++) {
            String page = page(patient(serum[i], "mg/dL"));
            assertTrue(page, page.contains("<p>CKD stage G" + stages[i] + " (eGFR"));
            // The page ends with the stage's guidance file right after a paragraph. Without uACR,
            // neither the risk line nor the heatmap table appears.
            assertTrue(page.endsWith("</p>" + asset("result/stage" + stages[i] + "en.html")));
            assertFalse(page.contains("Risk assessment"));
            assertFalse(page.contains("<table"));
        }
    }

    @Test
    public void uacrStagesUseTheCutOffsOfTheirUnit() {
        // Each cut-off is tested at its boundary. In mg/g, 29.9 stays A1 while 30 is A2 and 300 is
        // A3; in mg/mmol the steps fall at 3 and 30. A value on a boundary therefore belongs to
        // the higher stage.
        Object[][] cases = {{29.9f, "mg/g", "A1 (normal to mildly increased)"}, {30f, "mg/g", "A2 (moderately"},
            {300f, "mg/g", "A3 (severely increased)"}, {2.9f, "mg/mmol", "A1"}, {3f, "mg/mmol", "A2"},
            {30f, "mg/mmol", "A3"}};
        for (Object[] c : cases) {
            String page = page(patient(1f, "mg/dL").putExtra("uACR", (float) c[0]).putExtra("uacrUnit", (String) c[1]));
            // The uACR unit is printed after its value, at the end of the eGFR paragraph.
            assertTrue(page, page.contains(" " + c[1] + "</p>"));
            assertTrue(page, page.contains("uACR stage " + c[2]));
        }
    }

    @Test
    public void riskRatingTakesTheColourOfItsHeatmapCell() {
        // Each letter is the expected rating, with rows by G stage and columns by A stage: l is
        // low, m moderate, h high, and v and x are both very high but with different colours.
        String[] rows = {"lmh", "lmh", "mhv", "hvv", "vvx", "xxx"}; // G1 to G5 by A1 to A3
        float[] serum = {0.8f, 1f, 1.5f, 2f, 3f, 6f};
        // Under the mg/g cut-offs above, 10, 100 and 1000 fall in A1, A2 and A3.
        float[] uacr = {10f, 100f, 1000f};
        Map<Character, String> spans = Map.of('l', "#7CCF7C'>Low risk", 'm', "#FFE74C'>Moderately increased risk",
                'h', "#FFA040'>High risk", 'v', "#FF7070'>Very high risk", 'x', "#E85050'>Very high risk");
        for (int g = 0; g < rows.length; g++) {
            for (int a = 0; a < uacr.length; a++) {
                String page = page(patient(serum[g], "mg/dL").putExtra("uACR", uacr[a]));
                // The span must carry both the cell colour and the label, so a right label with
                // the wrong colour fails.
                assertTrue(page, page.contains("background-color: " + spans.get(rows[g].charAt(a)) + "</span>"));
            }
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleTakesTheChineseHeatmapAndGuidance() throws Exception {
        // uACR is given so that the heatmap appears at all; the zh qualifier switches both the
        // heatmap and the guidance file.
        String page = page(patient(1f, "mg/dL").putExtra("uACR", 10f));
        assertTrue(page.endsWith("</p>" + asset("heatmap/heatmap_zh.html") + asset("result/stage2zh.html")));
    }
}
