package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 8 and 9: the SOP documents open in a PDF viewer; day-book entries take comments and photos. */
public class SopAndDayBookTest extends AppTest {

    @Test
    public void anSopOpensItsDownloadedPdf() throws Exception {
        MainActivity main = Drive.loggedIn();
        Drive.click(main.findViewById(R.id.ibSops));
        ListView list = (ListView) main.findViewById(R.id.topLinXXX).findViewById(android.R.id.list);
        Drive.rows(list, 1);
        assertEquals("Fire safety", ((TextView) list.getChildAt(0).findViewById(uk.co.ralletor.merlinlib.R.id.label)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(new File(App.currentDir, "Fire safety.pdf")), view.getData());
        assertTrue(new File(view.getData().getPath()).isFile());
    }

    @Test
    public void aDayBookEntryTakesACommentAndAPhoto() throws Exception {
        MainActivity main = Drive.loggedIn();
        Drive.click(main.findViewById(R.id.ibDayBook));
        ListView list = (ListView) main.findViewById(R.id.topLinXXX).findViewById(android.R.id.list);
        Drive.rows(list, 3);
        assertEquals("# 302 Slip or trip", ((TextView) list.getChildAt(0).findViewById(R.id.dob_label)).getText().toString());
        assertEquals(App.incidents[0].getCreateTime(), ((TextView) list.getChildAt(0).findViewById(R.id.dob_label2)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 302);
        Drive.press(Drive.alert("Customer slipped on a wet floor by the tills"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Drive.calls("createnote"));

        list.performItemClick(list.getChildAt(0), 0, 302);
        AlertDialog dialog = Drive.alert("Customer slipped on a wet floor by the tills");
        ((EditText) shadowOf(dialog).getView()).setText("Cleaner called");
        Drive.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Drive.until("the note", () -> Drive.count("notes") == 1);
        JSONObject note = Drive.state().getJSONArray("notes").getJSONObject(0);
        assertEquals(302, note.getInt("dob_id"));
        assertEquals("Cleaner called", note.getString("note"));

        // a device has a camera app, and a pictures folder to put its photo in
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        list.performItemClick(list.getChildAt(0), 0, 302);
        Drive.press(Drive.alert("Customer slipped on a wet floor by the tills"), AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        try (InputStream photo = getClass().getResourceAsStream("/theft.png")) {
            Files.copy(photo, picked.toPath());
        }
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Drive.until("the photo", () -> Drive.count("uploads") == 1);
        JSONObject upload = Drive.state().getJSONArray("uploads").getJSONObject(0);
        assertEquals(302, upload.getInt("dob_id"));
        assertTrue(upload.getInt("bytes") > 0);
    }

    /** The device's media store, as far as handing a photo's file on to the camera goes. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
