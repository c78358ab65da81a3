package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Calls between two phones through Kamailio (started as stubs/kamailio.sh does). */
public class SipCallTest {

    /**
     * Lets waitFor take a lambda.
     */
    interface Check {
        boolean ok();
    }

    /**
     * Checks once, then up to 100 more times 50 ms apart (about 5 s), and fails with what as the
     * message.
     */
    static void waitFor(String what, Check check) {
        boolean ok = check.ok();
        for (int i = 0; i < 100 && !ok; i++) {
            Common.sleepMillis(50);
            ok = check.ok();
        }
        assertTrue(what, ok);
    }

    @Test
    public void callIsSetUpHeldAndEndedBetweenTwoPhones() {
        // a uses transport 0 and b uses transport 1, so the call crosses transports. The RTP ports
        // lie 100 apart so the phones do not clash.
        final QuariVia a = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1001", "password=test1234", "transport=0",
                "signalingport=15080", "rtpport=20000", "wpapilistenport=0", "wpapiudplistenport=0");
        final QuariVia b = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1002", "password=test1234", "transport=1",
                "rtpport=20100", "wpapilistenport=0", "wpapiudplistenport=0");
        try {
            waitFor("both registered", () -> a.API_IsRegistered() && b.API_IsRegistered());
            assertTrue(a.API_Call(-1, "1002"));
            waitFor("the callee rings", () -> b.API_GetLineStatus(-1) == PopupCall.RINGING);
            assertEquals("1001", b.API_GetIncomingDisplay(-1));
            waitFor("the caller hears ringing", () -> a.API_GetLineStatus(-1) == PopupCall.RINGING);
            assertTrue(b.API_Accept(-1));
            waitFor("both speak", () -> a.API_IsSpeaking() && b.API_IsSpeaking());
            // Media must flow both ways, more than 5 packets each side, not only signaling.
            waitFor("RTP arrives both ways", () -> a.mainthread.findLine(-1).receivedPackets > 5 && b.mainthread.findLine(-1).receivedPackets > 5);
            assertTrue(a.API_Dtmf(-1, "5"));
            // Each poll consumes the events it returns, so the DTMF event must come in one poll.
            waitFor("the DTMF is reported", () -> b.common.pollNotifications(0).indexOf("DTMF,1,5") >= 0);
            assertTrue(a.API_Hold(-1, true));
            waitFor("the other side is held", () -> "Hold by peer".equals(b.API_GetLineStatusText(-1)));
            assertTrue(a.API_Hangup(-1, ""));
            waitFor("both ended", () -> !a.API_IsInCall() && !b.API_IsInCall());
            // The callee sees the caller's hangup as the reason.
            assertEquals("Hangup by peer", b.API_GetDiscReasonText("-1"));
            assertTrue(a.API_Call(-1, "1002"));
            waitFor("the callee rings again", () -> b.API_GetLineStatus(-1) == PopupCall.RINGING);
            assertTrue(b.API_Reject(-1));
            waitFor("a reject ends the caller's call", () -> !a.API_IsInCall());
            // API_Reject answers 486, while the window's reject button below gives 603.
            assertEquals("486 Busy Here", a.API_GetDiscReasonText("-1"));
            assertTrue(a.API_Call(-1, "1009"));
            waitFor("an unknown number ends with the server's answer", () -> !a.API_IsInCall());
            // 1009 is not registered, so the server's own 404 ends the call.
            assertEquals("404 Not Found", a.API_GetDiscReasonText("-1"));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    public void incomingCallIsForwardedOrRefusedBusyAsTheSettingsSay() {
        final QuariVia a = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1001", "password=test1234",
                "rtpport=20200", "wpapilistenport=0", "wpapiudplistenport=0");
        final QuariVia b = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1002", "password=test1234",
                "rtpport=20300", "callforwardalways=1003", "wpapilistenport=0", "wpapiudplistenport=0");
        final QuariVia c = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1003", "password=test1234",
                "rtpport=20400", "rejectonbusy=true", "wpapilistenport=0", "wpapiudplistenport=0");
        try {
            waitFor("all registered", () -> a.API_IsRegistered() && b.API_IsRegistered() && c.API_IsRegistered());
            assertTrue(a.API_Call(-1, "1002"));
            waitFor("the forwarded call rings at 1003", () -> c.API_GetLineStatus(-1) == PopupCall.RINGING);
            assertEquals("1002 sent it on without ringing", "Forwarded", b.API_GetDiscReasonText("-1"));
            assertTrue(c.API_Accept(-1));
            waitFor("1001 and 1003 speak", () -> a.API_IsSpeaking() && c.API_IsSpeaking());
            assertTrue(b.API_Call(-1, "1003"));
            waitFor("the busy phone refuses a second call", () -> !b.API_IsInCall());
            assertEquals("486 Busy Here", b.API_GetDiscReasonText("-1"));
            // The refused call leaves c's call running.
            assertTrue(c.API_IsSpeaking());
        } finally {
            a.destroy();
            b.destroy();
            c.destroy();
        }
    }

    @Test
    public void windowAnswersAndRejectsARingingCall() {
        final QuariVia a = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1003", "password=test1234",
                "rtpport=20500", "wpapilistenport=0", "wpapiudplistenport=0");
        final QuariVia b = SipRegisterTest.startPhone("serveraddress=127.0.0.1", "username=1004", "password=test1234",
                "rtpport=20600", "wpapilistenport=0", "wpapiudplistenport=0");
        try {
            waitFor("both registered", () -> a.API_IsRegistered() && b.API_IsRegistered());
            assertTrue(a.API_Call(-1, "1004"));
            waitFor("the callee rings", () -> b.API_GetLineStatus(-1) == PopupCall.RINGING);
            // the call button answers a ringing call instead of hanging it up
            b.buttonAction(b.button2);
            waitFor("both speak", () -> a.API_IsSpeaking() && b.API_IsSpeaking());
            assertTrue(a.API_Hangup(-1, ""));
            waitFor("both ended", () -> !a.API_IsInCall() && !b.API_IsInCall());
            assertTrue(a.API_Call(-1, "1004"));
            waitFor("the callee rings again", () -> b.API_GetLineStatus(-1) == PopupCall.RINGING);
            b.buttonAction(b.rejectButton);
            waitFor("the caller's call ends", () -> !a.API_IsInCall());
            assertEquals("603 Decline", a.API_GetDiscReasonText("-1"));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    @Test
    public void offerAndAnswerFollowTheCodecSettings() throws Exception {
        // With usepcmu=0 the offer lists only PCMA (8) and telephone-event (101).
        QuariVia phone = ParameterTest.startWith(Files.createTempDirectory("qvhome").toFile(), "\r\nusepcmu=0\r\n", null, null);
        PopupCall call = new PopupCall(new TlsOwner(phone.common), 1);
        assertTrue(call.sdp("sendrecv", call.codecs(), 101).indexOf("m=audio 0 RTP/AVP 8 101\r\n") >= 0);
        // An offer with no enabled codec gets an empty answer.
        assertEquals("a codec turned off is not accepted", "", call.answer("v=0\r\nm=audio 4000 RTP/AVP 0\r\n"));

        // the stored prefcodec goes first, and is taken from an offer that lists it second
        File home = Files.createTempDirectory("qvhome").toFile();
        new File(home, ".quarivia").mkdirs();
        // quarivia.cfg holds the stored settings: prefcodec=PCMA puts 8 ahead of 0.
        Files.write(new File(home, ".quarivia/quarivia.cfg").toPath(), "prefcodec=PCMA\r\n".getBytes("UTF-8"));
        phone = ParameterTest.startWith(home, "", null, null);
        call = new PopupCall(new TlsOwner(phone.common), 1);
        assertTrue(call.sdp("sendrecv", call.codecs(), 101).indexOf("m=audio 0 RTP/AVP 8 0 101\r\n") >= 0);
        // The stored preference wins over the offer's order: 8 is taken although 0 comes first.
        assertEquals(8, call.offeredCodec("v=0\r\nm=audio 4000 RTP/AVP 0 8 101\r\n"));
    }

    @Test
    public void sdpAnswerTakesTheOffersFirstG711AndMirrorsHold() {
        // A fresh Common with defaults, where both G.711 codecs are on.
        PopupCall call = new PopupCall(new TlsOwner(new Common()), 1);
        String offer = "v=0\r\nc=IN IP4 10.0.0.9\r\nm=audio 4000 RTP/AVP 18 8 0 96\r\na=rtpmap:96 telephone-event/8000\r\na=sendonly\r\n";
        String answer = call.answer(offer);
        // 18 is skipped, so 8 is the offer's first G.711. Payload 96 is kept for DTMF, and
        // sendonly is answered with recvonly.
        assertTrue(answer, answer.indexOf("m=audio 0 RTP/AVP 8 96\r\n") >= 0 && answer.indexOf("a=recvonly") >= 0);
        // An offer without G.711 gets an empty answer.
        assertEquals("", call.answer("v=0\r\nm=audio 4000 RTP/AVP 18\r\n"));
        call.setMedia(offer);
        // The host comes from the c= line and the port from the m= line.
        assertEquals("10.0.0.9:4000/8/96", call.rtpHost + ":" + call.rtpPort + "/" + call.payload + "/" + call.dtmfPayload);
    }

    @Test
    public void g711EncodesAndDecodes() {
        // Encoded silence: 0xFF in μ-law and 0xD5 in A-law.
        assertEquals((byte) 0xFF, PopupCall.linearToUlaw(0));
        assertEquals((byte) 0xD5, PopupCall.linearToAlaw(0));
        for (int pcm = -32000; pcm <= 32000; pcm += 1000) {
            // The companding error grows with amplitude. At 32000 the tolerance is 32000/16 + 16 =
            // 2016.
            int tolerance = Math.abs(pcm) / 16 + 16;
            assertEquals(pcm, PopupCall.ulawToLinear(PopupCall.linearToUlaw(pcm)), tolerance);
            assertEquals(pcm, PopupCall.alawToLinear(PopupCall.linearToAlaw(pcm)), tolerance);
        }
    }
}
