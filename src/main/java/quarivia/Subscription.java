package quarivia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SUBSCRIBE dialog (RFC 6665), either way. A subscriber one is made by API_CheckPresence,
 * CheckBLF or CheckVoicemail and reports each NOTIFY it gets as an event (PRESENCE, BLF,
 * VOICEMAIL). A notifier one is another user's SUBSCRIBE to this phone's presence or call state:
 * it sends a NOTIFY at the start and whenever that state changes. TlsOwner keeps them beside the
 * calls and routes each message of the dialog here by its Call-ID.
 */
public class Subscription {
    /**
     * Interval asked for when presenceExpire is not positive, and the fallback for a SUBSCRIBE
     * that arrives without an Expires header.
     */
    static final int DEFAULT_EXPIRES = 600;

    final TlsOwner engine;
    final Common common;
    final String event;            // presence, dialog or message-summary
    final boolean notifier;        // another user subscribed to us
    /**
     * localTag is made once per object, so every request of the dialog carries the same From tag.
     * An empty remoteTag means the dialog is not set up yet.
     */
    String callId = "", localTag = TlsOwner.newId(), remoteTag = "", localUri = "", remoteUri = "", remoteTarget = "", peer = "";
    final ArrayList<String> routes = new ArrayList<String>();
    /**
     * cseq goes up by one in every request(), so a resend with credentials carries a new number.
     * version numbers the dialog-info documents; the first NOTIFY carries 1.
     */
    int cseq = 1, expires, authTries, version;
    long expiresAt, refreshAt;
    String lastBody = "";          // notifier: the state in the last NOTIFY
    boolean closing;               // notifier: the phone stops, its presence ends as Offline
    final TlsOwner.Pending pending = new TlsOwner.Pending();   // the SUBSCRIBE or NOTIFY until answered

    Subscription(TlsOwner engine, String event, boolean notifier) {
        this.engine = engine;
        this.common = engine.common;
        this.event = event;
        this.notifier = notifier;
    }

    // ---- Subscriber --------------------------------------------------------------------------

    /** Subscribes to the event package of user (a number at our server or a SIP URI). */
    static Subscription subscribe(TlsOwner engine, String event, String user) {
        // A subscriber dialog: Call-ID and tags are ours, and the other end is only known from the
        // answers.
        Subscription s = new Subscription(engine, event, false);
        String domain = engine.common.GetHost(engine.domain, 0);
        s.callId = TlsOwner.newId() + "@" + engine.localIp;
        // A bare number gets our server's domain: "1001" becomes "sip:1001@" plus the domain. A
        // full SIP URI is kept as given.
        s.remoteUri = user.startsWith("sip:") ? user : "sip:" + user + "@" + domain;
        s.remoteTarget = s.remoteUri;
        s.localUri = "sip:" + engine.user + "@" + domain;
        s.peer = TlsOwner.uriUser(s.remoteUri);
        s.sendSubscribe(s.defaultExpires(), "");
        return s;
    }

    int defaultExpires() {
        // A positive presenceExpire wins. Zero or a negative value uses DEFAULT_EXPIRES.
        return common.presenceExpire > 0 ? (int) common.presenceExpire : DEFAULT_EXPIRES;
    }

    /** SUBSCRIBE: a refresh with the interval, or with 0 the end of the subscription. */
    boolean sendSubscribe(int seconds, String auth) {
        // expires keeps the asked interval so a 401/407 retry asks for the same one again. 0 marks
        // an unsubscribe, whose 2xx ends the dialog. refreshAt 0 stops tick from refreshing until
        // an answer sets a new time.
        expires = seconds;
        refreshAt = 0;
        return pending.send(engine, request("SUBSCRIBE", "Accept: " + contentType() + "\r\nExpires: " + Common.IntToStr(seconds) + "\r\n"
                + (auth.length() > 0 ? auth + "\r\n" : ""), ""));
    }

    String contentType() {
        return event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml"
                : "application/simple-message-summary";
    }

