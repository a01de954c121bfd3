/*
 * Robolectric tests that take a logged-in user through creating a workflow report. The user picks
 * a workflow and a location, answers pages of required, decision, computed, confirmed, date, list
 * and photo questions, and sends the report. Helpers read the server's saved state back, so each
 * test checks both what the screens show and which answers the server stored for each page and
 * question id. newReport is the shared route from the main screen to a report's first page. The
 * last test edits the loaded workflows in place before creating its reports.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.Branch;
import uk.co.alnomex.merlin.dataobjs.workflows.Detail;
import uk.co.alnomex.merlin.dataobjs.workflows.Question;

/** A workflow report is created, filled in page by page, and sent. */
public class CreateReportTest extends AppTest {

    /** From the main menu to the first page of a new report of the first workflow, at London Bridge. */
    private static ViewWorkFlowIncidentDetails newReport(MainActivity main) throws Exception {
        Drive.click(main.findViewById(R.id.ibCreateIncident));
        Activity types = Drive.follow(ViewWorkFlow_IncidentTypes_ListActivity.class);
        assertEquals("Create Incident", types.getActionBar().getTitle());
        ListView list = Pages.list(types, 2);
        assertEquals("Theft", Pages.text(list, 0, R.id.textView_Main));
        assertEquals("Goods taken from a branch", Pages.text(list, 0, R.id.textView_lastUpdated));
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.imageView_pic);
        // The row's icon arrives asynchronously; the test waits for it to become a bitmap before
        // tapping the row's title.
        Drive.until("the icon", () -> icon.getDrawable() instanceof BitmapDrawable);
        Drive.click(list.getChildAt(0).findViewById(R.id.textView_Main));

