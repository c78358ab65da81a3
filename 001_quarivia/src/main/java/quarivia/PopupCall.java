package quarivia;

/**
 * One call on one line: its dialog state, SDP, RTP socket and recording. The engine (TlsOwner)
 * creates one for each outgoing and incoming INVITE and routes the dialog's messages to it.
 */
public class PopupCall {
    // Call states, in the order a call passes them.
    static final int SETUP = 1, RINGING = 3, SPEAKING = 8, FINISHED = 15;

    public int callState;
    public Common common;
    public TlsOwner engine;
    int line;
    boolean incoming;
    String callId = "", localTag = "", statusText = "";

    PopupCall(TlsOwner engine, int line) {
        this.engine = engine;
        this.common = engine.common;
        this.line = line;
        localTag = TlsOwner.newId();
    }

    void onRequest(String method, String msg) {
        callId = TlsOwner.header(msg, "Call-ID");
        engine.send(engine.reply(msg, 480, "Temporarily Unavailable", "", ""));
        callState = FINISHED;
        engine.calls.remove(this);
    }

    void onResponse(String msg) { }

    void tick(long now) { }

    boolean hangup(String reason) {
        return false;
    }

    public boolean processRtp(String a0, int a1, byte[] a2, int a3) { return false; }
}
