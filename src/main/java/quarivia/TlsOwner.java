package quarivia;

import java.io.OutputStream;
import java.net.*;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SIP engine thread (QuariVia.mainthread and Common.callmanager). It owns the signalling
 * transport: a UDP or TCP socket of its own, or TLS through TlsConnectionThread (which hands
 * each message back through processPacket). It builds and parses SIP messages, keeps the
 * registration (digest auth, refresh, unregister) and routes each dialog to its PopupCall.
 */
public class TlsOwner extends Thread {
    public Common common;
    public boolean newCall;
    public boolean running;

    // Registration states, also kept in common.registerState.
    static final int REG_NONE = 0, REG_PENDING = 1, REG_OK = 2, REG_FAILED = 3;

    QuariVia phone;
    DatagramSocket udp;
    Socket tcp;
    OutputStream tcpOut;
    TlsConnectionThread tls;
    int transport = -1;            // 0 UDP, 1 TCP, 2 TLS as opened; -1 nothing open
    String host = "";              // where requests go: the proxy, else the server
    int port;
    String domain = "";            // the server's domain[:port] used in URIs
    String localIp = "127.0.0.1";
    int localPort;
    byte[] tcpBuf = new byte[20000];
    int tcpLen;

    String user = "", authUser = "", password = "", ha1 = "", displayName = "";
    String regCallId = "", regTag = "", regTarget = "";
    int regCseq, regExpires, authTries;
    long nextRegister;             // refresh or retry time, 0 = none
    final Pending regPending = new Pending();
    String statusText = "", failReason = "", failDetail = "";
    int statusId;
    // Written by the engine and the API threads: a copy-on-write list iterates safely.
    final java.util.List<PopupCall> calls = new java.util.concurrent.CopyOnWriteArrayList<PopupCall>();
    PopupCall lastCall;            // the last finished call, for its details and reason
    // Out-of-dialog requests waiting for an answer (by Call-ID), and the last messages each way.
    final java.util.Map<String, String[]> outOfDialog = new java.util.concurrent.ConcurrentHashMap<String, String[]>();
    final java.util.Map<String, String> lastByMethod = new java.util.concurrent.ConcurrentHashMap<String, String>();
    // Presence, BLF and voicemail subscriptions both ways; what other users' presence NOTIFYs
    // said, by user: basic (open/closed), status note, profile text.
    final java.util.List<Subscription> subscriptions = new java.util.concurrent.CopyOnWriteArrayList<Subscription>();
    final java.util.Map<String, String[]> presence = new java.util.concurrent.ConcurrentHashMap<String, String[]>();
    long nextKeepAlive;
    String lastSent = "", lastReceived = "", lastRecInvite = "", lastSentInvite = "";
    int currentLine = 1;

    public TlsOwner(Common common) {
        setName("SIPengine");
        this.common = common;
        this.phone = common.quariVia;
    }

    public void run() {
        common.registerThread("sipengine");
        Bootstrap.init();
        byte[] buf = new byte[10000];
        while (running) {
            try {
                if (transport == 0 && udp != null) {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    try {
                        udp.receive(dp);
                        processPacket(dp.getAddress().getHostAddress(), dp.getPort(), buf, dp.getLength(), localPort);
                    } catch (SocketTimeoutException e) { }
                } else if (transport == 1 && tcp != null) {
                    readTcp(buf);
                } else {
                    Common.sleepMillis(100);
                }
                timers();
            } catch (Throwable e) {
                // Any error keeps the thread alive. The 200 ms pause keeps a failing socket from
                // spinning the loop.
                if (running) {
                    common.ErrorLog(3, "TlsOwner run", e);
                    Common.sleepMillis(200);
                }
            }
        }
        closeTransport();
    }

    /** Stops the engine: hangs up, and with unregister removes the registration (waits up to 3 s). */
    public void stopEngine(boolean unregister) {
        for (PopupCall c : calls) {
            c.hangup("");
        }
        // Subscribers learn that this phone's state ends; our own subscriptions are removed.
        for (Subscription s : subscriptions) {
            s.terminate();
        }
        if (unregister && statusId == REG_OK) {
            register(0);
            // The wait is at most 30 × 100 ms, and it ends early once the answer moves the state
            // off pending.
            for (int i = 0; i < 30 && common.registerState == REG_PENDING; i++) {
                Common.sleepMillis(100);
            }
        }
        // running is cleared before closing, so the run loop's catch does not log the socket error
        // this causes.
        running = false;
        closeTransport();
        interrupt();
    }

    // ---- Transport ---------------------------------------------------------------------------

    void readTcp(byte[] buf) throws Exception {
        int n;
        try {
            n = tcp.getInputStream().read(buf);
        } catch (SocketTimeoutException e) {
            return;
        }
        if (n < 0) {
            // The server closed the connection: a registered phone registers again on a new one,
            // so that the server can reach it (as TlsConnectionThread does for TLS).
            common.log(3, "WARNING,sip tcp closed by server");
            closeTransport();
            // The REGISTER goes 1 s later, from timers(), which reopens the transport.
            if (common.wasRegistered) {
                nextRegister = Common.now() + 1000;
            }
            return;
        }
        onStreamData(buf, n);
    }

