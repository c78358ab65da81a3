package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

/** The internet check InetCheckThread runs, and its network change rule. */
public class InetCheckTest {

    @Test
    public void serverReachableOrNot() throws Exception {
        Common c = new Common();
        // Loopback port 18094 listens only inside this block. Once it closes, the second check
        // finds nothing there.
        try (ServerSocket up = new ServerSocket(18094, 4, InetAddress.getByName("127.0.0.1"))) {
            c.setParameter("inetcheckaddr", "sip:127.0.0.1:18094", false, 1);
            // 2 means reachable and 1 means down, as both checks show.
            assertEquals(2, c.checkInternet(false, false));
            assertTrue(c.lastCheckValid());
        }
        // nothing listens on TCP or UDP there: down, sent as an event
        assertEquals(1, c.checkInternet(false, false));
        // Both results wait as events. A poll with 0 does not wait, and whitespace is collapsed
        // because the separators are not compared.
        assertEquals("NETSTATUS,-1,UP NETSTATUS,-1,DOWN", c.pollNotifications(0).trim().replaceAll("\\s+", " "));
    }

    @Test
    public void networkChangeSeenOnce() throws Exception {
        Common c = new Common();
        // The first check sets the network baseline that later calls compare against.
        c.checkInternet(false, false);
        assertFalse(c.checkNetworkChanged(true));
        assertFalse(c.checkNetworkChanged(false));
        // as if an address had come or gone since the baseline
        c.networkBaseline = "lo/10.9.9.9 ";
        assertTrue(c.checkNetworkChanged(false));
        assertFalse("the change is the new baseline", c.checkNetworkChanged(false));
        assertFalse("a change invalidates the last check", c.lastCheckValid());
    }
}
