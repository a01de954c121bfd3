/*
 * Exercises logout from the options menu. After the "Logout" alert is confirmed, the stored
 * username and password and the cached token are expected to be gone, and the settings screen is
 * expected to follow. The first test also expects the task and incident arrays to be emptied, then
 * types new credentials and expects the next login to produce a different token. The second test
 * logs out from three other screens in turn.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;

/** The main menu's other menu item, and logging out from any screen, after which the next user logs in. */
public class LogoutTest extends AppTest {

    @Test
    public void logoutForgetsTheUserAndTheNextOneLogsIn() throws Exception {
        MainActivity main = Drive.loggedIn();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Drive.follow(SettingsActivity.class);
        // The token from the first login is kept so that the later login can be compared against
        // it.
        String firstToken = App.tokenCache;

        shadowOf(main).clickMenuItem(R.id.action_logout);
        Drive.press(Drive.alert("Logout"), AlertDialog.BUTTON_POSITIVE);
        // Both credentials must be removed, not just blanked, so the checks use contains rather
        // than the stored values.
        assertFalse(Drive.prefs().contains("username"));
        assertFalse(Drive.prefs().contains("password"));
        assertNull(App.tokenCache);
        assertEquals(0, App.tasks.length);
        assertEquals(0, App.incidents.length);

        SettingsActivity settings = Drive.follow(SettingsActivity.class);
        Drive.type(settings, "username", "sam.lee@example.com");
        Drive.type(settings, "password", "Harbour-8");
        settings.onBackPressed();
        Drive.follow(LoginActivity.class);
        Drive.untilToast("logged in");
        Drive.follow(DownloadActivity.class);
        // A token different from the first one shows that a fresh logon happened for the new user.
        assertNotEquals(firstToken, App.tokenCache);
    }

    @Test
    public void theListsAndReportPagesLogOutToo() throws Exception {
        Drive.loggedIn();
        Class<?>[] screens = {ViewWorkFlow_IncidentTypes_ListActivity.class, ViewWorkFlow_Incidents_ListActivity.class, ViewWorkFlowIncidentDetails.class};
        for (Class<?> screen : screens) {
            // Each pass's logout removed the credentials, so they are written back before the next
            // screen is launched.
            Drive.prefs().edit().putString("username", Drive.USER).putString("password", Drive.PASSWORD).commit();
            Activity activity = Drive.launch(screen.asSubclass(Activity.class));
            shadowOf(activity).clickMenuItem(R.id.action_logout);
            Drive.press(Drive.alert("Logout"), AlertDialog.BUTTON_POSITIVE);
            assertFalse(Drive.prefs().contains("username"));
            assertNull(App.tokenCache);
            // Every screen's logout is expected to end on the settings screen, just as it does
            // from the main menu.
            Drive.follow(SettingsActivity.class);
        }
    }
}
