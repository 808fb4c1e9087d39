/*
 * Computes an eGFR value and CKD stage from serum creatinine, age, ancestry and sex given as
 * Intent extras, optionally grades a uACR value, and shows the outcome as an HTML page in a
 * WebView. onCreate first runs calculate, which fills the five fields. It then builds the page
 * from formatted string resources, a risk cell picked from the uACR-by-CKD-stage matrix, and HTML
 * assets chosen by stage and by whether the first locale's language is zh. The toolbar's print
 * action sends the page the WebView currently shows to the Android print service.
 */
package hk.selrovik.dnms;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class ResultActivity extends AppCompatActivity {

    /**
     * Written only by calculate and read by onCreate and getCkdStageDesc, so calculate has to run
     * before any of these fields is used.
     */
    private double egfr;
    private String ckd_stage;
    /**
     * Stays at -1 when the uACR extra is absent; onCreate treats any value not above 0 as having
     * no uACR reading.
     */
    private float uACR;
    private String uACRUnit;
    /**
     * Always one of A1, A2 or A3 after calculate, even for the -1 default, which grades as A1 and
     * is then ignored.
     */
    private String uacr_stage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        // Must come before the HTML building below, which reads every field this call sets.
        calculate();

        Resources resources = getResources();
        // First entry of the user's locale list; only its language code picks between the zh and
        // en assets.
        Locale locale = resources.getConfiguration().getLocales().get(0);
        String systemLanguage = locale.getLanguage();

        getApplicationContext().getFilesDir();
        // Any IOException from an asset read abandons the whole page, so loadDataWithBaseURL is
        // skipped and the WebView stays empty.
        try {
            StringBuilder stringBuilder = new StringBuilder();

            // The optional patient line is placed first in the page.
            if (intent.hasExtra("patient_name")) {
                stringBuilder.append("<p>").append(String.format(resources.getString(R.string.result_patient), intent.getStringExtra("patient_name"))).append("</p>");
            }

            String ckdStageDesc = getCkdStageDesc();

            // With a uACR reading the page shows eGFR beside uACR and both stages; without one it
            // shows only eGFR and the CKD stage.
            if (uACR > 0) {
                String uacrStageDesc = "";
                // Case-insensitive match, though calculate only produces the upper-case forms.
                if (uacr_stage.equalsIgnoreCase("A1")) {
                    uacrStageDesc = getString(R.string.result_uacr_a1_desc);
                } else if (uacr_stage.equalsIgnoreCase("A2")) {
                    uacrStageDesc = getString(R.string.result_uacr_a2_desc);
                } else if (uacr_stage.equalsIgnoreCase("A3")) {
                    uacrStageDesc = getString(R.string.result_uacr_a3_desc);
                }

                // egfr is narrowed to float in this branch but passed as a double in the other
                // one.
                stringBuilder.append("<p>").append(String.format(resources.getString(R.string.result_egfr_uacr), (float) egfr, uACR, uACRUnit)).append("</p>");
                stringBuilder.append("<p>").append(String.format(resources.getString(R.string.result_stage_ckd_uacr), ckd_stage, ckdStageDesc, uacr_stage, uacrStageDesc)).append("</p>");
            } else {
                stringBuilder.append("<p>").append(String.format(resources.getString(R.string.result_egfr), egfr)).append("</p>");
                stringBuilder.append("<p>").append(String.format(resources.getString(R.string.result_stage_ckd), ckd_stage, ckdStageDesc)).append("</p>");
            }

            if (uACR > 0) {
                // Risk matrix of uACR stage against CKD stage; cells that only set a colour keep the "extremely high" text
                int highLightColor = 0;
                // Example: A1 with stage 4 keeps this text and takes the extremely_high1 colour,
                // while A3 with stage 2 gets the high text and high colour.
                int riskText = R.string.result_risk_assessment_extremely_high_text;

                // A String switch matches case-sensitively, unlike the equalsIgnoreCase checks
                // above; the stage strings set by calculate match exactly.
                switch (uacr_stage) {
                    case "A1":
                        switch (ckd_stage) {
                            case "1":
                            case "2":
                                riskText = R.string.result_risk_assessment_low_text;
                                highLightColor = R.string.result_risk_assessment_low_color;
                                break;
                            case "3a":
                                riskText = R.string.result_risk_assessment_medium_text;
                                highLightColor = R.string.result_risk_assessment_medium_color;
                                break;
                            case "3b":
                                riskText = R.string.result_risk_assessment_high_text;
                                highLightColor = R.string.result_risk_assessment_high_color;
                                break;
                            case "4":
                                highLightColor = R.string.result_risk_assessment_extremely_high1_color;
                                break;
                            case "5":
                                highLightColor = R.string.result_risk_assessment_extremely_high2_color;
                                break;
                            // Reached only by a CKD stage string that calculate never produces.
                            default:
                                riskText = 0;
                                highLightColor = 0;
                                break;
                        }
                        break;
                    case "A2":
                        switch (ckd_stage) {
                            case "1":
                            case "2":
                                riskText = R.string.result_risk_assessment_medium_text;
                                highLightColor = R.string.result_risk_assessment_medium_color;
                                break;
                            case "3a":
                                riskText = R.string.result_risk_assessment_high_text;
                                highLightColor = R.string.result_risk_assessment_high_color;
                                break;
                            case "3b":
                            case "4":
                                highLightColor = R.string.result_risk_assessment_extremely_high1_color;
                                break;
                            case "5":
                                highLightColor = R.string.result_risk_assessment_extremely_high2_color;
                                break;
                            default:
                                riskText = 0;
                                highLightColor = 0;
                                break;
                        }
                        break;
                    case "A3":
                        switch (ckd_stage) {
                            case "1":
                            case "2":
                                riskText = R.string.result_risk_assessment_high_text;
                                highLightColor = R.string.result_risk_assessment_high_color;
                                break;
                            case "3a":
                            case "3b":
                                highLightColor = R.string.result_risk_assessment_extremely_high1_color;
                                break;
                            case "4":
                            case "5":
                                highLightColor = R.string.result_risk_assessment_extremely_high2_color;
                                break;
                            default:
                                riskText = 0;
                                highLightColor = 0;
                                break;
                        }
                        break;
                    // Reached only by a uACR stage other than the three that calculate produces.
                    default:
                        riskText = 0;
                        highLightColor = 0;
                        break;
                }

                // The colour resource text is inserted verbatim into the inline CSS
                // background-color, so it must hold a CSS colour value.
                stringBuilder.append("<p>").append(getString(R.string.result_risk_assessment)).append(": <span style='background-color: ").append(getString(highLightColor)).append("'>").append(getString(riskText)).append("</span></p>");

                BufferedReader bufferedReader;
                // Any language other than zh falls back to the English heatmap.
                if (systemLanguage.equalsIgnoreCase("zh")) {
                    bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("heatmap/heatmap_zh.html")));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("heatmap/heatmap_en.html")));
                }

                String line;
                StringBuilder htmlBuilder = new StringBuilder();

                // readLine strips the line terminators, so each line is rejoined with CRLF.
                while ((line = bufferedReader.readLine()) != null) {
                    htmlBuilder.append(line).append("\r\n");
                }
                bufferedReader.close();
                // The heatmap is part of the page only when a uACR reading was given.
                stringBuilder.append(htmlBuilder);
            }

            String filePath;
            if (systemLanguage.equalsIgnoreCase("zh")) {
                // Example: stage 3a under a zh locale reads result/stage3azh.html; a stage with no
                // matching asset throws IOException and ends the page building.
                filePath = "result/stage" + ckd_stage + "zh.html";
            } else {
                filePath = "result/stage" + ckd_stage + "en.html";
            }

            // Read straight from the APK assets, not from the copies StartActivity writes into the
            // files directory.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open(filePath)));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\r\n");
            }
            bufferedReader.close();

            WebView wvResult = findViewById(R.id.wvResult);
            WebSettings webSettings = wvResult.getSettings();
            // Fixes text zoom at 100 percent so the system font-size setting does not rescale the
            // page.
            webSettings.setTextZoom(100);

            // With a null base URL the page gets about:blank as its base, so relative references
            // in the assets resolve against no real location.
            wvResult.loadDataWithBaseURL(null, stringBuilder.toString(), "text/html", "utf-8", null);

        } catch (IOException ignored) { }
    }

    /**
     * Maps the computed stage to its eGFR range label and returns an empty string for any other
     * value; the labels are fixed English text whatever the locale.
     */
    private String getCkdStageDesc() {
        if (ckd_stage.equalsIgnoreCase("1")) {
            return "(eGFR >90 ml/minute)";
        } else if (ckd_stage.equalsIgnoreCase("2")) {
            return "(eGFR 60-89 ml/minute)";
        } else if (ckd_stage.equalsIgnoreCase("3a")) {
            return "(eGFR 45-59 ml/minute)";
        } else if (ckd_stage.equalsIgnoreCase("3b")) {
            return "(eGFR 30-44 ml/minute)";
        } else if (ckd_stage.equalsIgnoreCase("4")) {
            return "(eGFR 15-29 ml/minute)";
        } else if (ckd_stage.equalsIgnoreCase("5")) {
            return "(eGFR <15 ml/minute)";
        }
        return "";
    }

    /**
     * The constants match the four-variable MDRD equation: 186.3 times creatinine in mg/dL to the
     * power -1.154, times age to the power -0.203, then the ancestry and sex factors. The
     * serumUnit, aa, gender and uacrUnit extras must be present, since equalsIgnoreCase is called
     * on each.
     */
    private void calculate() {
        Intent intent = getIntent();
        double serum = intent.getFloatExtra("serum", 0);

        // Convert umol/L to mg/dL before applying the eGFR formula
        String unit = intent.getStringExtra("serumUnit");
        if (unit.equalsIgnoreCase(getString(R.string.serum_unit_umol_l))) {
            // The factor equals 1/88.4; for example 88.4 umol/L becomes 1.0 mg/dL.
            serum = serum * 0.011312217194570135;
        }

        // Example: 1.0 mg/dL at age 50 gives 186.3 x 1 x 50^-0.203, about 84.2.
        egfr = 186.3 * Math.pow(serum, -1.154) * Math.pow(intent.getIntExtra("age", 0), -0.203);

        String aa = intent.getStringExtra("aa");
        if (aa.equalsIgnoreCase("yes")) {
            egfr = egfr * 1.212;
        }

        String gender = intent.getStringExtra("gender");
        // The ancestry and sex factors apply independently; the female factor turns 84.2 into
        // about 62.5, which is still stage 2.
        if (gender.equalsIgnoreCase("female")) {
            egfr = egfr * 0.742;
        }

        // Lower bounds are inclusive, so exactly 60 is stage 2 and exactly 15 is stage 4; any
        // value below 15, including NaN, falls through to stage 5.
        if (egfr >= 90) {
            ckd_stage = "1";
        } else if (egfr >= 60) {
            ckd_stage = "2";
        } else if (egfr >= 45) {
            ckd_stage = "3a";
        } else if (egfr >= 30) {
            ckd_stage = "3b";
        } else if (egfr >= 15) {
            ckd_stage = "4";
        } else {
            ckd_stage = "5";
        }

        uACR = intent.getFloatExtra("uACR", -1);
        uACRUnit = intent.getStringExtra("uacrUnit");

        // Any unit other than mg/g uses thresholds ten times smaller; 45 is A2 in mg/g but A3 in
        // the other unit.
        if (uACRUnit.equalsIgnoreCase(getString(R.string.uacr_unit_mg_g))) {
            if (uACR < 30) {
                uacr_stage = "A1";
            } else if (uACR >= 300) {
                uacr_stage = "A3";
            } else {
                uacr_stage = "A2";
            }
        } else {
            if (uACR < 3) {
                uacr_stage = "A1";
            } else if (uACR >= 30) {
                uacr_stage = "A3";
            } else {
                uacr_stage = "A2";
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_result, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Prints whatever the WebView shows at that moment with default print attributes; the
        // adapter's string names the document, while jobName names the print job.
        if (id == R.id.action_print) {
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            WebView wvResult = findViewById(R.id.wvResult);
            PrintDocumentAdapter printDocumentAdapter = wvResult.createPrintDocumentAdapter("DNMS Recommendation");
            String jobName = getString(R.string.app_name) + " Result";
            printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
