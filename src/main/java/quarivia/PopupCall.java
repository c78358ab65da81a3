package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * One call on one line: its dialog state, SDP and RTP socket. The engine (TlsOwner) creates one
 * for each outgoing and incoming INVITE and routes the dialog's messages to it. Audio goes through
 * Java Sound where it offers lines; where it offers none the call still sends G.711 every 20 ms
 * (silence) and decodes what it receives.
 */
public class PopupCall implements Runnable {
    // Call states, in the order a call passes them.
    static final int SETUP = 1, RINGING = 3, SPEAKING = 8, FINISHED = 15;
    /**
     * The index of a key here is its RFC 2833 event code: 0-9 are themselves, * is 10, # is 11,
     * A-D are 12-15.
     */
    static final String DTMF_KEYS = "0123456789*#ABCD";

    public int callState;
    public Common common;
    public TlsOwner engine;
    int line;
    boolean incoming, onHold, remoteHold, muted, ignored;
    String callId = "", localTag = "", remoteTag = "", statusText = "", peer = "", peerDisplay = "", discReason = "";
    String localUri = "", remoteUri = "", remoteTarget = "";
    String invite = "";            // the INVITE received, or the last one sent
    String lastReceived = "", lastSent = "";
    final ArrayList<String> routes = new ArrayList<String>();
    int cseq = 1, inviteCseq, authTries, sdpVersion = 1;
    final TlsOwner.Pending pending = new TlsOwner.Pending();   // the INVITE or 200 until answered
    long startTime, connectTime;

    // Media: the remote RTP address, the chosen codec (0 PCMU, 8 PCMA) and telephone-event type.
    DatagramSocket rtp;
    String rtpHost = "";
    int rtpPort, payload, dtmfPayload = -1;
    long sentPackets, receivedPackets;
    int lastDtmfTs = -1;
    String dtmfQueue = "";
    /**
     * 160 samples, one 20 ms frame at 8 kHz.
     */
    final short[] lastFrame = new short[160];
    short[] sentFrame;               // the last 20 ms sent (null: silence), for API_VAD
    Thread media;
    TargetDataLine mic;
    SourceDataLine speaker;
    float gainIn = 1, gainOut = 1;   // the volume settings, 50 = as is

    // Recording (voicerecording, API_VoiceRecord): 8 kHz 16-bit PCM WAV written a frame each
    // 20 ms tick, so its length follows the call. Both directions are mixed into one channel, or
    // with voicerecording=2 kept apart (sent left, received right).
    java.io.RandomAccessFile rec;
    String recPath = "";
    boolean recStereo;
    final short[] heard = new short[1600];   // received samples not yet recorded (200 ms at most)
    int heardCount;
    // A sound played to the peer (API_PlaySound toremotepeer): it replaces the microphone.
    short[] outSound;
    int outSoundPos;
    boolean outSoundLoop;

    PopupCall(TlsOwner engine, int line) {
        this.engine = engine;
        this.common = engine.common;
        this.line = line;
        localTag = TlsOwner.newId();
        startTime = Common.now();
    }

    // ---- Outgoing ----------------------------------------------------------------------------

    /** Starts the call: INVITE with a G.711 offer to the number (or SIP URI) at the server. */
    boolean dial(String number) {
        peer = number;
        String domain = common.GetHost(engine.domain, 0);
        callId = TlsOwner.newId() + "@" + engine.localIp;
        remoteUri = number.startsWith("sip:") ? number : "sip:" + number + "@" + domain;
        remoteTarget = remoteUri;
        localUri = "sip:" + engine.user + "@" + domain;
        if (!openRtp()) {
            finish("No free RTP port");
            return false;
        }
        setStatus(SETUP, "Calling " + number + "...");
        return sendInvite("");
    }

    boolean sendInvite(String auth) {
        // Responses are matched to this number; answers to other CSeqs are ignored.
        inviteCseq = cseq++;
        invite = request("INVITE", inviteCseq, "Contact: " + engine.contact() + "\r\n" + (auth.length() > 0 ? auth + "\r\n" : ""),
                sdp(onHold ? "sendonly" : "sendrecv", codecs(), 101));
        return pending.send(engine, invite);
    }

    void onResponse(String msg) {
        int code = TlsOwner.statusCode(msg);
        String cseqHeader = TlsOwner.header(msg, "CSeq");
        // Answers to BYE and INFO need nothing more.
        if (!cseqHeader.endsWith("INVITE") || Common.strToInt(cseqHeader.substring(0, cseqHeader.indexOf(' ')), 0) != inviteCseq) {
            return;
        }
        // Any answer to the current INVITE, provisional included, stops the resends.
        pending.msg = "";
        if (code < 200) {
            if (code == 180 || code == 183) {
                // A 183 after a 180, or a late 180, never moves the state back.
                if (callState < RINGING) {
                    setStatus(RINGING, "Ringing...");
                }
            }
            return;
        }
        if (code < 300) {
            // A 2xx while already SPEAKING answers a hold or resume re-INVITE. The dialog's tag,
            // target and route set come only from the first 2xx.
            boolean initial = callState != SPEAKING;
            if (initial) {
                remoteTag = TlsOwner.param(TlsOwner.header(msg, "To"), "tag");
                remoteTarget = TlsOwner.uri(TlsOwner.header(msg, "Contact"));
                routes.clear();
                routes.addAll(TlsOwner.headers(msg, "Record-Route"));
                // The caller uses the route set in reverse order (RFC 3261 12.1.2).
                Collections.reverse(routes);
            }
            // A 2xx is acknowledged with a new request inside the dialog, using the INVITE's CSeq
            // number. Refused INVITEs are acknowledged on the INVITE's branch instead (below).
            engine.send(request("ACK", inviteCseq, "", ""));
            setMedia(TlsOwner.body(msg));
            if (initial) {
                connected();
            }
            return;
        }
        // Every final answer to an INVITE is acknowledged on the INVITE's own branch.
        engine.send(sameBranch("ACK", TlsOwner.header(msg, "To")));
        // Only one retry with credentials; a second 401/407 is treated as a refusal. hold() resets
        // authTries so each re-INVITE gets its own retry.
        if ((code == 401 || code == 407) && authTries++ < 1) {
            String name = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
            sendInvite(TlsOwner.digest(name + ": " + TlsOwner.header(msg, name), remoteTarget, "INVITE", TlsOwner.pick(engine.authUser, engine.user),
                    engine.password, engine.ha1, TlsOwner.newId(), 1));
        } else if (callState != SPEAKING) {
            // A refused re-INVITE keeps the call; a refused call ends with the server's answer.
            String statusLine = msg.substring(0, msg.indexOf('\r') > 0 ? msg.indexOf('\r') : msg.length());
            // Drops "SIP/2.0 " (8 characters), e.g. leaving "486 Busy Here" as the reason.
            finish(statusLine.substring(8));
        }
    }