    /** Collects TCP data and hands each whole message (by Content-Length) to processPacket. */
    void onStreamData(byte[] data, int len) {
        // Data that would overflow the 20000-byte buffer discards what was collected. A read is at
        // most 10000 bytes, so the new data always fits after the reset.
        if (tcpLen + len > tcpBuf.length) {
            tcpLen = 0;
        }
        System.arraycopy(data, 0, tcpBuf, tcpLen, len);
        tcpLen += len;
        while (true) {
            int start = 0;
            while (start < tcpLen && (tcpBuf[start] == '\r' || tcpBuf[start] == '\n')) {
                start++;
            }
            // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets: they
            // match Content-Length, which counts bytes, and positions in tcpBuf.
            String s = new String(tcpBuf, start, tcpLen - start, java.nio.charset.StandardCharsets.ISO_8859_1);
            int end = s.indexOf("\r\n\r\n");
            if (end < 0) {
                shift(start);
                return;
            }
            // The header block ends at the blank line. A missing Content-Length counts as 0. For
            // example, end 300 and Content-Length 200 give total 504: 300 header chars, the 4-char
            // CRLFCRLF and 200 body bytes.
            int total = end + 4 + Common.strToInt(header(s.substring(0, end + 2), "Content-Length").trim(), 0);
            if (s.length() < total) {
                shift(start);
                return;
            }
            // The length includes the skipped leading CRLFs. processPacket trims them away after
            // decoding.
            processPacket(host, port, tcpBuf, start + total, localPort);
            // The loop goes on, because one read may carry several whole messages.
            shift(start + total);
        }
    }

    void shift(int n) {
        System.arraycopy(tcpBuf, n, tcpBuf, 0, tcpLen - n);
        tcpLen -= n;
    }

