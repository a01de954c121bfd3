/*
 * Drives settings and login end to end. The first test types the server, user, password and limit,
 * then leaves settings and follows the login, download and main-menu screens. It then checks the
 * downloaded SOP, the types, the branches and the order of the incidents. The second test expects
 * that a refused password, and a server replying with an HTML page instead of JSON, each show an
 * error toast and return to settings.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

/** Settings are typed in, and leaving them logs in, downloads and opens the main menu. */
public class SettingsLoginTest extends AppTest {

    @Test
    public void typedSettingsLogInDownloadAndOpenTheMainMenu() throws Exception {
        SettingsActivity settings = Drive.launch(SettingsActivity.class);
        Drive.type(settings, "server", Drive.server.url());
        Drive.type(settings, "username", Drive.USER);
        Drive.type(settings, "password", Drive.PASSWORD);
        Drive.type(settings, "limit", "20");
        // Typed settings are stored as strings, so the limit reads back as "20".
        assertEquals("20", Drive.prefs().getString("limit", null));
        settings.onBackPressed();
        // Pressing back must finish the settings screen, which leads to the login screen followed
        // next.
        assertTrue(settings.isFinishing());

        Drive.follow(LoginActivity.class);
        Drive.untilToast("logged in");
        DownloadActivity download = Drive.follow(DownloadActivity.class);
        // the user steps away from the download screen and comes back to it
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(download);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(download);
        Drive.follow(MainActivity.class);
        Drive.until("the assets", () -> App.workflows.length == 2 && App.tasks.length == 3);
        Drive.settle();
        assertNull(shadowOf(Drive.app()).getNextStartedActivity());

        assertEquals("Fire safety", App.sops[0].title);
        // The SOP file is stored in the current directory, named after its title with ".pdf"
        // added, and must really hold a PDF.
        File pdf = new File(App.sops[0].file);
        assertEquals(new File(App.currentDir, "Fire safety.pdf"), pdf);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        assertEquals(3, App.types.size());
        assertEquals(3, App.branches.size());
        // The ids are copied in the order App.incidents holds them, which must be 302, 301, 303.
        int[] newestFirst = new int[App.incidents.length];
        for (int i = 0; i < newestFirst.length; i++) {
            newestFirst[i] = App.incidents[i].id;
        }
        assertArrayEquals(new int[]{302, 301, 303}, newestFirst);
    }

    @Test
    public void aRefusedLogonShowsTheServersMessageAndReturnsToSettings() throws Exception {
        // A wrong password must end with the server's own message in the toast and the login
        // screen finishing.
        Drive.prefs().edit().putString("username", Drive.USER).putString("password", "wrong").commit();
        LoginActivity login = Drive.launch(LoginActivity.class);
        Drive.untilToast("error loggin in Incorrect user name or password");
        Drive.follow(SettingsActivity.class);
        assertTrue(login.isFinishing());

        // a server address that answers with a web page, not the JSON server's reply
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        try {
            // The server setting points at that page, and the correct password is restored so that
            // only the reply format can make the logon fail.
            Drive.prefs().edit().putString("server", "http://127.0.0.1:" + page.getAddress().getPort()).putString("password", Drive.PASSWORD).commit();
            login = Drive.launch(LoginActivity.class);
            Drive.untilToast("unknown error loggin in");
            Drive.follow(SettingsActivity.class);
            assertTrue(login.isFinishing());
        } finally {
            // Stopped in finally, so the page server is closed even when an assertion fails.
            page.stop(0);
        }
    }
}