    void onResponse(String msg) {
        int code = TlsOwner.statusCode(msg);
        // Provisional answers leave the request pending, so tick keeps waiting for the final one.
        if (code < 200) {
            return;
        }
        // Clearing pending lets tick send the next request.
        pending.msg = "";
        // The status text follows "SIP/2.0 ": "SIP/2.0 404 Not Found" gives "404 Not Found".
        String status = msg.substring(8, msg.indexOf('\r') > 0 ? msg.indexOf('\r') : msg.length());
        if (notifier) {
            // The subscriber no longer knows the dialog (481) or refuses our NOTIFYs: it ends here.
            if (code >= 300) {
                end();
            }
        } else if ((code == 401 || code == 407) && authTries++ < 1) {
            String name = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
            sendSubscribe(expires, TlsOwner.digest(name + ": " + TlsOwner.header(msg, name), remoteTarget, "SUBSCRIBE",
                    TlsOwner.pick(engine.authUser, engine.user), engine.password, engine.ha1, TlsOwner.newId(), 1));
        } else if (code >= 300) {
            report("failed", status);
            end();
        } else if (expires == 0) {
            end();
        } else {
            authTries = 0;
            // && binds first: the dialog is set up on the first 2xx (no remote tag yet), or again
            // when a later 2xx brings Record-Route while no route set is held.
            if (routes.isEmpty() && TlsOwner.headers(msg, "Record-Route").size() > 0 || remoteTag.length() < 1) {
                // The first 2xx sets up the dialog; the subscriber uses the route set reversed.
                remoteTag = TlsOwner.param(TlsOwner.header(msg, "To"), "tag");
                setTarget(msg);
                routes.clear();
                routes.addAll(TlsOwner.headers(msg, "Record-Route"));
                Collections.reverse(routes);
            }
            // Refresh well before expiry: at 80%, at least 5 s on.
            int granted = Common.strToInt(TlsOwner.header(msg, "Expires"), expires);
            // Example: 600 s granted gives a refresh 480 s on; 3 s granted gives 2400 ms, raised
            // to 5000.
            refreshAt = Common.now() + Math.max(5000, granted * 800L);
        }
    }

    /** A request inside the dialog: NOTIFY for a subscriber, SUBSCRIBE for a notifier. */
    void onRequest(String method, String msg) {
        if (method.equals("NOTIFY") && !notifier) {
            onNotify(msg);
        } else if (method.equals("SUBSCRIBE") && notifier) {
            onSubscribe(msg);
        } else {
            // Other methods inside the dialog get 405 and change nothing.
            engine.send(engine.reply(msg, 405, "Method Not Allowed", "", ""));
        }
    }

    /** A NOTIFY of the subscription: answered and reported; a terminated state ends it. */
    void onNotify(String msg) {
        // Every NOTIFY is answered 200, even one whose body yields nothing to report.
        engine.send(engine.reply(msg, 200, "OK", "", ""));
        if (remoteTag.length() < 1) {
            // The NOTIFY came before the 2xx of our SUBSCRIBE: it names the other end too.
            remoteTag = TlsOwner.param(TlsOwner.header(msg, "From"), "tag");
            setTarget(msg);
        }
        String body = TlsOwner.body(msg);
        if (event.equals("presence")) {
            String basic = xml(body, "basic", "");
            // The tuple's note is the status; a note after the tuple is the profile text.
            String[] info = {basic, xml(body, "note", ""), xml(body.substring(Math.max(0, body.lastIndexOf("tuple>"))), "note", "")};
            // A document without a basic element is answered but neither stored nor reported.
            if (basic.length() > 0) {
                engine.presence.put(peer, info);
                report(basic, info[1]);
            }
        } else if (event.equals("dialog")) {
            report(dialogState(body), "");
        } else {
            // The body is header-like lines (RFC 3842): Messages-Waiting: yes, Voice-Message: 2/8.
            report(TlsOwner.header("\r\n" + body, "Messages-Waiting"), TlsOwner.header("\r\n" + body, "Voice-Message"));
        }
        // The last state is reported before the dialog is removed.
        if (TlsOwner.header(msg, "Subscription-State").startsWith("terminated")) {
            end();
        }
    }

    /** The busiest state among the dialogs of a dialog-info document; idle when it lists none. */
    static String dialogState(String body) {
        Matcher m = Pattern.compile("<(?:\\w+:)?state[^>]*>\\s*(\\w+)").matcher(body);
        String best = "idle";
        // Later in the list counts as busier: trying and confirmed together give confirmed. A word
        // not in the list never replaces the current best.
        String order = "idle,terminated,trying,proceeding,early,confirmed";
        while (m.find()) {
            if (order.indexOf(m.group(1)) > order.indexOf(best)) {
                best = m.group(1);
            }
        }
        return best;
    }