    /** Opens the transport that common.activeTransport asks for towards host:port, if not open. */
    boolean openTransport() {
        int want = common.activeTransport;
        // Each transport counts as open only with its own socket. TLS also needs a local port
        // above 0.
        if (transport == want && (want == 0 ? udp != null : want == 1 ? tcp != null : tls != null && tls.local_port > 0)) {
            // TlsConnectionThread reconnects by itself, which changes the local port.
            if (tls != null) {
                localPort = tls.local_port;
            }
            return true;
        }
        closeTransport();
        try {
            InetAddress addr = InetAddress.getByName(host);
            if (want == 0) {
                udp = bindUdp(common.signalingPort);
                // The 100 ms timeouts let the run loop reach timers() about ten times a second.
                udp.setSoTimeout(100);
                localPort = udp.getLocalPort();
            } else if (want == 1) {
                tcp = new Socket();
                tcp.connect(new InetSocketAddress(addr, port), 10000);
                tcp.setSoTimeout(100);
                tcpOut = tcp.getOutputStream();
                localPort = tcp.getLocalPort();
                localIp = tcp.getLocalAddress().getHostAddress();
                tcpLen = 0;
            } else {
                // TlsConnectionThread reads common.transport as the transport in use.
                common.transport = want;
                tls = new TlsConnectionThread(this);
                localPort = tls.connect(host, port, 0);
                if (localPort < 1) {
                    tls.terminate();
                    tls = null;
                    return false;
                }
                tls.start();
            }
            if (want != 1) {
                // The local address of the route to the server, for Via and Contact.
                DatagramSocket probe = new DatagramSocket();
                probe.connect(addr, port);
                localIp = probe.getLocalAddress().getHostAddress();
                probe.close();
            }
            // transport is set only after everything succeeded. Any exception leaves it at -1
            // through closeTransport.
            transport = want;
            common.log(3, "EVENT,sip transport " + Common.IntToStr(want) + " open " + localIp + ":" + Common.IntToStr(localPort) + " to " + host + ":" + Common.IntToStr(port));
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "TlsOwner openTransport", e);
            closeTransport();
            return false;
        }
    }

    /** The signalling port when set and free, else any port. */
    DatagramSocket bindUdp(int wanted) throws SocketException {
        try {
            return new DatagramSocket(wanted);
        } catch (SocketException e) {
            common.log(3, "WARNING,sip port " + Common.IntToStr(wanted) + " busy, using another");
            return new DatagramSocket();
        }
    }

    void closeTransport() {
        try {
            if (udp != null) udp.close();
            if (tcp != null) tcp.close();
            if (tls != null) tls.terminate();
        } catch (Throwable e) {
            common.ErrorLog(4, "TlsOwner closeTransport", e);
        }
        udp = null;
        tcp = null;
        tls = null;
        transport = -1;
    }

    /** Sends one SIP message on the open transport. */
    public synchronized boolean send(String msg) {
        try {
            if (transport < 0 && !openTransport()) {
                return false;
            }
            // Requests carry the custom headers (parameter customsipheader, API_SetSIPHeader).
            if (!msg.startsWith("SIP/2.0") && common.customSipHeaders.length() > 0) {
                // Custom headers go right after the request line. Responses never carry them.
                int eol = msg.indexOf("\r\n") + 2;
                msg = msg.substring(0, eol) + common.customSipHeaders.trim() + "\r\n" + msg.substring(eol);
            }
            // The message is recorded and logged with the custom headers, exactly as it is sent.
            remember(msg, false);
            common.log(6, "EVENT,sip send to " + host + ":" + Common.IntToStr(port) + "\r\n" + msg);
            byte[] b = msg.getBytes("UTF-8");
            if (transport == 0) {
                udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
            } else if (transport == 1) {
                tcpOut.write(b);
                tcpOut.flush();
            } else {
                return tls.send(host, port, msg, null, false);
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "TlsOwner send", e);
            closeTransport();
            return false;
        }
    }

    // ---- Receiving ---------------------------------------------------------------------------

    /** One whole SIP message from any transport (TlsConnectionThread calls it too). */
    public boolean processPacket(String remoteHost, int remotePort, byte[] data, int len, int lport) {
        String msg;
        try {
            msg = new String(data, 0, len, "UTF-8").trim();
        } catch (Throwable e) {
            return false;
        }
        // "SIP/2.0 200" is 11 chars, so anything shorter is not a message. After trimming, a CRLF
        // ping is empty.
        if (msg.length() < 12) {
            return false;       // keep-alive CRLFs
        }
        common.lastReceiveTime = Common.now();
        remember(msg, true);
        common.log(6, "EVENT,sip received from " + remoteHost + ":" + Common.IntToStr(remotePort) + "\r\n" + msg);
        try {
            // The TLS thread calls this too. Locking on the engine keeps its handling from
            // interleaving with send, timers and the API calls, which lock the same object.
            synchronized (this) {
                if (msg.startsWith("SIP/2.0 ")) {
                    onResponse(msg);
                } else {
                    onRequest(msg);
                }
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "TlsOwner processPacket", e);
            return false;
        }
    }

    void onResponse(String msg) {
        String callId = header(msg, "Call-ID");
        // Only a REGISTER answer on the registration Call-ID goes here. The order below is
        // registration, out-of-dialog requests, subscriptions, calls, and then the last finished
        // call.
        if (callId.equals(regCallId) && header(msg, "CSeq").endsWith("REGISTER")) {
            onRegisterResponse(msg);
            return;
        }
        String[] req = outOfDialog.get(callId);
        if (req != null) {
            onOutOfDialogResponse(req, msg);
            return;
        }
        Subscription s = findSubscription(callId);
        if (s != null) {
            s.onResponse(msg);
            return;
        }
        PopupCall c = findCall(callId);
        if (c == null && lastCall != null && lastCall.callId.equals(callId)) {
            c = lastCall;       // the 487 after our CANCEL still needs its ACK
        }
        if (c != null) {
            c.onResponse(msg);
        }
    }

    void onRequest(String msg) {
        String method = msg.substring(0, msg.indexOf(' '));
        PopupCall c = findCall(header(msg, "Call-ID"));
        Subscription s = findSubscription(header(msg, "Call-ID"));
        // An existing dialog comes first, and a blacklisted caller is checked before any PopupCall
        // or line is taken. A To without a tag means a new dialog.
        if (c != null) {
            c.onRequest(method, msg);
        } else if (method.equals("INVITE") && header(msg, "To").indexOf("tag=") < 0 && common.isBlacklisted(header(msg, "From"))) {
            // Declined before any line rings for it.
            common.log(3, "EVENT,call from blacklisted " + uriUser(header(msg, "From")) + " declined");
            send(reply(msg, 603, "Decline", "", ""));
        } else if (method.equals("INVITE") && header(msg, "To").indexOf("tag=") < 0) {
            c = new PopupCall(this, freeLine());
            calls.add(c);
            common.activeCallCount = calls.size();
            c.onRequest(method, msg);
        } else if (s != null) {
            s.onRequest(method, msg);
        } else if (method.equals("SUBSCRIBE") && header(msg, "To").indexOf("tag=") < 0) {
            // Kept before the 200 goes, so that the answer carries the subscription's tag.
            s = Subscription.accept(this, msg);
            if (s != null) {
                subscriptions.add(s);
                s.onSubscribe(msg);
            }
        } else if (method.equals("OPTIONS")) {
            // optionsanswer: 0 answers 200 with the capabilities, a status code answers with that
            // code (486 shows the phone busy), any other value leaves OPTIONS unanswered.
            int code = common.optionsAnswer == 0 ? 200 : common.optionsAnswer;
            // For example, optionsanswer 486 answers "486 Options Answer", while 150 or 700 sends
            // nothing.
            if (code >= 200 && code < 700) {
                // Allow-Events names the packages this phone serves, as the gates leave them.
                String events = (Common.enablePresence > 0 ? ", presence" : "") + (Common.enableBlf > 0 ? ", dialog" : "");
                send(reply(msg, code, code == 200 ? "OK" : "Options Answer", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, NOTIFY, SUBSCRIBE\r\n"
                        + "Accept: application/sdp, text/plain\r\n" + (events.length() > 0 ? "Allow-Events: " + events.substring(2) + "\r\n" : ""), ""));
            }
        } else if (method.equals("MESSAGE")) {
            // The 200 goes before the notifications, so a slow listener does not delay the answer.
            send(reply(msg, 200, "OK", "", ""));
            String from = common.escapeComma(uriUser(header(msg, "From")));
            if (header(msg, "Content-Type").indexOf("im-iscomposing") >= 0) {
                common.SendNotification("CHATCOMPOSING,-1," + from);
            } else {
                // The text is the last field, so it may hold commas; line breaks would end the event.
                common.SendNotification("CHAT,-1," + from + "," + body(msg).replace("\r\n", "\n").replace('\r', ' ').replace('\n', ' '));
                if (phone != null) {
                    phone.chatReceived(uriUser(header(msg, "From")), body(msg));
                }
            }
        } else if (!method.equals("ACK")) {
            send(reply(msg, 481, "Call/Transaction Does Not Exist", "", ""));
        }
    }

    // ---- Registration ------------------------------------------------------------------------

    /** Reads the account from the phone's fields, falling back to the parameters. */
    void loadAccount() {
        // A field that is empty or blank falls back to the parameter. The auth user falls back to
        // the user.
        String server = pick(phone == null ? "" : phone.GetFieldServer(), Common.serverAddress);
        user = pick(phone == null ? "" : phone.GetFieldUsername(), common.getParameter("username", ""));
        authUser = pick(phone == null ? "" : phone.GetFieldAuthusername(), user);
        password = pick(phone == null ? "" : phone.GetFieldPwd(), common.getParameter("password", ""));
        displayName = phone == null ? "" : phone.GetFieldDisplayname();
        ha1 = common.md5Auth;
        String proxy = phone == null ? "" : pick(phone.usr_proxydomainandport, phone.cfgproxyaddress);
        // Only transport 2 defaults to 5061, and every other one to 5060.
        int defPort = common.activeTransport == 2 ? 5061 : 5060;
        domain = server;
        // Requests go to the proxy when one is set, while domain, used in URIs, always stays the
        // server.
        String target = pick(proxy, server);
        host = common.GetHost(target, 0);
        port = common.GetPort(target, defPort);
        // Transports 4 and 5 (TLS through TlsConnectionThread too) go to the tunnel server,
        // tunnelserveraddress host[:port]; remotetunneltlsport is the port when it names none.
        if ((common.activeTransport == 4 || common.activeTransport == 5) && Common.tunnelServerAddress.length() > 0) {
            host = common.tunnelServerHost = common.GetHost(Common.tunnelServerAddress, 0);
            // The tunnel port is the one in tunnelserveraddress, else remotetunneltlsport, else
            // the port worked out above.
            port = common.tunnelPort = common.GetPort(Common.tunnelServerAddress, Common.remoteTunnelTlsPort > 0 ? Common.remoteTunnelTlsPort : port);
        }
        if (phone != null) {
            phone.serverdomainandport = server;
            phone.serveraddr = common.GetHost(server, 0);
            phone.serverport = common.GetPort(server, defPort);
            phone.proxyaddr = host;
            phone.proxyport = port;
        }
    }

    /**
     * Sends a REGISTER: expires -1 = the configured interval, 0 = unregister. Returns false when
     * the account is incomplete or the server cannot be reached.
     */
    public synchronized boolean register(int expires) {
        loadAccount();
        if (domain.length() < 1 || user.length() < 1) {
            fail("No server or username configured", "");
            return false;
        }
        // Another server, account or transport starts a new registration (a new Call-ID).
        String target = user + "@" + domain + "/" + host + ":" + Common.IntToStr(port) + "/" + Common.IntToStr(common.activeTransport);
        // The target includes the transport, so switching UDP to TLS closes the old socket and
        // starts a fresh Call-ID and From tag.
        if (!target.equals(regTarget)) {
            closeTransport();
            regCallId = "";
            regTarget = target;
        }
        if (!openTransport()) {
            fail("Cannot connect to server " + host + ":" + Common.IntToStr(port), "");
            nextRegister = Common.now() + 30000;
            return false;
        }
        if (regCallId.length() < 1) {
            // The Call-ID and tag are kept across refreshes and unregister, so the server sees the
            // same registration. regCseq keeps counting and is never reset.
            regCallId = newId() + "@" + localIp;
            regTag = newId();
        }
        // -1 uses the configured interval, or 3600 s when that is 0 or less.
        regExpires = expires >= 0 ? expires : (common.registerInterval > 0 ? (int) common.registerInterval : 3600);
        authTries = 0;
        common.registerState = REG_PENDING;
        // A refresh keeps the phone shown as registered.
        if (regExpires > 0 && statusId != REG_OK) {
            setStatus(REG_PENDING, "Registering...");
        }
        return sendRegister("");
    }

    boolean sendRegister(String auth) {
        regCseq++;
        String aor = "sip:" + user + "@" + common.GetHost(domain, 0);
        String msg = "REGISTER sip:" + domain + " SIP/2.0\r\n"
                + via() + "Max-Forwards: 70\r\n"
                + "From: " + nameAddr(aor) + ";tag=" + regTag + "\r\n"
                + "To: " + nameAddr(aor) + "\r\n"
                + "Call-ID: " + regCallId + "\r\n"
                + "CSeq: " + Common.IntToStr(regCseq) + " REGISTER\r\n"
                + "Contact: " + contact() + "\r\n"
                + "Expires: " + Common.IntToStr(regExpires) + "\r\n"
                + (auth.length() > 0 ? auth + "\r\n" : "")
                + "User-Agent: " + userAgent() + "\r\n"
                + "Content-Length: 0\r\n\r\n";
        return regPending.send(this, msg);
    }

    void onRegisterResponse(String msg) {
        int code = statusCode(msg);
        // An answer to an earlier REGISTER that a newer one replaced (two register calls close
        // together) would be taken for the answer to the newer one's credentials.
        if (code < 200 || Common.strToInt(header(msg, "CSeq").trim().split(" ")[0], regCseq) != regCseq) {
            return;
        }
        regPending.msg = "";
        String statusLine = msg.substring(0, msg.indexOf('\r') > 0 ? msg.indexOf('\r') : msg.length());
        if (code == 401 || code == 407) {
            String name = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
            String challenge = name + ": " + header(msg, name);
            // A second challenge means the credentials were refused, unless the nonce was stale.
            if (authTries > 0 && param(challenge, "stale").equalsIgnoreCase("true") == false || authTries > 2) {
                fail("Authentication failed (wrong username or password)", statusLine);
                return;
            }
            authTries++;
            sendRegister(digest(challenge, "sip:" + domain, "REGISTER", pick(authUser, user), password, ha1, newId(), 1));
        } else if (code >= 300) {
            // substring(8) drops "SIP/2.0 ", leaving the code and reason.
            fail("Registration failed: " + statusLine.substring(8), statusLine);
            nextRegister = Common.now() + 60000;
        } else if (regExpires == 0) {
            common.wasRegistered = false;
            common.registerState = REG_NONE;
            nextRegister = 0;
            setStatus(REG_NONE, "Unregistered.");
        } else {
            // The answer lists every contact of the user: the expiry granted is the one on ours.
            String contacts = String.join(",", headers(msg, "Contact"));
            // Our contact is found by user@ip:port. If it is not found, or it has no expires, the
            // Expires header is used, and then the value requested.
            int mine = contacts.indexOf(user + "@" + localIp + ":" + Common.IntToStr(localPort));
            int granted = mine < 0 ? -1 : Common.strToInt(param(contacts.substring(mine), "expires"), -1);
            if (granted < 0) {
                granted = Common.strToInt(header(msg, "Expires"), regExpires);
            }
            // Refresh well before expiry: at 80%, but never later than 30 s before it.
            nextRegister = Common.now() + Math.max(5000, Math.min(granted * 800L, (granted - 30) * 1000L));
            common.wasRegistered = true;
            common.lastRegisterTime = Common.now();
            common.registerState = REG_OK;
            common.registerFailCount = 0;
            failReason = "";
            setStatus(REG_OK, "Registered.");
        }
    }

    void fail(String reason, String detail) {
        failReason = reason;
        failDetail = detail;
        // Clearing the pending message stops its resends and lets the next scheduled register run.
        regPending.msg = "";
        common.registerState = REG_FAILED;
        common.registerFailCount++;
        setStatus(REG_FAILED, reason);
    }

    /** Renews the registration after a transport reconnect (TlsConnectionThread calls it). */
    public void reregister(int reason, Object account, int line, String extra, String why) {
        common.log(4, "EVENT,sip reregister " + why);
        if (common.wasRegistered) {
            register(-1);
        }
    }

    /** Resends UDP requests, times out unanswered ones and refreshes the registration. */
    synchronized void timers() {
        long now = Common.now();
        // An unanswered REGISTER marks the registration failed, retries after 30 s and closes the
        // transport, so the retry reconnects.
        if (regPending.expired(this, now)) {
            fail("No response from server " + host + ":" + Common.IntToStr(port), "");
            nextRegister = now + 30000;
            closeTransport();
        }
        // A refresh never overlaps a REGISTER that is still waiting for its answer.
        if (nextRegister > 0 && now >= nextRegister && regPending.msg.length() < 1) {
            nextRegister = 0;
            register(-1);
        }
        for (PopupCall c : calls) {
            c.tick(now);
        }
        for (Subscription s : subscriptions) {
            s.tick(now);
        }
        // NAT keep-alive while registered: keepaliveival (ms) turns it on with its period,
        // natkeepalive with 25 s when that is unset (sipkeepalive=false zeroes keepaliveival).
        long period = common.keepAliveInterval > 0 ? Math.max(1000, common.keepAliveInterval) : phone != null && phone.auto_natkeepalive ? 25000 : 0;
        if (period > 0 && statusId == REG_OK && now >= nextKeepAlive) {
            // The first pass only schedules, so the first ping goes one period after registering.
            // The period is at least 1000 ms.
            if (nextKeepAlive > 0) {
                keepAlive();
            }
            nextKeepAlive = now + period;
        }
    }

    /** NAT keep-alive: a CRLF ping (RFC 5626 4.4.1) to the server on the signalling transport. */
    public synchronized boolean keepAlive() {
        if (!ready()) {
            return false;
        }
        try {
            byte[] ping = {13, 10, 13, 10};
            common.log(5, "EVENT,sip keep-alive to " + host + ":" + Common.IntToStr(port));
            if (transport == 0) {
                udp.send(new DatagramPacket(ping, ping.length, InetAddress.getByName(host), port));
            } else if (transport == 1) {
                tcpOut.write(ping);
                tcpOut.flush();
            } else {
                return tls.send(host, port, "\r\n\r\n", null, false);
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "TlsOwner keepAlive", e);
            return false;
        }
    }

    /** A message resent over UDP (gaps doubling from 500 ms to 4 s) until answered, 32 s at most. */
    static class Pending {
        String msg = "";
        long since, resendAt;
        int gap;

        boolean send(TlsOwner engine, String message) {
            msg = message;
            since = Common.now();
            gap = 500;
            resendAt = since + gap;
            return engine.send(message);
        }

        /** Resends when due; true once the answer is overdue (the message is dropped then). */
        boolean expired(TlsOwner engine, long now) {
            if (msg.length() < 1) {
                return false;
            }
            if (now - since > 32000) {
                msg = "";
                return true;
            }
            if (engine.transport == 0 && now >= resendAt) {
                gap = Math.min(gap * 2, 4000);
                resendAt = now + gap;
                engine.send(msg);
            }
            return false;
        }
    }

    public boolean isRegistered() {
        return statusId == REG_OK;
    }

    public boolean isOnline() {
        // && binds first: the phone is registered, or a transport is open and something arrived in
        // the last 120 s.
        return statusId == REG_OK || transport >= 0 && Common.now() - common.lastReceiveTime < 120000;
    }

    void setStatus(int id, String text) {
        statusId = id;
        statusText = text;
        common.log(3, "EVENT,sip status " + text);
        if (phone != null) {
            phone.SetStatusText(text);
        }
        common.SendNotification("STATUS,-1," + text);
    }

    /** Sends the current state again (a new API client connected). */
    public void RefreshStatus() {
        if (statusText.length() > 0) {
            common.SendNotification("STATUS,-1," + statusText);
        }
        for (PopupCall c : calls) {
            common.SendNotification(c.statusEvent());
        }
    }

    // ---- Out-of-dialog requests and raw SIP -------------------------------------------------

    /** The transport is open towards the configured server (opened now if needed). */
    boolean ready() {
        if (transport < 0 || domain.length() < 1) {
            loadAccount();
        }
        return domain.length() > 0 && openTransport();
    }

    /** A request outside any dialog (MESSAGE, OPTIONS) to a number or SIP URI at our server. */
    public synchronized boolean sendOutOfDialog(String method, String target, String contentType, String body) {
        if (!ready() || target.length() < 1) {
            return false;
        }
        String to = target.startsWith("sip:") ? target : "sip:" + target + "@" + common.GetHost(domain, 0);
        // method, target, Call-ID, From tag, CSeq, content type, body: enough to resend with auth.
        String[] req = {method, to, newId() + "@" + localIp, newId(), "1", contentType, body};
        return sendOutOfDialog(req, "");
    }

    boolean sendOutOfDialog(String[] req, String auth) {
        // Stored before sending, so that an answer arriving at once finds its request.
        outOfDialog.put(req[2], req);
        return send(req[0] + " " + req[1] + " SIP/2.0\r\n" + via() + "Max-Forwards: 70\r\n"
                + "From: " + nameAddr("sip:" + user + "@" + common.GetHost(domain, 0)) + ";tag=" + req[3] + "\r\nTo: <" + req[1] + ">\r\n"
                + "Call-ID: " + req[2] + "\r\nCSeq: " + req[4] + " " + req[0] + "\r\n" + (auth.length() > 0 ? auth + "\r\n" : "")
                + "User-Agent: " + userAgent() + "\r\n" + (req[6].length() > 0 ? "Content-Type: " + req[5] + "\r\n" : "")
                + "Content-Length: " + Common.IntToStr(req[6].getBytes(java.nio.charset.StandardCharsets.UTF_8).length) + "\r\n\r\n" + req[6]);
    }

    void onOutOfDialogResponse(String[] req, String msg) {
        int code = statusCode(msg);
        if (code < 200) {
            return;
        }
        outOfDialog.remove(req[2]);
        // Only the first try (CSeq "1") is answered with credentials, on the same Call-ID and tag
        // with CSeq 2. A second challenge falls through and is reported as the final answer.
        if ((code == 401 || code == 407) && req[4].equals("1")) {
            String name = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
            req[4] = "2";
            sendOutOfDialog(req, digest(name + ": " + header(msg, name), req[1], req[0], pick(authUser, user), password, ha1, newId(), 1));
        } else if (req[0].equals("MESSAGE") && req[5].startsWith("text/")) {
            String peer = common.escapeComma(uriUser(req[1]));
            // The text after "SIP/2.0 " up to the line end is the code and reason, for example
            // "404 Not Found".
            common.SendNotification("CHATREPORT,-1," + peer + "," + (code < 300 ? "sent" : "failed " + msg.substring(8, msg.indexOf('\r'))));
        } else if (req[0].equals("OPTIONS")) {
            // The answer to API_CapabilityRequest: its status line (the whole answer is in GetLastRecSIPMessage).
            common.SendNotification("OPTIONS,-1," + common.escapeComma(req[1]) + "," + common.escapeComma(msg.substring(8, msg.indexOf('\r'))));
        }
    }

    /**
     * Sends a request given as text; the headers it leaves out (Via, Max-Forwards, From, To,
     * Call-ID, CSeq, Content-Length) are added, so "OPTIONS sip:host SIP/2.0" alone will do.
     */
    public synchronized boolean sendRaw(String text) {
        // Out-of-dialog sends open the transport and reload the account first, because they may
        // come before any register.
        if (!ready()) {
            return false;
        }
        // Both bare LF and CRLF endings end up as CRLF. CRLF is first turned into LF, so it is not
        // doubled.
        String msg = text.replace("\r\n", "\n").replace("\n", "\r\n");
        int split = msg.indexOf("\r\n\r\n");
        String head = (split >= 0 ? msg.substring(0, split) : msg).trim();
        String content = split >= 0 ? msg.substring(split + 4) : "";
        String[] start = head.split("\r\n")[0].split(" ");
        StringBuilder r = new StringBuilder(head + "\r\n");
        if (header(head, "Via").length() < 1) {
            r.append(via());
        }
        if (header(head, "Max-Forwards").length() < 1) {
            r.append("Max-Forwards: 70\r\n");
        }
        if (header(head, "From").length() < 1) {
            r.append("From: <sip:" + user + "@" + common.GetHost(domain, 0) + ">;tag=" + newId() + "\r\n");
        }
        // With no To header and no URI on the start line, no To header is added.
        if (header(head, "To").length() < 1 && start.length > 1) {
            r.append("To: <" + start[1] + ">\r\n");
        }
        if (header(head, "Call-ID").length() < 1) {
            r.append("Call-ID: " + newId() + "@" + localIp + "\r\n");
        }
        if (header(head, "CSeq").length() < 1) {
            r.append("CSeq: 1 " + start[0] + "\r\n");
        }
        if (header(head, "Content-Length").length() < 1) {
            r.append("Content-Length: " + Common.IntToStr(content.getBytes(java.nio.charset.StandardCharsets.UTF_8).length) + "\r\n");
        }
        return send(r + "\r\n" + content);
    }

    /** Keeps the last messages each way for the raw SIP API functions. */
    void remember(String msg, boolean received) {
        PopupCall c = findCall(header(msg, "Call-ID"));
        if (received) {
            lastReceived = msg;
            String cseq = header(msg, "CSeq");
            // The key is the CSeq method, so a response is filed under the method of the request
            // it answers.
            lastByMethod.put(cseq.substring(cseq.indexOf(' ') + 1).trim().toUpperCase(), msg);
            lastRecInvite = msg.startsWith("INVITE ") ? msg : lastRecInvite;
        } else {
            lastSent = msg;
            lastSentInvite = msg.startsWith("INVITE ") ? msg : lastSentInvite;
        }
        if (c != null) {
            if (received) {
                c.lastReceived = msg;
            } else {
                c.lastSent = msg;
            }
        }
    }

    // ---- Message helpers ---------------------------------------------------------------------

    String via() {
        String proto = transport == 0 ? "UDP" : transport == 1 ? "TCP" : "TLS";
        // Each request gets a new branch, and so a new transaction. rport asks the server to
        // answer to the source port.
        return "Via: SIP/2.0/" + proto + " " + localIp + ":" + Common.IntToStr(localPort) + ";branch=z9hG4bK" + newId() + ";rport\r\n";
    }

    String contact() {
        // Transports 2 and up (including the tunnel ones) are all TLS in Via and Contact.
        String t = transport == 1 ? ";transport=tcp" : transport >= 2 ? ";transport=tls" : "";
        return "<sip:" + user + "@" + localIp + ":" + Common.IntToStr(localPort) + t + ">";
    }

    String nameAddr(String uri) {
        return displayName.length() > 0 ? "\"" + displayName + "\" <" + uri + ">" : "<" + uri + ">";
    }

    String userAgent() {
        return Common.userAgent.length() > 0 ? Common.userAgent : "QuariVia";
    }

    /** A response to a request: its Via, From, To (tagged), Call-ID and CSeq copied. */
    String reply(String req, int code, String reason, String extra, String body) {
        StringBuilder r = new StringBuilder("SIP/2.0 " + Common.IntToStr(code) + " " + reason + "\r\n");
        for (String line : req.split("\r\n")) {
            if (line.length() == 0) {
                break;
            }
            // A line without ':' (the start line) gives the name "", so it is never copied.
            String n = line.substring(0, Math.max(0, line.indexOf(':'))).trim().toLowerCase();
            if (n.equals("via") || n.equals("v") || n.equals("from") || n.equals("f") || n.equals("call-id")
                    || n.equals("i") || n.equals("cseq") || n.equals("record-route")) {
                r.append(line).append("\r\n");
            }
        }
        String to = header(req, "To");
        // A 100 Trying gets no tag. Other answers get this dialog's tag, so every answer in one
        // dialog carries the same one.
        if (to.indexOf("tag=") < 0 && code > 100) {
            to += ";tag=" + localTag(header(req, "Call-ID"));
        }
        r.append("To: ").append(to).append("\r\n").append(extra);
        r.append("Content-Length: ").append(body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return r.toString();
    }

    static final String COMPACT = "call-id=i,via=v,from=f,to=t,contact=m,content-length=l,content-type=c,event=o";

    /** The value of the first header with this name (or its compact form), "" if none. */
    static String header(String msg, String name) {
        ArrayList<String> all = headers(msg, name);
        return all.isEmpty() ? "" : all.get(0);
    }

    /** The values of every header with this name (or its compact form), in message order. */
    static ArrayList<String> headers(String msg, String name) {
        ArrayList<String> all = new ArrayList<String>();
        String lower = name.toLowerCase();
        int c = COMPACT.indexOf(lower + "=");
        // The compact letter is found only when the name starts an entry. "id" matches inside
        // "call-id=", but the char before it is '-', so it gets no compact form.
        String compact = c >= 0 && (c == 0 || COMPACT.charAt(c - 1) == ',') ? COMPACT.substring(c + lower.length() + 1, c + lower.length() + 2) : "";
        String[] lines = msg.split("\r\n");
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                String n = lines[i].substring(0, colon).trim();
                if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact)) {
                    all.add(lines[i].substring(colon + 1).trim());
                }
            }
        }
        return all;
    }

    /** The URI of a name-addr ("Name" <sip:..>;tag=..) or of a bare URI with parameters. */
    static String uri(String nameAddr) {
        int lt = nameAddr.indexOf('<');
        if (lt >= 0) {
            return nameAddr.substring(lt + 1, nameAddr.indexOf('>', lt));
        }
        int semi = nameAddr.indexOf(';');
        return (semi >= 0 ? nameAddr.substring(0, semi) : nameAddr).trim();
    }

    static String body(String msg) {
        int i = msg.indexOf("\r\n\r\n");
        return i < 0 ? "" : msg.substring(i + 4);
    }

    static int statusCode(String msg) {
        return msg.startsWith("SIP/2.0 ") && msg.length() >= 11 ? Common.strToInt(msg.substring(8, 11), 0) : 0;
    }

    /** A parameter of a header value: name=value or name="value". */
    static String param(String s, String name) {
        // A space is prepended so that a parameter at the very start matches too. A quoted value
        // comes back without its quotes, and an unquoted one ends at ';', ',', whitespace or '>'.
        // For example, nonce=abc in "Digest realm=\"x\", nonce=abc" gives "abc".
        Matcher m = Pattern.compile("(?i)[;,\\s]" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;,\\s>]*)").matcher(" " + s);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : "";
    }

    /** The user part of the URI in a From/To/Contact value. */
    static String uriUser(String s) {
        int i = s.indexOf("sip:");
        if (i < 0) {
            return s;
        }
        String u = s.substring(i + 4);
        int at = u.indexOf('@');
        int end = u.indexOf('>');
        // "\"A\" <sip:100@host>" gives "100". "<sip:host>" has no '@' before '>', so it gives
        // "host".
        return at >= 0 && (end < 0 || at < end) ? u.substring(0, at) : u.substring(0, end >= 0 ? end : u.length());
    }


    static String pick(String value, String fallback) {
        return value != null && value.trim().length() > 0 ? value.trim() : (fallback == null ? "" : fallback.trim());
    }

    static final java.security.SecureRandom random = new java.security.SecureRandom();

    static String newId() {
        // The mask keeps the id to 63 bits, at most 16 hex digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static String md5(String s) throws Exception {
        // 32 lowercase hex digits, as Digest responses require.
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder r = new StringBuilder();
        for (byte b : d) {
            r.append(String.format("%02x", b & 0xff));
        }
        return r.toString();
    }

    /**
     * The Authorization (or Proxy-Authorization) header line answering a Digest challenge line
     * (RFC 2617 MD5, with qop=auth when offered, else RFC 2069). ha1, when given, stands for the
     * password (credentials stored in MD5 form).
     */
    static String digest(String challenge, String uri, String method, String user, String pass, String ha1, String cnonce, int nc) {
        try {
            String realm = param(challenge, "realm");
            String nonce = param(challenge, "nonce");
            String opaque = param(challenge, "opaque");
            // A ',' is appended so that "auth" matches only as a whole token. "auth,auth-int"
            // matches, but "auth-int" alone does not, and such a challenge is answered without
            // qop.
            boolean qop = (param(challenge, "qop") + ",").toLowerCase().matches("(.*[ ,])?auth,.*");
            String a1 = ha1 != null && ha1.length() > 0 ? ha1 : md5(user + ":" + realm + ":" + pass);
            String a2 = md5(method + ":" + uri);
            // The nonce count is 8 hex digits, so 1 becomes 00000001. Each retry here uses nc 1
            // with a fresh cnonce.
            String ncs = String.format("%08x", nc);
            String resp = qop ? md5(a1 + ":" + nonce + ":" + ncs + ":" + cnonce + ":auth:" + a2) : md5(a1 + ":" + nonce + ":" + a2);
            String name = challenge.toLowerCase().startsWith("proxy") ? "Proxy-Authorization" : "Authorization";
            return name + ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                    + "\", response=\"" + resp + "\", algorithm=MD5" + (opaque.length() > 0 ? ", opaque=\"" + opaque + "\"" : "")
                    + (qop ? ", qop=auth, nc=" + ncs + ", cnonce=\"" + cnonce + "\"" : "");
        } catch (Throwable e) {
            // On failure the header is "", and the caller then sends the request without
            // credentials.
            return "";
        }
    }

    // ---- Calls -------------------------------------------------------------------------------

    /** Calls number on line (-1: the current line, or a free one when it is busy). */
    public synchronized PopupCall call(int line, String number) {
        if (!ready()) {
            return null;
        }
        if (line < 1) {
            // With -1 the current line is used if it is free, else the lowest free line. A busy
            // explicit line returns null.
            line = getCall(currentLine) == null ? currentLine : freeLine();
        }
        if (getCall(line) != null) {
            return null;
        }
        PopupCall c = new PopupCall(this, line);
        calls.add(c);
        common.activeCallCount = calls.size();
        c.dial(number);
        return c;
    }

    /** The call on line; for -1 the current line's, else the ringing one, else the first. */
    public PopupCall findLine(int line) {
        if (line > 0) {
            return getCall(line);
        }
        PopupCall c = getCall(currentLine);
        if (c == null) {
            c = GetIncomingCall();
        }
        // With no match it returns the first call, or null when there are none.
        return c != null || calls.isEmpty() ? c : calls.get(0);
    }

    /** Our tag in the dialog with this Call-ID (a call's or a subscription's), a new one if none. */
    String localTag(String callId) {
        PopupCall c = findCall(callId);
        Subscription s = findSubscription(callId);
        // Outside any dialog a new random tag is made on every call.
        return c != null ? c.localTag : s != null ? s.localTag : newId();
    }

    Subscription findSubscription(String callId) {
        for (Subscription s : subscriptions) {
            if (s.callId.equals(callId)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Subscribes to user's event package (presence, dialog, message-summary; "" = our own
     * user), or refreshes the subscription there already is.
     */
    public synchronized boolean subscribe(String event, String user) {
        if (!ready()) {
            return false;
        }
        String target = user.trim().length() > 0 ? user.trim() : this.user;
        for (Subscription s : subscriptions) {
            // Only our own subscriptions count, matched by event and either the peer or its URI,
            // so a repeat call refreshes and does not add.
            if (!s.notifier && s.event.equals(event) && (s.peer.equals(target) || s.remoteUri.equals(target))) {
                return s.sendSubscribe(s.defaultExpires(), "");
            }
        }
        subscriptions.add(Subscription.subscribe(this, event, target));
        return true;
    }

    /** Ends every subscription this phone made (Expires 0); false when there was none. */
    public synchronized boolean unsubscribe() {
        boolean any = false;
        for (Subscription s : subscriptions) {
            if (!s.notifier) {
                // The call comes before "|| any" so that every subscription is sent even after one
                // already returned true.
                any = s.sendSubscribe(0, "") || any;
            }
        }
        return any;
    }

    PopupCall findCall(String callId) {
        for (PopupCall c : calls) {
            if (c.callId.equals(callId)) {
                return c;
            }
        }
        return null;
    }

    int freeLine() {
        // This always ends, since only finitely many calls take lines. It returns the lowest free
        // line, starting at 1.
        for (int line = 1; ; line++) {
            if (getCall(line) == null) {
                return line;
            }
        }
    }

    public PopupCall getCall(int line) {
        for (PopupCall c : calls) {
            if (c.line == line) {
                return c;
            }
        }
        return null;
    }

    public int getCallCount() {
        return calls.size();
    }

    public int getConnectedCallCount() {
        int n = 0;
        for (PopupCall c : calls) {
            if (c.callState == PopupCall.SPEAKING) {
                n++;
            }
        }
        return n;
    }

    public PopupCall GetIncomingCall() {
        for (PopupCall c : calls) {
            if (c.incoming && c.callState == PopupCall.RINGING) {
                return c;
            }
        }
        return null;
    }

    public boolean isCallInProgress() {
        return calls.size() > 0;
    }

    public boolean isCallInSpeaking() {
        return getConnectedCallCount() > 0;
    }

    // Code 34 asks to start through the push gateway, which this engine does not have: it
    // registers directly, so there is nothing to do.
    public void sendEvent(int code, Object target, int line, String param1, String param2) {
        common.log(4, "EVENT,sip event " + Common.IntToStr(code) + " not used");
    }
}
