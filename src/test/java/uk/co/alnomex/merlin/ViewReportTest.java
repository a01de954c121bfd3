/*
 * Opens saved reports through the View Incidents screens and checks what each
 * ViewWorkFlowIncidentDetails page shows and saves. The reports helper goes from the main menu to
 * the workflow list, then to that workflow's report list. saved reads answers from
 * Tools.incidentDatas, while CreateReportTest.page and locked read the server state. The tests
 * expect no savepage when an unchanged page is left, a save after the Save Changes alert once a
 * page is changed, and the lock menu item to flip the server's locked flag.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.IncidentData;
import uk.co.alnomex.merlin.dataobjs.workflows.IncidentData_Detail;
import uk.co.ralletor.merlinlib.Merlin;

/** A saved report is listed, shown page by page with its answers, changed and saved, locked, and left. */
public class ViewReportTest extends AppTest {

    /** The saved reports of the workflow in the given row of the View Incidents list. */
    private static ListView reports(int row, int shown) throws Exception {
        MainActivity main = Drive.loggedIn();
        Drive.click(main.findViewById(R.id.ibViewIncident));
        Activity types = Drive.follow(ViewWorkFlow_IncidentTypes_ListActivity.class);
        assertEquals("View Incidents", types.getActionBar().getTitle());
        // The workflow list must show two rows. The row argument picks one, and shown is the
        // number of reports its list must show.
        Drive.click(Pages.list(types, 2).getChildAt(row).findViewById(R.id.textView_Main));
        return Pages.list(Drive.follow(ViewWorkFlow_Incidents_ListActivity.class), shown);
    }