    // ---- Incoming ----------------------------------------------------------------------------

    void onRequest(String method, String msg) {
        // callState 0 means a fresh call object, so only a new dialog's first INVITE takes this
        // branch.
        if (method.equals("INVITE") && callState == 0) {
            incoming = true;
            invite = msg;
            callId = TlsOwner.header(msg, "Call-ID");
            String from = TlsOwner.header(msg, "From");
            remoteTag = TlsOwner.param(from, "tag");
            remoteUri = TlsOwner.uri(from);
            localUri = TlsOwner.uri(TlsOwner.header(msg, "To"));
            remoteTarget = TlsOwner.uri(TlsOwner.header(msg, "Contact"));
            // The callee keeps Record-Route in the order received; only the caller reverses it.
            routes.addAll(TlsOwner.headers(msg, "Record-Route"));
            peer = TlsOwner.uriUser(from);
            // The display name lies between the first and last quote; without quotes the URI's
            // user part stands in.
            peerDisplay = from.indexOf('"') >= 0 ? from.substring(from.indexOf('"') + 1, from.lastIndexOf('"')) : peer;
            engine.send(engine.reply(msg, 100, "Trying", "", ""));
            // Before it rings the settings may send the call on or refuse it busy, as the calls
            // already in progress on the phone decide.
            int others = engine.calls.size() - 1;
            // Forwarding is checked before busy, so callforwardalways wins over rejectonbusy.
            String target = forwardTarget(others);
            if (target.length() > 0) {
                forward(target);
                return;
            }
            if (refusedBusy(others)) {
                reject(486, "Busy Here", "");
                return;
            }
            // The socket must exist before answer(): sdp() puts its local port in the m= line, or
            // port 0 without one.
            if (!openRtp() || answer(TlsOwner.body(msg)).length() < 1) {
                engine.send(engine.reply(msg, 488, "Not Acceptable Here", "", ""));
                finish("No common codec");
                return;
            }
            // The 180 is not kept in pending, so it is never resent; a repeated INVITE before
            // accept gets nothing back.
            engine.send(engine.reply(msg, 180, "Ringing", "Contact: " + engine.contact() + "\r\n", ""));
            engine.newCall = true;
            // autoignore leaves every incoming call unanswered and silent, as API_Ignore does
            ignored = common.autoIgnore > 0;
            setStatus(RINGING, (ignored ? "Ignored call from " : "Incoming call from ") + peerDisplay);
            if (common.autoAccept) {
                accept();
            }
        } else if (method.equals("INVITE") && TlsOwner.header(msg, "To").indexOf("tag=") < 0) {
            // The first INVITE again (a UDP resend): our answer so far goes again.
            if (pending.msg.length() > 0) {
                engine.send(pending.msg);
            }
        } else if (method.equals("INVITE")) {
            // A re-INVITE: hold or resume by the other side.
            String offer = TlsOwner.body(msg);
            remoteHold = offer.indexOf("a=sendonly") >= 0 || offer.indexOf("a=inactive") >= 0;
            // The 200 stays in pending and is resent until the ACK clears it.
            pending.send(engine, engine.reply(msg, 200, "OK", "Contact: " + engine.contact() + "\r\n" + "Content-Type: application/sdp\r\n", answer(offer)));
            setMedia(offer);
            setStatus(SPEAKING, remoteHold ? "Hold by peer" : onHold ? "On hold" : "Speaking");
        } else if (method.equals("ACK")) {
            pending.msg = "";
        } else if (method.equals("BYE")) {
            engine.send(engine.reply(msg, 200, "OK", "", ""));
            finish("Hangup by peer");
        } else if (method.equals("CANCEL")) {
            engine.send(engine.reply(msg, 200, "OK", "", ""));
            // CANCEL gets its own 200, then the INVITE it cancels is closed with 487.
            engine.send(engine.reply(invite, 487, "Request Terminated", "", ""));
            finish("Cancelled by caller");
        } else if (method.equals("INFO")) {
            engine.send(engine.reply(msg, 200, "OK", "", ""));
            // Turns the body's lines into ";"-separated parameters so "Signal=5\r\nDuration=160"
            // reads like a header's parameters.
            String signal = TlsOwner.param(" " + TlsOwner.body(msg).replace("\r\n", ";"), "Signal");
            if (signal.length() > 0) {
                dtmfReceived(signal.charAt(0));
            }
        } else {
            engine.send(engine.reply(msg, 501, "Not Implemented", "", ""));
        }
    }

