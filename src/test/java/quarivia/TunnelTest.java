package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/**
 * The tunnel transports through stubs/TunnelStandIn.java (started here as its own
 * process), relaying to Kamailio as stubs/kamailio.sh starts it. Transport 5 reaches the tunnel
 * through the stand-in's HTTP CONNECT with Basic proxy authentication.
 */
public class TunnelTest {

    @Test
    public void registersThroughTheTunnelOverTransports4And5() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "/tmp/quarivia-kamailio/trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TunnelStandIn.java", "18602",
                "127.0.0.1:5060", "udp", "puser:ppass").redirectErrorStream(true).start();
        try {
            String first = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            assertTrue("stand-in started: " + first, first != null && first.startsWith("tunnel stand-in on"));
            // The phone takes transport 5's HTTP proxy from the JVM's https.proxyHost/Port.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "18602");
            // Both transports point at the same tunnel address. Transport 5 also goes through the
            // proxy set just above.
            for (int transport = 4; transport <= 5; transport++) {
                QuariVia phone = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1004", "password=test1234",
                        "transport=" + transport, "tunnelserveraddress=127.0.0.1:18602", "proxyusername=puser",
                        "proxypassword=ppass", "wpapilistenport=0", "wpapiudplistenport=0");
                try {
                    assertTrue("registered over transport " + transport, SipRegisterTest.waitFor(phone, true));
                    // The phone's connection goes to the tunnel's port, not to Kamailio's 5060.
                    assertEquals("through the tunnel", 18602, phone.mainthread.port);
                    if (transport == 5) {
                        assertTrue("the proxy's 407 answered", phone.common.proxyAuthHeader.startsWith("Proxy-Authorization: Basic "));
                    }
                    assertTrue(phone.API_Unregister(3000));
                    assertEquals("Unregistered.", phone.API_GetStatus(-1, 0));
                } finally {
                    phone.destroy();
                }
            }
        } finally {
            // The proxy properties are cleared so other tests in this JVM make no proxy
            // connection.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            standIn.destroy();
        }
    }

    @Test
    public void packetSplitOverTwoReads() {
        TlsOwner engine = new TlsOwner(new Common());
        engine.regCallId = "split2";
        engine.regCseq = 2;
        engine.regExpires = 600;
        byte[] msg = ("SIP/2.0 200 OK\r\nVia: SIP/2.0/TLS 127.0.0.1:5;branch=z9hG4bK2\r\nCall-ID: split2\r\nCSeq: 2 REGISTER\r\n"
                + "Contact: <sip:1@127.0.0.1:5;transport=tls>;expires=600\r\nContent-Length: 0\r\n\r\nDa6A").getBytes(StandardCharsets.UTF_8);
        TlsConnectionThread tunnel = new TlsConnectionThread(engine);
        // the first part holds no separator yet: it waits for the rest
        tunnel.parseReceived(msg, 60);
        assertFalse(engine.isRegistered());
        tunnel.parseReceived(Arrays.copyOfRange(msg, 60, msg.length), msg.length - 60);
        assertTrue("the whole packet is handled", engine.isRegistered());
    }
}
