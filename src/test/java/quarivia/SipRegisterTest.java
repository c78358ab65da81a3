package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * Registration. Needs Kamailio as stubs/kamailio.sh starts it (its TLS certificate is
 * trusted through the store the script writes).
 */
public class SipRegisterTest {

    /**
     * The settings reach the phone as name=value lines after a leading CRLF, through the static
     * QuariVia.commandline. Because that field is static, phones must not be started from several
     * threads at once.
     */
    static QuariVia startPhone(String... args) {
        StringBuilder cmd = new StringBuilder("\r\n");
        for (String a : args) {
            cmd.append(a).append("\r\n");
        }
        QuariVia.commandline = cmd.toString();
        QuariVia phone = new QuariVia();
        phone.init();
        phone.start();
        return phone;
    }

    /**
     * This polls up to 100 times at 100 ms, so about 10 s, until the registration state matches.
     * It returns whether it did.
     */
    static boolean waitFor(QuariVia phone, boolean registered) {
        for (int i = 0; i < 100 && phone.API_IsRegistered() != registered; i++) {
            Common.sleepMillis(100);
        }
        return phone.API_IsRegistered() == registered;
    }

    @Test
    public void registersAndUnregistersOverUdpTcpAndTls() {
        // Kamailio's self-signed certificate, trusted through the store stubs/kamailio.sh writes.
        System.setProperty("javax.net.ssl.trustStore", "/tmp/quarivia-kamailio/trust.p12");
        // These properties are set before the phones start. The finally below clears them so later
        // tests see the JVM's default trust store.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            // Transports 0 to 2 run in turn on the same signalling port, 15070. Each phone is
            // destroyed before the next one takes that port.
            for (int transport = 0; transport <= 2; transport++) {
                QuariVia phone = startPhone("serveraddress=127.0.0.1", "username=1003", "password=test1234",
                        "transport=" + transport, "signalingport=15070", "wpapilistenport=0", "wpapiudplistenport=0");
                try {
                    assertTrue("registered over transport " + transport, waitFor(phone, true));
                    assertEquals("Registered.", phone.API_GetStatus(-1, 0));
                    // This waits at most 3000 ms for the unregistration.
                    assertTrue(phone.API_Unregister(3000));
                    assertEquals("Unregistered.", phone.API_GetStatus(-1, 0));
                } finally {
                    phone.destroy();
                }
            }
            // a trusted certificate that names another host (127.0.0.1, not localhost) is refused
            QuariVia phone = startPhone("serveraddress=localhost", "username=1003", "password=test1234", "transport=2",
                    "signalingport=15070", "wpapilistenport=0", "wpapiudplistenport=0");
            try {
                // Only about 3 s here, against 10 s above, because the registration is expected
                // never to come.
                for (int i = 0; i < 30 && !phone.API_IsRegistered(); i++) {
                    Common.sleepMillis(100);
                }
                assertFalse(phone.API_IsRegistered());
            } finally {
                phone.destroy();
            }
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void wrongPasswordGivesAReason() {
        QuariVia phone = startPhone("serveraddress=127.0.0.1", "username=1004", "password=wrong", "transport=0",
                "signalingport=15071", "wpapilistenport=0", "wpapiudplistenport=0");
        try {
            // This waits up to about 5 s until a reason is set, reading it with false. The
            // assertion below reads it with true.
            for (int i = 0; i < 50 && phone.API_GetRegFailReason(false).length() < 1; i++) {
                Common.sleepMillis(100);
            }
            assertFalse(phone.API_IsRegistered());
            assertEquals("Authentication failed (wrong username or password) (SIP/2.0 401 Unauthorized)",
                    phone.API_GetRegFailReason(true));
        } finally {
            phone.destroy();
        }
    }

    @Test
    public void digestResponseWithAndWithoutQop() {
        // RFC 2617 3.5's example; without qop the RFC 2069 form of the same values.
        String challenge = "WWW-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
        // The cnonce is 0a4f113b and the nonce count is 1, which is written as nc=00000001.
        String withQop = TlsOwner.digest(challenge, "/dir/index.html", "GET", "Mufasa", "Circle Of Life", "", "0a4f113b", 1);
        assertTrue(withQop, withQop.startsWith("Authorization: Digest username=\"Mufasa\""));
        assertEquals("6629fae49393a05397450978507c4ef1", TlsOwner.param(withQop, "response"));
        assertEquals("00000001", TlsOwner.param(withQop, "nc"));
        // A Proxy-Authenticate challenge is answered with a Proxy-Authorization line, and with no
        // qop offered the answer carries none.
        String noQop = TlsOwner.digest("Proxy-Authenticate: Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"",
                "/dir/index.html", "GET", "Mufasa", "Circle Of Life", "", "0a4f113b", 1);
        assertTrue(noQop, noQop.startsWith("Proxy-Authorization: ") && noQop.indexOf("qop") < 0);
        assertEquals("670fd8c2df070c60b045671b8b24ff02", TlsOwner.param(noQop, "response"));
    }

    @Test
    public void messageSplitOverTwoTcpReads() {
        TlsOwner engine = new TlsOwner(new Common());
        // The Call-ID, CSeq and expiry match the response below, so the engine takes that response
        // as its registration's answer.
        engine.regCallId = "split1";
        engine.regCseq = 2;
        engine.regExpires = 600;
        // The leading CRLFs come before the message. "l:" is the compact Content-Length, so the
        // 4-byte body belongs to this message.
        byte[] msg = ("\r\n\r\nSIP/2.0 200 OK\r\nVia: SIP/2.0/TCP 127.0.0.1:5;branch=z9hG4bK1\r\nCall-ID: split1\r\n"
                + "CSeq: 2 REGISTER\r\nContact: <sip:1@127.0.0.1:5;transport=tcp>;expires=600\r\nl: 4\r\n\r\nbody").getBytes(StandardCharsets.UTF_8);
        // A cut at 60 bytes falls inside the headers, so the first read holds no complete message.
        int half = 60;
        engine.onStreamData(msg, half);
        assertFalse("half a message is not handled", engine.isRegistered());
        engine.onStreamData(java.util.Arrays.copyOfRange(msg, half, msg.length), msg.length - half);
        assertTrue("the whole message is", engine.isRegistered());
        // Nothing stays buffered once the whole message is used.
        assertEquals(0, engine.tcpLen);
    }
}