    boolean accept() {
        if (!incoming || callState != RINGING) {
            return false;
        }
        String offer = TlsOwner.body(invite);
        // The answer goes to the offer in the INVITE that is ringing; the 200 is resent until the
        // ACK.
        pending.send(engine, engine.reply(invite, 200, "OK", "Contact: " + engine.contact() + "\r\nContent-Type: application/sdp\r\n", answer(offer)));
        setMedia(offer);
        connected();
        return true;
    }

    /**
     * Where the settings send a new incoming call: callforwardalways, or callforwardonbusy while
     * other calls are in progress on the phone; "" lets it ring.
     */
    String forwardTarget(int others) {
        if (common.callForwardAlways.length() > 0) {
            return common.callForwardAlways;
        }
        if (others > 0) {
            return common.callForwardOnBusy;
        }
        return "";
    }

    /** A new incoming call is refused busy: rejectonbusy while others are in progress, or maxsimcalls reached. */
    boolean refusedBusy(int others) {
        // && binds tighter than ||. With maxsimcalls 2 and two calls in progress, the new one is
        // refused even with rejectonbusy off.
        return others > 0 && common.rejectOnBusy || common.maxSimCalls > 0 && others >= common.maxSimCalls;
    }

    /** Leaves a ringing incoming call unanswered and silent; it stays until the caller gives up. */
    boolean ignore() {
        if (!incoming || callState != RINGING) {
            return false;
        }
        ignored = true;
        setStatus(RINGING, "Ignored call from " + peerDisplay);
        return true;
    }

    /** Sends an incoming call on to target (a number at our server or a SIP URI) with a 302. */
    boolean forward(String target) {
        String uri = target.startsWith("sip:") ? target : "sip:" + target + "@" + common.GetHost(engine.domain, 0);
        return reject(302, "Moved Temporarily", "Contact: <" + uri + ">\r\n");
    }

    /**
     * Refuses an incoming call, ringing or not yet (the settings' forward and busy), with
     * code/reason (486 busy, 603 decline, 302 forward).
     */
    boolean reject(int code, String reason, String extra) {
        // callState 0 is allowed so the settings can forward or refuse a call before it rings;
        // once SPEAKING a call can no longer be rejected.
        if (!incoming || callState > RINGING) {
            return false;
        }
        engine.send(engine.reply(invite, code, reason, extra, ""));
        finish(code == 302 ? "Forwarded" : "Rejected: " + reason);
        return true;
    }

    // ---- Both directions ---------------------------------------------------------------------

    boolean hangup(String reason) {
        if (callState == SPEAKING) {
            engine.send(request("BYE", cseq++, "", ""));
        } else if (incoming && callState == RINGING) {
            return reject(486, "Busy Here", "");
        } else if (!incoming && callState > 0 && callState < FINISHED) {
            // No dialog exists yet, so the To header goes without a tag.
            engine.send(sameBranch("CANCEL", "<" + remoteUri + ">"));
        } else {
            return false;
        }
        finish(reason.length() > 0 ? reason : "Hangup");
        return true;
    }

    /** Hold (sendonly) or resume (sendrecv) through a re-INVITE. */
    boolean hold(boolean on) {
        if (callState != SPEAKING || onHold == on) {
            return false;
        }
        onHold = on;
        // Each new offer carries a higher o= version than the last one.
        sdpVersion++;
        authTries = 0;
        setStatus(SPEAKING, on ? "On hold" : "Speaking");
        return sendInvite("");
    }

    /** DTMF: RFC 2833 events when the other side takes them, else SIP INFO. */
    boolean dtmf(String digits) {
        if (callState != SPEAKING) {
            return false;
        }
        for (char d : digits.toUpperCase().toCharArray()) {
            if (DTMF_KEYS.indexOf(d) < 0) {
                continue;
            }
            // dtmfmode 1 always uses INFO. RFC 2833 digits are queued for the media thread, which
            // sends one event after another.
            if (dtmfPayload >= 0 && common.dtmfMode != 1) {
                synchronized (this) {
                    dtmfQueue += d;
                }
            } else {
                engine.send(request("INFO", cseq++, "Content-Type: application/dtmf-relay\r\n", "Signal=" + d + "\r\nDuration=160\r\n"));
            }
        }
        return true;
    }

    boolean info(String text) {
        return callState == SPEAKING && engine.send(request("INFO", cseq++, "Content-Type: text/plain\r\n", text));
    }

    void connected() {
        connectTime = Common.now();
        if (common.voiceRecording > 0) {
            startRecording("");
        }
        setStatus(SPEAKING, "Speaking");
        // Only one media thread per call, even if connected() runs again.
        if (media == null) {
            media = new Thread(this, "RTP" + line);
            media.start();
        }
    }

    void finish(String reason) {
        // finish() may be reached from several paths; only the first one counts.
        if (callState == FINISHED) {
            return;
        }
        discReason = reason;
        pending.msg = "";
        setStatus(FINISHED, "Call finished: " + reason);
        // After removal this call no longer counts toward the ring decision below.
        engine.calls.remove(this);
        common.activeCallCount = engine.calls.size();
        engine.lastCall = this;
        if (rtp != null) {
            rtp.close();
        }
        stopRecording();
    }

    void setStatus(int state, String text) {
        callState = state;
        statusText = text;
        common.log(3, "EVENT,call " + Common.IntToStr(line) + " " + text);
        if (engine.phone != null) {
            engine.phone.SetStatusText(text);
            // The phone rings while an incoming call is in the ringing state and not ignored;
            // playring=0 keeps it silent.
            boolean ring = false;
            // Ringing is decided over all calls and only toggled when it differs from the phone's
            // current state.
            for (PopupCall c : engine.calls) {
                ring |= c.incoming && c.callState == RINGING && !c.ignored;
            }
            if (incoming && common.playRing > 0 && ring != engine.phone.ringing) {
                if (ring) {
                    engine.phone.API_StartRing(line);
                } else {
                    engine.phone.API_StopRing(line);
                }
            }
        }
        common.SendNotification(statusEvent());
    }

