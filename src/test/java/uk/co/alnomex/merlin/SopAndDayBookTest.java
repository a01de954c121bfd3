/*
 * Two Robolectric tests start from the logged-in main menu. One opens the first SOP row and checks
 * that the view intent names a PDF file that exists under App.currentDir. The other works on
 * day-book entry 302 in order: a press with no comment, a comment, a gallery photo, a camera photo
 * and a file that is not a picture. It then sees an entry made by a second Merlin session after a
 * pull, and finally leaves the section while a comment is still being sent. Server effects are
 * checked by counting entries in the Drive.state() arrays and Drive.calls for each request name.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import uk.co.ralletor.merlinlib.Merlin;

/** The SOP documents open in a PDF viewer; day-book entries take comments and photos, and a pull shows new ones. */
public class SopAndDayBookTest extends AppTest {

    @Test
    public void anSopOpensItsDownloadedPdf() throws Exception {
        MainActivity main = Drive.loggedIn();
        ListView list = Pages.section(main, R.id.ibSops, 1);
        assertEquals("Fire safety", ((TextView) list.getChildAt(0).findViewById(uk.co.ralletor.merlinlib.R.id.label)).getText().toString());
        // Robolectric records the intent that the click starts rather than opening a viewer, so
        // getNextStartedActivity can inspect it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(new File(App.currentDir, "Fire safety.pdf")), view.getData());
        // The test needs the PDF to be on disk when the row is clicked, not just a Uri that names
        // it.
        assertTrue(new File(view.getData().getPath()).isFile());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDayBookEntryTakesACommentAndAPhoto() throws Exception {
        MainActivity main = Drive.loggedIn();
        ListView list = Pages.section(main, R.id.ibDayBook, 3);
        assertEquals("# 302 Slip or trip", ((TextView) list.getChildAt(0).findViewById(R.id.dob_label)).getText().toString());
        // The second label must equal the first incident's create time exactly as App holds it,
        // with no reformatting.
        assertEquals(App.incidents[0].getCreateTime(), ((TextView) list.getChildAt(0).findViewById(R.id.dob_label2)).getText().toString());

        // The id argument 302 is the same number the row's label shows.
        list.performItemClick(list.getChildAt(0), 0, 302);
        // Pressing the positive button of the entry's alert straight away must not reach the
        // server's createnote request.
        Drive.press(Drive.alert("Customer slipped on a wet floor by the tills"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Drive.calls("createnote"));

        // The note that follows must carry the entry id 302 and the typed text.
        Pages.comment(list, 0, "Customer slipped on a wet floor by the tills", "Cleaner called");
        Drive.until("the note", () -> Drive.count("notes") == 1);
        JSONObject note = Drive.state().getJSONArray("notes").getJSONObject(0);
        assertEquals(302, note.getInt("dob_id"));
        assertEquals("Cleaner called", note.getString("note"));

        // Drive.camera is called before the tap whose neutral button opens the photo chooser.
        Drive.camera();
        list.performItemClick(list.getChildAt(0), 0, 302);
        Drive.press(Drive.alert("Customer slipped on a wet floor by the tills"), AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picked = Drive.photo(new File(main.getCacheDir(), "picked.png"));
        // The result is delivered against the chooser intent, as a gallery would hand back a file
        // Uri in the result data.
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Drive.until("the photo", () -> Drive.count("uploads") == 1);
        JSONObject upload = Drive.state().getJSONArray("uploads").getJSONObject(0);
        assertEquals(302, upload.getInt("dob_id"));
        assertTrue(upload.getInt("bytes") > 0);

        // a camera app that saves the photo where it was asked and hands back an intent with no Uri
        list.performItemClick(list.getChildAt(0), 0, 302);
        Drive.press(Drive.alert("Customer slipped on a wet floor by the tills"), AlertDialog.BUTTON_NEUTRAL);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser's first initial intent is the camera one. The photo is written to its
        // EXTRA_OUTPUT path, and the result intent carries no data.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Drive.photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent());
        // A second upload shows the app used the output file when the result had no Uri.
        Drive.until("the camera's photo", () -> Drive.count("uploads") == 2);

        // a picked file that is no picture is not sent
        list.performItemClick(list.getChildAt(0), 0, 302);
        Drive.press(Drive.alert("Customer slipped on a wet floor by the tills"), AlertDialog.BUTTON_NEUTRAL);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // A plain text file is handed back as the pick; after settling, the upload count must
        // still be two.
        File notes = new File(main.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        Drive.settle();
        assertEquals(2, Drive.count("uploads"));

        // A second Merlin session logs in as another user and creates a day-book entry through the
        // request URL with its token, so the app sees it only after refreshing.
        Merlin other = new Merlin(Drive.app());
        String url = Drive.server.url() + "/api/request";
        String token = other.doMerlinLogin("sam.lee@example.com", "Harbour-8", url);
        other.send("{req:\"createdob\", createdob:{branch_id:12, user:\"sam lee\", shift:1, dob_incident_type_id:23,"
                + " description:\"Shouting at the tills\", occurance_time:1765000000}}", url + "/token/" + token);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipedob);
        Drive.pull(swipe);
        Drive.until("the refresh", () -> !swipe.isRefreshing());
        // After the pull and the end of refreshing, the list must hold four rows.
        assertEquals(4, list.getAdapter().getCount());

        // a comment is sent and the user leaves the day book before its answer is back
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog entry = Drive.alert("Shouting at the tills");
        ((EditText) shadowOf(entry).getView()).setText("Security spoke to him");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Switching to the SOP section right after the positive press means the note's answer
        // comes back after the day book was left. The second note must still be stored, and
        // Drive.settle must finish without failing.
        main.findViewById(R.id.ibSops).performClick();
        Drive.until("the note", () -> Drive.count("notes") == 2);
        Drive.settle();
    }
}
