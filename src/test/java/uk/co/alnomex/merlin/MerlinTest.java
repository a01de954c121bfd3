/*
 * Calls the client library directly against the test server. The first test covers a logon with a
 * wrong and then a right password, and requests sent with a real or an unknown token. The second
 * downloads into the update directory, then swaps that directory in for the current one.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import uk.co.ralletor.merlinlib.LoginError;
import uk.co.ralletor.merlinlib.Merlin;

/** The client library's logon, downloads and directory swap. */
public class MerlinTest extends AppTest {

    @Test
    public void logonTokensAreRefusedOrUsable() throws Exception {
        Merlin merlin = new Merlin(Drive.app());
        String url = Drive.server.url() + "/api/request";
        try {
            merlin.doMerlinLogin(Drive.USER, "wrong", url);
            fail("logged in with a wrong password");
        } catch (LoginError e) {
            assertEquals(401, e.status);
            assertEquals("Incorrect user name or password", e.m);
        }
        String token = merlin.doMerlinLogin(Drive.USER, Drive.PASSWORD, url);
        // The token goes into the URL path as /token/<token>. An unknown token still gets a parsed
        // reply, with 401 in its status field.
        assertEquals(200, merlin.send("{req:\"geticons\", geticons:{}}", url + "/token/" + token).getInt("status"));
        assertEquals(401, merlin.send("{req:\"geticons\", geticons:{}}", url + "/token/nobody").getInt("status"));
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndAnUpdateReplacesTheCurrentDir() throws Exception {
        Merlin merlin = new Merlin(Drive.app());
        File update = new File(merlin.getUpdateDir(), "Fire safety.pdf");
        // A download of a document the server lacks must throw IOException and leave no partial
        // file behind.
        try {
            merlin.download(update.getPath(), Drive.server.url() + "/docs/missing.pdf");
            fail("downloaded a missing file");
        } catch (IOException e) {
            assertFalse(update.exists());
        }
        // A file placed in the current directory beforehand shows that the swap replaces the old
        // contents rather than merging with them.
        File old = new File(merlin.getCurrentDir(), "old.pdf");
        // The current directory may not exist yet, so it is created before the file.
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        merlin.download(update.getPath(), Drive.server.url() + "/docs/fire-safety.pdf");
        // After the swap, the update directory must be gone and its PDF must sit in the current
        // directory, checked by its "%PDF" header.
        merlin.swapDirectory(merlin.getCurrentDir(), merlin.getUpdateDir());
        assertFalse(old.exists());
        assertFalse(new File(merlin.getUpdateDir()).exists());
        assertTrue(new String(Files.readAllBytes(new File(merlin.getCurrentDir(), "Fire safety.pdf").toPath())).startsWith("%PDF"));
    }
}
