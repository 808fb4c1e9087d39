/*
 * Settings screen with an Up-enabled toolbar whose three handlers each open one screen: the
 * disclaimer, the acknowledgement or the general information.
 */
package hk.selrovik.dnms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each handler ignores its View argument; the public void method taking a View is the
     * signature that a layout's android:onClick attribute needs.
     */
    public void onDisclaimer(View view) {
        Intent intent = new Intent(this, DisclaimerActivity.class);
        startActivity(intent);
    }

    public void onAcknowledgement(View view) {
        Intent intent = new Intent(this, AcknowledgementActivity.class);
        startActivity(intent);
    }

    public void onInformation(View view) {
        Intent intent = new Intent(this, InformationActivity.class);
        startActivity(intent);
    }
}