        CreateWorkFlowIncidentReport create = Drive.follow(CreateWorkFlowIncidentReport.class);
        // Only "Lon" is typed. The asserts below show it ended as the full branch name with id 11,
        // and that a picked date was recorded in Tools.dateJustPicked.
        ViewWorkFlowIncidentDetails page1 = Pages.create(create, "Lon");
        assertEquals("London Bridge", ((TextView) create.findViewById(R.id.etLocation)).getText().toString());
        assertEquals(11, create.branchid);
        assertNotNull(Tools.dateJustPicked);
        return page1;
    }

    /**
     * Searches the server's reports by id in order; a missing id fails the test with an
     * AssertionError naming it, rather than returning null.
     */
    private static JSONObject report(int id) throws Exception {
        JSONArray reports = Drive.state().getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            if (reports.getJSONObject(i).getInt("id") == id) {
                return reports.getJSONObject(i);
            }
        }
        throw new AssertionError("no report " + id);
    }

    /** The answers saved on one page of a report: question id to answer id or text. */
    static Map<String, String> page(int report, int page) throws Exception {
        Map<String, String> answers = new HashMap<>();
        JSONArray details = report(report).getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.getJSONObject(i);
            if (d.getInt("page") == page) {
                // answer_id and text_answer are joined with no separator, and the expected values
                // below are that joined string: an answer id for choice questions, the entered
                // text for the others.
                answers.put(d.getString("question_id"), d.getString("answer_id") + d.getString("text_answer"));
            }
        }
        return answers;
    }

    /**
     * Counts every AlertDialog with this title shown since dialogs were last reset, dismissed ones
     * included, so it tells how many times a confirmation appeared, not whether one is open.
     */
    private static long shown(String title) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void aReportIsFilledInPageByPageAndSent() throws Exception {
        ViewWorkFlowIncidentDetails page1 = newReport(Drive.loggedIn());
        // idOfNewReport is a String holding the id the server gave the report; the report already
        // exists, with its branch, before any page is saved.
        int id = Integer.parseInt(page1.idOfNewReport);
        assertEquals(11, report(id).getInt("branch_id"));
        assertEquals("Theft", page1.getActionBar().getTitle());
        assertEquals("Who, what and where", ((TextView) Pages.after(page1, "What happened?", 0).findViewById(R.id.tvHint)).getText().toString());
        assertEquals(Color.rgb(255, 156, 0), ((ColorDrawable) Pages.after(page1, "Do not confront the offender", 0).getBackground()).getColor());

        // Two failed attempts in a row. With the decision radio unanswered, the message names that
        // question; once it is answered, the empty required text field gives the general message.
        // Neither attempt sends a savepage call.
        Pages.next(page1);
        Drive.untilToast("Please answer required questions before proceeding (Was anything taken?)");
        Drive.click(Pages.<RadioButton>after(page1, "Was anything taken?", 1));
        Pages.next(page1);
        Drive.untilToast("Please answer required questions, marked by *");
        assertEquals(0, Drive.calls("savepage"));
        Pages.<EditText>answer(page1, "What happened?").setText("Two bottles of gin taken");
        Pages.next(page1);

        ViewWorkFlowIncidentDetails page2 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        Pages.<EditText>answer(page2, "Value stolen").setText("120");
        Pages.<EditText>answer(page2, "Value recovered").setText("20");
        Drive.click(Pages.<RadioButton>after(page2, "Was the offender seen?", 1));
        Pages.next(page2);
        // Value lost is worked out on Next from the two values above, 120 - 20 = 100, and is saved
        // as question 1005.
        assertEquals("100", Pages.<EditText>answer(page2, "Value lost").getText().toString());

        ViewWorkFlowIncidentDetails page3 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        // The last page's Next button reads FINISH.
        assertEquals("FINISH", ((Button) page3.findViewById(R.id.btNext)).getText().toString());
        EditText vrm = Pages.answer(page3, "Vehicle registration");
        // Focus must enter and then leave the registration field for the re-entry dialog to open.
        // A wrong second entry (AB12CD) keeps the dialog open with a toast naming the first value;
        // a matching entry closes it.
        vrm.requestFocus();
        vrm.setText("AB12CDE");
        Pages.<EditText>answer(page3, "Staff PIN").requestFocus();
        Dialog confirm = Drive.dialog(Dialog.class);
        assertEquals("Please re-enter the VRM.", ((TextView) confirm.findViewById(R.id.tvDialogText)).getText().toString());
        ((EditText) confirm.findViewById(R.id.etDialog)).setText("AB12CD");
        Drive.click(confirm.findViewById(R.id.btOK));
        Drive.untilToast("Values do not match. Please enter AB12CDE");
        ((EditText) confirm.findViewById(R.id.etDialog)).setText("AB12CDE");
        Drive.click(confirm.findViewById(R.id.btOK));
        assertFalse(confirm.isShowing());

        Drive.click(Pages.answer(page3, "Date of birth"));
        // Accepting the date picker as it opens puts today's date, formatted yyyy-MM-dd, on the
        // button; the formatter here builds the same string to compare.
        Drive.dialog(DatePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
        assertEquals(today, Pages.<Button>answer(page3, "Date of birth").getText().toString());
        Drive.click(Pages.<CheckBox>after(page3, "Who was told?", 1));
        Pages.<Spinner>answer(page3, "How did they leave?").setSelection(2);
        Drive.idle();

        // Drive.camera installs a camera activity for ACTION_IMAGE_CAPTURE, a media-store provider
        // and a pictures folder, so the first source item leads to a capture intent with an
        // EXTRA_OUTPUT file.
        Drive.camera();
        Drive.click(page3.findViewById(R.id.btUpload));
        AlertDialog source = Drive.alert("Select picture from");
        shadowOf(source).clickOnItem(0);
        Drive.idle();
        ShadowActivity.IntentForResult capture = shadowOf(page3).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // a 1600 x 1200 photo taken with the phone turned
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 1600 x 1200 JPEG tagged ROTATE_90 is written to that output file.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // the page is made anew while the camera app is open, then the photo comes back to it
        Bundle state = new Bundle();
        // State is saved from the old page and a new instance is built from the same intent with
        // it. Only the new instance receives the result, so the pending photo path must survive
        // recreation.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(page3, state);
        ViewWorkFlowIncidentDetails turned = Robolectric.buildActivity(ViewWorkFlowIncidentDetails.class, page3.getIntent()).setup(state).get();
        shadowOf(turned).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // The test waits for the upload on the server: one entry under "uploads", tied to this
        // report's id.
        Drive.until("the photo", () -> Drive.count("uploads") == 1);
        Bitmap shown = ((BitmapDrawable) ((ImageView) turned.findViewById(R.id.ibPic)).getDrawable()).getBitmap();
        // Taller than wide shows that the rotation was applied to the 1600 x 1200 image; a height
        // of at most 640 shows that it was scaled down.
        assertTrue(shown.getHeight() > shown.getWidth() && shown.getHeight() <= 640);
        assertEquals(id, Drive.state().getJSONArray("uploads").getJSONObject(0).getInt("incident_report_id"));

        // Toasts are cleared so the wait below cannot be met by the same message shown on page 1.
        ShadowToast.reset();
        Pages.next(page3);
        Drive.untilToast("Please answer required questions, marked by *");
        // With the PIN still empty, no Send Report confirmation appears.
        assertEquals(0, shown("Send Report"));
        Pages.<EditText>answer(page3, "Staff PIN").setText("4321");
        Pages.next(page3);
        // The totals on the last page repeat the stolen and recovered values from page 2.
        assertEquals("120", Pages.<EditText>answer(page3, "Total Stolen").getText().toString());
        assertEquals("20", Pages.<EditText>answer(page3, "Total Recovered").getText().toString());
        // Confirming sends the report and returns to the main screen; the dialog was shown exactly
        // once over the whole test.
        Drive.press(Drive.alert("Send Report"), AlertDialog.BUTTON_POSITIVE);
        Drive.untilToast("CREATE INCIDENT COMPLETED.");
        Drive.follow(MainActivity.class);
        assertEquals(1, shown("Send Report"));

        // Each page's saved answers, keyed by question id: choice answers as answer ids, the
        // others as the text or date entered.
        Map<String, String> p1 = page(id, 1);
        assertEquals("Two bottles of gin taken", p1.get("1001"));
        assertEquals("5001", p1.get("1002"));
        Map<String, String> p2 = page(id, 2);
        assertEquals("120", p2.get("1003"));
        assertEquals("20", p2.get("1004"));
        assertEquals("100", p2.get("1005"));
        assertEquals("5003", p2.get("1006"));
        Map<String, String> p3 = page(id, 3);
        assertEquals("AB12CDE", p3.get("1008"));
        assertEquals("4321", p3.get("1009"));
        assertEquals(today, p3.get("1010"));
        assertEquals("5005", p3.get("1011"));
        assertEquals("120", p3.get("1012"));
        assertEquals("20", p3.get("1013"));
        assertEquals("5008", p3.get("1014"));
        // sent_status is 1 once the confirmation has been accepted.
        assertEquals(1, report(id).getInt("sent_status"));
    }

    @Test
    public void aReportIsMadeOnlyForALocationThatIsABranch() throws Exception {
        Drive.click(Drive.loggedIn().findViewById(R.id.ibCreateIncident));
        Activity types = Drive.follow(ViewWorkFlow_IncidentTypes_ListActivity.class);
        Drive.click(Pages.list(types, 2).getChildAt(0).findViewById(R.id.textView_Main));
        CreateWorkFlowIncidentReport create = Drive.follow(CreateWorkFlowIncidentReport.class);
        // Setting the time runs two dialogs in turn, a date picker and then a time picker, and
        // each is accepted as it opens.
        Drive.click(create.findViewById(R.id.btSetTime));
        Drive.dialog(DatePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.dialog(TimePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText location = (EditText) create.findViewById(R.id.etLocation);
        // A misspelt name that matches no branch is refused with a toast, and no createreport call
        // is made.
        location.setText("London Brige");
        Drive.click(create.findViewById(R.id.btCreateReport));
        Drive.untilToast("Please choose a location from the list");
        assertEquals(0, Drive.calls("createreport"));

        // typed in full, without picking it from the suggestions
        location.setText("Leeds Central");
        Drive.click(create.findViewById(R.id.btCreateReport));
        ViewWorkFlowIncidentDetails page1 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        // Typed exactly, without picking a suggestion, the name still resolves to its branch, id
        // 12.
        assertEquals(12, report(Integer.parseInt(page1.idOfNewReport)).getInt("branch_id"));
    }

    @Test
    public void aReusedRowOfTheTypesListShowsOnlyItsOwnIcon() throws Exception {
        Drive.click(Drive.loggedIn().findViewById(R.id.ibCreateIncident));
        ListView list = Pages.list(Drive.follow(ViewWorkFlow_IncidentTypes_ListActivity.class), 2);
        List<Runnable> downloads = new ArrayList<>();
        // The AsyncTask executor is swapped for one that only queues, so icon downloads wait until
        // they are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // Two getView calls on one row, for position 0 and then position 1, queue two downloads in
        // that order before either has run.
        View row = list.getAdapter().getView(0, null, list);
        // the row is scrolled away and reused for the second workflow before the first icon is in
        list.getAdapter().getView(1, row, list);
        ShadowPausedAsyncTask.overrideExecutor(null);
        ImageView icon = (ImageView) row.findViewById(R.id.imageView_pic);
        Drawable placeholder = icon.getDrawable();
        // Running the first, stale download must leave the placeholder in place, because the row
        // now shows position 1; only the second download may set the icon.
        downloads.get(0).run();
        Drive.idle();
        assertSame(placeholder, icon.getDrawable());
        downloads.get(1).run();
        Drive.idle();
        assertNotSame(placeholder, icon.getDrawable());
    }

    /** The decision "Was anything taken?" served as a drop-down list: its first entry is a placeholder, not an answer. */
    @Test
    public void aDropDownDecisionLeadsToTheBranchOfTheAnswerPicked() throws Exception {
        MainActivity main = Drive.loggedIn();
        Question taken = null;
        // Finds question 1002 in the first loaded workflow and turns it into a drop-down list in
        // place, so the reports created below show it as a Spinner.
        for (Object branch : App.workflows[0].branches) {
            for (Object detail : ((Branch) branch).details) {
                for (Object question : ((Detail) detail).questions) {
                    if (((Question) question).question_id.equals("1002")) {
                        taken = (Question) question;
                    }
                }
            }
        }
        taken.question_question_type = "dropDownList";
        String[] opens = {"Value stolen", "Why was this reported?"};
        // Each pass makes a new report and picks entry 1 or 2. Each answer leads to a different
        // page 2, identified by a question that only that page has.
        for (int picked = 1; picked <= 2; picked++) {
            ViewWorkFlowIncidentDetails page1 = newReport(main);
            Pages.<EditText>answer(page1, "What happened?").setText("Checked the stock room");
            Spinner list = Pages.answer(page1, "Was anything taken?");
            // Entry 0 is placeholder text, not an answer.
            assertEquals("Please select an answer", list.getItemAtPosition(0));
            if (picked == 1) {
                Pages.next(page1);
                Drive.untilToast("Please answer required questions before proceeding (Was anything taken?)");
                // Choosing an answer and then going back to the placeholder leaves the question
                // unanswered again. Toasts are reset so the second wait needs a fresh toast.
                list.setSelection(1);
                Drive.idle();
                list.setSelection(0);
                Drive.idle();
                ShadowToast.reset();
                Pages.next(page1);
                Drive.untilToast("Please answer required questions before proceeding (Was anything taken?)");
                assertEquals(0, Drive.calls("savepage"));
            }
            list.setSelection(picked);
            Drive.idle();
            Pages.next(page1);
            Pages.answer(Drive.follow(ViewWorkFlowIncidentDetails.class), opens[picked - 1]);
            // The saved answer id follows the entry picked.
            assertEquals(picked == 1 ? "5001" : "5002", page(Integer.parseInt(page1.idOfNewReport), 1).get("1002"));
        }

        // Once the question is optional the placeholder is accepted, but with no branch chosen,
        // Next only reports that nothing follows.
        taken.question_required = "0";
        ViewWorkFlowIncidentDetails left = newReport(main);
        Pages.<EditText>answer(left, "What happened?").setText("Nothing seen");
        Spinner list = Pages.answer(left, "Was anything taken?");
        list.setSelection(1);
        Drive.idle();
        list.setSelection(0);
        Drive.idle();
        Pages.next(left);
        Drive.untilToast("No more data in this report to show. Decision question has not been answered.");
    }
}
