/*
 * Collects patient inputs (name, age, sex, race toggle, serum with its unit, uACR with its unit),
 * checks them as they are edited, and hands them to ResultActivity. setupUI attaches listeners
 * that clamp age and serum and call calculate, which enables the recommendations button only when
 * age and serum parse. The static minSerum/maxSerum bounds read by those listeners are set in
 * onCreate from the saved serum unit and again in onContextItemSelected when the unit menu changes
 * it. Unit choices persist in the "AppPreferences" file. onCreate must label the serum unit before
 * setupUI, which reads that label.
 */
package hk.selrovik.dnms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so shared by every instance, and reassigned whenever the serum unit is set; the
     * listeners read these fields at event time, so they always see the latest unit's bounds.
     */
    private static double minSerum = 20.0;
    private static int maxSerum = 2000;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Passing false applies the XML defaults to the default preference file only if they were
        // never applied; the units below come from the separate "AppPreferences" file, and
        // getString falls back to the µmol/L and mg/g strings when nothing is saved there.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        //
        // Get preferences
        //
        SharedPreferences sharedPref = this.getSharedPreferences("AppPreferences",MODE_PRIVATE);
        String serumUnit = sharedPref.getString("serumUnit", this.getString(R.string.serum_unit_umol_l));
        String uacrUnit = sharedPref.getString("uacrUnit",this.getString(R.string.uacr_unit_mg_g));
        TextView tvSerumUnit = findViewById(R.id.tvSerumUnit);
        tvSerumUnit.setText(serumUnit);
        //
        // Set the serum range to match the saved unit
        if (serumUnit.equals(this.getString(R.string.serum_unit_umol_l))) {
            minSerum = 20.0;
            maxSerum = 2000;
        } else if (serumUnit.equals(this.getString(R.string.serum_unit_mg_dl))) {
            minSerum = 0.1;
            maxSerum = 50;
        }
        TextView tvUacrUnit = findViewById(R.id.tvUacrUnit);
        tvUacrUnit.setText(uacrUnit);
        // Must run after tvSerumUnit has its text, since setupUI reads that label to choose
        // integer-only or decimal serum input.
        setupUI();


               /*------ Set toolbar as ActionBar ------*/
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


    }

    private void setupUI() {
        /*------ Setup screen ------*/
        EditText etName = findViewById(R.id.etPatientName);
        etName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideSoftKeyboard(v);
            }
        });
        final EditText etAge = findViewById(R.id.etAge);
        // Runs on both gaining and losing focus; the keyboard is hidden only on loss, but the
        // lower clamp and calculate run either way, so "0" becomes "1" once focus moves. Text that
        // is not an integer, such as an empty field, throws and is left as it is.
        etAge.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideSoftKeyboard(v);
            }
            try {
                int age = Integer.parseInt(etAge.getText().toString());
                if(age < 1) {
                    etAge.setText("1");
                }
            } catch (Exception e) {
            }
            calculate();
        });
        etAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The upper bound is enforced on every edit: typing 151 rewrites the field to
                // "150", which fires this watcher again, but 150 is not above 150, so it stops
                // there. Empty or non-integer text is ignored.
                try {
                    int age = Integer.parseInt(s.toString());
                    if(age > 150) {
                        etAge.setText("150");
                    }
                } catch (Exception e) {
                }
            }
        });
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs after calculate.
        etAge.setOnEditorActionListener((v, keyCode, event) -> {
            // if the action is IME_ACTION_DONE, perform calculation
            if (keyCode == EditorInfo.IME_ACTION_DONE) {
                calculate();
            }
            return false;
        });
        final TextView etSerum = findViewById(R.id.etSerum);
        // Allow decimals when the saved unit is mg/dL
        if (((TextView) findViewById(R.id.tvSerumUnit)).getText().toString()
                .equals(getString(R.string.serum_unit_mg_dl))) {
            etSerum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            etSerum.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        etSerum.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideSoftKeyboard(v);
            }
            try {
                // The lower bound is checked here rather than in the text watcher, because there a
                // first digit such as "1" would become "20.0" while the user is still typing.
                double serum = Double.parseDouble(etSerum.getText().toString());
                // Raised to the minimum on focus change and on a unit change. String.valueOf(double)
                // writes "20.0" or "0.1", so in mg/dL 0.05 becomes 0.1.
                if(serum < minSerum) {
                    etSerum.setText(String.valueOf(minSerum));
                }
            } catch (Exception e) {
            }
            calculate();
        });
        etSerum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {

                try {
                    double serum = Double.parseDouble(s.toString());
                    // maxSerum is an int, so the rewrite is "2000" or "50" with no decimal: 60
                    // typed in mg/dL becomes "50", and the rewritten text passes this check when
                    // the watcher runs again.
                    if(serum > maxSerum) {
                        etSerum.setText(String.valueOf(maxSerum));
                    }
                } catch (Exception e) {
                }
            }
        });
        etSerum.setOnEditorActionListener((v, keyCode, event) -> {
            // if the action is IME_ACTION_DONE, perform calculation
            if(keyCode == EditorInfo.IME_ACTION_DONE) {
                calculate();
            }
            return false;
        });
        // Initiate gender toggle button
        ToggleButton toggleButton = findViewById(R.id.tbFemale);
        // Female and Yes start grey, marking them as the unselected side until a toggle handler
        // recolours the pair.
        toggleButton.setTextColor(Color.LTGRAY);
        // Initiate african american toggle button
        toggleButton = findViewById(R.id.tbYesAA);
        toggleButton.setTextColor(Color.LTGRAY);

        /*------ Register System Serum Context Menu ------*/
        TextView tvSerumUnit = findViewById(R.id.tvSerumUnit);
        // registerForContextMenu sets the activity as the view's menu listener, and the lambda set
        // next replaces it, so this label inflates only the serum unit menu; selections still
        // reach onContextItemSelected.
        registerForContextMenu(tvSerumUnit);
        tvSerumUnit.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.menu_serum_unit, menu);
        });

        /*------ Register System uACR Context Menu ------*/
        TextView tvUacrUnit = findViewById(R.id.tvUacrUnit);
        registerForContextMenu(tvUacrUnit);
        tvUacrUnit.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.menu_uacr_unit, menu);
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other item, including the up action, goes
        // to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        }
        //handle presses on the action bar items
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void hideSoftKeyboard( View v ) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Works from any view in this window because only its window token is used.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Male and Female act as a pair: each handler checks one toggle, unchecks the other, colours
     * the chosen one black and the other grey, then recalculates. The two African American
     * handlers below follow the same pattern.
     */
    public void onFemale (View view) {
        ToggleButton tbMale = findViewById(R.id.tbMale);
        ToggleButton tbFemale = findViewById(R.id.tbFemale);
        tbMale.setChecked(false);
        tbFemale.setChecked(true);
        tbMale.setTextColor(Color.LTGRAY);
        tbFemale.setTextColor(Color.BLACK);
        calculate();

    }
    public void onMale (View view) {
        ToggleButton tbMale = findViewById(R.id.tbMale);
        ToggleButton tbFemale = findViewById(R.id.tbFemale);
        tbMale.setChecked(true);
        tbFemale.setChecked(false);
        tbMale.setTextColor(Color.BLACK);
        tbFemale.setTextColor(Color.LTGRAY);
        calculate();
    }
    public void onAfricanAmericanNo (View view) {
        ToggleButton tbYesAA = findViewById(R.id.tbYesAA);
        ToggleButton tbNotAA = findViewById(R.id.tbNotAA);
        tbYesAA.setChecked(false);
        tbNotAA.setChecked(true);
        tbYesAA.setTextColor(Color.LTGRAY);
        tbNotAA.setTextColor(Color.BLACK);
        calculate();
    }
    public void onAfricanAmericanYes (View view) {
        ToggleButton tbYesAA = findViewById(R.id.tbYesAA);
        ToggleButton tbNotAA = findViewById(R.id.tbNotAA);
        tbYesAA.setChecked(true);
        tbNotAA.setChecked(false);
        tbYesAA.setTextColor(Color.BLACK);
        tbNotAA.setTextColor(Color.LTGRAY);
        calculate();
    }
    /**
     * Only sets the button state; the parsed age and serum values serve as a validity check. Both
     * fields must be non-empty and parse as floats: "65" and "1.2" enable the button, while "."
     * throws into the catch and gets the same disabled text as an empty field.
     */
    private void calculate() {
        Resources res = getResources();
        TextView tvSerum = findViewById(R.id.etSerum);
        EditText etAge = findViewById(R.id.etAge);
        try {
            if (tvSerum.getText().length() > 0
                    && etAge.getText().length() > 0) {
                float age = Float.parseFloat(etAge.getText().toString());
                float serum = Float.parseFloat(tvSerum.getText().toString());
                Button btnViewRecommendation = findViewById(R.id.btnViewRecommendation);
                btnViewRecommendation.setText(res.getString(R.string.view_recommendations));
                btnViewRecommendation.setEnabled(true);

            } else {
                Button btnViewRecommendation = findViewById(R.id.btnViewRecommendation);
                btnViewRecommendation.setText(res.getString(R.string.age_and_serum_required));
                btnViewRecommendation.setEnabled(false);
            }
        } catch (Exception e) {
            Button btnViewRecommendation = findViewById(R.id.btnViewRecommendation);
            btnViewRecommendation.setText(res.getString(R.string.age_and_serum_required));
            btnViewRecommendation.setEnabled(false);
        }
    }
    /**
     * patient_name, age, serum and uACR are added only when their field is non-blank, while
     * gender, aa, serumUnit and uacrUnit are always added. Any parse failure, such as age "65.5"
     * in Integer.parseInt, lands in the catch, and no activity is started.
     */
    public void onViewRecommendations ( View view ) {
        Intent intent;
        try {
            intent = new Intent(MainActivity.this, ResultActivity.class);

            // put name
            EditText etPatientName = findViewById(R.id.etPatientName);
            if(!etPatientName.getText().toString().trim().equalsIgnoreCase("")) {
                // The stored name is untrimmed even though the emptiness check trims it.
                intent.putExtra("patient_name", etPatientName.getText().toString());
            }
            // put age
            EditText etAge = findViewById(R.id.etAge);
            if(!etAge.getText().toString().trim().equalsIgnoreCase("")) {
                intent.putExtra("age", Integer.parseInt(etAge.getText().toString()));
            }
            // put gender
            ToggleButton tbFemale = findViewById(R.id.tbFemale);
            // "female" only when tbFemale is checked; any other state, including neither toggle
            // checked, sends "male".
            if(tbFemale.isChecked()) {
                intent.putExtra("gender", "female");
            } else {
                intent.putExtra("gender", "male");
            }
            // put African American
            ToggleButton tbYesAA = findViewById(R.id.tbYesAA);
            if(tbYesAA.isChecked()) {
                intent.putExtra("aa", "yes");
            } else {
                intent.putExtra("aa", "no");
            }
            // put serum
            TextView etSerum = findViewById(R.id.etSerum);
            if(!etSerum.getText().toString().trim().equalsIgnoreCase("")) {
                // Sent as typed, in the unit named by serumUnit; no conversion between units
                // happens here.
                intent.putExtra("serum", Float.parseFloat(etSerum.getText().toString()));
            }
            // put serum unit
            TextView tvSerumUnit = findViewById(R.id.tvSerumUnit);
            intent.putExtra("serumUnit", tvSerumUnit.getText().toString());

            // put uACR
            TextView etuACR = findViewById(R.id.etuACR);
            if(!etuACR.getText().toString().trim().equalsIgnoreCase("")) {
                intent.putExtra("uACR", Float.parseFloat(etuACR.getText().toString()));
            }
            // put uACR Unit
            TextView tvUacrUnit = findViewById(R.id.tvUacrUnit);
            // getText() returns a CharSequence, so uacrUnit is stored as a CharSequence extra
            // while serumUnit is a String.
            intent.putExtra("uacrUnit", tvUacrUnit.getText());
            this.startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void onSerumUnit(View view) {
        // Opens the unit menu registered for this view in setupUI without needing a long press.
        openContextMenu(view);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        TextView tvSerumUnit = findViewById(R.id.tvSerumUnit);
        TextView tvUacrUnit = findViewById(R.id.tvUacrUnit);
        TextView etSerum = findViewById(R.id.etSerum);

        // Each choice is persisted to "AppPreferences", the file onCreate reads, so it is restored
        // on the next launch; apply() writes in the background.
        SharedPreferences sharedPref = getSharedPreferences("AppPreferences",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        switch (item.getItemId()) {
            case R.id.mi_serum_unit_umol_l:
                tvSerumUnit.setText(R.string.serum_unit_umol_l);
                // The bounds are updated before the text is reapplied below, so the watcher and
                // focus listener check against the new unit's range.
                minSerum = 20.0;
                maxSerum = 2000;
                etSerum.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The value already entered is clamped again to the new unit's range.
                etSerum.setText(etSerum.getText());
                // Calling the focus listener directly with hasFocus true applies the lower clamp
                // and calculate without hiding the keyboard; for example 0.5 carried over from
                // mg/dL becomes "20.0".
                etSerum.getOnFocusChangeListener().onFocusChange(etSerum, true);
                // Save shared preference (Serum Unit)
                editor.putString("serumUnit", this.getString(R.string.serum_unit_umol_l));
                editor.apply();
                return true;
            case R.id.mi_serum_unit_mg_dl:
                tvSerumUnit.setText(R.string.serum_unit_mg_dl);
                minSerum = 0.1;
                maxSerum = 50;
                etSerum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The value already entered is clamped again to the new unit's range.
                etSerum.setText(etSerum.getText());
                // A value of 100 carried over from µmol/L has already been cut to "50" by the
                // watcher on the line above; this call then raises anything below 0.1 and
                // recalculates. Values are clamped, not converted.
                etSerum.getOnFocusChangeListener().onFocusChange(etSerum, true);
                // Save shared preference (Serum Unit)
                editor.putString("serumUnit", this.getString(R.string.serum_unit_mg_dl));
                editor.apply();
                return true;
            case R.id.mi_uacr_unit_mg_g:
                // Changing the uACR unit only relabels and saves it; the uACR field is neither
                // clamped nor recalculated.
                tvUacrUnit.setText(R.string.uacr_unit_mg_g);
                // Save shared preference (uACR Unit)
                editor.putString("uacrUnit", this.getString(R.string.uacr_unit_mg_g));
                editor.apply();
                return true;
            case R.id.mi_uacr_unit_mg_mmol:
                tvUacrUnit.setText(R.string.uacr_unit_mg_mmol);
                // Save shared preference (uACR Unit)
                editor.putString("uacrUnit", this.getString(R.string.uacr_unit_mg_mmol));
                editor.apply();
                return true;
        }
        // Items from any other menu fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    public void onUacrUnit(View view) {
        openContextMenu(view);
    }


}
