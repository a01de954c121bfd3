package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

/** Job 14, and the main menu's other menu item: log out, then the next user logs in. */
public class LogoutTest extends AppTest {

    @Test
    public void logoutForgetsTheUserAndTheNextOneLogsIn() throws Exception {
        MainActivity main = Drive.loggedIn();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Drive.follow(SettingsActivity.class);
        String firstToken = App.tokenCache;

        shadowOf(main).clickMenuItem(R.id.action_logout);
        Drive.press(Drive.alert("Logout"), AlertDialog.BUTTON_POSITIVE);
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
        assertNotEquals(firstToken, App.tokenCache);
    }
}
