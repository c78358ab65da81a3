package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/**
 * A call recorded with voicerecording=1 is uploaded at its end through
 * HttpUploadThread to the HTTP stand-in (run as its own process); a blacklisted caller gets 603.
 */
public class RecordingTest {

    /**
     * Needs the SIP server with users 1003 and 1004 (password test1234) on 127.0.0.1.
     */
    @Test
    public void recordedCallIsUploadedAndBlacklistedCallerDeclined() throws Exception {
        File dir = Files.createTempDirectory("qvrec").toFile();
        // Port 18703, storing uploads under dir/http. The working directory is user.dir, so the
        // relative stubs path resolves.
        Process standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/HttpStandIn.java", "18703",
                new File(dir, "http").getPath()).directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        // its first line says it listens
        new java.io.BufferedReader(new java.io.InputStreamReader(standIn.getInputStream())).readLine();
        // Each phone has its own signaling and RTP ports, so the two can run in one JVM. DATE and
        // FILENAME in the upload URL are filled in per recording.
        final QuariVia a = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1003", "password=test1234", "signalingport=15206",
                "rtpport=15230", "wpapilistenport=0", "wpapiudplistenport=0", "userdirectory=" + dir + "/a", "voicerecording=1",
                "voicerecupload=1", "voicerechttp_addr=http://127.0.0.1:18703/rec/DATE/FILENAME");
        final QuariVia b = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1004", "password=test1234", "signalingport=15208",
                "rtpport=15236", "wpapilistenport=0", "wpapiudplistenport=0", "userdirectory=" + dir + "/b");
        try {
            SipCallTest.waitFor("both registered", () -> a.API_IsRegistered() && b.API_IsRegistered());
            assertTrue(b.API_AddToBlacklist("1003"));
            assertTrue(a.API_Call(-1, "1004"));
            SipCallTest.waitFor("the blacklisted caller is declined", () -> !a.API_IsInCall());
            assertEquals("603 Decline", a.API_GetDiscReasonText("-1"));
            // An empty list clears the blacklist, so the next call goes through.
            assertTrue(b.API_SetBlacklist(""));

            assertTrue(a.API_Call(-1, "1004"));
            SipCallTest.waitFor("the callee rings", () -> b.API_GetLineStatus(-1) == PopupCall.RINGING);
            assertTrue(b.API_Accept(-1));
            SipCallTest.waitFor("the caller speaks", () -> a.API_IsSpeaking());
            // The measured length spans the 2 s wait plus the hangup call.
            long start = Common.now();
            Common.sleepMillis(2000);
            assertTrue(a.API_Hangup(-1, ""));
            long length = Common.now() - start;
            // The first poll returns without waiting, then waits up to 5 s. The loop ends on an
            // empty poll, and the assert below then fails.
            String event = a.common.pollNotifications(0) + a.common.pollNotifications(5000);
            while (event.indexOf("VREC") < 0 && event.length() > 0) {
                event = a.common.pollNotifications(5000);
            }
            assertTrue(event, event.indexOf("VREC,-1,3,3,http://127.0.0.1:18703/rec/" + Common.dateStr() + "/") >= 0);
            // the URL's last part is the recording's name, the stand-in keeps the path
            String name = event.substring(event.indexOf("VREC")).split(",")[4].replaceAll(".*/", "");
            File uploaded = new File(dir, "http/rec/" + Common.dateStr() + "/" + name);
            // 8 kHz 16-bit mono after a 44-byte header: 16 bytes a millisecond
            assertEquals(length, (uploaded.length() - 44) / 16, 250);
            // The server keeps each upload's request headers in a .headers file beside it.
            // X-caller carries the caller's number.
            assertTrue(new String(Files.readAllBytes(new File(uploaded + ".headers").toPath())).indexOf("X-caller: 1003") >= 0);
            // mode 2 (keeprecfiles off): the local copy goes once uploaded (just after the event)
            SipCallTest.waitFor("the local copy deleted", () -> !new File(dir, "a/" + name).exists());
        } finally {
            a.destroy();
            b.destroy();
            standIn.destroy();
        }
    }
}
