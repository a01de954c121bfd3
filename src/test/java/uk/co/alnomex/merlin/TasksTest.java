/*
 * Tests the task section of MainActivity: the row icons, commenting on or completing a task
 * through the "Task done?" alert, pull-to-refresh, and completing a task by scanning it. openTasks
 * sets the main and list fields, and every row helper reads them, so it must run first in each
 * test. Server effects are read from the task_updates and tasks arrays of Drive.state(). A
 * completed task must both appear as an update and no longer be listed.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/** The task list, completing or commenting on a task, scanning one, and pull-to-refresh. */
public class TasksTest extends AppTest {

    private MainActivity main;
    private ListView list;

    /**
     * Must run before row, tap or any list check, since those read the fields set here.
     */
    private void openTasks() throws Exception {
        main = Drive.loggedIn();
        list = Pages.section(main, R.id.ibTasks, 3);
    }

    /**
     * Searches only the list's current children, so a task that is not laid out as a child fails
     * the test with an AssertionError.
     */
    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.task_label);
            if (label.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Gives the drawable resource id that the view's background was created from, read through the
     * Robolectric shadow, so icons can be compared by resource id.
     */
    private static int icon(View row, int id) {
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Clicks the titled row at its child index with id 0, lets the main looper run, and returns
     * the "Task done?" alert that the click opens.
     */
    private AlertDialog tap(String title) {
        View row = row(title);
        list.performItemClick(row, list.indexOfChild(row), 0);
        Drive.idle();
        return Drive.alert("Task done?");
    }

    private static JSONArray updates() throws Exception {
        return Drive.state().getJSONArray("task_updates");
    }

    /**
     * True while a task with that id string is still in the server's tasks array.
     */
    private static boolean listed(String id) throws Exception {
        JSONArray tasks = Drive.state().getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTaskIsDoneWithACommentOrJustCommentedOn() throws Exception {
        openTasks();
        assertEquals(R.drawable.alert, icon(row("Unlock the loading bay"), R.id.task_icon));
        // The scan task is checked on task_tick rather than task_icon: its tick slot shows the
        // camera.
        assertEquals(R.drawable.camera, icon(row("Scan the car park checkpoint"), R.id.task_tick));
        assertEquals(R.drawable.clock, icon(row("Check the fire exits"), R.id.task_icon));
        assertFalse(((TextView) row("Check the fire exits").findViewById(R.id.task_label2)).getText().toString().isEmpty());

        AlertDialog dialog = tap("Unlock the loading bay");
        ((EditText) shadowOf(dialog).getView()).setText("Key was missing");
        // The neutral button only comments, so the update has completed_time 0 and task 42 stays
        // listed.
        Drive.press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Drive.until("the comment", () -> Drive.count("task_updates") == 1);
        JSONObject comment = updates().getJSONObject(0);
        assertEquals("42", comment.getString("id"));
        assertEquals("Key was missing", comment.getString("comment"));
        assertEquals(0, comment.getLong("completed_time"));
        assertTrue(listed("42"));

        dialog = tap("Check the fire exits");
        ((EditText) shadowOf(dialog).getView()).setText("All clear");
        // another row is tapped while the first one's update is still being sent
        List<Runnable> sending = new ArrayList<>();
        // BackgroundExecutor is swapped for one that only collects runnables, so the completion of
        // task 41 is queued but not run. The default is restored before the next tap so that tap
        // behaves normally.
        BackgroundExecutor.setExecutor(sending::add);
        Drive.press(dialog, AlertDialog.BUTTON_POSITIVE);
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        // A second alert is opened while the first send is pending, and only then do the queued
        // runnables run.
        tap("Unlock the loading bay");
        sending.forEach(Runnable::run);
        Drive.untilToast("Task done");
        Drive.until("the row to go", () -> list.getAdapter().getCount() == 2);
        // The loading-bay row must still be found after the completed row has left the adapter.
        row("Unlock the loading bay");
        // The completion is the second update, after the comment; it has a positive
        // completed_time, and task 41 is gone from the server's list.
        JSONObject done = updates().getJSONObject(1);
        assertEquals("41", done.getString("id"));
        assertEquals("All clear", done.getString("comment"));
        assertTrue(done.getLong("completed_time") > 0);
        assertFalse(listed("41"));
    }

    @Test
    public void pullingTheListDownRefreshesIt() throws Exception {
        openTasks();
        // Counting getassetslist requests before the pull makes the later check mean exactly one
        // request came from the refresh.
        int before = Drive.calls("getassetslist");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipetask);
        Drive.pull(swipe);
        // The layout must show refreshing immediately after the pull, before any request finishes.
        assertTrue(swipe.isRefreshing());
        Drive.until("the refresh", () -> !swipe.isRefreshing());
        assertEquals(before + 1, Drive.calls("getassetslist"));
    }

    @Test
    public void aScannedTaskIsDoneOnlyByItsOwnCode() throws Exception {
        openTasks();
        // A wrong code is scanned first, then the task's own code. The first must give the
        // incorrect-id toast and the second completes task 43, leaving one update in all.
        for (String scanned : new String[]{"90041", "90043"}) {
            View row = row("Scan the car park checkpoint");
            list.performItemClick(row, list.indexOfChild(row), 0);
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(QRCodeActivity.class.getName(), request.intent.getComponent().getClassName());
            // The scanner is built from the recorded intent. Calling scan on the ZBarScannerView
            // that is its content's first child feeds the code in, and the activity must finish
            // with that code in task_id.
            Activity scanner = Robolectric.buildActivity(QRCodeActivity.class, request.intent).setup().get();
            ((ZBarScannerView) ((android.view.ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).scan(scanned);
            assertTrue(scanner.isFinishing());
            Intent result = shadowOf(scanner).getResultIntent();
            assertEquals(scanned, result.getStringExtra("task_id"));
            if (scanned.equals("90041")) {
                // The wrong code goes back through the main activity's result path, which must
                // answer with an error toast.
                shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), result);
                Drive.idle();
                Drive.untilToast("Error: incorrect task id");
            } else {
                // the device was turned while the scanner was open: the menu and its task list are made anew
                Bundle state = new Bundle();
                // The main activity's state is saved and a new MainActivity is built from it. The
                // scan result is then delivered straight to the fragment in topLinXXX with request
                // code 0.
                ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(main, state);
                MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup(state).get();
                turned.getFragmentManager().findFragmentById(R.id.topLinXXX).onActivityResult(0, shadowOf(scanner).getResultCode(), result);
                Drive.idle();
            }
        }
        Drive.untilToast("Task done");
        Drive.until("the update", () -> Drive.count("task_updates") == 1);
        assertFalse(listed("43"));
        // Only one update exists at the end, so the wrong scan sent nothing.
        assertEquals(1, updates().length());
    }
}
