package quarivia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chat between two phones and a raw SIP request, through Kamailio. */
public class SipChatTest {

    @Test
    public void chatGoesBothWaysAndRawOptionsIsAnswered() {
        // a and b run in this one process, so b takes its own signalling port, 15085, to stay
        // apart from a.
        final QuariVia a = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1003", "password=test1234", "transport=1",
                "wpapilistenport=0", "wpapiudplistenport=0");
        final QuariVia b = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1004", "password=test1234", "transport=0",
                "signalingport=15085", "wpapilistenport=0", "wpapiudplistenport=0");
        try {
            SipCallTest.waitFor("both registered", () -> a.API_IsRegistered() && b.API_IsRegistered());
            // These polls drain what registration queued, so the waits below look only at
            // notifications that come after.
            a.API_Poll();
            b.API_Poll();
            assertTrue(a.API_SendChat(-1, "1004", "", "hello, b"));
            SipCallTest.waitFor("b gets the chat", () -> b.API_Poll().indexOf("CHAT,-1,1003,hello, b") >= 0);
            assertTrue(b.API_SendChat(-1, "1003", "", "hi a"));
            SipCallTest.waitFor("a gets the answer", () -> a.API_Poll().indexOf("CHAT,-1,1004,hi a") >= 0);
            assertTrue(a.API_SendSIP("OPTIONS sip:127.0.0.1 SIP/2.0\r\n"));
            // The answer to the raw request is read back by its method name, not through the poll.
            SipCallTest.waitFor("the server answers the raw request", () -> a.API_GetLastRecSIPMessage("options").startsWith("SIP/2.0 200"));
        } finally {
            a.destroy();
            b.destroy();
        }
    }
}