    /** The text of the first element name (any namespace prefix), def when there is none. */
    static String xml(String body, String name, String def) {
        // Only text up to the next '<' is taken, so an element holding child elements yields "".
        // &amp; is undone last, so "&amp;lt;" stays as the text "&lt;".
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(body);
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : def;
    }

    void report(String state, String text) {
        String type = event.equals("presence") ? "PRESENCE" : event.equals("dialog") ? "BLF" : "VOICEMAIL";
        // Fields are type,-1,peer,state[,text], each with commas escaped. The text field is left
        // off when empty.
        common.SendNotification(type + ",-1," + common.escapeComma(peer) + "," + common.escapeComma(state)
                + (text.length() > 0 ? "," + common.escapeComma(text) : ""));
    }

    // ---- Notifier ----------------------------------------------------------------------------

    /**
     * Another user's SUBSCRIBE outside any dialog. Presence and dialog (BLF) are served while
     * enablepresence / enableblf are on; anything else is refused with 489 Bad Event and null.
     */
    static Subscription accept(TlsOwner engine, String msg) {
        // Parameters after ';' are dropped and case ignored: "Presence;id=1" gives "presence".
        String event = TlsOwner.header(msg, "Event").split(";")[0].trim().toLowerCase();
        String allowed = (Common.enablePresence > 0 ? "presence," : "") + (Common.enableBlf > 0 ? "dialog," : "");
        // The trailing comma makes the match whole-name: "dia" does not match "dialog,".
        if (event.length() < 1 || !(allowed).contains(event + ",")) {
            engine.common.log(3, "EVENT,subscription to " + event + " refused (enablepresence/enableblf)");
            // Allow-Events lists the enabled packages without the last comma, and is left out when
            // none is enabled.
            engine.send(engine.reply(msg, 489, "Bad Event", allowed.length() > 0 ? "Allow-Events: " + allowed.substring(0, allowed.length() - 1) + "\r\n" : "", ""));
            return null;
        }
        Subscription s = new Subscription(engine, event, true);
        String from = TlsOwner.header(msg, "From");
        s.callId = TlsOwner.header(msg, "Call-ID");
        s.remoteTag = TlsOwner.param(from, "tag");
        s.remoteUri = TlsOwner.uri(from);
        s.localUri = TlsOwner.uri(TlsOwner.header(msg, "To"));
        s.peer = TlsOwner.uriUser(from);
        s.setTarget(msg);
        // As the answering side the notifier keeps Record-Route in received order; the subscriber
        // side reverses it.
        s.routes.addAll(TlsOwner.headers(msg, "Record-Route"));
        return s;
    }

    /** The initial SUBSCRIBE (kept by TlsOwner first, so that our tag is in the 200) or a refresh. */
    void onSubscribe(String msg) {
        // Capped at 3600 s, with DEFAULT_EXPIRES as the fallback: Expires 7200 is granted as 3600.
        int seconds = Math.min(Common.strToInt(TlsOwner.header(msg, "Expires"), DEFAULT_EXPIRES), 3600);
        engine.send(engine.reply(msg, 200, "OK", "Expires: " + Common.IntToStr(seconds) + "\r\nContact: " + engine.contact() + "\r\n", ""));
        // With 0 seconds expiresAt is now, and the dialog ends at once below.
        expiresAt = Common.now() + seconds * 1000L;
        if (seconds == 0) {
            sendNotify("terminated;reason=timeout");
            end();
        } else {
            // Each SUBSCRIBE gets a NOTIFY of the current state (RFC 6665 4.2.2): the tick sends it.
            lastBody = "";
        }
    }

    boolean sendNotify(String state) {
        // lastBody keeps the document before the version is filled in, so tick compares it with
        // stateBody() like for like.
        lastBody = stateBody();
        // The dialog-info root carries version="" as a placeholder; each NOTIFY fills in the next
        // number.
        version++;
        String body = event.equals("dialog") ? lastBody.replace("version=\"\"", "version=\"" + Common.IntToStr(version) + "\"") : lastBody;
        return pending.send(engine, request("NOTIFY", "Subscription-State: " + state + "\r\nContent-Type: " + contentType() + "\r\n", body));
    }

