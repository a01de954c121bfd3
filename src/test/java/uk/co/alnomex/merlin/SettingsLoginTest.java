package uk.co.alnomex.merlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 2 and 3: settings are typed in, and leaving them logs in, downloads and opens the main menu. */
public class SettingsLoginTest extends AppTest {

    @Test
    public void typedSettingsLogInDownloadAndOpenTheMainMenu() throws Exception {
        SettingsActivity settings = Drive.launch(SettingsActivity.class);
        Drive.type(settings, "server", Drive.server.url());
        Drive.type(settings, "username", Drive.USER);
        Drive.type(settings, "password", Drive.PASSWORD);
        Drive.type(settings, "limit", "20");
        assertEquals("20", Drive.prefs().getString("limit", null));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        Drive.follow(LoginActivity.class);
        Drive.untilToast("logged in");
        Drive.follow(DownloadActivity.class);
        Drive.follow(MainActivity.class);
        Drive.until("the assets", () -> App.workflows.length == 2 && App.tasks.length == 3);

        assertEquals("Fire safety", App.sops[0].title);
        File pdf = new File(App.sops[0].file);
        assertEquals(new File(App.currentDir, "Fire safety.pdf"), pdf);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        assertEquals(3, App.types.size());
        assertEquals(3, App.branches.size());
        int[] newestFirst = new int[App.incidents.length];
        for (int i = 0; i < newestFirst.length; i++) {
            newestFirst[i] = App.incidents[i].id;
        }
        assertArrayEquals(new int[]{302, 301, 303}, newestFirst);
    }

    @Test
    public void aRefusedLogonShowsTheServersMessageAndReturnsToSettings() {
        Drive.prefs().edit().putString("username", Drive.USER).putString("password", "wrong").commit();
        LoginActivity login = Drive.launch(LoginActivity.class);
        Drive.untilToast("error loggin in Incorrect user name or password");
        Drive.follow(SettingsActivity.class);
        assertTrue(login.isFinishing());
    }
}
