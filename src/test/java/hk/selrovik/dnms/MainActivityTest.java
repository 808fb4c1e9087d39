/*
 * Tests MainActivity's patient form with Robolectric. Each test gets a fresh activity, types into
 * fields through enter, taps toggles and unit labels, then checks the button, the fields, the
 * saved preferences and the outgoing intent. enter and chooseUnit act through the views as a user
 * would, so the activity's own listeners do the work. launch also serves as the restart that shows
 * a unit choice surviving in the AppPreferences file. enter is static so that ResultActivityTest
 * can fill in the same form.
 */
package hk.selrovik.dnms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void launch() {
        // Runs before each test. Calling it again mid-test replaces main with a new instance that
        // reads back whatever preferences the earlier one saved.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The generic return type lets callers assign the result to Button or ToggleButton without a
     * cast; a wrong type fails with ClassCastException at that assignment.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into a field as a person does: focus it, type, then move on to the name field. */
    static void enter(MainActivity main, int id, String text) {
        main.findViewById(id).requestFocus();
        ((EditText) main.findViewById(id)).setText(text);
        // Focus leaves the field before the caller reads it back, so any value corrected on losing
        // focus is what the range tests see.
        main.findViewById(R.id.etPatientName).requestFocus();
    }

    private void enter(int id, String text) {
        enter(main, id, text);
    }

    /** Taps a unit label and picks the unit menu's entry at index, after checking the menu's entries. */
    private void chooseUnit(int labelId, String[] entries, int index) {
        // performClick returns true only when a click listener ran, so a label without one fails
        // here.
        assertTrue(view(labelId).performClick());
        // The click must have opened a list AlertDialog; otherwise getListView or getAdapter has
        // nothing to return.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String[] shown = new String[items.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = items.getItem(i).toString();
        }
        // The index refers to this order: for serum, 1 picks mg/dL and 0 picks µmol/L.
        assertArrayEquals(entries, shown);
        shadowOf(menu).clickOnItem(index);
    }

    @Test
    public void filledFormEnablesTheButtonWhichSendsThePatientToResult() {
        Button button = view(R.id.btnViewRecommendation);
        // Name and age alone leave the button off. Serum is the last required field, so entering
        // it changes both the enabled state and the label.
        assertFalse(button.isEnabled());
        assertEquals("Age and serum required", button.getText().toString());

        enter(R.id.etPatientName, "Chan Tai Man");
        enter(R.id.etAge, "60");
        assertFalse(button.isEnabled());
        enter(R.id.etSerum, "100");
        assertTrue(button.isEnabled());
        assertEquals("View recommendations", button.getText().toString());

        view(R.id.tbFemale).performClick();
        view(R.id.tbYesAA).performClick();
        // Each toggle pair acts as one choice: turning on Female turns off Male, and turning on
        // Yes turns off Not.
        assertFalse(((ToggleButton) view(R.id.tbMale)).isChecked());
        assertFalse(((ToggleButton) view(R.id.tbNotAA)).isChecked());
        view(R.id.tbYesAA).performClick();
        // A second tap on the checked Yes toggle leaves it checked, so a pair cannot end up with
        // neither side chosen.
        assertTrue(((ToggleButton) view(R.id.tbYesAA)).isChecked());
        enter(R.id.etuACR, "45");

        button.performClick();
        // The start is only recorded, not performed. Its extras carry age as an int, serum and
        // uACR as floats, and the units as their labels, which default to µmol/L and mg/g when no
        // unit was picked.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Chan Tai Man", intent.getStringExtra("patient_name"));
        assertEquals(60, intent.getIntExtra("age", 0));
        assertEquals("female", intent.getStringExtra("gender"));
        assertEquals("yes", intent.getStringExtra("aa"));
        assertEquals(100f, intent.getFloatExtra("serum", 0), 0);
        assertEquals("µmol/L", intent.getStringExtra("serumUnit"));
        assertEquals(45f, intent.getFloatExtra("uACR", 0), 0);
        assertEquals("mg/g", intent.getStringExtra("uacrUnit"));
    }

    @Test
    public void ageAndSerumAreHeldToTheirRanges() {
        // Values outside a range are clamped to the nearest bound: age 151 becomes 150 and 0
        // becomes 1; in µmol/L, serum 2500 becomes 2000 and 5 becomes 20.0, the lower bound being
        // written with a decimal.
        enter(R.id.etAge, "151");
        assertEquals("150", text(R.id.etAge));
        enter(R.id.etAge, "0");
        assertEquals("1", text(R.id.etAge));
        enter(R.id.etSerum, "2500");
        assertEquals("2000", text(R.id.etSerum));
        enter(R.id.etSerum, "5");
        assertEquals("20.0", text(R.id.etSerum));
    }

    @Test
    public void anEmptyOrNonNumericFieldKeepsTheButtonOff() {
        enter(R.id.etAge, "60");
        enter(R.id.etSerum, "100");
        // Clearing the field, or typing a lone point that does not parse as a number, returns the
        // button to its disabled label.
        enter(R.id.etSerum, "");
        assertFalse(view(R.id.btnViewRecommendation).isEnabled());
        enter(R.id.etSerum, ".");
        assertFalse(view(R.id.btnViewRecommendation).isEnabled());
        assertEquals("Age and serum required", text(R.id.btnViewRecommendation));
    }

    @Test
    public void serumUnitSwitchesToMgPerDlAndTheNextLaunchRestoresIt() {
        // The default µmol/L accepts whole numbers only; after switching to mg/dL the field also
        // accepts a decimal point.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) view(R.id.etSerum)).getInputType());
        chooseUnit(R.id.tvSerumUnit, new String[] {"µmol/L", "mg/dL"}, 1);
        assertEquals("mg/dL", text(R.id.tvSerumUnit));
        assertEquals("mg/dL", main.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                .getString("serumUnit", null));

        // Relaunching shows that the unit is read back from AppPreferences.
        launch();
        assertEquals("mg/dL", text(R.id.tvSerumUnit));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                ((EditText) view(R.id.etSerum)).getInputType());
        // mg/dL has its own range: 60 is cut to 50 and 0.05 is raised to 0.1.
        enter(R.id.etSerum, "60");
        assertEquals("50", text(R.id.etSerum));
        enter(R.id.etSerum, "0.05");
        assertEquals("0.1", text(R.id.etSerum));

        // Switching back and relaunching checks that the default unit is saved as well, not only a
        // change away from it.
        chooseUnit(R.id.tvSerumUnit, new String[] {"µmol/L", "mg/dL"}, 0);
        launch();
        assertEquals("µmol/L", text(R.id.tvSerumUnit));
    }

    @Test
    public void uacrUnitSwitchesToMgPerMmolAndTheNextLaunchRestoresIt() {
        // mg/g is shown before any choice; the menu offers it first and mg/mmol second.
        assertEquals("mg/g", text(R.id.tvUacrUnit));
        chooseUnit(R.id.tvUacrUnit, new String[] {"mg/g", "mg/mmol"}, 1);
        assertEquals("mg/mmol", text(R.id.tvUacrUnit));

        launch();
        assertEquals("mg/mmol", text(R.id.tvUacrUnit));
        chooseUnit(R.id.tvUacrUnit, new String[] {"mg/g", "mg/mmol"}, 0);
        launch();
        assertEquals("mg/g", text(R.id.tvUacrUnit));
    }
}
