/*
 * Shows a static help page: it chooses a Chinese or English HTML asset from the device's first
 * locale, reads it into one string, and renders it in the WebView below a toolbar with an up
 * button.
 */
package hk.selrovik.dnms;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class InformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab!=null){
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Only the first entry of the locale list decides the page, and any language other than
        // "zh" gets the English asset.
        Locale current = this.getResources().getConfiguration().getLocales().get(0);

        StringBuilder data = new StringBuilder();
        BufferedReader bufferedReader;

        // A failure opening or reading the asset jumps to the empty catch, which leaves the
        // WebView blank.
        try {
            if (current.getLanguage().equalsIgnoreCase("zh")) { // read Info zh
                bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("info/info_zh.html")));
            } else { // read Info en
                bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("info/info_en.html")));
            }
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so each line gets CRLF added back before it is
                // appended.
                data.append(line).append("\r\n");
            }
            bufferedReader.close();
            WebView wvInfo = this.findViewById(R.id.wvInfo);
            // Fixing zoom at 100 percent keeps the page's text size independent of the system font
            // scale.
            wvInfo.getSettings().setTextZoom(100);
            wvInfo.loadDataWithBaseURL(null,data.toString(),"text/html", "utf-8",null);
        } catch ( Exception e ) {
        }
    }
}
