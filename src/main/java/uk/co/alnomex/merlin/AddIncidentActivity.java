/*
 * Collects a new incident on one screen and submits it. onCreate fills three spinners: shifts from
 * a string-array resource, and types and branches from App.types and App.branches. The send menu
 * item calls sendIncident on a background thread. sendIncident validates the choices, builds an
 * Incident and passes it to App.app.addIncident, then calls App.requestUpdate. All user feedback
 * goes through toast, which hops back to the UI thread. The activity finishes after a send
 * attempt, whether it succeeded or failed.
 */
package uk.co.alnomex.merlin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.ralletor.merlinlib.MerlinError;
import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.Incident;
import uk.co.alnomex.merlin.dataobjs.workflows.StringWithId;

@EActivity
public class AddIncidentActivity extends ActionBarActivity {
    /**
     * Used as the Log tag for errors and as the prefix of debug lines in __.
     */
    static final String TAG = "AddIncidentActivity";
    /**
     * These view fields are also assigned directly with findViewById in onCreate, so they are set
     * before onPostCreate and sendIncident read them.
     */
    @ViewById Spinner shiftSpinner;
    @ViewById Spinner branchSpinner;
    @ViewById Spinner typeSpinner;
    @ViewById EditText description;
    @ViewById EditText additional;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_incident);

        // Keeps the soft keyboard closed when the screen opens, even though the EditTexts can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The spinner's position in this resource array is later sent as the shift number.
        ArrayAdapter<CharSequence> shiftAdapter = ArrayAdapter.createFromResource(this, R.array.shifts_array, R.layout.spinner);
        shiftAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        // Initialize Spinners and EditTexts
        shiftSpinner = (Spinner) findViewById(R.id.shift_spinner);
        branchSpinner = (Spinner) findViewById(R.id.branch_spinner);
        typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        description = (EditText) findViewById(R.id.description);
        additional = (EditText) findViewById(R.id.additional);

        shiftSpinner.setAdapter(shiftAdapter);

        // The adapter gets a new ArrayList filled from App.types, so the spinner shows the types
        // as they were when the screen was created.
        ArrayList<StringWithId> typeList = new ArrayList<StringWithId>();
        typeList.addAll(App.types);
        // Type Spinner Drop down elements
        ArrayAdapter<StringWithId> typeAdapter = new ArrayAdapter<StringWithId>(this, R.layout.spinner, typeList);

        // Drop down layout style
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        // attaching data adapter to spinner
        typeSpinner.setAdapter(typeAdapter);

        ArrayList<StringWithId> branchList = new ArrayList<StringWithId>();
        branchList.addAll(App.branches);
        // Branch Spinner Drop down elements
        ArrayAdapter<StringWithId> branchAdapter = new ArrayAdapter<StringWithId>(this, R.layout.spinner, branchList);

        // Drop down layout style
        branchAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        // attaching data adapter to spinner
        branchSpinner.setAdapter(branchAdapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Pins the max width to the laid-out width so long text wraps instead of widening the
        // field. Layout has not run yet here, so this is posted to run after the first layout pass.
        description.post(new Runnable() {
            @Override
            public void run() {
                description.setMaxWidth(description.getWidth());
                additional.setMaxWidth(additional.getWidth());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_incident, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the send item is handled here; any other item falls through to the default
        // handling.
        if (id == R.id.action_send_incident) {
            sendIncident();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Background
    void sendIncident() {
        // The check uses trim, so a description of only spaces is rejected. The early return skips
        // finish, so the screen stays open for the user to correct it.
        if (description.getText().toString().trim().isEmpty()) {
            toast("Description cannot be blank");
            return;
        }
        try {
            StringWithId strbranch = (StringWithId) branchSpinner.getSelectedItem();
            // getSelectedItem returns null when the spinner has no items, for example when
            // App.branches was empty.
            if (strbranch == null) {
                toast("Branch cannot be blank");
                return;
            }
            long branch = strbranch.id;

            StringWithId strtype = (StringWithId) typeSpinner.getSelectedItem();
            if (strtype == null) {
                toast("Type cannot be blank");
                return;
            }
            long type = strtype.id;
            // The shift is the zero-based position in shifts_array, so choosing the third entry
            // sends 2.
            int shift = shiftSpinner.getSelectedItemPosition();

            // Converts milliseconds to whole seconds by integer division, for example 5999 ms
            // becomes 5. The same value fills all three time arguments below.
            long time = System.currentTimeMillis() / 1000;

            String fullName = App.prefs.getString("username", "Unknown user");
            // The display name is the part before the first '@' with dots turned into spaces, so
            // "a.b@host" becomes "a b". A name with no '@', including the default, is used whole.
            String[] split_name = fullName.split("@");
            String myName = split_name[0].replace('.', ' ');

            // The branch and type ids are narrowed from long to int for the Incident constructor.
            Incident i = new Incident(
                    0,
                    0,
                    0,
                    (int)branch,
                    myName,
                    shift,
                    (int)type,
                    description.getText().toString(),
                    time,
                    time,
                    time,
                    0,
                    0,
                    0,
                    additional.getText().toString()

            );
            __("ADD INCIDENT");
            // If addIncident throws, the success toast and requestUpdate are skipped, and the
            // matching catch below reports the error instead.
            App.app.addIncident(i);
            App.requestUpdate();
            toast("Added incident");
        } catch (MerlinError e) {
            toast("Error sending incident " + e.m);
            e.printStackTrace();
        } catch (NullPointerException npe_) {
            toast("Null pointer. Please report so we can fix this!");
            Log.e(TAG, npe_.toString());
        } catch (Exception ex) {
            toast("Unknown error: " + ex);
            Log.e(TAG, ex.toString(), ex);
        }
        // This line is reached after success or after any caught exception, so the screen closes
        // in both cases. Only the validation returns above keep it open.
        finish();
    }

    /**
     * Runs on the UI thread. It shows a long toast with its background set to red.
     */
    @UiThread
    void toast(String result) {
        Toast toast = Toast.makeText(this, result, Toast.LENGTH_LONG);
        toast.getView().setBackgroundColor(Color.RED);
        toast.show();
    }

    /**
     * Writes a debug line under the "App" tag only when Tools.DEBUG is on.
     */
    private void __(String s) {
        if(Tools.DEBUG) {
            Log.d("App", TAG+"#######"+s);
        }
    }
}
