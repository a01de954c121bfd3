/*
 * Robolectric tests of the incident form, opened from the action bar of a logged-in main screen
 * and driven through Drive. Each test checks both what the user sees and what the server recorded.
 * They cover a sent entry with its chosen ids, a blank description held back, a refusal showing
 * the server's message, and the form opening from three further screens.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.alnomex.merlin.dataobjs.workflows.Incident;

/** Adding a day-book entry from the action bar. */
public class AddIncidentTest extends AppTest {

    /**
     * Every test starts here; each spinner holds three entries, so the positions selected later
     * (at most 2) are in range.
     */
    private AddIncidentActivity_ form() throws Exception {
        MainActivity main = Drive.loggedIn();
        shadowOf(main).clickMenuItem(R.id.action_incident);
        AddIncidentActivity_ form = Drive.follow(AddIncidentActivity_.class);
        assertEquals(3, ((Spinner) form.findViewById(R.id.shift_spinner)).getCount());
        assertEquals(3, ((Spinner) form.findViewById(R.id.branch_spinner)).getCount());
        assertEquals(3, ((Spinner) form.findViewById(R.id.type_spinner)).getCount());
        return form;
    }

    private static void send(AddIncidentActivity_ form) {
        shadowOf(form).clickMenuItem(R.id.action_send_incident);
    }

    @Test
    public void anIncidentIsSentAndTheDayBookRefreshed() throws Exception {
        AddIncidentActivity_ form = form();
        // Both free-text fields must be laid out with a width above zero that equals their maximum
        // width.
        for (int field : new int[]{R.id.description, R.id.additional}) {
            EditText text = (EditText) form.findViewById(field);
            assertTrue(text.getWidth() > 0);
            assertEquals(text.getWidth(), text.getMaxWidth());
        }
        ((Spinner) form.findViewById(R.id.shift_spinner)).setSelection(2);
        ((Spinner) form.findViewById(R.id.branch_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.type_spinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.description)).setText("Broken window at the back door");
        ((EditText) form.findViewById(R.id.additional)).setText("Boarded up – glazier called");
        send(form);
        Drive.untilToast("Added incident");
        Drive.until("the form to close", form::isFinishing);

        // The last element of the server's "dobs" array is the entry this send added.
        JSONArray dobs = Drive.state().getJSONArray("dobs");
        JSONObject added = dobs.getJSONObject(dobs.length() - 1);
        assertEquals("Broken window at the back door", added.getString("description"));
        assertEquals("Boarded up – glazier called", added.getString("additional_information"));
        assertEquals("jane doe", added.getString("user"));
        // The spinner positions chosen above (2, 1 and 2) come back as these shift, branch and
        // type values.
        assertEquals(2, added.getInt("shift"));
        assertEquals(12, added.getInt("branch_id"));
        assertEquals(23, added.getInt("dob_incident_type_id"));
        // The server starts with three entries, as the refusal test shows, so four means the list
        // was fetched again with the new one; index 0 holds the newest.
        Drive.until("the refreshed day book", () -> App.incidents.length == 4);
        Incident newest = App.incidents[0];
        assertEquals("Broken window at the back door", newest.description);
    }

    @Test
    public void aBlankDescriptionIsNotSentAndTheFormStays() throws Exception {
        AddIncidentActivity_ form = form();
        ((EditText) form.findViewById(R.id.description)).setText("   ");
        // A description of whitespace only counts as blank: the form stays open and no "createdob"
        // call is made.
        send(form);
        Drive.untilToast("Description cannot be blank");
        assertFalse(form.isFinishing());
        assertEquals(0, Drive.calls("createdob"));
    }

    @Test
    public void aRefusalShowsTheServersMessage() throws Exception {
        AddIncidentActivity_ form = form();
        ((EditText) form.findViewById(R.id.description)).setText("Graffiti on the shutters");
        // With this token the server refuses the entry. The toast shows the server's message after
        // a fixed prefix, and the entries stay at three.
        App.tokenCache = "expired";
        send(form);
        Drive.untilToast("Error sending incident Unknown or expired token, please log in again");
        assertEquals(3, Drive.state().getJSONArray("dobs").length());
    }

    @Test
    public void theListAndReportScreensOpenTheGeneratedForm() throws Exception {
        Drive.loggedIn();
        Class<?>[] screens = {ViewWorkFlow_IncidentTypes_ListActivity.class, ViewWorkFlow_Incidents_ListActivity.class, ViewWorkFlowIncidentDetails.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // Lets each screen's loading run on the looper before its menu item is tapped.
            Drive.idle();
            shadowOf(activity).clickMenuItem(R.id.action_incident);
            Drive.follow(AddIncidentActivity_.class);
        }
    }
}
