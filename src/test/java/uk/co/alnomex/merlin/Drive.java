package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.Incident;
import uk.co.alnomex.merlin.dataobjs.workflows.Task;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;
import uk.co.ralletor.merlinlib.SOP;

/**
 * Runs the app as a device would under Robolectric: started activities and services are brought
 * up, the main looper is run, and dialogs and lists are tapped as a user taps them.
 */
final class Drive {

    static final String USER = "jane.doe@example.com";
    static final String PASSWORD = "Lantern-7";

    static StandInServer server;

    private Drive() {
    }

    /** A new stand-in server, the app's static state as at a first start, and its server setting pointing at the server. */
    static StandInServer serve() throws Exception {
        // Any server left by a failed test is stopped first.
        stop();
        server = new StandInServer(0);
        // Static fields keep their values from one test to the next, so each one is set back here
        // to its value at a first start.
        App.sops = new SOP[0];
        App.tasks = new Task[0];
        App.incidents = new Incident[0];
        App.workflows = new WorkFlow_Incident_Type[0];
        App.types.clear();
        App.branches.clear();
        App.tokenCache = null;
        App.networkState = 1;
        Tools.callMoveOnInMe = null;
        Tools.incidentDatas = null;
        Tools.dateJustPicked = null;
        Tools.questionToSetDateOn_DOB = null;
        MainActivity.NET_HACKED_OFF_TO_TEST_CACHE = false;
        MainActivity.currentlyProcessingNetworkQueue = false;
        ViewWorkFlowIncidentDetails.networkPageIndex = 1;
        ViewWorkFlowIncidentDetails.lastBranchWeWentTo = "";
        ViewWorkFlowIncidentDetails.justWentBack = false;
        ViewWorkFlowIncidentDetails.hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = false;
        // commit() writes at once, so the setting is in place before the app reads it.
        prefs().edit().putString("server", server.url()).commit();
        return server;
    }

    static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static JSONObject state() throws JSONException {
        return server.state();
    }

    /** How many entries the server holds under key, or, for "calls", how many requests it was sent. */
    static int count(String key) {
        try {
            // Fails the test if the server's state has no array under key.
            return state().getJSONArray(key).length();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** How many times the server was sent the call req. */
    static int calls(String req) {
        try {
            JSONArray calls = state().getJSONArray("calls");
            int n = 0;
            for (int i = 0; i < calls.length(); i++) {
                if (calls.getString(i).equals(req)) {
                    n++;
                }
            }
            return n;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A user who has been through settings and login: the main menu with the data loaded. */
    static MainActivity loggedIn() throws Exception {
        prefs().edit().putString("username", USER).putString("password", PASSWORD).commit();
        // Leaving settings is what starts the login.
        launch(SettingsActivity.class).onBackPressed();
        follow(LoginActivity.class);
        // Login has finished only once both workflows and tasks are loaded.
        until("the login", () -> App.workflows.length > 0 && App.tasks.length > 0);
        follow(DownloadActivity.class);
        MainActivity main = follow(MainActivity.class);
        // Waits out the refreshes the main menu starts, so a test's call counts begin from quiet.
        settle();
        return main;
    }

    /** Waits until the refreshes the app set off have ended: no call reaches the server for half a second. */
    static void settle() {
        // last holds the call count seen most recently and when it last changed. The -1 makes the
        // first check record the count. For example, calls staying at 7 from 1000 ms on ends the
        // wait at 1500 ms.
        long[] last = {-1, 0};
        until("the refreshes to end", () -> {
            long now = System.currentTimeMillis();
            int calls = count("calls");
            if (calls != last[0]) {
                last[0] = calls;
                last[1] = now;
            }
            return now - last[1] >= 500;
        });
    }

    static <T extends Activity> T launch(Class<T> type) {
        // The window is given focus, as a device gives it once the screen is shown.
        T activity = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Brings up the next activity the app started, which must be of the given class. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextActivity();
        // Fails if the app started another activity, so a test can't skip a screen unnoticed.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Waits for the app to start an activity, and takes it off the list of those started. */
    static Intent nextActivity() {
        // peek leaves the intent in place until it is there; get then removes it.
        until("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Types a value into one of the settings screen's preferences: tap its row, fill the dialog, press OK. */
    static void type(SettingsActivity settings, String key, String value) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // Row i is taken to be preference i, so the screen must list its preferences one
                // to a row.
                list.performItemClick(null, i, i);
                EditTextPreference preference = (EditTextPreference) screen.getPreference(i);
                AlertDialog dialog = alert(preference.getTitle().toString());
                preference.getEditText().setText(value);
                press(dialog, AlertDialog.BUTTON_POSITIVE);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Lets a little time pass on the main looper, running what falls due, and starts any services the app asked for. */
    static void idle() {
        // Each call lets 10 ms of looper time pass. Robolectric only records started services, so
        // they are created and started here, with flags 0 and start id 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent service;
        // Loops until none is left, so a service that starts another is brought up too.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given time pass on the main looper, as the app's timers see it. */
    static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /** Runs the main looper until the condition holds; the network and the services run on their own threads meanwhile. */
    static void until(String what, BooleanSupplier condition) {
        // Waits up to 20 seconds, checking every 10 ms or so.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                // Idles once more, so what the change set off also runs before the caller goes on.
                idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void untilToast(String text) {
        until("the toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    static AlertDialog alert(String title) {
        until("the dialog \"" + title + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only while it is showing, so an older dialog with
            // the same title doesn't end the wait.
            return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Pulls a list's refresh layout down with a finger, as far as a refresh needs. */
    static void pull(SwipeRefreshLayout swipe) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and moves to y 400 in one step, a 390 pixel drag down.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Waits until the list shows at least n rows. */
    static void rows(ListView list, int n) {
        until(n + " rows", () -> list.getChildCount() >= n);
    }

    static <T extends Dialog> T dialog(Class<T> type) {
        until("a " + type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** What a device has for taking photos: a camera app, a media store and a pictures folder. */
    static void camera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        // MediaStore calls go to MediaScanner below.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /** A photo (a small PNG) written where a camera or gallery would leave it. */
    static File photo(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream image = Drive.class.getResourceAsStream("/theft.png")) {
            Files.copy(image, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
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
            // Queries and writes find nothing: they answer null or 0.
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
