package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Presence and BLF subscriptions between two phones through Kamailio, and the gates. */
public class SipPresenceTest {

    @Test
    public void subscriberHearsStatusAndCallStateChanges() {
        final QuariVia a = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1003", "password=test1234", "transport=1",
                "enablepresence=2", "enableblf=2", "wpapilistenport=0", "wpapiudplistenport=0");
        final QuariVia b = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1004", "password=test1234", "transport=0",
                "signalingport=15300", "enablepresence=2", "enableblf=2", "wpapilistenport=0", "wpapiudplistenport=0");
        try {
            SipCallTest.waitFor("both registered", () -> a.API_IsRegistered() && b.API_IsRegistered());
            // b sets its status before a subscribes, so the first NOTIFY can already carry Online.
            assertTrue(b.API_SetPresenceStatus("Online"));
            a.API_Poll();
            assertTrue(a.API_CheckPresence("1004"));
            SipCallTest.waitFor("the first NOTIFY", () -> a.API_Poll().indexOf("PRESENCE,-1,1004,open,Online") >= 0);
            assertTrue(b.API_SetPresenceStatus("Away"));
            SipCallTest.waitFor("the change is notified", () -> a.API_Poll().indexOf("PRESENCE,-1,1004,open,Away") >= 0);
            assertEquals("Away", a.API_GetContactPresenceStr("1004"));

            // BLF: b's call to a shows on a's dialog subscription to b as early, then idle again.
            assertTrue(a.API_CheckBLF("1004"));
            // The first dialog NOTIFY reports b as idle, before b has any call.
            SipCallTest.waitFor("b idle", () -> a.API_Poll().indexOf("BLF,-1,1004,idle") >= 0);
            assertTrue(b.API_Call(-1, "1003"));
            SipCallTest.waitFor("b ringing", () -> a.API_Poll().indexOf("BLF,-1,1004,early") >= 0);
            b.API_Hangup(-1, "");
            SipCallTest.waitFor("b idle again", () -> a.API_Poll().indexOf("BLF,-1,1004,idle") >= 0);
            assertTrue(a.API_Unsubscribe());
            // This puts b back to Online, the status the test began with. Nothing asserts it.
            b.API_SetPresenceStatus("Online");
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    public void gatesAnswerSo() {
        // Registration is off and presence and BLF are at 0, so both checks are refused without
        // any server.
        QuariVia p = SipRegisterTest.startPhone("register=false", "wpapilistenport=0", "wpapiudplistenport=0", "enablepresence=0", "enableblf=0");
        try {
            assertFalse(p.API_CheckPresence("1004"));
            assertFalse(p.API_CheckBLF("1004"));
            // Demo mode: voicemail is below its licence level.
            assertFalse(p.API_CheckVoicemail(-1));
            // The refusal leaves its reason on label5.
            assertEquals("Voicemail is not licensed", p.label5.getText());
        } finally {
            p.destroy();
        }
    }
}