    /** The phone's state as the event package shows it: its presence, or its calls as dialogs. */
    String stateBody() {
        String entity = "sip:" + engine.user + "@" + engine.common.GetHost(engine.domain, 0);
        if (event.equals("presence")) {
            // closing or a missing phone reports Offline, so the final NOTIFY shows closed.
            String status = closing || engine.phone == null ? "Offline" : engine.phone.API_GetPresenceStatus();
            // Offline and invisible both show closed; any other status shows open, with the status
            // text as the note.
            String basic = status.equalsIgnoreCase("offline") || status.equalsIgnoreCase("invisible") ? "closed" : "open";
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\">\r\n"
                    + "<tuple id=\"qv\"><status><basic>" + basic + "</basic></status><note>" + esc(status) + "</note></tuple>\r\n"
                    + (common.profileStatusText.length() > 0 ? "<note>" + esc(common.profileStatusText) + "</note>\r\n" : "") + "</presence>\r\n";
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\""
                + " version=\"\" state=\"full\" entity=\"" + entity + "\">\r\n");
        for (PopupCall c : engine.calls) {
            // SPEAKING maps to confirmed, RINGING to early, every other call state to trying.
            String state = c.callState == PopupCall.SPEAKING ? "confirmed" : c.callState == PopupCall.RINGING ? "early" : "trying";
            b.append("<dialog id=\"").append(esc(c.callId)).append("\" direction=\"").append(c.incoming ? "recipient" : "initiator")
                    .append("\"><state>").append(state).append("</state></dialog>\r\n");
        }
        return b.append("</dialog-info>\r\n").toString();
    }

    static String esc(String s) {
        // & is replaced first, so the entities made after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Both --------------------------------------------------------------------------------

    /** UDP resends, refreshes, expiry, and the notifier's NOTIFY whenever the state changed. */
    void tick(long now) {
        // The pending request got no final answer in time.
        if (pending.expired(engine, now)) {
            if (!notifier) {
                report("failed", "Request timeout");
            }
            end();
        } else if (pending.msg.length() > 0) {
            return;     // one request at a time, so that NOTIFYs arrive in order
        } else if (notifier && now > expiresAt) {
            sendNotify("terminated;reason=timeout");
            end();
        } else if (notifier && !stateBody().equals(lastBody)) {
            // Remaining seconds, at least 1: 90500 ms left gives 90, 400 ms left gives 1.
            sendNotify("active;expires=" + Common.IntToStr((int) Math.max(1, (expiresAt - now) / 1000)));
        } else if (!notifier && refreshAt > 0 && now >= refreshAt) {
            // sendSubscribe clears refreshAt, so only one refresh goes out until it is answered.
            sendSubscribe(defaultExpires(), "");
        }
    }

    /** Ends the subscription towards the other side (engine stop, API_Unsubscribe). */
    void terminate() {
        if (notifier) {
            // closing is set before sendNotify so stateBody reports Offline.
            closing = true;
            sendNotify("terminated;reason=noresource");
            end();
        } else {
            // The dialog ends when the 2xx to Expires 0 arrives or the request expires.
            sendSubscribe(0, "");
        }
    }

    void end() {
        // Nothing pending is resent after removal.
        pending.msg = "";
        engine.subscriptions.remove(this);
    }

    void setTarget(String msg) {
        String contact = TlsOwner.header(msg, "Contact");
        if (contact.length() > 0) {
            // Without a Contact the previous target stays.
            remoteTarget = TlsOwner.uri(contact);
        }
    }

    /** A request inside the dialog, with the Event header and our Contact. */
    String request(String method, String extra, String body) {
        // The request URI is the remote target taken from Contact, not remoteUri.
        StringBuilder r = new StringBuilder(method + " " + remoteTarget + " SIP/2.0\r\n" + engine.via() + "Max-Forwards: 70\r\n");
        for (String route : routes) {
            r.append("Route: ").append(route).append("\r\n");
        }
        r.append("From: ").append(engine.nameAddr(localUri)).append(";tag=").append(localTag).append("\r\n");
        // The To tag is left off until known, as in the first SUBSCRIBE.
        r.append("To: <").append(remoteUri).append(">").append(remoteTag.length() > 0 ? ";tag=" + remoteTag : "").append("\r\n");
        r.append("Call-ID: ").append(callId).append("\r\nCSeq: ").append(cseq++).append(" ").append(method).append("\r\n");
        r.append("Event: ").append(event).append("\r\nContact: ").append(engine.contact()).append("\r\nUser-Agent: ").append(engine.userAgent()).append("\r\n").append(extra);
        // Content-Length counts UTF-8 bytes, not characters: "é" counts 2.
        return r.append("Content-Length: ").append(body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body).toString();
    }
}