    String statusEvent() {
        return "STATUS," + Common.IntToStr(line) + "," + common.escapeComma(statusText) + "," + common.escapeComma(peer);
    }

    /** UDP resends of the pending INVITE or 200; a call not yet up ends when it times out. */
    void tick(long now) {
        // A call already up survives a timed-out re-INVITE or 200.
        if (pending.expired(engine, now) && callState != SPEAKING) {
            finish("Request timeout");
        }
        // callforwardonnoanswer: a call still ringing after callforwardonnoanswertimeout seconds
        if (incoming && callState == RINGING && !ignored && common.callForwardOnNoAnswer.length() > 0
                && now - startTime >= common.callForwardOnNoAnswerTimeout * 1000L) {
            forward(common.callForwardOnNoAnswer);
        }
    }

    /** A request inside the dialog (or the INVITE that starts it). */
    String request(String method, int number, String extra, String body) {
        StringBuilder r = new StringBuilder(method + " " + remoteTarget + " SIP/2.0\r\n" + engine.via() + "Max-Forwards: 70\r\n");
        for (String route : routes) {
            r.append("Route: ").append(route).append("\r\n");
        }
        r.append("From: ").append(engine.nameAddr(localUri)).append(";tag=").append(localTag).append("\r\n");
        r.append("To: <").append(remoteUri).append(">").append(remoteTag.length() > 0 ? ";tag=" + remoteTag : "").append("\r\n");
        r.append("Call-ID: ").append(callId).append("\r\nCSeq: ").append(number).append(" ").append(method).append("\r\n");
        r.append("User-Agent: ").append(engine.userAgent()).append("\r\n").append(extra);
        // extra may name its own Content-Type; otherwise a body is taken as SDP.
        if (body.length() > 0 && extra.indexOf("Content-Type") < 0) {
            r.append("Content-Type: application/sdp\r\n");
        }
        // Content-Length counts UTF-8 bytes, not characters.
        return r.append("Content-Length: ").append(body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body).toString();
    }

