/*
 * Simulates losing the network by setting the shadowed ConnectivityManager's active network to
 * null, and restoring it later. offline() must run before online(), because online() puts back the
 * NetworkInfo that offline() saved. Queued writes are found as SharedPreferences keys starting
 * with "QUEUED_UP_REPORT_". The tests check three things: that reads come from cached replies
 * while offline, that a task update, a note and a two-page report made offline all reach the
 * server once the "Process queue" offer is accepted, and that tapping the info text wipes the
 * queue.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import uk.co.alnomex.merlin.dataobjs.workflows.Task;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;

/** Without a network, reads come from the cache and writes wait in a queue that is replayed later. */
public class OfflineQueueTest extends AppTest {

    /**
     * The network that was active before going offline; it stays null until offline() runs.
     */
    private NetworkInfo network;

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) Drive.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared, so online() can reinstate the same
        // object.
        network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void online() {
        ConnectivityManager cm = (ConnectivityManager) Drive.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    private static boolean queueEmpty() {
        // Any key with the queue prefix means at least one queued item remains. With no such keys,
        // or no preferences at all, the queue counts as empty.
        for (String key : Drive.prefs().getAll().keySet()) {
            if (key.startsWith("QUEUED_UP_REPORT_")) {
                return false;
            }
        }
        return true;
    }

    private static void awayAndBack(Activity screen) {
        // A pause followed by a resume, as when the user leaves the screen and comes back. The
        // test counts offers shown after this.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
    }

    /** How many "Process queue" offers the screen has shown. */
    private static int offers(Activity screen) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            // A dialog's context can be a wrapper around the activity, so base contexts are
            // unwrapped until the screen itself or a non-wrapper is reached.
            while (owner != screen && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Only alerts owned by this screen and titled "Process queue" count. String.valueOf
            // turns a null title into "null", so such a dialog never matches.
            if (owner == screen && d instanceof AlertDialog && "Process queue".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void readsComeFromTheLastRepliesAndTheMenuShowsC() throws Exception {
        MainActivity main = Drive.loggedIn();
        Drive.click(main.findViewById(R.id.ibViewIncident));
        Activity types = Drive.follow(ViewWorkFlow_IncidentTypes_ListActivity.class);
        Drive.click(Pages.list(types, 2).getChildAt(0).findViewById(R.id.textView_Main));
        Intent reports = Drive.nextActivity();
        Pages.list(Robolectric.buildActivity(ViewWorkFlow_Incidents_ListActivity.class, reports).setup().get(), 3);
        offline();
        // Rebuilding the reports list while offline must still show 3 rows, and the next line's
        // single getincidentdata call proves the rows came from the cached reply.
        Pages.list(Robolectric.buildActivity(ViewWorkFlow_Incidents_ListActivity.class, reports).setup().get(), 3);
        assertEquals(1, Drive.calls("getincidentdata"));
        // Position 1 selects a workflow whose reports were never fetched, so nothing is cached for
        // it. The list must get an adapter with 0 rows rather than staying unset.
        ViewWorkFlow_Incidents_ListActivity other = Robolectric.buildActivity(ViewWorkFlow_Incidents_ListActivity.class,
                new Intent(reports).putExtra("position", 1)).setup().get();
        ListView otherList = (ListView) other.findViewById(android.R.id.list);
        Drive.until("the other workflow's list", () -> otherList.getAdapter() != null);
        assertEquals(0, otherList.getAdapter().getCount());

        ListView tasks = Pages.section(main, R.id.ibTasks, 3);
        // The in-memory tasks, workflows and branches are emptied, so only the cache can refill
        // them on the offline pull-to-refresh.
        App.tasks = new Task[0];
        App.workflows = new WorkFlow_Incident_Type[0];
        App.branches.clear();
        int calls = Drive.count("calls");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipetask);
        Drive.pull(swipe);
        TextView info = (TextView) main.findViewById(R.id.tvInfo);
        // The refresh must end with 2 workflows and the info text "C". The unchanged "calls" count
        // then shows that no request was sent.
        Drive.until("the cached data, and C", () -> !swipe.isRefreshing() && App.workflows.length == 2 && info.getText().toString().equals("C"));
        assertEquals(3, tasks.getAdapter().getCount());
        assertEquals(3, App.branches.size());
        assertEquals(calls, Drive.count("calls"));
    }

    @Test
    public void aReportATaskAndANoteMadeOfflineReachTheServerWhenBackOnline() throws Exception {
        MainActivity main = Drive.loggedIn();
        offline();

        ListView tasks = Pages.section(main, R.id.ibTasks, 3);
        tasks.performItemClick(tasks.getChildAt(0), 0, 0);
        // Tapping the first task asks "Task done?" with a comment box. Confirming it offline is
        // expected to queue the update and still report the task as done.
        AlertDialog done = Drive.alert("Task done?");
        ((EditText) shadowOf(done).getView()).setText("Checked at closing");
        Drive.press(done, AlertDialog.BUTTON_POSITIVE);
        Drive.untilToast("Queued up for later");
        Drive.untilToast("Task done");

        // The note goes on day-book row 1, which the final checks expect to match the entry with
        // dob_id 301.
        Pages.comment(Pages.section(main, R.id.ibDayBook, 3), 1, "Bottle of whisky taken from the spirits aisle", "Police reference 4471");

        Drive.click(main.findViewById(R.id.ibCreateIncident));
        Activity types = Drive.follow(ViewWorkFlow_IncidentTypes_ListActivity.class);
        // Row 1 of the types list; the finished report is expected to carry incident_id 2.
        Drive.click(Pages.list(types, 2).getChildAt(1).findViewById(R.id.textView_Main));
        ViewWorkFlowIncidentDetails page1 = Pages.create(Drive.follow(CreateWorkFlowIncidentReport.class), "Bris");
        Pages.<EditText>answer(page1, "Where did it happen?").setText("Aisle 3");
        // The radio button two views after the "Was anyone hurt?" title row. The server later
        // expects "5102" as the answer to question 2002.
        Drive.click(Pages.<RadioButton>after(page1, "Was anyone hurt?", 2));
        Pages.next(page1);
        ViewWorkFlowIncidentDetails page2 = Drive.follow(ViewWorkFlowIncidentDetails.class);
        Pages.<EditText>answer(page2, "Name of the person").setText("Ann Smith");
        Drive.camera();
        Drive.click(page2.findViewById(R.id.btUpload));
        // The first chooser item starts a capture activity with an EXTRA_OUTPUT path. The test
        // writes a photo to that path and then returns RESULT_OK, as a camera would.
        shadowOf(Drive.alert("Select picture from")).clickOnItem(0);
        Drive.idle();
        ShadowActivity.IntentForResult capture = shadowOf(page2).getNextStartedActivityForResult();
        Drive.photo(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(page2).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Pages.next(page2);
        // Finishing the report with no network raises "No Connectivity", and confirming it queues
        // the whole report.
        Drive.press(Drive.alert("No Connectivity"), AlertDialog.BUTTON_POSITIVE);
        Drive.untilToast("CREATE INCIDENT COMPLETED.");
        MainActivity menu = Drive.follow(MainActivity.class);
        // No progress dialog may be left showing once the offline report is done.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
        // None of the write requests reached the server while offline.
        assertEquals(0, Drive.calls("createreport") + Drive.calls("savepage") + Drive.calls("uploadfile")
                + Drive.calls("sendreport") + Drive.calls("updatetask") + Drive.calls("createnote"));

        online();
        // the user steps away from the menu and back before the queue is offered: it is offered once
        awayAndBack(menu);
        // The clock is moved on 16 seconds so that an offer delayed after resume has had time to
        // appear.
        Drive.later(Duration.ofSeconds(16));
        assertEquals(1, offers(menu));
        AlertDialog first = Drive.alert("Process queue");
        // and again while that offer is up: a second offer over it
        awayAndBack(menu);
        Drive.later(Duration.ofSeconds(16));
        assertEquals(2, offers(menu));
        // Accepting the newer of the two offers processes all 7 queued items. Pressing the older
        // offer afterwards must find 0 items, so queued work is not sent twice.
        Drive.press(Drive.alert("Process queue"), AlertDialog.BUTTON_POSITIVE);
        Drive.untilToast("Queue processing complete. There were 7 items to process.");
        assertTrue(queueEmpty());
        // The processing flag must be cleared afterwards, or the later press of the first offer
        // would find the queue still marked busy.
        assertFalse(MainActivity.currentlyProcessingNetworkQueue);
        Drive.press(first, AlertDialog.BUTTON_POSITIVE);
        Drive.untilToast("Queue processing complete. There were 0 items to process.");

        JSONArray reports = Drive.state().getJSONArray("reports");
        // The offline report is the last one the server holds. Its branch, its sent status and its
        // page answers are checked against what was entered.
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        int id = report.getInt("id");
        assertEquals(2, report.getInt("incident_id"));
        assertEquals(13, report.getInt("branch_id"));
        assertEquals(1, report.getInt("sent_status"));
        // CreateReportTest.page gives the answers stored for a page of the report, keyed by
        // question id.
        Map<String, String> p1 = CreateReportTest.page(id, 1);
        assertEquals("Aisle 3", p1.get("2001"));
        assertEquals("5102", p1.get("2002"));
        assertEquals("Ann Smith", CreateReportTest.page(id, 2).get("2003"));
        // The uploaded photo must be linked to the report id that the server assigned when the
        // queue was replayed.
        assertEquals(id, Drive.state().getJSONArray("uploads").getJSONObject(0).getInt("incident_report_id"));
        JSONObject task = Drive.state().getJSONArray("task_updates").getJSONObject(0);
        assertEquals("41", task.getString("id"));
        assertEquals("Checked at closing", task.getString("comment"));
        assertEquals(2, Drive.state().getJSONArray("tasks").length());
        JSONObject note = Drive.state().getJSONArray("notes").getJSONObject(0);
        assertEquals(301, note.getInt("dob_id"));
        assertEquals("Police reference 4471", note.getString("note"));
    }

    @Test
    public void tappingTheInfoTextWipesTheWholeQueue() throws Exception {
        MainActivity main = Drive.loggedIn();
        offline();
        Pages.comment(Pages.section(main, R.id.ibDayBook, 3), 0, "Customer slipped on a wet floor by the tills", "Sign put out");
        Drive.untilToast("Queued up for later");
        assertFalse(queueEmpty());

        // Tapping the info text is expected to remove every queued key. After going online, no
        // note may be sent and no "Process queue" offer may be left showing.
        Drive.click(main.findViewById(R.id.tvInfo));
        Drive.untilToast("queue wiped");
        assertTrue(queueEmpty());
        online();
        Drive.later(Duration.ofSeconds(16));
        assertEquals(0, Drive.calls("createnote"));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest.isShowing() && "Process queue".equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle())));
    }
}
