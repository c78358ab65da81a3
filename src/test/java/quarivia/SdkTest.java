package quarivia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/**
 * The in-process SDK as a program uses it. SipApi starts the phone without a window,
 * registers it to Kamailio (running as the README starts it), hands out its events and logs,
 * pauses and resumes it, and stops it.
 */
public class SdkTest {

    /**
     * Needs the SIP server with user 1003 (password test1234) on 127.0.0.1.
     */
    @Test
    public void sdkSessionRegistersPollsAndStops() throws Exception {
        File dir = Files.createTempDirectory("quarivia-sdk").toFile();
        // getInstance returns one shared instance, which is checked again after the pause.
        SipApi api = SipApi.getInstance();
        assertTrue(api.initialize());
        // No API ports; the settings go to a folder of the test's own.
        api.setParameters("serveraddress=127.0.0.1\r\nusername=1003\r\npassword=test1234\r\nloglevel=3\r\n"
                + "wpapilistenport=0\r\nwpapiudplistenport=0\r\nuserdirectory=" + dir.getPath());
        // The parameters must be set before the start, which reads them.
        assertTrue(api.initializeAndStart());
        // Log level 3 would open the log window of a windowed phone.
        assertFalse("no window", api.stack.isShowing() || api.stack.logframe != null && api.stack.logframe.isVisible());

        assertTrue(api.registerDefault());
        String events = "";
        // Waits up to 100 × 50 ms = 5 s. Each poll hands out only new events, so they are
        // collected.
        for (int i = 0; i < 100 && events.indexOf("STATUS,-1,Registered.") < 0; i++) {
            Thread.sleep(50);
            events += api.poll();
        }
        assertTrue(events, events.indexOf("STATUS,-1,Registered.") >= 0);
        String logs = api.getLogs();
        // One log line each, the registration among them.
        assertTrue(logs, logs.indexOf(" Registered.\n") > 0 && logs.indexOf("\n\n") < 0);

        // Pause and resume go through the singleton, as a host's lifecycle callbacks would.
        SipApi.getInstance().pauseAsync();
        // Pause is asynchronous, so 300 ms are allowed before it must be idle.
        Thread.sleep(300);
        assertTrue(api.isIdle());
        assertSame(api, SipApi.getInstance());
        SipApi.getInstance().resumeAsync();
        // Waits up to 60 × 50 ms = 3 s for resume to leave idle.
        for (int i = 0; i < 60 && api.isIdle(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!api.isIdle() && api.isRegistered());

        api.stopAsync();
        // Blocks until the stop has finished. Only then is the Unregistered event there to poll.
        api.waitFor();
        // waitFor returns once the stop has unregistered.
        assertTrue(api.poll().indexOf("STATUS,-1,Unregistered.") >= 0);
    }
}