    /** CANCEL, or the ACK of a refused INVITE: the INVITE's branch, URI and routes. */
    String sameBranch(String method, String to) {
        // Keeps the INVITE's request URI and version and swaps the method, e.g. "INVITE sip:x
        // SIP/2.0" becomes "CANCEL sip:x SIP/2.0". Via is copied so the branch matches.
        String start = invite.substring(0, invite.indexOf("\r\n"));
        StringBuilder r = new StringBuilder(method + start.substring(start.indexOf(' ')) + "\r\nVia: " + TlsOwner.header(invite, "Via") + "\r\nMax-Forwards: 70\r\n");
        for (String route : TlsOwner.headers(invite, "Route")) {
            r.append("Route: ").append(route).append("\r\n");
        }
        return r.append("From: ").append(TlsOwner.header(invite, "From")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(callId)
                .append("\r\nCSeq: ").append(inviteCseq).append(" ").append(method).append("\r\nContent-Length: 0\r\n\r\n").toString();
    }

    // ---- SDP ---------------------------------------------------------------------------------

    String sdp(String direction, int[] payloads, int dtmfType) {
        String ip = engine.localIp;
        int port = rtp == null ? 0 : rtp.getLocalPort();
        StringBuilder m = new StringBuilder("m=audio " + Common.IntToStr(port) + " RTP/AVP");
        StringBuilder a = new StringBuilder();
        for (int pt : payloads) {
            m.append(" ").append(pt);
            a.append("a=rtpmap:").append(pt).append(pt == 0 ? " PCMU/8000\r\n" : " PCMA/8000\r\n");
        }
        if (dtmfType >= 0) {
            m.append(" ").append(dtmfType);
            a.append("a=rtpmap:").append(dtmfType).append(" telephone-event/8000\r\na=fmtp:").append(dtmfType).append(" 0-15\r\n");
        }
        // Session id is the first 8 characters of localTag; sdpVersion rises with each hold or
        // resume.
        return "v=0\r\no=- " + localTag.substring(0, Math.min(8, localTag.length())) + " " + Common.IntToStr(sdpVersion) + " IN IP4 " + ip
                + "\r\ns=QuariVia\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n" + m + "\r\n" + a + "a=ptime:20\r\na=" + direction + "\r\n";
    }

    /**
     * The answer to an offer: its codec (offeredCodec), its telephone-event type, and the
     * direction that mirrors the offer's (or sendonly while we hold). "" when the offer has none
     * of our codecs.
     */
    String answer(String offer) {
        int pt = offeredCodec(offer);
        if (pt < 0) {
            return "";
        }
        // Mirrors the offer: sendonly gets recvonly, inactive stays inactive, recvonly gets
        // sendonly; otherwise our own hold decides.
        String dir = offer.indexOf("a=sendonly") >= 0 ? "recvonly" : offer.indexOf("a=inactive") >= 0 ? "inactive"
                : offer.indexOf("a=recvonly") >= 0 ? "sendonly" : onHold ? "sendonly" : "sendrecv";
        return sdp(dir, new int[] {pt}, telephoneEvent(offer));
    }

    /**
     * The codec of an offer or answer: the preferred one (prefcodec) where it has it, else the
     * first of ours in its order; -1 when it has none of ours.
     */
    int offeredCodec(String sdp) {
        int[] ours = codecs();
        // The preferred codec wins regardless of the offer's order only when prefcodec names our
        // first codec.
        boolean preferred = ours.length > 0 && engine.phone != null && engine.phone.prefcodec.equalsIgnoreCase(ours[0] == 0 ? "PCMU" : "PCMA");
        String[] f = sdpLine(sdp, "m=audio ").split(" ");
        int first = -1;
        // In "m=audio 4000 RTP/AVP 0 8 101" the payload types start at field 3.
        for (int i = 3; i < f.length; i++) {
            for (int pt : ours) {
                if (f[i].equals(Common.IntToStr(pt))) {
                    if (preferred && pt == ours[0]) {
                        return pt;
                    }
                    if (first < 0) {
                        first = pt;
                    }
                }
            }
        }
        return first;
    }

    /**
     * The G.711 payloads (0 PCMU, 8 PCMA) this phone offers and accepts: usepcmu / usepcma 0
     * turn one off, a stored "codec" setting that names G.711 codecs allows only those, and the
     * one the stored "prefcodec" names goes first.
     */
    int[] codecs() {
        String codec = engine.phone == null ? "" : engine.phone.codec.toUpperCase();
        boolean named = codec.indexOf("PCMU") >= 0 || codec.indexOf("PCMA") >= 0;
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (common.usePcmu > 0 && (!named || codec.indexOf("PCMU") >= 0)) {
            list.add(0);
        }
        if (common.usePcma > 0 && (!named || codec.indexOf("PCMA") >= 0)) {
            if (engine.phone != null && engine.phone.prefcodec.equalsIgnoreCase("PCMA")) {
                // Both on with prefcodec PCMA gives {8, 0}; otherwise PCMU stays first.
                list.add(0, 8);
            } else {
                list.add(8);
            }
        }
        int[] payloads = new int[list.size()];
        for (int i = 0; i < payloads.length; i++) {
            payloads[i] = list.get(i);
        }
        return payloads;
    }

    static int telephoneEvent(String sdp) {
        // Only the first telephone-event mapping counts; -1 when there is none.
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("a=rtpmap:(\\d+) telephone-event").matcher(sdp);
        return mt.find() ? Common.strToInt(mt.group(1), -1) : -1;
    }

    static String sdpLine(String sdp, String prefix) {
        for (String l : sdp.split("\r?\n")) {
            if (l.startsWith(prefix)) {
                return l.trim();
            }
        }
        return "";
    }

    /** Takes the other side's address, port, codec and telephone-event type from its SDP. */
    void setMedia(String sdp) {
        if (sdp.length() < 1) {
            return;
        }
        String[] c = sdpLine(sdp, "c=IN IP4 ").split(" ");
        // Without a c= line the server's host is used.
        rtpHost = c.length > 2 ? c[2] : engine.host;
        rtpPort = Common.strToInt(sdpLine(sdp, "m=audio ").split(" ")[1], 0);
        // PCMU (0) when the SDP has none of ours.
        payload = Math.max(0, offeredCodec(sdp));
        dtmfPayload = telephoneEvent(sdp);
    }

    // ---- RTP ---------------------------------------------------------------------------------

    /** An RTP socket on an even port from rtpport up (any port when rtpport is not set). */
    boolean openRtp() {
        // RTP takes even ports. An odd rtpport rounds down (10001 gives 10000), then 10002 and so
        // on, at most 100 tries.
        for (int i = 0; i < 100 && rtp == null; i++) {
            try {
                rtp = common.rtpPort > 0 ? new DatagramSocket((common.rtpPort & ~1) + 2 * i) : new DatagramSocket();
            } catch (Throwable e) {
                common.log(5, "EVENT,rtp port busy");
            }
        }
        return rtp != null;
    }

    /** Sends a frame every 20 ms (silence, or DTMF events) and reads what arrives meanwhile. */
    public void run() {
        byte[] in = new byte[2000];
        byte[] out = new byte[172];
        int seq = (int) (Math.random() * 30000), ssrc = (int) TlsOwner.random.nextLong(), ts = 0, dtmfStep = 0;
        long next = Common.now();
        byte[] pcm = new byte[320];
        mic = (TargetDataLine) audioLine(true);
        speaker = (SourceDataLine) audioLine(false);
        try {
            // A 5 ms receive timeout lets the loop reach its 20 ms send clock on time while still
            // reading what arrives.
            rtp.setSoTimeout(5);
            while (callState == SPEAKING) {
                try {
                    DatagramPacket p = new DatagramPacket(in, in.length);
                    rtp.receive(p);
                    onRtp(in, p.getLength());
                } catch (SocketTimeoutException e) { }
                // Nothing is sent until the remote address and port are known, but receiving goes
                // on.
                if (Common.now() < next || rtpPort < 1 || rtpHost.length() < 1) {
                    continue;
                }
                // Advancing from the previous deadline rather than from now keeps 50 packets a
                // second on average; after a stall the missed ticks go out back to back.
                next += 20;
                gainIn = common.loadVolume(true, 50) / 50f;
                gainOut = common.loadVolume(false, 50) / 50f;
                // On hold no RTP goes out, yet the timestamp and the recording still advance one
                // 20 ms frame a tick.
                if (onHold || remoteHold) {
                    record(null);
                    ts += 160;
                    continue;
                }
                int len;
                int pt = payload;
                int advance = 160;
                short[] sent = null;
                // dtmf() appends to dtmfQueue from another thread, so reading and shortening it
                // happens under the lock.
                synchronized (this) {
                    if (dtmfQueue.length() > 0) {
                        // RFC 2833: 5 updates then 3 copies of the end packet, one timestamp.
                        dtmfStep++;
                        // RFC 2833 in eight ticks: steps 1 to 5 are updates, 6 to 8 are the three
                        // end packets. Byte 13 is 0x0a (volume 10) on updates and 0x8a (end bit
                        // plus volume 10) on end packets.
                        boolean end = dtmfStep > 5;
                        out[12] = (byte) DTMF_KEYS.indexOf(dtmfQueue.charAt(0));
                        out[13] = (byte) (end ? 0x8a : 0x0a);
                        // Duration in timestamp units grows 160 a tick: step 1 gives 160, step 5
                        // gives 800, and the end packets repeat 800.
                        int duration = Math.min(dtmfStep, 5) * 160;
                        out[14] = (byte) (duration >> 8);
                        out[15] = (byte) duration;
                        len = 16;
                        // The marker bit (0x80 on the payload type byte) goes only on the first
                        // packet of an event.
                        pt = dtmfPayload | (dtmfStep == 1 ? 0x80 : 0);
                        // Every packet of one event carries the same timestamp, so the clock does
                        // not move while it is sent.
                        advance = 0;
                        if (dtmfStep == 8) {
                            dtmfQueue = dtmfQueue.substring(1);
                            dtmfStep = 0;
                            // After the last end packet the timestamp jumps 5 * 160 = 800, the
                            // event's length, so the next packet continues the clock.
                            advance = 5 * 160;
                        }
                    } else {
                        // A sound for the peer, else the microphone's 20 ms; silence when muted.
                        sent = muted ? null : nextFrame(pcm);
                        for (int i = 0; i < 160; i++) {
                            int sample = sent == null ? 0 : sent[i];
                            // A 12-byte RTP header and 160 G.711 bytes make the 172-byte packet.
                            out[12 + i] = payload == 8 ? linearToAlaw(sample) : linearToUlaw(sample);
                        }
                        len = 172;
                    }
                }
                record(sent);
                sentFrame = sent;
                // Version 2, no padding, extension or CSRCs.
                out[0] = (byte) 0x80;
                out[1] = (byte) pt;
                out[2] = (byte) (seq >> 8);
                out[3] = (byte) seq++;
                putInt(out, 4, ts);
                putInt(out, 8, ssrc);
                rtp.send(new DatagramPacket(out, len, InetAddress.getByName(rtpHost), rtpPort));
                sentPackets++;
                ts += advance;
            }
        } catch (Throwable e) {
            // finish() closes the socket, which makes receive throw; that error is expected and
            // only logged while the call is still up.
            if (callState == SPEAKING) {
                common.ErrorLog(3, "PopupCall rtp", e);
            }
        } finally {
            if (mic != null) {
                mic.close();
            }
            if (speaker != null) {
                speaker.close();
            }
        }
    }

    void onRtp(byte[] b, int len) {
        // Shorter than the 12-byte header, or not RTP version 2: dropped uncounted.
        if (len < 12 || (b[0] & 0xc0) != 0x80) {
            return;
        }
        receivedPackets++;
        int pt = b[1] & 0x7f;
        if (pt == dtmfPayload && len >= 16) {
            int ts = ((b[4] & 0xff) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
            // The three end copies share one timestamp, so remembering the last one reports each
            // digit once. The event code must be 0..15 to index DTMF_KEYS.
            if ((b[13] & 0x80) != 0 && ts != lastDtmfTs && b[12] >= 0 && b[12] < 16) {
                lastDtmfTs = ts;
                dtmfReceived(DTMF_KEYS.charAt(b[12]));
            }
        } else if (pt == 0 || pt == 8) {
            // Decoded for recording, and played where there is a sound card.
            int n = Math.min(len - 12, lastFrame.length);
            byte[] pcm = new byte[2 * n];
            for (int i = 0; i < n; i++) {
                lastFrame[i] = (short) (pt == 0 ? ulawToLinear(b[12 + i]) : alawToLinear(b[12 + i]));
                // The volume applies to playback only; the recording gets the decoded samples
                // unscaled.
                int played = clip(lastFrame[i] * gainOut);
                pcm[2 * i] = (byte) played;
                pcm[2 * i + 1] = (byte) (played >> 8);
            }
            hear(lastFrame, n);
            if (speaker != null && !onHold) {
                speaker.write(pcm, 0, pcm.length);
            }
        }
    }

    /** A started Java Sound line for 8 kHz 16-bit mono, or null where the system offers none. */
    DataLine audioLine(boolean capture) {
        try {
            AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
            DataLine line;
            // The device chosen with API_SetAudioDevice, else the system's default.
            Mixer.Info device = mixer(capture ? common.audioDeviceIn : common.audioDeviceOut);
            if (capture) {
                TargetDataLine in = AudioSystem.getTargetDataLine(f, device);
                in.open(f);
                line = in;
            } else {
                SourceDataLine out = AudioSystem.getSourceDataLine(f, device);
                out.open(f);
                line = out;
            }
            line.start();
            return line;
        } catch (Throwable e) {
            common.log(4, "EVENT,no sound " + (capture ? "input" : "output") + " line: " + e);
            return null;
        }
    }

    void dtmfReceived(char digit) {
        common.log(3, "EVENT,call " + Common.IntToStr(line) + " dtmf received " + digit);
        common.SendNotification("DTMF," + Common.IntToStr(line) + "," + digit);
    }

    /** RTP received over a TCP/TLS tunnel; transports here carry RTP over UDP only. */
    public boolean processRtp(String host, int port, byte[] data, int len) {
        onRtp(data, len);
        return true;
    }

    /** The next 20 ms to send: a sound played to the peer, else the microphone; null for silence. */
    short[] nextFrame(byte[] pcm) {
        short[] frame = new short[160];
        short[] sound = outSound;
        if (sound != null) {
            for (int i = 0; i < 160; i++) {
                // A sound ending mid-frame is padded with zeros, then restarts (loop) or stops.
                frame[i] = outSoundPos < sound.length ? sound[outSoundPos++] : 0;
            }
            if (outSoundPos >= sound.length) {
                outSoundPos = 0;
                outSound = outSoundLoop ? sound : null;
            }
            return frame;
        }
        // Only a full 320-byte frame (160 samples, 20 ms) is read, so the loop never waits on the
        // microphone; otherwise this tick is silence.
        if (mic == null || mic.available() < 320 || mic.read(pcm, 0, 320) != 320) {
            return null;
        }
        for (int i = 0; i < 160; i++) {
            // Little-endian: the low byte is masked, the high byte keeps its sign.
            frame[i] = (short) clip(((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) * gainIn);
        }
        return frame;
    }

    static int clip(float sample) {
        return (int) Math.max(-32768, Math.min(32767, sample));
    }

    // ---- Recording ---------------------------------------------------------------------------

    /** Starts writing the call's audio to name (in storagedir, else the user directory), or to a
     *  name the voicerecfilename* parameters make when name is "". */
    synchronized boolean startRecording(String name) {
        // true when already recording; false once the call has finished.
        if (rec != null || callState == FINISHED) {
            return rec != null;
        }
        try {
            if (common.voiceRecFormat != 0) {
                // MP3, OGG and GSM need encoders this phone does not have: WAV it is.
                common.log(3, "WARNING,voicerecformat " + Common.IntToStr(common.voiceRecFormat) + " not available, recording WAV");
            }
            String dir = common.storageDir.length() > 0 ? common.storageDir : common.userDirectory;
            java.io.File f = new java.io.File(name.length() > 0 ? name : recordingName());
            // Relative names go under storagedir or the user directory.
            f = f.isAbsolute() ? f : new java.io.File(dir, f.getPath());
            common.createDirectory(f.getParent());
            rec = new java.io.RandomAccessFile(f, "rw");
            rec.setLength(0);
            // The header goes in when the call ends and the length is known.
            rec.write(new byte[44]);
            recStereo = common.voiceRecording == 2;
            heardCount = 0;
            recPath = f.getPath();
            common.lastRecFileName = recPath;
            common.log(3, "EVENT,call " + Common.IntToStr(line) + " recording to " + recPath);
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "PopupCall startRecording", e);
            rec = null;
            return false;
        }
    }

    /** voicerecfilename 1: the Call-ID; else date, time, direction and peer. After the prefix. */
    String recordingName() {
        String base = common.voiceRecFileName == 1 ? callId : Common.dateTimeStr() + "_" + (incoming ? "in_" : "out_") + peer;
        // Anything but letters, digits, dot, underscore and dash becomes "_", e.g. "sip:a@b"
        // becomes "sip_a_b".
        return common.voiceRecFileNamePrefix + base.replaceAll("[^A-Za-z0-9._-]", "_") + ".wav";
    }

    /** Received samples wait here until the next 20 ms tick records them beside what was sent. */
    synchronized void hear(short[] samples, int n) {
        if (rec == null) {
            return;
        }
        if (heardCount + n > heard.length) {
            heardCount = 0;   // a backlog (a burst after a pause) would only delay the sound
        }
        System.arraycopy(samples, 0, heard, heardCount, n);
        heardCount += n;
    }

    /** One 20 ms frame: what was sent (null: silence) and what was received meanwhile. */
    synchronized void record(short[] sent) {
        if (rec == null) {
            return;
        }
        try {
            // Takes at most one frame of received samples; the rest move to the front for the next
            // tick.
            int n = Math.min(160, heardCount);
            byte[] b = new byte[recStereo ? 640 : 320];
            for (int i = 0; i < 160; i++) {
                int mine = sent == null ? 0 : sent[i];
                int theirs = i < n ? heard[i] : 0;
                if (recStereo) {
                    putLe(b, 4 * i, mine, 2);
                    putLe(b, 4 * i + 2, theirs, 2);
                } else {
                    // The mix is clipped: 30000 + 10000 is written as 32767.
                    putLe(b, 2 * i, clip(mine + theirs), 2);
                }
            }
            System.arraycopy(heard, n, heard, 0, heardCount - n);
            heardCount -= n;
            rec.write(b);
        } catch (Throwable e) {
            common.ErrorLog(3, "PopupCall record", e);
            stopRecording();
        }
    }

    /** Finishes the WAV file and, with voicerecupload on and an upload address, uploads it. */
    synchronized boolean stopRecording() {
        if (rec == null) {
            return false;
        }
        String path = recPath;
        long data = 0;
        try {
            // Data bytes are the file's length less the 44-byte header.
            data = rec.length() - 44;
            rec.seek(0);
            rec.write(wavHeader(data, recStereo ? 2 : 1));
            rec.close();
        } catch (Throwable e) {
            common.ErrorLog(3, "PopupCall stopRecording", e);
        }
        rec = null;
        // Only a header written means no frames were recorded.
        if (data <= 0) {
            // Never connected: nothing was heard or said.
            common.deleteFile(path);
            return true;
        }
        // 16 bytes a millisecond in mono (8000 samples * 2 bytes), 32 in stereo; 160000 mono bytes
        // are 10000 ms.
        common.log(3, "EVENT,call " + Common.IntToStr(line) + " recorded " + Common.longToString(data / (recStereo ? 32 : 16)) + " ms to " + path);
        if (common.voiceRecUpload > 0 && (common.voiceRecHttpAddr.length() > 0 || common.httpAddr.length() > 0)) {
            // Mode 2 deletes the file once it is uploaded; keeprecfiles keeps it (mode 3).
            String me = engine.user;
            new HttpUploadThread(path, "", common, common.keepRecFiles > 0 ? 3 : 2, callId, me, incoming ? peer : me, incoming ? me : peer).start();
        }
        return true;
    }

    static byte[] wavHeader(long data, int channels) {
        byte[] h = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
        // The RIFF size counts everything after its first 8 bytes: data plus 36.
        putLe(h, 4, data + 36, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
        putLe(h, 16, 16, 4);                  // PCM format chunk
        putLe(h, 20, 1, 2);
        putLe(h, 22, channels, 2);
        putLe(h, 24, 8000, 4);
        // 8000 samples * 2 bytes * channels.
        putLe(h, 28, 16000 * channels, 4);    // bytes a second
        putLe(h, 32, 2 * channels, 2);
        putLe(h, 34, 16, 2);
        System.arraycopy("data".getBytes(), 0, h, 36, 4);
        putLe(h, 40, data, 4);
        return h;
    }

    static void putLe(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    // ---- Sounds and devices ------------------------------------------------------------------

    /** The Java Sound device of that name; null (the default device) for "" or an unknown name. */
    static Mixer.Info mixer(String name) {
        for (Mixer.Info m : AudioSystem.getMixerInfo()) {
            if (name.length() > 0 && m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    /** A sound file as 8 kHz 16-bit mono samples (Java Sound converts rate and channels); null
     *  when it cannot be read. */
    static short[] readSound(String path) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new java.io.File(path));
            // First to 16-bit signed little-endian PCM at the file's own rate and channels, then
            // from that to 8 kHz mono.
            AudioFormat pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
            AudioInputStream narrow = AudioSystem.getAudioInputStream(new AudioFormat(8000f, 16, 1, true, false),
                    AudioSystem.getAudioInputStream(pcm, in));
            byte[] b = narrow.readAllBytes();
            narrow.close();
            short[] s = new short[b.length / 2];
            for (int i = 0; i < s.length; i++) {
                s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
            }
            return s;
        } catch (Throwable e) {
            Common.logStaticError("ERROR: sound file " + path, e);
            return null;
        }
    }

    /** Plays samples on the local output while going says so; false where there is no line. */
    static boolean playLocal(short[] pcm, String device, java.util.function.BooleanSupplier going) {
        SourceDataLine out = null;
        try {
            AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
            out = AudioSystem.getSourceDataLine(f, mixer(device));
            out.open(f);
            out.start();
            byte[] b = new byte[320];
            // Checked every 20 ms frame; a final part shorter than 160 samples is not played.
            for (int i = 0; i + 160 <= pcm.length && going.getAsBoolean(); i += 160) {
                for (int j = 0; j < 160; j++) {
                    putLe(b, 2 * j, pcm[i + j], 2);
                }
                out.write(b, 0, b.length);
            }
            // Lets the buffered tail play before the line closes.
            out.drain();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /** Plays (or repeats) samples locally while going says so; a beep where there is no line. */
    static void play(short[] pcm, boolean loop, String device, java.util.function.BooleanSupplier going) {
        do {
            if (pcm == null || !playLocal(pcm, device, going)) {
                try {
                    java.awt.Toolkit.getDefaultToolkit().beep();
                } catch (Throwable e) {
                    Common.logStaticError("ERROR: beep", e);
                }
                // A ring of beeps keeps the tone's rhythm; pcm is at 8000 samples a second.
                Common.sleepMillis(pcm == null ? 3000 : Math.max(1000, pcm.length / 8));
            }
        } while (loop && going.getAsBoolean());
    }

    /** One ring: 1 s of 425 Hz, then 3 s of silence. */
    static short[] ringTone() {
        // 32000 samples are 4 s; only the first 8000 (1 s) are set, the rest stay zero.
        short[] s = new short[4 * 8000];
        for (int i = 0; i < 8000; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 425 * i / 8000));
        }
        return s;
    }

    static void putInt(byte[] b, int off, int v) {
        // Big-endian, the network order RTP uses.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    // ---- G.711 (ITU-T, as in the classic Sun g711.c) ----------------------------------------

    static byte linearToUlaw(int pcm) {
        int mask = 0xFF;
        // µ-law works on 14 bits, so two low bits go.
        pcm >>= 2;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        }
        // Clipped to 8159, then the bias of 33 is added before the segment search.
        pcm = Math.min(pcm, 8159) + 0x21;
        int seg = 0;
        while (seg < 8 && pcm > (0x40 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        // Segment in bits 4-6, four mantissa bits below, and the whole byte inverted by mask as
        // µ-law is sent.
        return (byte) (((seg << 4) | ((pcm >> (seg + 1)) & 0xF)) ^ mask);
    }

    static int ulawToLinear(byte u) {
        // µ-law bytes arrive inverted.
        int v = ~u & 0xFF;
        int t = (((v & 0xF) << 3) + 0x84) << ((v & 0x70) >> 4);
        return (v & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    static byte linearToAlaw(int pcm) {
        int mask = 0xD5;
        // A-law works on 13 bits; mask 0xD5 for positive and 0x55 for negative samples sets the
        // sign and toggles the even bits.
        pcm >>= 3;
        if (pcm < 0) {
            pcm = -pcm - 1;
            mask = 0x55;
        }
        int seg = 0;
        while (seg < 8 && pcm > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0xF)) ^ mask);
    }

    static int alawToLinear(byte a) {
        // Undoes the even-bit toggle; a set top bit means a positive sample.
        int v = (a ^ 0x55) & 0xFF;
        int seg = (v & 0x70) >> 4;
        int t = ((v & 0xF) << 4) + (seg == 0 ? 8 : 0x108);
        if (seg > 1) {
            t <<= seg - 1;
        }
        return (v & 0x80) != 0 ? t : -t;
    }
}