    /**
     * Returns the locally stored text answer for a report, page and question id, or null when none
     * matches. Page numbers are held as strings, so the page is compared as text.
     */
    private static String saved(int report, int page, String question) {
        for (IncidentData data : Tools.incidentDatas) {
            if (data.id == report) {
                for (Object o : data.details) {
                    IncidentData_Detail d = (IncidentData_Detail) o;
                    if (d.details_page_number.equals(String.valueOf(page)) && d.details_question_id.equals(question)) {
                        return d.details_text_answer;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void aSavedReportIsShownChangedSavedAndLocked() throws Exception {
        // With limit set to 2, the list must hold exactly two reports, #602 above #601.
        Drive.prefs().edit().putString("limit", "2").commit();
        ListView list = reports(0, 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("#602", Pages.text(list, 0, R.id.tvReportNumber));
        assertEquals("Leeds Central", Pages.text(list, 0, R.id.textView_Main));
        assertEquals("#601", Pages.text(list, 1, R.id.tvReportNumber));
        assertEquals("London Bridge", Pages.text(list, 1, R.id.textView_Main));
        Drive.click(list.getChildAt(1).findViewById(R.id.textView_Main));

        ViewWorkFlowIncidentDetails page1 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        assertEquals("Two men took a crate of beer", Pages.<EditText>answer(page1, "What happened?").getText().toString());
        assertTrue(Pages.<RadioButton>after(page1, "Was anything taken?", 1).isChecked());
        Pages.next(page1);
        ViewWorkFlowIncidentDetails page2 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        // Moving past page 1 unchanged must not call savepage.
        assertEquals(0, Drive.calls("savepage"));

        assertEquals("120", Pages.<EditText>answer(page2, "Value stolen").getText().toString());
        assertEquals("100", Pages.<EditText>answer(page2, "Value lost").getText().toString());
        assertTrue(Pages.<RadioButton>after(page2, "Was the offender seen?", 1).isChecked());
        Pages.<EditText>answer(page2, "Value stolen").setText("150");
        Pages.next(page2);
        // Changing Value stolen makes leaving page 2 ask Save Changes. After yes, the server's
        // page 2 holds 150 under 1003 and 130 under 1005, a value the test did not type.
        Drive.press(Drive.alert("Save Changes"), AlertDialog.BUTTON_POSITIVE);
        ViewWorkFlowIncidentDetails page3 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        assertEquals("150", CreateReportTest.page(601, 2).get("1003"));
        assertEquals("130", CreateReportTest.page(601, 2).get("1005"));

        assertEquals("AB12CDE", Pages.<EditText>answer(page3, "Vehicle registration").getText().toString());
        assertTrue(Pages.<CheckBox>after(page3, "Who was told?", 1).isChecked());
        assertEquals("By car", Pages.<Spinner>answer(page3, "How did they leave?").getSelectedItem().toString());

        Pages.<EditText>answer(page3, "Staff PIN").setText("1357");
        Pages.next(page3);
        // Leaving the last page asks Save Changes and then Send Report. Declining to send still
        // saves, which makes two savepage calls in all.
        Drive.press(Drive.alert("Save Changes"), AlertDialog.BUTTON_POSITIVE);
        Drive.press(Drive.alert("Send Report"), AlertDialog.BUTTON_NEGATIVE);
        Drive.until("the save", () -> Drive.calls("savepage") == 2);
        Map<String, String> saved3 = CreateReportTest.page(601, 3);
        assertEquals("1357", saved3.get("1009"));
        // Only 1009 was typed; the other page 3 answers, the date among them, must be kept as they
        // were.
        assertEquals("5005", saved3.get("1011"));
        assertEquals("1990-04-12", saved3.get("1010"));
        assertEquals("150", saved3.get("1012"));
        assertEquals("20", saved3.get("1013"));

        // The same menu item locks and then unlocks, and each press is checked against the
        // server's locked flag for 601.
        shadowOf(page3).clickMenuItem(R.id.action_togglereportlock);
        Drive.until("the lock", () -> locked(601) == 1);
        shadowOf(page3).clickMenuItem(R.id.action_togglereportlock);
        Drive.until("the unlock", () -> locked(601) == 0);

        // Going back from page 3 must fetch the incident data once more and leave the local copy
        // holding page 2's new 150.
        int fetched = Drive.calls("getincidentdata");
        Drive.click(page3.findViewById(R.id.btPrevious));
        Drive.until("page 3 to close", page3::isFinishing);
        assertEquals(fetched + 1, Drive.calls("getincidentdata"));
        assertEquals("150", saved(601, 2, "1003"));

        // Home from page 3 must lead back to MainActivity.
        shadowOf(page3).clickMenuItem(R.id.action_home);
        Drive.follow(MainActivity.class);
    }

    /** Page 3 of #601 as another device saved it: the date with dots, and no answer to the last question. */
    @Test
    public void aPageSavedElsewhereIsShownAndItsBoxesToggled() throws Exception {
        // The date button must show the text exactly as it was sent, dots included. The second box
        // under Who was told? must tick when clicked.
        Merlin other = new Merlin(Drive.app());
        String url = Drive.server.url() + "/api/request";
        String token = other.doMerlinLogin("sam.lee@example.com", "Harbour-8", url);
        other.send("{req:\"savepage\", savepage:{id:601, page:3, IncidentReportDetail:{direction:\"next\", id:[{}],"
                + " answer_id:[{\"1011\":\"5005\"}], text_answer:[{\"1008\":\"AB12CDE\", \"1009\":\"2468\", \"1010\":\"12.04.1990\"}]}}}",
                url + "/token/" + token);
        ListView list = reports(0, 3);
        Drive.click(list.getChildAt(1).findViewById(R.id.textView_Main));
        Pages.next(Drive.follow(ViewWorkFlowIncidentDetails.class));
        Pages.next(Drive.follow(ViewWorkFlowIncidentDetails.class));
        ViewWorkFlowIncidentDetails page3 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        assertEquals("12.04.1990", Pages.<Button>answer(page3, "Date of birth").getText().toString());
        CheckBox manager = Pages.after(page3, "Who was told?", 2);
        Drive.click(manager);
        assertTrue(manager.isChecked());
    }

    @Test
    public void goingBackRefetchesTheReportsOfTheWorkflowBeingViewed() throws Exception {
        // The second workflow's list must show one report, #603.
        ListView list = reports(1, 1);
        assertEquals("#603", Pages.text(list, 0, R.id.tvReportNumber));
        Drive.click(list.getChildAt(0).findViewById(R.id.textView_Main));
        ViewWorkFlowIncidentDetails page1 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        Pages.next(page1);
        ViewWorkFlowIncidentDetails page2 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        EditText name = Pages.answer(page2, "Name of the person");
        assertEquals("Ann Smith", name.getText().toString());
        // The name is changed between gaining and losing focus, and then Previous is pressed.
        name.requestFocus();
        name.setText("Ann Smyth");
        name.clearFocus();
        Drive.click(page2.findViewById(R.id.btPrevious));
        Drive.until("page 2 to close", page2::isFinishing);
        // Report 603's page 1 answer must be in the local copy after going back, so the fetch was
        // for the second workflow's reports.
        assertEquals("Wet floor by the tills", saved(603, 1, "2001"));
    }

    /**
     * Reads the locked field of the report in the server state. A JSON error or a missing report
     * fails the test with an AssertionError.
     */
    private static int locked(int report) {
        try {
            org.json.JSONArray reports = Drive.state().getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                if (reports.getJSONObject(i).getInt("id") == report) {
                    return reports.getJSONObject(i).getInt("locked");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no report " + report);
    }
}
