package uk.co.alnomex.merlin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job's test runs the real App against a fresh stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void serve() throws Exception {
        // Runs before every test, so each one starts from a new server and reset app state.
        Drive.serve();
    }

    /** Lets the refreshes a test set off end before the next test, so that none reaches the next one's server. */
    @After
    public void stopServer() {
        // settle counts the calls the server has logged, so it must run while the server is still
        // up.
        Drive.settle();
        Drive.stop();
    }
}
