/*
 * Tests refreshes of all data. Each stores working credentials in preferences, starts a refresh,
 * and waits until the workflow, task and incident counts reach what the test server serves. A
 * second requested refresh must log on again and reload the assets without starting more Volley
 * NetworkDispatcher threads. A refresh with a refused password must post a RefreshEvent with
 * sucessful false, heard by the Told subscriber through EventBus, and must fetch no assets list.
 * The last test fires the repeating alarm scheduled at startup and expects it to start the same
 * kind of refresh.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.android.volley.NetworkDispatcher;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.alnomex.merlin.dataobjs.workflows.RefreshEvent;

/** A refresh, asked for or set off by the alarm, logs on and loads everything. */
public class RefreshTest extends AppTest {

    @Test
    public void eachRequestedRefreshLogsOnAndReloadsEverything() throws Exception {
        Drive.prefs().edit().putString("username", Drive.USER).putString("password", Drive.PASSWORD).commit();
        App.requestUpdate();
        Drive.until("the refresh", () -> App.workflows.length == 2 && App.tasks.length == 3 && App.networkState == 1);
        assertEquals(1, App.sops.length);
        assertTrue(new File(App.currentDir, "Fire safety.pdf").isFile());
        assertEquals(3, App.incidents.length);
        assertEquals(3, App.branches.size());
        NotificationManager notes = (NotificationManager) Drive.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A successful refresh is expected to post no notifications.
        assertEquals(0, shadowOf(notes).size());

        // Live dispatcher threads are counted before the second refresh; an equal count afterwards
        // shows it reused the existing threads.
        long dispatchers = dispatchers();
        App.requestUpdate();
        Drive.until("the second refresh", () -> Drive.calls("geticons") == 2 && App.networkState == 1);
        // Each requested refresh logs on afresh, so both LOGIN and getassetslist reach 2.
        assertEquals(2, Drive.calls("LOGIN"));
        assertEquals(2, Drive.calls("getassetslist"));
        assertEquals(dispatchers, dispatchers());

        // a refresh whose logon is refused tells the lists, so that their spinners stop
        Told told = new Told();
        EventBus.getDefault().register(told);
        Drive.prefs().edit().putString("password", "wrong").commit();
        App.requestUpdate();
        // The wait ends only when an event with false arrives. The assets count then stays at 2,
        // so a refused logon stops the refresh before the asset download.
        Drive.until("the refused refresh", () -> told.successes.contains(false));
        EventBus.getDefault().unregister(told);
        assertEquals(3, Drive.calls("LOGIN"));
        assertEquals(2, Drive.calls("getassetslist"));
    }

    /** Hears the refresh events that the lists hear. */
    public static class Told {
        /**
         * The events received, in order. A CopyOnWriteArrayList lets the wait condition read the
         * list while the handler may be appending to it.
         */
        final List<Boolean> successes = new CopyOnWriteArrayList<>();

        public void onEventMainThread(RefreshEvent event) {
            successes.add(event.sucessful);
        }
    }

    /** The network threads the app's requests are sent on. */
    private static long dispatchers() {
        // Counts every live thread in the JVM that is a Volley NetworkDispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void theAlarmSetAtStartRefreshesThroughTheWakefulService() throws Exception {
        Drive.prefs().edit().putString("username", Drive.USER).putString("password", Drive.PASSWORD).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Drive.app().getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is the one set at startup. Its interval must be refreshSeconds
        // converted to milliseconds.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(App.refreshSeconds * 1000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        Drive.until("the refresh", () -> App.workflows.length == 2 && App.tasks.length == 3 && App.incidents.length == 3);
        // The alarm-driven refresh logs on exactly once.
        assertEquals(1, Drive.calls("LOGIN"));
    }
}
