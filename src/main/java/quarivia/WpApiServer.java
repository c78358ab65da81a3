/*
 * Runs a local control API over up to four transports: a UDP socket, a plain TCP listener, a TLS
 * listener and an outgoing TCP connection, with listeners bound to loopback first. startServer
 * opens the configured sockets and records a state per transport, and startThreads starts one
 * ServerThread per open transport; the run and handle methods then read the incoming bytes. Text
 * passes through ProcessReceived and ProcessCommandBuffer, which frame and parse each command in
 * raw, BOFCOMMAND, HTTP or WebSocket form, and ExecuteCommand maps the function name to a method
 * of common.quariVia. Answers and events leave through sendStringTo and sendToClients, which also
 * cache events while no client can take them and replay that backlog on the first send that gets
 * through. Connection modes, parse results and the client list are instance fields shared by all
 * threads, and closeConnections and closeClients tear transports down by the type codes 1 outgoing
 * client, 2 TCP listener, 3 UDP and 4 TLS listener.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * One instance serves all transports and is reached as common.quariVia.wpapi; the constructor
 * registers it there, and a requested restart in handleTcpClient replaces it with a fresh instance
 * instead of starting this one again.
 */
public class WpApiServer {
    /**
     * Shared program context: settings, ports, logging and the QuariVia object that ExecuteCommand
     * calls. Most methods use it without a null check, so it must be set before any other call.
     */
    Common common;
    ServerSocket tcpServer;
    ServerSocket tlsServer;
    /**
     * Socket of the outgoing connection made by runTcpClient; closeClients and removeClients close
     * it and set it back to null.
     */
    Socket tcpClient;
    DatagramSocket udpSocket;
    /**
     * Output stream of the connection that most recently connected or sent data; sendToClients
     * writes a directed answer to it when no listed stream took it, and removeClients clears it
     * when that connection is closed.
     */
    OutputStream clientOutputStream;
    /**
     * Handler of the most recently upgraded WebSocket connection; it frames the fallback writes to
     * clientOutputStream and is dropped when its connection or both listeners close.
     */
    WebSocketHandler webSocketHandler;
    SessionState wsessionState;
    boolean isStopped = false;
    /**
     * Summary of what startServer opened last: 3 after the UDP bind, 2 after a TLS or TCP
     * listener, 1 once an outgoing client is configured, 0 when closed. Later steps overwrite
     * earlier ones, so with a connect address set it ends at 1, and handleTcpClient then skips
     * WebSocket detection.
     */
    int tState = 0;
    /**
     * Per-transport states shared by all threads: 0 closed, 1 opened but no data yet, 2 data
     * received. The close methods use the step from 1 to 2 to decide whether closing one transport
     * closes all of them, and the reader loops stop once a state drops below 0.
     */
    int tcpServerState = 0;
    int tlsServerState = 0;
    int tcpClientState = 0;
    int udpState = 0;
    /**
     * Set at construction and on start; sendToClients words a drop within 5000 ms of it as a
     * startup case, and startThreads zeroes it once threads are running.
     */
    long startTime = 0;
    boolean isStarted = false;
    /**
     * Target of UDP sends: taken from the connect address in startServer and replaced by the
     * sender of any datagram whose address or port differs, so answers and events go back to
     * whoever sent last.
     */
    String remoteAddress = "";
    int remotePort = 19421;
    /**
     * Scratch buffer for WebSocket framing, created with 11024 bytes on first use. sendOnSocket
     * copies at most 9999 payload bytes into it, so encodeFrame has 1025 bytes beyond the payload
     * to work with.
     */
    byte[] sendBuffer = null;
    /**
     * Upper bound for one accumulated TCP read; runUdp offers maxReadLength - 200, that is 39800,
     * bytes to each receive.
     */
    public final static int maxReadLength = 40000;
    /**
     * 0 before any connection; the first accepted connection sets 1 and starts a browser session,
     * every later one sets 2, and API_Start or extcmd_version at 2 starts a session again and
     * moves to 3.
     */
    int newBrowserSessionState = 0;
    /**
     * Protocol name that worked on the last successful TLS start of this instance; a later
     * startServer tries it ahead of common.tlsVersion.
     */
    String mintlsver = "";
    String tlsver = "";
    /**
     * Persisted connect progress for TLS and non-TLS clients: 1 once a connection was accepted, 2
     * once one produced a non-error answer. startThreads loads them, and they are written back
     * only when they rise.
     */
    int ietlsconnect = 0;
    int ienontlsconnect = 0;
    /**
     * The same progress for this instance only; handleTcpClient asks for a cert recheck after a
     * failed TLS connection only while neither of these has reached 2.
     */
    int tlsConnectSession = 0;
    int nonTlsConnectSession = 0;
    /**
     * Set by loadCert to the kind of source that served the keystore (1 file, 2 or 3 class
     * resource); startServer adds it to a base code for the log, for example 10 + 1 = 11 for a
     * file in the work dir.
     */
    int loaded = 0;
    boolean closeAllRequested = false;
    boolean tcpServerCloseRequested = false;
    boolean tlsServerCloseRequested = false;
    /**
     * Each lets one 'no client' or 'not running' report through at level 5; after that, messages
     * containing LOG, are no longer reported.
     */
    boolean clientSocketWarning = true;
    boolean notRunningWarning = true;
    /**
     * True until a send reaches a client; sendStringTo then runs FirstResend to replay the START
     * notifications and the cached backlog. It is set again on a full close and whenever a message
     * had to be cached.
     */
    private boolean firstSend = true;
    /**
     * Set once a datagram sender has been taken as the UDP target or once any command text has
     * arrived.
     */
    public boolean rememberedAddr = false;
    /**
     * Connections that take broadcast events; created lazily as a synchronized list and set back
     * to null by a full close through removeClients with type 0.
     */
    public List tcpClients = null;
    /**
     * Static, so the TLS cert recheck after a failed TLS connection happens at most once per
     * process, also across server restarts.
     */
    static boolean tlsCertRechecked = false;
    /**
     * Backing array for runUdp's datagram packet; only its first 39800 bytes are offered to
     * receive.
     */
    byte[] receiveBuffer = new byte[41024];
    int auxState = 0;

    /**
     * Logs only at or below common.loglevel. Levels 0 and 1 go out without the ' [wpapi]' tag
     * while loglevel is 5 or less; everything else carries it. Nothing is written while common is
     * null.
     */
    void DebugWrite(int level, String msg) {
        if (common != null) {
            if (level <= common.loglevel) {
                if (level < 2 && common.loglevel <= 5) {
                    common.BasicLog(level, msg, true);
                } else {
                    common.BasicLog(level, msg + " [wpapi]", true);
                }
            }
        }
    }

    /**
     * Registers the new instance as common.quariVia.wpapi, replacing any earlier one, and seeds
     * the UDP target port from the configured connect port; sockets are opened later by
     * startServer or startThreads.
     */
    public WpApiServer(Common pcommon) {
        common = pcommon;
        startTime = Common.now();
        remotePort = common.wpApiConnectPort;
        common.quariVia.wpapi = this;
        DebugWrite(5, "EVENT, wpapiconnectport set to g0 " + Common.IntToStr(common.wpApiConnectPort) + " " + Common.IntToStr(remotePort));
    }

    /**
     * Opens each configured transport in the order UDP, TLS, TCP listener, outgoing client and
     * returns true when at least one of them is usable; a failure in one transport is logged and
     * the next is still tried. logpos records how far the current step got for the error log. On
     * failure everything opened so far is closed again.
     */
    public boolean startServer() {
        int logpos = 0;
        try {
            logpos = 1;
            // The stop and close flags are cleared and the states zeroed, so a stopped instance
            // can start again and startThreads launches only what this call opens.
            isStopped = false;
            closeAllRequested = false;
            tcpServerCloseRequested = false;
            tlsServerCloseRequested = false;
            tState = 0;
            tcpServerState = 0;
            tcpClientState = 0;
            udpState = 0;
            startTime = Common.now();
            DebugWrite(5, "EVENT, wpapi init listenport: " + Common.IntToStr(common.wpApiListenPort) + " udplistenport: " + Common.IntToStr(common.wpApiUdpListenPort) + " tlslistenport: " + Common.IntToStr(common.wpapitlslistenport) + " forcetls: " + Common.IntToStr(Common.forcetls) + " connectport: " + Common.IntToStr(common.wpApiConnectPort));
            logpos = 2;
            // A UDP listen port of 0 or 1 disables UDP.
            if (common.wpApiUdpListenPort > 1) {
                try {
                    logpos = 3;
                    boolean bindOK = false;
                    // Tries the base port and then steps of 20 up to base + 280, fifteen ports in
                    // all; for base 19422 that is 19422, 19442 and so on to 19702. The first bind
                    // that works wins and is written back to common.wpApiUdpListenPort so the rest
                    // of the program sees the real port.
                    for (int portstry = common.wpApiUdpListenPort; portstry < common.wpApiUdpListenPort + 300; portstry += 20) {
                        try {
                            // The base port and base + 20 go through an unbound socket and an
                            // explicit bind(); later tries bind in the constructor.
                            if (portstry < common.wpApiUdpListenPort + 30) {
                                udpSocket = new DatagramSocket(null);
                                InetSocketAddress isa = new InetSocketAddress("127.0.0.1", portstry);
                                udpSocket.bind(isa);
                            } else {
                                // later ports stay on loopback too: a datagram from another
                                // host would make it the target of the events and run commands
                                udpSocket = new DatagramSocket(portstry, InetAddress.getByName("127.0.0.1"));
                            }
                            common.wpApiUdpListenPort = portstry;
                            bindOK = true;
                            break;
                        } catch (Throwable e) {
                            common.ErrorLog(3, "wpapi udp bind", e);
                            // A stop during the retry loop ends the search at once.
                            if (isStopped) {
                                break;
                            }
                        }
                    }
                    if (bindOK) {
                        tState = 3;
                        udpState = 1;
                        DebugWrite(5, "EVENT,wpapi udp listen on " + Common.IntToStr(common.wpApiUdpListenPort));
                        DebugWrite(5, "EVENT, wpapiconnectport get at gx " + Common.IntToStr(common.wpApiConnectPort) + " " + Common.IntToStr(remotePort));
                        logpos = 5;
                        if (common.wpapiconnectaddr.length() > 0) {
                            logpos = 6;
                            remoteAddress = common.GetHost(common.NormalizeAddress(common.wpapiconnectaddr), 8445);
                            remotePort = common.GetPort(common.wpapiconnectaddr, common.wpApiConnectPort);
                            DebugWrite(5, "EVENT, wpapiconnectport set to g1 " + Common.IntToStr(common.wpApiConnectPort) + " " + Common.IntToStr(remotePort));
                        }
                        logpos = 7;
                        // An empty or invalid host falls back to loopback and a port below 3 to
                        // the configured connect port, so UDP sends start with a usable target.
                        if (remoteAddress.length() < 1 || !common.IsValidAddress(remoteAddress)) {
                            remoteAddress = "127.0.0.1";
                        }
                        if (remotePort < 3) {
                            remotePort = common.wpApiConnectPort;
                            DebugWrite(5, "EVENT, wpapiconnectport set to g2 " + Common.IntToStr(common.wpApiConnectPort) + " " + Common.IntToStr(remotePort));
                        }
                        logpos = 8;
                        // The chosen port is written back to the shared setting.
                        common.wpApiConnectPort = remotePort;
                        DebugWrite(5, "EVENT, wpapiconnectport set to g4 " + Common.IntToStr(common.wpApiConnectPort) + " " + Common.IntToStr(remotePort));

                        // Socket buffer sizes come from the shared settings.
                        udpSocket.setReceiveBufferSize(common.getReceiveBufferSize());
                        udpSocket.setSendBufferSize(common.getSendBufferSize());
                    } else {
                        DebugWrite(3, "WARNING, wpapi udp failed to listen");
                    }
                } catch (Throwable e) {
                    udpSocket = null;
                    common.ErrorLog(4, "(wpapi) udp listen (" + Common.IntToStr(logpos) + ")", e);
                }
            }
            logpos = 9;
            // forcetls without a TLS port configured falls back to port 19433.
            if (common.wpapitlslistenport < 1 && Common.forcetls > 0) {
                common.wpapitlslistenport = 19433;
            }
            if (common.wpapitlslistenport > 1) {
                // CheckTlsCert(1) and initSecurity run before any keystore is read; a failure of
                // initSecurity is only logged.
                common.CheckTlsCert(1);
                try {
                    common.initSecurity();
                } catch (Throwable c) {
                    common.ErrorLog(5, "GettrustAllCerts", c);
                }
                try {
                    logpos = 10;
                    // The same fixed passphrase opens every keystore source here and in loadCert,
                    // and unlocks the keys in kmf.init.
                    char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
                    InputStream in = null;
                    logpos = 11;
                    KeyStore ksKeys = KeyStore.getInstance("JKS");
                    logpos = 12;
                    // certSource codes where the keystore came from (a base of 10 to 100 per local
                    // location plus loaded, 201 to 204 for class loader or download) and stays
                    // below 1 while nothing has loaded; gencert grades the source for the
                    // tlscert_version setting.
                    int certSource = 0;
                    int gencert = 0;
                    if (common.GetCertLoadMode(0) > 1) {
                        DebugWrite(3, "EVENT, wpapi tls cert input from url because " + common.tlscertreason);
                        // With GetCertLoadMode above 1 the keystore is fetched over the network
                        // before any local source, plain HTTP first and then HTTPS; any failure is
                        // swallowed and leaves certSource at 0.
                        if (certSource < 1) {
                            try {
                                in = URI.create("http://certs.example/publicfiles/localhostcert2/wpcert.dat").toURL().openStream();
                                if (in != null) {
                                    ksKeys.load(in, passphrase);
                                    certSource = 201;
                                    gencert = 3;
                                }
                            } catch (Throwable e) {
                            }
                        }
                        if (certSource < 1) {
                            try {
                                in = URI.create("https://certs.example/publicfiles/localhostcert2/wpcert.dat").toURL().openStream();
                                if (in != null) {
                                    ksKeys.load(in, passphrase);
                                    certSource = 202;
                                    gencert = 3;
                                }
                            } catch (Throwable e) {
                            }
                        }
                    } else {
                        if (common.loglevel >= 6) {
                            DebugWrite(6, "EVENT, wpapi tls cert no need in hurry because " + common.tlscertreason);
                        }
                    }
                    // Local sources in fixed order: the work dir, the mwphonedata path and the bin
                    // dir only where the file exists, then the same three trying files and class
                    // resources, then bare and absolute resource names. Each test starts with
                    // certSource < 1, so the first source that loads wins.
                    if (certSource < 1 && loadCert(ksKeys, common.workdir, true)) {
                        certSource = 10 + loaded;
                        gencert = 4;
                    }
                    if (certSource < 1 && loadCert(ksKeys, "mwphonedata", true)) {
                        certSource = 20 + loaded;
                        gencert = 4;
                    }
                    if (certSource < 1 && loadCert(ksKeys, common.bindir, true)) {
                        certSource = 30 + loaded;
                        gencert = 2;
                    }
                    if (certSource < 1 && loadCert(ksKeys, common.workdir, false)) {
                        certSource = 40 + loaded;
                        gencert = 4;
                    }
                    if (certSource < 1 && loadCert(ksKeys, "mwphonedata", false)) {
                        certSource = 50 + loaded;
                        gencert = 4;
                    }
                    if (certSource < 1 && loadCert(ksKeys, common.bindir, false)) {
                        certSource = 60 + loaded;
                        gencert = 2;
                    }
                    if (certSource < 1 && loadCert(ksKeys, "wpcert.dat", false)) {
                        certSource = 70 + loaded;
                        gencert = 2;
                    }
                    if (certSource < 1 && loadCert(ksKeys, "/wpcert.dat", false)) {
                        certSource = 80 + loaded;
                        gencert = 2;
                    }
                    if (certSource < 1 && loadCert(ksKeys, "quarivia/wpcert.properties", false)) {
                        certSource = 90 + loaded;
                        gencert = 1;
                    }
                    if (certSource < 1 && loadCert(ksKeys, "wpcert.properties", false)) {
                        certSource = 100 + loaded;
                        gencert = 1;
                    }
                    // The properties resource is read through this class's loader here and through
                    // the thread's context loader below only if this one threw; the error text is
                    // logged.
                    if (certSource < 1) {
                        logpos = 1201;
                        try {
                            in = getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            logpos = 13;
                            ksKeys.load(in, passphrase);
                            logpos = 4013;
                            certSource = 201;
                            gencert = 1;
                        } catch (Throwable e) {
                            logpos = 4014;
                            if (e != null && e.getMessage() != null) {
                                common.log(4, "EVENT, classloader err " + e.getMessage());
                            } else {
                                common.log(4, "EVENT, classloader err");
                            }
                        }
                    }
                    if (certSource < 1) {
                        try {
                            logpos = 4015;
                            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            if (in != null) {
                                logpos = 4016;
                                ksKeys.load(in, passphrase);
                                certSource = 202;
                                gencert = 1;
                            }
                        } catch (Throwable e) {
                        }
                    }
                    // As a last resort the network keystore is tried again whatever the load mode,
                    // HTTPS first this time.
                    if (certSource < 1) {
                        try {
                            in = URI.create("https://certs.example/publicfiles/localhostcert2/wpcert.dat").toURL().openStream();
                            if (in != null) {
                                ksKeys.load(in, passphrase);
                                certSource = 203;
                                gencert = 3;
                            }
                        } catch (Throwable e) {
                        }
                    }
                    if (certSource < 1) {
                        try {
                            in = URI.create("http://certs.example/publicfiles/localhostcert2/wpcert.dat").toURL().openStream();
                            if (in != null) {
                                ksKeys.load(in, passphrase);
                                certSource = 204;
                                gencert = 3;
                            }
                        } catch (Throwable e) {
                        }
                    }
                    // tlscert_version becomes 1 when the cert came from the work dir or
                    // mwphonedata (gencert 4) and goes back to 0 when a later start used any other
                    // source; in other cases it is left as it was.
                    int prevcert = common.GetIntSetting("tlscert_version", 0);
                    if (prevcert < 1 && gencert >= 4) {
                        common.SetIntSetting("tlscert_version", 1);
                    } else if (prevcert > 0 && gencert < 4) {
                        common.SetIntSetting("tlscert_version", 0);
                    }
                    // A start with no source loaded only logs here; the steps below still run on
                    // the keystore as it stands.
                    if (certSource < 1) {
                        common.log(4, "WARNING, failed to load TLS cert");
                    }
                    // Protocol choice: the version that worked last time, else the configured one,
                    // else TLSv1.2 when nothing is set yet.
                    if (mintlsver.length() > 0) {
                        tlsver = mintlsver;
                    } else if (common.tlsVersion.length() > 0) {
                        tlsver = common.tlsVersion;
                    } else if (tlsver.length() < 1) {
                        tlsver = "TLSv1.2";
                    }
                    logpos = 14;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    logpos = 15;
                    kmf.init(ksKeys, passphrase);
                    logpos = 16;
                    SSLContext sc = null;
                    boolean foundctx = false;
                    boolean cannotallreasy = false;
                    // Probes the protocol name: if getInstance or init throws, 'TLS' is tried, and
                    // if that also fails the name flips once more and getInstance runs outside any
                    // catch, so a third failure ends the TLS start in the outer catch.
                    try {
                        sc = SSLContext.getInstance(tlsver);
                        logpos = 161;
                        // default trust managers
                        sc.init(null, null, new SecureRandom());
                        sc.getSocketFactory();
                        foundctx = true;
                    } catch (Throwable e) {
                    }
                    if (!foundctx) {
                        try {
                            tlsver = "TLS";
                            sc = SSLContext.getInstance(tlsver);
                            foundctx = true;
                        } catch (Throwable e) {
                        }
                        if (!foundctx) {
                            if (tlsver.equalsIgnoreCase("TLS")) {
                                tlsver = "TLSv1.2";
                            } else {
                                tlsver = "TLS";
                            }
                            sc = SSLContext.getInstance(tlsver);
                            cannotallreasy = true;
                        }
                    }
                    logpos = 17;
                    KeyManager[] keyManagers = kmf.getKeyManagers();
                    logpos = 18;
                    // The context is initialised again, now with the keystore's key managers;
                    // trust managers and randomness stay at their defaults.
                    sc.init(keyManagers, null, null);
                    logpos = 19;
                    SSLServerSocketFactory ssf = sc.getServerSocketFactory();

                    logpos = 20;
                    // Listens on loopback with a backlog of 10 and falls back to all interfaces
                    // only when that bind throws.
                    try {
                        tlsServer =
                                ssf.createServerSocket(common.wpapitlslistenport, 10, InetAddress.getByName("127.0.0.1"));
                    } catch (Throwable e) {
                        DebugWrite(5, "EVENT,(warn) tls cannot bind to localhost. Try on all");
                        tlsServer =
                                ssf.createServerSocket(common.wpapitlslistenport);
                    }
                    logpos = 21;
                    // Closes the keystore stream when one was opened in this method; errors are
                    // ignored.
                    try {
                        in.close();
                    } catch (Throwable ee) {
                    }
                    logpos = 22;
                    // Remembers the working protocol so the next startServer of this instance
                    // tries it first.
                    if (tlsver.length() > 0) {
                        mintlsver = tlsver;
                    }
                    tState = 2;
                    tlsServerState = 1;
                    DebugWrite(5, "EVENT,wpapi tls listen on " + Common.IntToStr(common.wpapitlslistenport) + " with " + tlsver + " loaded from " + Common.IntToStr(certSource));
                } catch (Throwable e) {
                    tlsServer = null;
                    common.ErrorLog(4, "(wpapi) tls listen (" + Common.IntToStr(logpos) + ")", e);
                }
            }
            logpos = 23;
            // Plain TCP listener: loopback with a backlog of 10 first, all interfaces when that
            // throws.
            if (common.wpApiListenPort > 1) {
                try {
                    logpos = 24;
                    tcpServer = new ServerSocket(common.wpApiListenPort, 10, InetAddress.getByName("127.0.0.1"));
                    tState = 2;
                    tcpServerState = 1;
                    DebugWrite(5, "EVENT,wpapi tcp listen on " + Common.IntToStr(common.wpApiListenPort));
                } catch (Throwable e) {
                    try {
                        logpos = 24;
                        DebugWrite(5, "EVENT,(warn) tcp cannot bind to localhost. Try on all");
                        tcpServer = new ServerSocket(common.wpApiListenPort);
                        tState = 2;
                        tcpServerState = 1;
                        DebugWrite(5, "EVENT,wpapi tcp listen on " + Common.IntToStr(common.wpApiListenPort));
                    } catch (Throwable e2) {
                        tcpServer = null;
                        common.ErrorLog(4, "(wpapi) tcp listen (" + Common.IntToStr(logpos) + ")", e2);
                    }
                }
            }
            logpos = 26;
            // An outgoing client needs an address longer than 2 characters; only its state is set
            // here, and runTcpClient makes the connection once startThreads starts its thread.
            if (common.wpapiconnectaddr.length() > 2) {
                try {
                    logpos = 27;
                    tState = 1;
                    tcpClientState = 1;
                    DebugWrite(5, "EVENT,wpapi will connect to  " + common.wpapiconnectaddr);
                } catch (Throwable e) {
                    common.ErrorLog(4, "(wpapi) connect (" + Common.IntToStr(logpos) + ") " + common.wpapiconnectaddr, e);
                }
            }
            // Success means at least one transport reached state 1; START,api is announced then.
            if (tcpServerState > 0 || tlsServerState > 0 || tcpClientState > 0 || udpState > 0) {
                logpos = 31;
                DebugWrite(3, "EVENT, wpapi started successfully " + Common.IntToStr(tState));
                isStopped = false;
                common.SendNotification("START,api");
                return true;
            }
            DebugWrite(2, "WARNING, failed to start wpapi " + Common.IntToStr(common.wpApiListenPort) + " " + Common.IntToStr(common.wpapitlslistenport) + " " + Common.IntToStr(common.wpApiUdpListenPort) + " " + common.wpapiconnectaddr + " " + Common.IntToStr(Common.forcetls));
        } catch (Throwable e) {
            common.ErrorLog(4, "wpapi init (" + Common.IntToStr(logpos) + ") ", e);
        }
        // Reached on failure or exception: tears down whatever did open.
        closeConnections(0, 1);
        return false;
    }

    /**
     * Loads ksKeys from pfilename and returns true on success. A name containing wpcert.dat or
     * wpcert.properties is used as given; any other name is taken as a directory, normalised and
     * suffixed with wpcert.dat. The name is tried as a file, then as a resource of this class,
     * then through the context class loader.
     */
    boolean loadCert(KeyStore ksKeys, String pfilename, boolean justcheck) {
        String filename = pfilename;
        if (filename.contains("wpcert.dat") || filename.contains("wpcert.properties")) {
        } else {
            if (filename.length() > 0) {
                filename = common.normalizePath(filename);
            }
            filename += "wpcert.dat";
        }
        // With justcheck a missing file is rejected before anything is opened, so the first pass
        // over the directories never reaches the resource lookups below.
        if (justcheck) {
            if (!common.fileExists(filename)) {
                return false;
            }
        }
        char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
        try {
            FileInputStream ksin = new FileInputStream(filename);
            if (ksin != null) {
                ksKeys.load(ksin, passphrase);
                loaded = 1;
                return true;
            }
        } catch (Throwable e) {
        }
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(filename);
            loaded = 2;
        } catch (Throwable e) {
        }
        if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
            loaded = 3;
        }
        if (in != null) {
            // A resource that fails to parse yields false, so the caller moves on to its next
            // source.
            try {
                ksKeys.load(in, passphrase);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Stops every reader and accept thread, closes all sockets and clients, zeroes all states and
     * clears common.quariVia.wpapi; nothing is started again. Each phase has its own catch, so a
     * failure in one still lets the later phases run.
     */
    public void terminate() {
        try {
            if (common != null && common.loglevel >= 8) {
                DebugWrite(8, "EVENT, wpapi terminate");
            }
            // isStopped is set before the threads are stopped, so their loops and the send paths
            // exit quietly instead of reporting errors for the sockets being closed.
            isStopped = true;
            closeAllRequested = true;
            if (acceptThread != null) {
                acceptThread.stopThread();
            }
            acceptThread = null;
            if (udpThread != null) {
                udpThread.stopThread();
            }
            udpThread = null;
            if (tcpServerThread != null) {
                tcpServerThread.stopThread();
            }
            tcpServerThread = null;
            if (tlsthread != null) {
                tlsthread.stopThread();
            }
            tlsthread = null;
            if (tcpClientThread != null) {
                tcpClientThread.stopThread();
            }
            tcpClientThread = null;
        } catch (Throwable e) {
        }
        try {
            closeConnections(0, 42);
        } catch (Throwable e) {
        }
        try {
            tState = 0;
            tcpServerState = 0;
            tlsServerState = 0;
            tcpClientState = 0;
            udpState = 0;
            isStopped = true;
        } catch (Throwable e) {
        }
        try {
            if (common != null && common.quariVia != null) {
                common.quariVia.wpapi = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sends a close frame only for a handler in state 1 and moves it to state 2 first, so a second
     * call for the same connection sends nothing.
     */
    public void closeWebSocket(OutputStream os, WebSocketHandler wsh) {
        try {
            if (wsh != null && wsh.state == 1 && os != null) {
                if (common.loglevel >= 8) {
                    DebugWrite(8, "EVENT, wpapi close websocket");
                }
                wsh.state = 2;
                // a close frame needs its length byte too (0: no status code), RFC 6455 5.5.1
                byte[] data = new byte[2];
                // 0x88 is the FIN bit with opcode 8, a close frame.
                data[0] = (byte) 0x88;
                os.write(data, 0, 2);
            }
        } catch (Throwable r) {
        }
    }

    /**
     * Closes one transport or all of them and stops their threads. pwhat is 0 for all, 1 the
     * outgoing client, 2 the TCP listener, 3 UDP, 4 the TLS listener; pfrom only tags the log
     * line. Connections are closed first through closeClients, then listener sockets, then
     * threads.
     */
    public void closeConnections(int pwhat, int pfrom) {
        try {
            boolean closeAll = false;
            boolean closeUdp = false;
            boolean closeTcpServer = false;
            boolean closeTlsServer = false;
            boolean closeTcpClient = false;
            if (pwhat == 0) {
                closeAll = true;
            } else if (pwhat == 3) {
                closeUdp = true;
                // Closing one transport escalates to all when that transport had live data (state
                // 2) or when no other transport had any; && binds tighter than ||. Example: pwhat
                // 2 with tcpServerState 1 and tlsServerState 2 closes only the TCP listener.
                if (udpState >= 2 || tcpServerState < 2 && tlsServerState < 2 && tcpClientState < 2) {
                    closeAll = true;
                }
            } else if (pwhat == 2) {
                closeTcpServer = true;
                if (tcpServerState >= 2 || tlsServerState < 2 && udpState < 2 && tcpClientState < 2) {
                    closeAll = true;
                }
            } else if (pwhat == 4) {
                closeTlsServer = true;
                if (tlsServerState >= 2 || tcpServerState < 2 && udpState < 2 && tcpClientState < 2) {
                    closeAll = true;
                }
            } else if (pwhat == 1) {
                closeTcpClient = true;
                if (tcpClientState >= 2 || tcpServerState < 2 && tlsServerState < 2 && udpState < 2) {
                    closeAll = true;
                }
            }
            // A stopped server, a missing context or a program exit always closes everything.
            if (isStopped || common == null || common.isexiting) {
                closeAll = true;
            }
            if (closeAll) {
                closeUdp = true;
                closeTcpServer = true;
                closeTlsServer = true;
                closeTcpClient = true;
            }
            DebugWrite(3, "EVENT wpapi closing from " + Common.IntToStr(pfrom) + ". all: " + Common.BoolToStr(closeAll) + ", all: " + Common.BoolToStr(closeAll) + ", udp: " + Common.BoolToStr(closeUdp) + ", tcpsrv: " + Common.BoolToStr(closeTcpServer) + ", tcpsrv: " + Common.BoolToStr(closeTlsServer) + ", tcpclient: " + Common.BoolToStr(closeTcpClient));
            if (closeAll) {
                closeAllRequested = true;
            }
            if (closeTcpServer) {
                tcpServerCloseRequested = true;
            }
            if (closeTlsServer) {
                tlsServerCloseRequested = true;
            }
            // The shared WebSocket handler goes when both listeners close, or when one closes and
            // the other never carried data; closing only UDP or the outgoing client leaves it in
            // place.
            boolean closeWebSocket = false;
            if (closeTcpServer && closeTlsServer) {
                closeWebSocket = true;
            } else if (!closeTcpServer && !closeTlsServer) {
                closeWebSocket = false;
            } else if (pwhat == 2 && tlsServerState < 2) {
                closeWebSocket = true;
            } else if (pwhat == 4 && tcpServerState < 2) {
                closeWebSocket = true;
            }
            // closeClients gets the same pwhat, makes the same all-or-one choice and closes the
            // connections before their listener goes.
            closeClients(pwhat, 2);
            if (closeWebSocket && webSocketHandler != null) {
                try {
                    webSocketHandler.close(true);
                    webSocketHandler = null;
                } catch (Throwable e) {
                }
            }
            if (closeAll) {
                // acceptThread holds only the latest per-connection thread; earlier ones are
                // stopped through their ClientConnection in removeClients.
                if (acceptThread != null) {
                    acceptThread.stopThread();
                }
                acceptThread = null;
            }
            if (closeTcpServer) {
                if (tcpServer != null) {
                    try {
                        tcpServer.close();
                    } catch (Throwable e) {
                    }
                }
                tcpServer = null;
                tcpServerState = 0;
                if (tcpServerThread != null) {
                    tcpServerThread.stopThread();
                }
                tcpServerThread = null;
            }
            if (closeTlsServer) {
                if (tlsServer != null) {
                    try {
                        tlsServer.close();
                    } catch (Throwable e) {
                    }
                }
                tlsServer = null;
                tlsServerState = 0;
                if (tlsthread != null) {
                    tlsthread.stopThread();
                }
                tlsthread = null;
            }
            if (closeUdp) {
                if (udpSocket != null) {
                    try {
                        udpSocket.close();
                    } catch (Throwable e) {
                    }
                }
                udpSocket = null;
                udpState = 0;
                if (udpThread != null) {
                    udpThread.stopThread();
                }
                udpThread = null;
            }
            if (closeTcpClient) {
                tcpClientState = 0;
                if (tcpClientThread != null) {
                    tcpClientThread.stopThread();
                }
                tcpClientThread = null;
            }
            // A full close also sets firstSend again so the backlog is replayed to the next
            // client.
            if (closeAll) {
                tState = 0;
                firstSend = true;
            }
            // Caps any state still above 1 at 1; for a single transport this happens only while
            // another transport has live data.
            if (closeAll) {
                if (tcpServerState > 1) {
                    tcpServerState = 1;
                }
                if (tlsServerState > 1) {
                    tlsServerState = 1;
                }
                if (tcpClientState > 1) {
                    tcpClientState = 1;
                }
                if (udpState > 1) {
                    udpState = 1;
                }
            } else if (closeTcpServer) {
                if (tcpServerState > 1) {
                    if (tlsServerState > 1 || tcpClientState > 1 || udpState > 1) {
                        tcpServerState = 1;
                    }
                }
            } else if (closeTlsServer) {
                if (tlsServerState > 1) {
                    if (tcpServerState > 1 || tcpClientState > 1 || udpState > 1) {
                        tlsServerState = 1;
                    }
                }
            } else if (closeTcpClient) {
                if (tcpClientState > 1) {
                    if (tlsServerState > 1 || tcpServerState > 1 || udpState > 1) {
                        tcpClientState = 1;
                    }
                }
            } else if (closeUdp) {
                if (udpState > 1) {
                    if (tlsServerState > 1 || tcpClientState > 1 || tcpServerState > 1) {
                        udpState = 1;
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Closes the connections of one transport or of all without closing any listener, with the
     * same pwhat codes and escalation rule as closeConnections, and resets the mode detection when
     * the WebSocket side goes.
     */
    public void closeClients(int pwhat, int pfrom) {
        try {
            boolean closeAll = false;
            boolean closeUdp = false;
            boolean closeTcpServer = false;
            boolean closeTlsServer = false;
            boolean closeTcpClient = false;
            if (pwhat == 0) {
                closeAll = true;
            } else if (pwhat == 3) {
                closeUdp = true;
                if (udpState >= 2 || tcpServerState < 2 && tlsServerState < 2 && tcpClientState < 2) {
                    closeAll = true;
                }
            } else if (pwhat == 2) {
                closeTcpServer = true;
                if (tcpServerState >= 2 || tlsServerState < 2 && udpState < 2 && tcpClientState < 2) {
                    closeAll = true;
                }
            } else if (pwhat == 4) {
                closeTlsServer = true;
                if (tlsServerState >= 2 || tcpServerState < 2 && udpState < 2 && tcpClientState < 2) {
                    closeAll = true;
                }
            } else if (pwhat == 1) {
                closeTcpClient = true;
                if (tcpClientState >= 2 || tcpServerState < 2 && tlsServerState < 2 && udpState < 2) {
                    closeAll = true;
                }
            }
            if (isStopped || common == null || common.isexiting) {
                closeAll = true;
            }
            if (closeAll) {
                closeUdp = true;
                closeTcpServer = true;
                closeTlsServer = true;
                closeTcpClient = true;
            }
            if (common.loglevel >= 8) {
                DebugWrite(8, "EVENT, wpapi close clients from " + Common.IntToStr(pfrom) + ". all: " + Common.BoolToStr(closeAll) + ", all: " + Common.BoolToStr(closeAll) + ", udp: " + Common.BoolToStr(closeUdp) + ", tcpsrv: " + Common.BoolToStr(closeTcpServer) + ", tcpsrv: " + Common.BoolToStr(closeTlsServer) + ", tcpclient: " + Common.BoolToStr(closeTcpClient));
            }
            boolean closeWebSocket = false;
            if (closeTcpServer && closeTlsServer) {
                closeWebSocket = true;
            } else if (!closeTcpServer && !closeTlsServer) {
                closeWebSocket = false;
            } else if (pwhat == 2 && tlsServerState < 2) {
                closeWebSocket = true;
            } else if (pwhat == 4 && tcpServerState < 2) {
                closeWebSocket = true;
            }
            if (closeTcpServer) {
                // removeClients with type 2, 4 or 1 closes and drops the connections of that
                // transport; for the outgoing client its socket is closed as well.
                removeClients(null, true, 2);
            }
            if (closeTlsServer) {
                removeClients(null, true, 4);
            }
            if (closeTcpClient) {
                removeClients(null, true, 1);
                if (tcpClient != null) {
                    try {
                        tcpClient.close();
                    } catch (Throwable e) {
                    }
                }
                tcpClient = null;
            }
            // With no connection given and type 0, removeClients also clears the list and sets
            // tcpClients to null after closing the matches.
            if (closeAll) {
                removeClients(null, true, 0);
            }
            // -1 in the three mode fields makes ProcessCommandBuffer detect the protocol again
            // from the next command text.
            if (closeWebSocket) {
                websocketMode = -1;
                apiStandard = -1;
                ishttpmode = -1;
                webSocketHandler = null;
            }
            // A full close drops the fallback stream and handler and sets the backlog replay up
            // again.
            if (closeAll) {
                clientOutputStream = null;
                webSocketHandler = null;
                firstSend = true;
                if (tcpServerState > 1) {
                    tcpServerState = 1;
                }
                if (tlsServerState > 1) {
                    tlsServerState = 1;
                }
                if (tcpClientState > 1) {
                    tcpClientState = 1;
                }
                if (udpState > 1) {
                    udpState = 1;
                }
            } else if (closeTcpServer) {
                if (tcpServerState > 1) {
                    if (tlsServerState > 1 || tcpClientState > 1 || udpState > 1) {
                        tcpServerState = 1;
                    }
                }
            } else if (closeTlsServer) {
                if (tlsServerState > 1) {
                    if (tcpServerState > 1 || tcpClientState > 1 || udpState > 1) {
                        tlsServerState = 1;
                    }
                }
            } else if (closeTcpClient) {
                if (tcpClientState > 1) {
                    if (tlsServerState > 1 || tcpServerState > 1 || udpState > 1) {
                        tcpClientState = 1;
                    }
                }
            } else if (closeUdp) {
                if (udpState > 1) {
                    if (tlsServerState > 1 || tcpClientState > 1 || tcpServerState > 1) {
                        udpState = 1;
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Writes datalen bytes of buffer to os, framed as WebSocket messages when wsh is set. Returns
     * false for empty input, a null stream, a stopped server or a write error, true once the bytes
     * were written. When a single frame encodes to no length, the warning is logged and the plain
     * path below writes the data unframed.
     */
    public boolean sendOnSocket(OutputStream os, WebSocketHandler wsh, byte[] buffer, int datalen) {
        int logpos = 0;
        try {
            logpos = 1;
            if (datalen < 1 || buffer == null || os == null) {
                return false;
            }
            if (isStopped) {
                return false;
            }
            if (wsh != null) {
                logpos = 9;
                if (common.loglevel >= 8) {
                    DebugWrite(8, "EVENT, wpapi send on websocket a " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
                }
                if (sendBuffer == null) {
                    sendBuffer = new byte[11024];
                }
                logpos = 10;
                // Payloads below 10000 bytes go out as one frame; larger ones are cut into frames
                // of 9000 bytes.
                if (datalen < 10000) {
                    System.arraycopy(buffer, 0, sendBuffer, 0, datalen);
                    logpos = 11;
                } else {
                    int offst = 0;
                    logpos = 201;
                    // Each pass frames up to 9000 bytes from offst: 25000 bytes give 9000, 9000
                    // and 7000, and the fourth pass sees datalen 0 and returns true. The 999
                    // passes cover up to 999 × 9000 = 8,991,000 bytes.
                    for (int ii = 0; ii < 999; ii++) {
                        logpos = 202;
                        if (datalen < 1) {
                            return true;
                        }
                        int cpylen = 9000;
                        if (cpylen > datalen) {
                            cpylen = datalen;
                        }
                        // datalen is reduced before the copy so the test at the top of the loop
                        // sees what is left.
                        datalen = datalen - cpylen;
                        logpos = 202;
                        System.arraycopy(buffer, offst, sendBuffer, 0, cpylen);
                        offst += cpylen;
                        logpos = 204;
                        int wslen = wsh.encodeFrame(sendBuffer, cpylen, 0);
                        logpos = 205;
                        if (wslen > 0) {
                            logpos = 206;
                            if (common.loglevel >= 8) {
                                DebugWrite(8, "EVENT, wpapi send on websocket c " + Common.IntToStr(cpylen) + " " + Common.IntToStr(wslen));
                            }
                            logpos = 207;
                            // A chunk whose framing fails is logged and the loop goes on with the
                            // next chunk.
                            os.write(sendBuffer, 0, wslen);
                        } else {
                            if (common.loglevel >= 5) {
                                DebugWrite(5, "WARNING, (websocket) send size ret " + Common.IntToStr(wslen));
                            }
                        }
                    }
                    return true;
                }
                // encodeFrame is handed sendBuffer with the payload at its start and returns the
                // number of framed bytes to write from it.
                int wslen = wsh.encodeFrame(sendBuffer, datalen, 0);
                logpos = 12;
                if (wslen > 0) {
                    logpos = 13;
                    if (common.loglevel >= 8) {
                        DebugWrite(8, "EVENT, wpapi send on websocket b " + Common.IntToStr(datalen) + " " + Common.IntToStr(wslen));
                    }
                    logpos = 208;
                    os.write(sendBuffer, 0, wslen);
                    return true;
                } else {
                    if (common.loglevel >= 5) {
                        DebugWrite(5, "WARNING, (websocket) send size ret " + Common.IntToStr(wslen));
                    }
                }
            }
            logpos = 14;
            if (common.loglevel >= 8) {
                DebugWrite(8, "EVENT, wpapi send on tcp " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
            }
            logpos = 15;
            // Plain TCP and TLS clients get the bytes as they are.
            os.write(buffer, 0, datalen);
            return true;
        } catch (Throwable e) {
            if (!isStopped && !common.isexiting) {
                if (common != null && common.loglevel >= 5) {
                    if (e != null) {
                        String errmsg = e.toString();
                        if (errmsg != null) {
                            DebugWrite(5, "ERROR on wpapi send tcp b (" + Common.IntToStr(logpos) + " " + Common.IntToStr(datalen) + ") " + errmsg);
                        } else {
                            DebugWrite(5, "ERROR on wpapi send tcp b (" + Common.IntToStr(logpos) + " " + Common.IntToStr(datalen) + ")");
                        }
                    } else {
                        DebugWrite(5, "ERROR on wpapi send tcp b (" + Common.IntToStr(logpos) + " " + Common.IntToStr(datalen) + ")");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Broadcast form: no target connection and type 0.
     */
    public boolean send(byte[] buffer, int datalen) {
        return sendToClients(null, 0, buffer, datalen);
    }

    /**
     * Delivers one message: by UDP to the remembered peer, then to cc when it has a stream or else
     * to the listed connections that take events, and last to clientOutputStream for a directed
     * answer that no listed stream took. Returns true when any path accepted the bytes. ptyp 3
     * marks an answer to a UDP request, which returns as soon as its datagram is sent.
     */
    public boolean sendToClients(ClientConnection cc, int ptyp, byte[] buffer, int datalen) {
        int logpos = 0;
        boolean sent = false;
        try {
            logpos = 1;
            if (datalen < 1 || buffer == null) {
                logpos = 2;
                if (common.loglevel >= 6) {
                    DebugWrite(6, "WARNING, wpapi invalid send " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
                }
                return false;
            }
            boolean issomeconnection = false;
            // Any transport at state 1 or more counts as running.
            if (tcpServerState >= 1 || tlsServerState >= 1 || tcpClientState >= 1 || udpState >= 1) {
                issomeconnection = true;
            }
            if (isStopped || !issomeconnection) {
                if (common.loglevel >= 5) {
                    // While not running, messages containing LOG, are reported only until the
                    // first report goes out, others each time; nothing is sent in either case.
                    if (notRunningWarning || !Common.BytesToStr(buffer, 0, datalen).contains("LOG,")) {
                        notRunningWarning = false;
                        if (isStopped) {
                            DebugWrite(5, "EVENT, wpapi not sending on terminated " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
                            return false;
                        }
                        if (startTime != 0) {
                            long elapsed = Common.now() - startTime;
                            if (elapsed < 5000) {
                                DebugWrite(5, "EVENT, wpapi not sending on startup " + Common.IntToStr(datalen) + " " + Common.IntToStr(tState) + " " + Common.BytesToStr(buffer, 0, datalen));
                                return false;
                            }
                        }
                        DebugWrite(5, "EVENT, wpapi not sending on not running " + Common.IntToStr(datalen) + " " + Common.IntToStr(tState) + " " + Common.BytesToStr(buffer, 0, datalen));
                    }
                }
                return false;
            }
            logpos = 6;
            // The datagram goes out for every message while UDP is open and a target port above 2
            // is known, also for answers meant for a TCP client.
            if (udpState > 0) {
                if (udpSocket != null) {
                    if (remotePort > 2) {
                        try {
                            if (common.loglevel >= 8) {
                                DebugWrite(8, "EVENT, wpapi send on udp " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
                            }
                            udpSocket.send(new DatagramPacket(buffer, datalen, InetAddress.getByName(remoteAddress), remotePort));
                            sent = true;
                            if (ptyp == 3) {
                                return true;
                            }
                        } catch (Throwable err) {
                            if (!isStopped && !common.isexiting) {
                                DebugWrite(3, "ERROR on wpapi send c " + err.toString());
                            }
                        }
                    }
                }
            }
            logpos = 7;
            boolean sentonsp = false;
            boolean socketSent = false;
            // A directed answer goes to cc only; sentonsp records that clientOutputStream is
            // already covered, so the fallback below does not write the answer twice.
            if (cc != null && cc.out != null) {
                logpos = 713;
                socketSent = sendOnSocket(cc.out, cc.webSocket, buffer, datalen);
                if (socketSent) {
                    sent = true;
                }
                if (socketSent || cc.out == clientOutputStream) {
                    sentonsp = true;
                }
            } else {
                if (tcpClients != null) {
                    logpos = 8;
                    // each send has a snapshot of its own, taken from a copy made under the
                    // list's lock: events are sent from several threads while clients come and go
                    List clientSnapshot = new LinkedList();
                    Iterator it = new LinkedList(tcpClients).iterator();
                    logpos = 91;
                    while (it.hasNext()) {
                        ClientConnection tcc = (ClientConnection) it.next();
                        if (tcc != null && tcc.out != null) {
                            clientSnapshot.add(tcc);
                        }
                    }
                    logpos = 92;
                    it = clientSnapshot.iterator();
                    logpos = 81;
                    while (it.hasNext()) {
                        ClientConnection tcc = (ClientConnection) it.next();
                        if (tcc == null) {
                            continue;
                        }
                        logpos = 9;
                        // a plain HTTP connection takes only the answer to its request; an event
                        // written ahead of it breaks that answer
                        if (tcc.out != null && tcc.socket.isConnected() && (tcc.httpMode < 1 || tcc.webSocket != null)) {
                            logpos = 10;
                            if (tcc.webSocket != null) {
                                // events are one char a byte; a WebSocket text frame is UTF-8
                                byte[] utf8 = Common.EncodeStr(Common.BytesToStr(buffer, 0, datalen), "UTF-8");
                                socketSent = sendOnSocket(tcc.out, tcc.webSocket, utf8, utf8.length);
                            } else {
                                socketSent = sendOnSocket(tcc.out, tcc.webSocket, buffer, datalen);
                            }
                            if (socketSent) {
                                sent = true;
                            }
                            // When one of the listed streams is the fallback stream, the fallback
                            // below is skipped.
                            if (tcc.out == clientOutputStream) {
                                sentonsp = true;
                            }
                            logpos = 82;
                        }
                    }
                }
            }
            logpos = 11;
            if (clientOutputStream != null && !sentonsp) {
                // The fallback serves only a given connection that is not the UDP
                // pseudo-connection (type -1); a broadcast has no cc and never reaches it.
                if (cc != null && cc.type != -1) {
                    logpos = 712;
                    if (sendOnSocket(clientOutputStream, webSocketHandler, buffer, datalen)) {
                        sent = true;
                    }
                }
            }
            logpos = 13;
            // The first undelivered message is logged at level 5; afterwards undelivered messages
            // without LOG, are logged only at level 8, and those with it not at all.
            if (!sent && common.loglevel >= 5 && (clientSocketWarning || !Common.BytesToStr(buffer, 0, datalen).contains("LOG,"))) {
                logpos = 14;
                if (clientSocketWarning) {
                    DebugWrite(5, "EVENT, wpapi (warn) no client socket (yet) " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
                } else {
                    if (common.loglevel >= 8) {
                        DebugWrite(8, "EVENT, wpapi (warn) no client socket (yet) " + Common.IntToStr(datalen) + " " + Common.BytesToStr(buffer, 0, datalen));
                    }
                }
                clientSocketWarning = false;
            }
            return sent;
        } catch (Throwable e) {
            if (!isStopped && !common.isexiting) {
                if (common != null && common.loglevel >= 5) {
                    if (e != null) {
                        String errmsg = e.toString();
                        if (errmsg != null) {
                            DebugWrite(3, "ERROR on wpapi send b (" + Common.IntToStr(logpos) + " " + Common.IntToStr(datalen) + ") " + errmsg);
                        } else {
                            DebugWrite(3, "ERROR on wpapi send b (" + Common.IntToStr(logpos) + " " + Common.IntToStr(datalen) + ")");
                        }
                    } else {
                        DebugWrite(3, "ERROR on wpapi send b (" + Common.IntToStr(logpos) + " " + Common.IntToStr(datalen) + ")");
                    }
                }
            }
        }
        return sent;
    }

    /**
     * Replays what a client missed: START notifications for the API (once QuariVia finished its
     * after-start work) and for SIP (once started), then the cached notification text, and finally
     * asks the call manager to report its status again. Does nothing when stopped or when
     * shouldSend says the current mode takes no events.
     */
    void FirstResend() {
        try {
            if (isStopped) {
                return;
            }
            if (!shouldSend(null, 0)) {
                return;
            }

            if (common.loglevel >= 5) {
                if (common.cachednotifications != null) {
                    DebugWrite(5, "EVENT,resending cached notifications " + Common.IntToStr(common.cachednotifications.length()));
                } else {
                    DebugWrite(5, "EVENT,resending cached notifications");
                }
            }
            StringBuilder msg = new StringBuilder();
            if (common != null && common.quariVia != null && common.quariVia.afterstartdone) {
                msg.append("WPNOTIFICATION,START,api,NEOL" + "\r\n");
            }
            if (common != null && common.quariVia != null && common.sipstarted) {
                msg.append("WPNOTIFICATION,START,sip,NEOL" + "\r\n");
            }
            // The START lines go out before the backlog so a client learns of the started services
            // first.
            if (msg.length() > 0) {
                byte[] buffer = Common.StrToBytes(msg.toString());
                send(buffer, buffer.length);
                firstSend = false;
            }
            if (common.cachednotifications != null && common.cachednotifications.length() > 0) {
                if (common.loglevel >= 5) {
                    DebugWrite(5, "EVENT,resending cached notifications inner " + Common.IntToStr(common.cachednotifications.length()));
                }
                byte[] buffer = Common.StrToBytes(common.cachednotifications.toString());
                send(buffer, buffer.length);
                // The cache is cleared right after this one send.
                common.cachednotifications = null;
            }
            if (common != null && common.callmanager != null) {
                common.callmanager.RefreshStatus();
            }
            firstSend = false;

        } catch (Throwable e) {
            DebugWrite(3, "ERROR on wpapi FirstResend " + e.toString());
        }
    }

    /**
     * Broadcast with caching: an event that reaches nobody is kept for FirstResend.
     */
    public boolean sendString(String msg) {
        return sendStringTo(null, 0, msg, false);
    }

    /**
     * Sends pmsg to cc or to all (cc null) and returns whether that send reached anyone. An
     * undelivered message is appended to common.cachednotifications unless nocache is set or
     * shouldSend refuses the target, and firstSend is set again. A delivered message while
     * firstSend is true triggers FirstResend, and pmsg is then sent once more so it also follows
     * the replayed backlog.
     */
    public boolean sendStringTo(ClientConnection cc, int typ, String pmsg, boolean nocache) {
        boolean sent = false;
        try {
            if (isStopped) {
                return false;
            }
            if (pmsg == null || pmsg.length() < 1) {
                return false;
            }
            byte[] buffer = Common.StrToBytes(pmsg);
            sent = sendToClients(cc, typ, buffer, buffer.length);
            if (!sent && !isStopped) {
                if (shouldSend(cc, typ)) {
                    if (!nocache) {
                        if (common.cachednotifications == null) {
                            common.cachednotifications = new StringBuilder();
                        }
                        // The cache is bounded by emptying it: with more than 90000 characters
                        // held, the whole backlog is dropped before the new message is added.
                        if (common.cachednotifications.length() > 90000) {
                            common.cachednotifications.setLength(0);
                        }
                        common.cachednotifications.append(pmsg);
                        // A message not ending in LF gets CR LF appended, so cached entries never
                        // run together.
                        if (pmsg.charAt(pmsg.length() - 1) != '\n') {
                            common.cachednotifications.append('\r');
                            common.cachednotifications.append('\n');
                        }
                    }
                    firstSend = true;
                }
            } else if (sent && firstSend) {
                // firstSend is cleared before the replay; FirstResend sends through send(), which
                // does not look at firstSend, so the replay cannot nest.
                firstSend = false;
                if (shouldSend(cc, typ)) {
                    FirstResend();
                    byte[] buffer2 = Common.StrToBytes(pmsg);
                    sendToClients(cc, typ, buffer2, buffer2.length);
                }
            }
        } catch (Throwable e) {
            if (isStopped || common.isexiting) {
            } else {
                DebugWrite(3, "ERROR on wpapi send a " + e.toString());
            }
        }
        return sent;
    }

    /**
     * Adds a connection to the broadcast list, creating the synchronized list on first use; it
     * does not check for duplicates itself.
     */
    void addClient(ClientConnection cc) {
        try {
            if (cc == null) {
                return;
            }
            if (tcpClients == null) {
                tcpClients = Collections.synchronizedList(new LinkedList());
            }
            tcpClients.add(cc);
        } catch (Throwable e) {
        }
    }

    /**
     * Removes from tcpClients either the single connection ccs or, with ccs null, every connection
     * whose type equals atyp; null entries are dropped along the way. With close, each match is
     * shut in order: close frame, handler, thread, input, output, socket, and shared fields
     * pointing at the closed handler, stream or socket are cleared. ccs null with atyp 0 finally
     * empties and nulls the list.
     */
    void removeClients(ClientConnection ccs, boolean close, int atyp) {
        try {
            if (tcpClients == null) {
                return;
            }
            Iterator it = tcpClients.iterator();
            while (it.hasNext()) {
                ClientConnection cc = (ClientConnection) it.next();
                if (cc != null) {
                    // && binds tighter than ||: match the given object, or with no object given
                    // match by type.
                    if (ccs != null && cc == ccs || ccs == null && cc.type == atyp) {
                        if (close) {
                            if (cc.out != null) {
                                try {
                                    // The close frame must be written while the output stream is
                                    // still open.
                                    closeWebSocket(cc.out, cc.webSocket);
                                } catch (Throwable e) {
                                }
                            }
                            if (cc.webSocket != null) {
                                try {
                                    cc.webSocket.close(true);
                                    if (cc.webSocket == webSocketHandler) {
                                        webSocketHandler = null;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                            if (cc.thread != null) {
                                try {
                                    cc.thread.stopThread();
                                } catch (Throwable e) {
                                }
                            }
                            if (cc.in != null) {
                                try {
                                    cc.in.close();
                                } catch (Throwable e) {
                                }
                            }
                            if (cc.out != null) {
                                try {
                                    cc.out.close();
                                    if (cc.out == clientOutputStream) {
                                        clientOutputStream = null;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                            if (cc.socket != null) {
                                try {
                                    cc.socket.close();
                                    if (cc.socket == tcpClient) {
                                        tcpClient = null;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                        try {
                            it.remove();
                        } catch (Throwable e) {
                        }
                        // With a given connection only its first entry is removed.
                        if (ccs != null) {
                            break;
                        }
                    }
                } else {
                    it.remove();
                }
            }
        } catch (Throwable e) {
        }
        if (ccs == null && atyp == 0) {
            try {
                tcpClients.clear();
            } catch (Throwable e) {
            }
            tcpClients = null;
        }
    }

    /**
     * Serves one connection until it ends: reads bytes, detects a WebSocket upgrade on the first
     * GET, decodes frames and hands text to ProcessReceived, which answers through the send
     * methods. clientType is 1 for the outgoing client, 2 for TCP and 4 for TLS; caller is the
     * thread running it. On exit the connection is closed and a requested restart is carried out.
     * Returns true when any data arrived, which runTcpClient uses to reset its retry delay.
     */
    public boolean handleTcpClient(ServerThread caller, int clientType, Socket acceptSocket) throws Throwable {
        int logpos = 0;
        InputStream ins = null;
        OutputStream os = null;
        ClientConnection cc = null;
        WebSocketHandler clientWebSocket = null;
        // -1 undecided, 0 plain, 1 upgrade just seen, 2 framed traffic.
        int webSocketState = -1;
        boolean isdata = false;
        try {
            logpos = 13;
            // The first connection of each kind in this instance is recorded as 1 in the persisted
            // settings; ProcessCommandBuffer raises it to 2 after a successful answer.
            if (clientType == 4 && tlsConnectSession < 1) {
                tlsConnectSession = 1;
                if (ietlsconnect < 1) {
                    ietlsconnect = 1;
                    common.SetIntSetting("tlscert_wsapitlsconnect", ietlsconnect);
                }
            } else if (clientType != 4 && nonTlsConnectSession < 1) {
                nonTlsConnectSession = 1;
                if (ienontlsconnect < 1) {
                    ienontlsconnect = 1;
                    common.SetIntSetting("tlscert_wsapinontlsconnect", ienontlsconnect);
                }
            }
            if (acceptSocket != null) {
                logpos = 131;
                if (acceptSocket.isConnected()) {
                    try {
                        // TCP_NODELAY is asked for when the setting is non-zero, so short answers
                        // are not held back; a failure is ignored.
                        if (common.tcpNoDelay != 0) {
                            acceptSocket.setTcpNoDelay(true);
                        }
                    } catch (Throwable e) {
                    }
                    logpos = 15;
                    ins = acceptSocket.getInputStream();
                    logpos = 16;
                    os = acceptSocket.getOutputStream();
                    logpos = 17;
                    if (ins != null && os != null) {
                        logpos = 18;
                        if (common.loglevel >= 5) {
                            DebugWrite(5, "EVENT,wpapi tcp client connected from " + acceptSocket.getRemoteSocketAddress().toString());
                        }
                        // Each new connection becomes the fallback stream, even before it sends
                        // anything.
                        cc = new ClientConnection(clientType, caller, acceptSocket, ins, os);
                        clientOutputStream = os;
                        // The first connection of the instance starts a browser session at once;
                        // later ones only mark state 2, which API_Start or extcmd_version turn
                        // into a new session.
                        if (newBrowserSessionState == 0) {
                            newBrowserSessionState = 1;
                            logpos = 19;
                            OnNewBrowserSession();
                        } else {
                            newBrowserSessionState = 2;
                        }
                        // An accepted client takes events only once its first request has shown
                        // that it does not speak plain HTTP (ProcessCommandBuffer adds it then): an
                        // event written ahead of an HTTP answer breaks that answer.
                        if (clientType == 1) {
                            addClient(cc);
                        }
                        // len counts the bytes gathered in pckt and not yet handed on; it grows
                        // across reads only while a GET header is incomplete.
                        int len = 0;
                        // 41024 bytes leave 1044 bytes beyond the 39980-byte read limit.
                        byte[] pckt = new byte[41024];
                        logpos = 300;
                        while (true) {
                            if (isStopped) {
                                break;
                            }
                            if (common == null || common.isexiting) {
                                break;
                            }
                            logpos = 301;
                            if (ins != null && os != null) {
                                logpos = 302;
                                // isConnected reports whether the socket was ever connected, so a
                                // peer that closed shows up as read returning -1 below.
                                if (!acceptSocket.isConnected()) {
                                    if (common.loglevel >= 5) {
                                        DebugWrite(7, "EVENT,wpapi tcp client disconnect detected");
                                    }
                                    break;
                                }
                                logpos = 303;
                                // At most 39980 bytes are gathered; with fewer than 20 bytes of
                                // room left, the gathered bytes are dropped and reading starts
                                // over at 0. Example: len 39965 leaves maxread 15, so len becomes
                                // 0 and maxread 39980.
                                int maxread = 39980 - len;
                                if (maxread < 20) {
                                    len = 0;
                                    maxread = 39980 - len;
                                }
                                logpos = 304;
                                // read blocks until data arrives, the stream ends or the socket
                                // fails; -1 means the peer closed.
                                int readLen = ins.read(pckt, len, maxread);
                                if (readLen == -1) {
                                    logpos = 23;
                                    DebugWrite(5, "EVENT,wpapi disconnect detected: eof read");
                                    break;
                                }
                                // A count just above maxReadLength is clamped to 39980; counts
                                // still outside 1 to maxReadLength are logged and drop what was
                                // gathered.
                                if (readLen > maxReadLength && readLen < 40400) {
                                    readLen = 39980;
                                }
                                if (readLen < 1 || readLen > maxReadLength) {
                                    DebugWrite(5, "EVENT,readlen problem a " + Common.IntToStr(readLen) + " " + Common.IntToStr(len));
                                    len = 0;
                                    continue;
                                }
                                len = len + readLen;
                                // The running total is clamped and checked the same way.
                                if (len > maxReadLength && len < 40400) {
                                    len = 39980;
                                }
                                if (len >= 1 && len <= maxReadLength) {
                                } else {
                                    DebugWrite(5, "EVENT,readlen problem b " + Common.IntToStr(readLen) + " " + Common.IntToStr(len));
                                    len = 0;
                                    continue;
                                }

                                String ppckt = Common.BytesToStr(pckt, 0, len);
                                isdata = true;
                                // The connection that sent last becomes the fallback stream.
                                clientOutputStream = os;

                                // Data on a transport moves its state to 2, which the close
                                // methods read to decide whether a failure there closes every
                                // transport.
                                if (clientType == 2) {
                                    tcpServerState = 2;
                                } else if (clientType == 4) {
                                    tlsServerState = 2;
                                } else if (clientType == 1) {
                                    tcpClientState = 2;
                                }
                                // Detection runs until the connection is classified
                                // (webSocketState 0 means plain) and is skipped when tState is 1.
                                if (webSocketState != 0 && tState != 1) {
                                    if (webSocketState < 0) {
                                        // cc.buffer holds text ProcessReceived has not used yet,
                                        // so a request split over reads is seen whole.
                                        String request = cc.buffer + ppckt;
                                        if (Common.forcetls > 0) {
                                            if (common.loglevel >= 7) {
                                                DebugWrite(7, "EVENT, check websocket " + Common.IntToStr(webSocketState) + " " + Common.IntToStr(tState) + ":" + "\r\n" + request);
                                            }
                                        }
                                        if (request.indexOf("GET ") == 0) {
                                            // An incomplete GET header keeps len, so the next read
                                            // appends after it.
                                            if (request.indexOf("\r\n\r\n") < 0) {
                                                DebugWrite(7, "EVENT, waiting for http header eof");
                                                continue;
                                            }
                                            int upgradeAt = request.indexOf("Upgrade: websocket");
                                            // An upgrade sent by a page of another site is refused
                                            // with 403 and the connection ends; plain HTTP
                                            // requests get their origin check in
                                            // ProcessCommandBuffer.
                                            if (upgradeAt > 0 && !isAllowedOrigin(requestOrigin(request))) {
                                                DebugWrite(3, "WARNING,wpapi websocket refused from " + requestOrigin(request));
                                                os.write(Common.StrToBytes("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"));
                                                break;
                                            }
                                            if (upgradeAt > 0) {
                                                DebugWrite(5, "EVENT, websocket detected");
                                                // The connection joins the broadcast list as soon as
                                                // it upgrades, and its handler becomes the shared
                                                // one.
                                                webSocketState = 1;
                                                websocketMode = 1;
                                                clientWebSocket = new WebSocketHandler(common);
                                                cc.webSocket = clientWebSocket;
                                                webSocketHandler = clientWebSocket;
                                                addClient(cc);
                                            } else {
                                                // A GET without upgrade marks the connection plain,
                                                // so later reads are not checked again.
                                                webSocketState = 0;
                                                websocketMode = 0;
                                            }
                                        }
                                    }
                                    // State 2 is framed traffic: each read goes through this
                                    // connection's handler.
                                    if (webSocketState > 0) {
                                        if (clientWebSocket != null) {
                                            webSocketHandler = clientWebSocket;
                                        }
                                        if (webSocketState == 1) {
                                            webSocketState = 2;
                                            websocketMode = 2;
                                            // ppckt holds the socket's bytes one char a byte; frames
                                            // behind the upgrade request come back in bytes
                                            byte[] bytes = Common.StrToBytes(cc.buffer + ppckt);
                                            cc.buffer = "";
                                            // decodeFrame returns the payload length it left at
                                            // the start of the array, 0 when more bytes are
                                            // needed, or a negative value on error; the payload is
                                            // copied into pckt for the text conversion below.
                                            len = clientWebSocket.decodeFrame(bytes, bytes.length);
                                            if (len > 0) {
                                                System.arraycopy(bytes, 0, pckt, 0, len);
                                            }
                                        } else {
                                            len = clientWebSocket.decodeFrame(pckt, len);
                                        }
                                        // An answer the handler prepared is written raw before any
                                        // payload is processed.
                                        if (clientWebSocket.hasAnswer()) {
                                            String answ = clientWebSocket.getAnswer();
                                            // clearAnswer keeps the same answer from being written
                                            // again on the next read.
                                            clientWebSocket.clearAnswer();
                                            byte[] answerBytes = Common.StrToBytes(answ);
                                            if (common.loglevel >= 7) {
                                                DebugWrite(7, "EVENT, websocket send quick answer " + answ);
                                            }
                                            os.write(answerBytes, 0, answerBytes.length);
                                        }

                                        // A partial frame waits for the next read.
                                        if (len == 0) {
                                            if (common.loglevel >= 7) {
                                                DebugWrite(7, "EVENT, websocket waiting for more data");
                                            }
                                            continue;
                                        }
                                        // A decode error ends the connection.
                                        if (len < 0) {
                                            DebugWrite(7, "EVENT, websocket err " + Common.IntToStr(len));
                                            break;
                                        }
                                        // a WebSocket text message is UTF-8 (RFC 6455), as its answers are
                                        ProcessReceived(cc, clientType, new String(pckt, 0, len, StandardCharsets.UTF_8));
                                        len = 0;
                                    } else {
                                        ProcessReceived(cc, clientType, ppckt);
                                        len = 0;
                                    }
                                } else {
                                    if (Common.forcetls > 0) {
                                        if (common.loglevel >= 7) {
                                            DebugWrite(7, "EVENT, not check websocket " + Common.IntToStr(webSocketState) + " " + Common.IntToStr(tState));
                                        }
                                    }
                                    // With detection off, each read is handed on as text.
                                    ProcessReceived(cc, clientType, ppckt);
                                    len = 0;
                                }
                            } else {
                                logpos = 233;
                                if (common.loglevel >= 5) {
                                    DebugWrite(5, "EVENT,wpapi no sock input output");
                                }
                                break;
                            }
                        }
                    } else {
                        if (common.loglevel >= 7) {
                            DebugWrite(7, "EVENT,wpapi cannot get stream for new tcp client");
                        }
                        try {
                            if (ins != null) {
                                ins.close();
                                ins = null;
                            }
                        } catch (Throwable e) {
                        }
                        try {
                            if (os != null) {
                                os.close();
                                os = null;
                            }
                        } catch (Throwable e) {
                        }
                        try {
                            if (acceptSocket != null) {
                                acceptSocket.close();
                                acceptSocket = null;
                            }
                        } catch (Throwable e) {
                        }
                        return false;
                    }
                } else {
                    logpos = 14;
                    if (common.loglevel >= 7) {
                        DebugWrite(7, "EVENT,wpapi new tcp client is already disconnected");
                    }
                    return false;
                }
            } else {
                logpos = 12;
                if (common.loglevel >= 7) {
                    DebugWrite(7, "EVENT,wpapi no tcp client was connected");
                }
                return false;
            }
        } catch (Throwable e) {
            // Errors are logged only while running. A failed TLS connection while neither connect
            // kind has reached 2 triggers one cert check per process, and when CheckTlsCert(2)
            // returns true a server restart is flagged.
            if (!isStopped && !common.isexiting) {
                common.ErrorLog(3, "wpapi TCPProcess (" + Common.IntToStr(logpos) + ")", e);
                if (clientType == 4) {
                    if (tlsConnectSession < 2 && nonTlsConnectSession < 2) {
                        if (!tlsCertRechecked) {
                            tlsCertRechecked = true;
                            if (common.CheckTlsCert(2)) {
                                common.needwpapirestart = true;
                            }
                        }
                    }
                }
            }
        }
        try {
            if (common != null && common.loglevel >= 7) {
                DebugWrite(7, "EVENT,wpapi srv client socket terminated");
            }

            // Cleanup for every way out of the loop: close frame, removal from the list, then
            // streams and socket.
            closeWebSocket(os, clientWebSocket);
            // close is false because the streams and socket are closed right below.
            removeClients(cc, false, -1);
            try {
                if (ins != null) {
                    ins.close();
                    ins = null;
                }
            } catch (Throwable e) {
            }
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (Throwable e) {
            }
            try {
                if (acceptSocket != null) {
                    acceptSocket.close();
                    acceptSocket = null;
                }
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        try {
            // A flagged restart runs on this connection's thread: the flag is cleared, the current
            // server is terminated, and a new instance is created and started through
            // startThreads, which opens its transports itself.
            if (common.needwpapirestart && common.exittime == 0 && !isStopped && !common.isexiting && common != null && common.quariVia != null) {
                DebugWrite(5, "EVENT,restarting wpapi from wpapi");
                common.AddEvent("wpapirestart");
                common.needwpapirestart = false;
                if (common.quariVia.wpapi != null) {
                    common.quariVia.wpapi.terminate();
                    common.quariVia.wpapi = null;
                }
                common.quariVia.wpapi = new WpApiServer(common);
                common.quariVia.wpapi.startThreads();
            }
        } catch (Throwable e) {
        }
        // True when at least one read delivered data.
        return isdata;
    }

    /**
     * Accept loop for the TCP (serverType 2) or TLS (4) listener: each accepted socket goes to a
     * new ServerThread tagged 26 together with the server type. The loop ends when the server
     * stops, the program exits, or the listener is gone or its state is 0 or less; an accept error
     * closes that transport's connections and the loop goes on after 4 ms.
     */
    public void runTcpServer(int serverType) {
        int logpos = 0;
        try {
            boolean running = true;
            while (running) {
                if (isStopped) {
                    break;
                }
                if (common == null || common.isexiting) {
                    break;
                }
                // The loop ends once its listener is closed or its state drops to 0.
                if (serverType == 2 && (tcpServer == null || tcpServerState <= 0)) {
                    break;
                }
                if (serverType == 4 && (tlsServer == null || tlsServerState <= 0)) {
                    break;
                }
                try {
                    Socket acceptSocket = null;
                    if (serverType == 2) {
                        acceptSocket = tcpServer.accept();
                    } else {
                        acceptSocket = tlsServer.accept();
                    }
                    if (acceptSocket != null) {
                        // The checks are repeated after accept returns, as accept may block a long
                        // time and the server may have been stopped meanwhile.
                        if (isStopped) {
                            break;
                        }
                        if (common == null || common.isexiting) {
                            break;
                        }
                        if (serverType == 2 && (tcpServer == null || tcpServerState <= 0)) {
                            break;
                        }
                        if (serverType == 4 && (tlsServer == null || tlsServerState <= 0)) {
                            break;
                        }
                        // acceptThread is overwritten by each connection and keeps only the
                        // latest.
                        acceptThread = new ServerThread(common);
                        acceptThread.threadType = 26;
                        acceptThread.serverType = serverType;
                        acceptThread.socket = acceptSocket;
                        acceptThread.start();
                    }
                } catch (Throwable e) {
                    if (!isStopped && common != null && !common.isexiting && tcpServerState >= 0) {
                        if (common.loglevel >= 3) {
                            // Full error logs are written only while errorcount is below 3; after
                            // that a short event line is written instead.
                            if (common.errorcount < 3) {
                                common.ErrorLog(4, "(wpapi) RunTCPServer (" + Common.IntToStr(logpos) + ")", e);
                            } else {
                                common.log(5, "EVENT,ctch on (wpapi) RunTCPServer (" + Common.IntToStr(logpos) + ")");
                            }
                        }
                        // The close goes through the escalation rule, so it can close the clients
                        // of every transport.
                        closeClients(serverType, 9);
                        Common.sleepMillis(4L);
                    }
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(4, "(wpapi) RunTCPServerExtern (" + Common.IntToStr(logpos) + ")", e);
        }
        // Leaving the loop closes this listener, and all transports when escalation applies.
        closeConnections(serverType, 2);
    }

    /**
     * Keeps the outgoing connection up: each pass closes the old client, reads host and port from
     * the connect address, connects and serves the connection through handleTcpClient until it
     * ends. The delay before the next try is failCount × 10 ms with failCount capped at 10: 0, 10,
     * 20 up to 100 ms. A connection that carried data resets the delay.
     */
    public void runTcpClient() {
        int logpos = 0;
        try {
            boolean running = true;
            int failCount = 0;
            while (running) {
                if (isStopped) {
                    break;
                }
                if (common == null || common.isexiting) {
                    break;
                }
                // Only a negative client state ends the loop on its own.
                if ((tcpClientState < 0)) {
                    break;
                }
                try {
                    int sleepms = 20;
                    logpos = 21;
                    if (common.loglevel >= 5) {
                        DebugWrite(5, "EVENT,wpapi client reconnecting to " + common.wpapiconnectaddr);
                    }
                    // Each pass starts by closing the previous client's connections and socket.
                    closeClients(1, 13);

                    String host = common.GetHost(common.NormalizeAddress(common.wpapiconnectaddr), 8445);
                    int port = common.GetPort(common.wpapiconnectaddr, common.wpApiConnectPort);
                    tcpClient = new Socket();
                    // connect is called without a timeout, so an unreachable host holds this
                    // thread for the system default.
                    tcpClient.connect(new InetSocketAddress(host, port));
                    if (tcpClient != null && tcpClient.isConnected()) {
                        // handleTcpClient returns only when the connection has ended; true means
                        // it carried data, so the reconnect starts without delay.
                        if (handleTcpClient(null, 1, tcpClient)) {
                            failCount = 0;
                            continue;
                        }
                        // A connection that ended without data waits failCount × 10 ms before the
                        // next try.
                        if (!isStopped) {
                            Common.sleepMillis(failCount * 10);
                        }
                        failCount++;
                        if (failCount > 10) {
                            failCount = 10;
                        }
                        continue;
                    }
                    if (common.loglevel >= 5) {
                        DebugWrite(5, "EVENT,wpapi client not connected to " + common.wpapiconnectaddr);
                    }
                    if (!isStopped) {
                        Common.sleepMillis(failCount * 10);
                    }
                    failCount++;
                    if (failCount > 10) {
                        failCount = 10;
                    }
                    closeClients(1, 14);
                } catch (Throwable e) {
                    // The error path uses the same delay and cap after closing the client
                    // connections.
                    if (!isStopped && common != null && !common.isexiting && tcpClientState >= 0) {
                        if (common.loglevel >= 3) {
                            if (common.errorcount < 3) {
                                common.ErrorLog(4, "(wpapi) RunTCPClient (" + Common.IntToStr(logpos) + ")", e);
                            } else {
                                common.log(5, "EVENT,ctch on (wpapi) RunTCPClient (" + Common.IntToStr(logpos) + ")");
                            }
                        }
                        closeClients(1, 15);
                        if (!isStopped) {
                            Common.sleepMillis(failCount * 10);
                        }
                        failCount++;
                        if (failCount > 10) {
                            failCount = 10;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(4, "(wpapi) RunTCPClientExtern (" + Common.IntToStr(logpos) + ")", e);
        }
        // Leaving the loop closes the outgoing client, and all transports when escalation applies.
        closeConnections(1, 4);
    }

    /**
     * Receive loop for UDP: each datagram becomes command text of the shared UDP
     * pseudo-connection, and its sender becomes the target for answers and events. Empty or
     * over-long datagrams are skipped after a delay of failCount ms, capped at 10. Errors close
     * the UDP clients and the loop goes on after 1 ms; on exit UDP is closed through
     * closeConnections.
     */
    public void runUdp() {
        int logpos = 0;
        try {
            boolean running = true;
            long udpStartTime = Common.now();
            DatagramPacket receivedPacket = null;
            int failCount = 0;
            while (running) {
                try {
                    if (isStopped) {
                        break;
                    }
                    if (common == null || common.isexiting) {
                        break;
                    }
                    if (udpState < 0) {
                        break;
                    }
                    logpos = 2;
                    // Checked each time the loop comes round, as receive blocks in between: once
                    // more than 30 s have passed since the start while udpState is still below 2,
                    // and the program is neither embedded nor a service, OnUdpTimeout is called;
                    // zeroing udpStartTime keeps it from repeating.
                    if (udpState < 2 && udpStartTime != 0 && !Common.isembedded && !Common.isService && Common.now() - udpStartTime > 30000) {
                        logpos = 201;
                        udpStartTime = 0;
                        common.OnUdpTimeout("wpapi_udp");
                    }
                    // The packet is reused, and its length is set back each time because receive
                    // shrinks it to the size of the last datagram.
                    if (receivedPacket == null) {
                        logpos = 202;
                        receivedPacket = new DatagramPacket(receiveBuffer, maxReadLength - 200);
                    } else {
                        logpos = 203;
                        receivedPacket.setData(receiveBuffer, 0, maxReadLength - 200);
                        receivedPacket.setLength(maxReadLength - 200);
                    }
                    logpos = 3;
                    // Blocks until a datagram arrives or the socket is closed; closing it from
                    // another thread ends the wait with an exception.
                    udpSocket.receive(receivedPacket);
                    logpos = 4;
                    if (isStopped) {
                        break;
                    }
                    if (receivedPacket == null) {
                        logpos = 5;
                        Common.sleepMillis(failCount);
                        failCount++;
                        if (failCount > 10) {
                            failCount = 10;
                        }
                        continue;
                    }
                    // An empty or over-long datagram is skipped with a short delay.
                    if (receivedPacket.getLength() > 40002) {
                        logpos = 6;
                        Common.sleepMillis(failCount);
                        failCount++;
                        if (failCount > 10) {
                            failCount = 10;
                        }
                        continue;
                    }
                    if (receivedPacket.getLength() < 1) {
                        logpos = 7;
                        Common.sleepMillis(failCount);
                        failCount++;
                        if (failCount > 10) {
                            failCount = 10;
                        }
                        continue;
                    }
                    logpos = 8;
                    // A valid sender that differs from the current target takes its place, updates
                    // the connect port and gets the replay of missed notifications.
                    String remotehost = common.AddressToStr(receivedPacket.getAddress());
                    int remoteport = receivedPacket.getPort();
                    // Any datagram marks UDP as having live data.
                    udpState = 2;
                    if (remoteport > 2) {
                        if (remotehost.length() > 0) {
                            if (remoteport != remotePort || !remotehost.equals(remoteAddress)) {
                                if (common.IsValidAddress(remotehost)) {
                                    logpos = 9;
                                    remoteAddress = remotehost;
                                    remotePort = remoteport;
                                    common.wpApiConnectPort = remotePort;
                                    DebugWrite(5, "EVENT, wpapiconnectport set to f " + Common.IntToStr(common.wpApiConnectPort));
                                    DebugWrite(5, "EVENT,wpapi remote address set to " + remoteAddress + ":" + Common.IntToStr(remotePort));
                                    rememberedAddr = true;
                                    FirstResend();
                                }
                            }
                        }
                    }
                    // The bytes become text one char a byte and are handled as type 3, so the
                    // answer goes back by datagram.
                    ProcessReceived(null, 3, Common.BytesToStr(receivedPacket.getData(), 0, receivedPacket.getLength()));
                    failCount = 0;
                } catch (Throwable e) {
                    if (!isStopped && common != null && !common.isexiting && udpState >= 0) {
                        if (common.loglevel >= 3) {
                            if (common.errorcount < 3) {
                                common.ErrorLog(4, "(wpapi) RunUDP (" + Common.IntToStr(logpos) + ")", e);
                            } else {
                                common.log(5, "EVENT,ctch on (wpapi) RunUDP (" + Common.IntToStr(logpos) + ")");
                            }
                        }
                        closeClients(3, 16);
                        Common.sleepMillis(1L);
                    }
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(4, "(wpapi) RunUDPExtern (" + Common.IntToStr(logpos) + ")", e);
        }
        // Leaving the loop closes UDP, and all transports when escalation applies.
        closeConnections(3, 5);
    }

    /**
     * Thread handles kept so terminate and closeConnections can stop them; acceptThread is only
     * the latest per-connection thread.
     */
    ServerThread tcpClientThread = null;
    ServerThread udpThread = null;
    ServerThread tcpServerThread = null;
    ServerThread tlsthread = null;
    ServerThread acceptThread = null;

    /**
     * Starts a thread for each open transport, tagged 25 for UDP, 22 for the TCP listener, 23 for
     * the TLS listener and 24 for the outgoing client. Does nothing once terminated. The persisted
     * connect progress is loaded before any connection is served.
     */
    public void startThreads() {
        try {
            if (isStopped) {
                return;
            }
            startTime = Common.now();

            // Opens the transports itself when none is open, so a new instance can be started with
            // this call alone, as the restart in handleTcpClient does.
            if (tcpServerState < 1 && tlsServerState < 1 && tcpClientState < 1 && udpState < 1) {
                startServer();
            }

            // The in-memory value is the fallback when no setting is stored.
            ietlsconnect = common.GetIntSetting("tlscert_wsapitlsconnect", ietlsconnect);
            ienontlsconnect = common.GetIntSetting("tlscert_wsapinontlsconnect", ienontlsconnect);
            if (udpState > 0) {
                udpThread = new ServerThread(common);
                udpThread.threadType = 25;
                udpThread.start();
            }

            if (tcpServerState > 0) {
                tcpServerThread = new ServerThread(common);
                tcpServerThread.threadType = 22;
                tcpServerThread.start();
            }
            if (tlsServerState > 0) {
                tlsthread = new ServerThread(common);
                tlsthread.threadType = 23;
                tlsthread.start();
            }
            if (tcpClientState > 0) {
                tcpClientThread = new ServerThread(common);
                tcpClientThread.threadType = 24;
                tcpClientThread.start();
            }
            // Zeroing startTime ends the startup wording for dropped sends in sendToClients.
            startTime = 0;
            isStarted = true;
        } catch (Throwable e) {
            common.ErrorLog(4, "(wpapi) runExExtern", e);
        }
    }


    /**
     * Tells whether a target may take unsolicited events; used for caching and replay. UDP always
     * may; a given connection may when it has a WebSocket while the shared websocketMode is 2, and
     * may not when it speaks HTTP; with no connection the shared modes decide the same way;
     * anything undecided may.
     */
    boolean shouldSend(ClientConnection cc, int typ) {
        if (typ == 3) {
            return true;
        }
        if (cc != null) {
            if (cc.webSocket != null && websocketMode > 1) {
                return true;
            }
            if (cc.httpMode > 0) {
                return false;
            }
        } else {
            if (websocketMode > 1) {
                return true;
            }
            if (ishttpmode > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Appends received text to the connection's buffer, or to the shared UDP pseudo-connection for
     * cc null, and runs ProcessCommandBuffer until it reports nothing more to do, at most 99
     * commands per call. Polling requests are kept out of the level 5 log.
     */
    void ProcessReceived(ClientConnection cc, int typ, String ppckt) {
        int logpos = 0;
        try {
            logpos = 1;
            if (ppckt.length() < 1) {
                return;
            }
            if (cc == null) {
                logpos = 2;
                // All UDP peers share one pseudo-connection of type -1, so their partial commands
                // share one buffer.
                if (forUDP == null) {
                    forUDP = new ClientConnection(-1, null, null, null, null);
                }
                cc = forUDP;
            }
            logpos = 3;
            cc.buffer = cc.buffer + ppckt;
            if (common.loglevel >= 5) {
                if (common.loglevel < 6 && (cc.buffer.indexOf("API_Poll") >= 0 || cc.buffer.indexOf("API_GetNotifications") >= 0 || cc.buffer.indexOf("API_HTTPKeepAlive") >= 0)) {
                } else {
                    logpos = 4;

                    DebugWrite(6, "EVENT,wpapi receivedin (" + Common.IntToStr(cc.buffer.length()) + ") " + cc.buffer);
                }
            }

            // Fewer than 10 characters wait for more, except when tState is 3.
            if (cc.buffer.length() < 10) {
                if (tState != 3) {
                    if (common.loglevel >= 5) {
                        DebugWrite(5, "EVENT,wpapi wait for more " + Common.IntToStr(cc.buffer.length()) + ": " + cc.buffer);
                    }
                    return;
                }
            }
            if (!rememberedAddr) {
                rememberedAddr = true;
            }
            // The first command text marks the API as connected (1 becomes 2).
            if (common.apiconnected == 1) {
                common.apiconnected = 2;
            }

            logpos = 5;
            // With log file mode below 0 and clearlogonconnect set, each received packet clears
            // the in-memory log and the error count; the buffer is locked on itself while it is
            // cleared.
            if (common.logfilemode < 0 && Common.clearlogonconnect) {
                common.errorcount = 0;
                logpos = 6;
                synchronized (common.logbuffer) {
                    logpos = 7;
                    common.logbuffer.setLength(0);
                }
            }

            logpos = 8;
            int lim = 99;
            // ProcessCommandBuffer returns true only when more text follows a complete EOFCOMMAND
            // command; the cap of 99 keeps one packet from looping without end.
            for (int wh = 0; wh < lim; wh++) {
                if (!ProcessCommandBuffer(cc, typ)) {
                    break;
                }
                if (cc.buffer.length() < 1) {
                    break;
                }
            }

        } catch (Throwable e) {
            common.ErrorLog(4, "(wpapi) ProcessReceived (" + Common.IntToStr(logpos) + ")", e);
        }
    }

    /**
     * Date pattern for HTTP answers; ' GMT' is appended after formatting.
     */
    public static final String httpDateFormat = "EEE, dd MMM yyyy HH:mm:ss";
    /**
     * Parsed name to value pairs of the current command; cleared for each BOFCOMMAND or comma-form
     * command and shared by all connections.
     */
    HashMap requestParams = null;
    /**
     * The first two parameter values, echoed in framed answers by the FormatAnswer methods; the
     * parser cuts them to 100 characters.
     */
    String reqParam1 = "";
    String reqParam2 = "";
    int incomingReqNum = 0;
    /**
     * 1 when commands use function=, 0 when they use bare API_ names; detected once.
     */
    int apiformat = -1;
    /**
     * Shared connection modes, -1 until detected: ishttpmode 0 raw, 1 HTTP/1.1, 2 HTTP/1.0;
     * websocketMode 0 none, 1 upgrade seen, 2 framed; isAPIMODE 1 for BOFCOMMAND or BOFLINE
     * framing, 0 for the plain form; apiStandard 0 gives bare answers, anything else the
     * APIREQUEST wrapping.
     */
    int ishttpmode = -1;
    int websocketMode = -1;
    int isAPIMODE = -1;
    int apiStandard = -1;
    /**
     * Shared pseudo-connection of type -1 for input that comes without a socket, as UDP does.
     */
    ClientConnection forUDP = null;
    /**
     * Function name of the current command, echoed in XML, SOAP and JSON answers; reset before
     * each command is parsed.
     */
    String lastFunction = "";

    /**
     * Finds a value for pname anywhere in request by trying a fixed list of patterns: XML element,
     * 'name>' tag end, JSON string, query and path forms ending at '&' or space, HTML input value,
     * and name= or name: up to '&', CR or space. The first non-empty match wins, so earlier
     * patterns take priority. The value is then cut before ' HTTP/', CRLF tokens are expanded,
     * quotes and a trailing ';' are stripped, and the result is URL-decoded as UTF-8.
     */
    String getParamEx(String request, String pname) {
        String ret = "";
        try {
            // The name is trimmed and lowercased before it goes into the patterns.
            String name = pname.trim().toLowerCase();
            if (name.length() < 1) {
                return ret;
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "<" + name + ">", "</" + name + ">", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, name + ">", "<", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "\"" + name + "\":\"", "\"", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "&" + name + "=", "&", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "/" + name + "=", "&", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "?" + name + "=", "&", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "&" + name + "=", " ", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "name=\"" + name + "\" value=\"", "\"", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, name + "=", "&", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, name + "=", "\r", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, name + ":", "\r", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "?" + name + "=", " ", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, "/" + name + "=", " ", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, name + "=", " ", false);
            }
            if (ret.length() < 1) {
                ret = common.GetBetween(request, name + ":", " ", false);
            }
            // Cuts a trailing HTTP version picked up from a request line.
            if (ret.indexOf(" HTTP/") >= 0) {
                ret = ret.substring(0, ret.indexOf(" HTTP/"));
            }
            // The literal token CRLF in a value stands for a line break.
            if (ret.indexOf("CRLF") >= 0) {
                ret = common.ReplaceStr(ret, "CRLF", "\r\n", true);
            }
            ret = ret.trim();
            if (ret.length() > 1) {
                // Quotes are stripped before the ';' check: "'abc';" keeps its quotes here and
                // becomes "'abc'", and getParam strips them later.
                if (ret.charAt(0) == '"' && ret.charAt(ret.length() - 1) == '"') {
                    ret = ret.substring(1, ret.length() - 1);
                    ret = ret.trim();
                }
            }
            if (ret.length() > 1) {
                if (ret.charAt(0) == '\'' && ret.charAt(ret.length() - 1) == '\'') {
                    ret = ret.substring(1, ret.length() - 1);
                    ret = ret.trim();
                }
            }
            if (ret.length() > 0) {
                if (ret.charAt(ret.length() - 1) == ';') {
                    ret = ret.substring(0, ret.length() - 1);
                    ret = ret.trim();
                }
            }
            // URL decoding turns '+' into a space and %xx escapes into characters; a malformed
            // escape throws, which is logged and leaves ret as it was before decoding.
            ret = URLDecoder.decode(ret, "UTF-8");
            // The first two non-empty lookups other than the function name become reqParam1 and
            // reqParam2 when the parser left them empty; incomingReqNum counts these lookups.
            if (ret.length() > 0 && !name.equalsIgnoreCase("function")) {
                incomingReqNum++;
                if (incomingReqNum == 1 && reqParam1.length() < 1) {
                    reqParam1 = ret;
                }
                if (incomingReqNum == 2 && reqParam2.length() < 1) {
                    reqParam2 = ret;
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(4, "(wpapi) GetParamEx", e);
        }
        return ret;
    }

    /**
     * Resolves a parameter by name and, failing that, by position. Each call moves paramPosition
     * on by one, so the n-th call of a command also tries 'param' + n. Stored values from
     * requestParams win over patterns found in the text. An empty result gives defValue; otherwise
     * quotes are stripped and the value goes through common.ExpandParam with defValue.
     */
    String getParam(String request, String pname, String defValue) {
        paramPosition++;
        String value = "";
        String name = "";
        if (pname != null) {
            name = pname;
        }
        name = name.trim();
        // Example: body lines API_Call, 3 and 100 store function, param2 = 3 and param3 = 100;
        // ExecuteCommand sets paramPosition to 1, so when the text has no named match, getParamInt
        // 'line' takes param2 = 3 and getParam 'peer' takes param3 = 100.
        if (requestParams != null && !requestParams.isEmpty()) {
            if (name.length() > 0) {
                value = (String) requestParams.get(name);
            }
            if (value == null || value.length() < 1) {
                value = getParamEx(request, name);
            }
            if (value == null || value.length() < 1) {
                value = (String) requestParams.get("param" + Common.IntToStr(paramPosition));
            }
            if (value == null || value.length() < 1) {
                value = getParamEx(request, "param" + Common.IntToStr(paramPosition));
            }
        } else {
            if (name.length() > 0) {
                value = getParamEx(request, name);
            }
            if (value == null || value.length() < 1) {
                value = getParamEx(request, "param" + Common.IntToStr(paramPosition));
            }
        }
        if (value == null || value.length() < 1) {
            return defValue;
        }
        value = value.trim();
        if (value.length() > 1) {
            if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                value = value.substring(1, value.length() - 1).trim();
            }
        }
        if (value.length() > 1) {
            if (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
                value = value.substring(1, value.length() - 1).trim();
            }
        }
        if (value == null || value.length() < 1) {
            return defValue;
        }
        return common.ExpandParam(value, defValue);
    }

    /**
     * An absent parameter reaches strToInt as an empty string with defValue as the fallback.
     */
    int getParamInt(String request, String pname, int defValue) {
        return Common.strToInt(getParam(request, pname, ""), defValue);
    }

    boolean getParamBool(String request, String pname, boolean defValue) {
        return common.strToBool(getParam(request, pname, ""), defValue);
    }

    /**
     * Wraps a text result for the framed protocol as
     * APIREQUEST:<func>RPARAM1:<p1>RPARAM2:<p2>APIRESULT:<ret>; in plain mode (apiStandard 0 and
     * isAPIMODE not 1) ret comes back unchanged. The echoed parameters are cut to 100 characters
     * and at their first CR.
     */
    String FormatAnswer(String func, String ret) {
        if (apiStandard == 0 && isAPIMODE != 1) {
            return ret;
        }
        String reqParam1Short = reqParam1;
        if (reqParam1Short.length() > 100) {
            reqParam1Short = reqParam1.substring(0, 100);
        }
        if (reqParam1Short.indexOf('\r') >= 0) {
            reqParam1Short = reqParam1Short.substring(0, reqParam1Short.indexOf('\r'));
        }
        String reqParam2Short = reqParam2;
        if (reqParam2Short.length() > 100) {
            reqParam2Short = reqParam2.substring(0, 100);
        }
        if (reqParam2Short.indexOf('\r') >= 0) {
            reqParam2Short = reqParam2Short.substring(0, reqParam2Short.indexOf('\r'));
        }

        ret = "APIREQUEST:" + func + "RPARAM1:" + reqParam1Short + "RPARAM2:" + reqParam2Short + "APIRESULT:" + ret;
        return ret;
    }

    /**
     * Boolean form: plain mode answers 'OK: <func> succeed' or 'ERROR: <func> failed', so a
     * failure starts with ERROR and gets code 499; framed mode ends in APIRESULT:true or false.
     * reqParam1 is cut only when longer than 140 characters, and then to 120: 130 stays whole, 150
     * becomes 120.
     */
    String FormatAnswer2(String func, boolean ret) {
        if (apiStandard == 0 && isAPIMODE != 1) {
            if (ret) {
                return "OK: " + func + " succeed";
            }
            return "ERROR: " + func + " failed";
        }
        String reqParam1Short = reqParam1;
        if (reqParam1Short.length() > 140) {
            reqParam1Short = reqParam1.substring(0, 120);
        }
        if (reqParam1Short.indexOf('\r') >= 0) {
            reqParam1Short = reqParam1Short.substring(0, reqParam1Short.indexOf('\r'));
        }
        String reqParam2Short = reqParam2;
        if (reqParam2Short.length() > 100) {
            reqParam2Short = reqParam2.substring(0, 100);
        }
        if (reqParam2Short.indexOf('\r') >= 0) {
            reqParam2Short = reqParam2Short.substring(0, reqParam2Short.indexOf('\r'));
        }
        if (!ret) {
            return "APIREQUEST:" + func + "RPARAM1:" + reqParam1Short + "RPARAM2:" + reqParam2Short + "APIRESULT:false";
        }
        return "APIREQUEST:" + func + "RPARAM1:" + reqParam1Short + "RPARAM2:" + reqParam2Short + "APIRESULT:true";
    }

    /**
     * Number form with the same cutting rules as FormatAnswer2; plain mode answers the bare
     * number.
     */
    String FormatAnswer3(String func, int ret) {
        if (apiStandard == 0 && isAPIMODE != 1) {
            return Common.IntToStr(ret);
        }
        String reqParam1Short = reqParam1;
        if (reqParam1Short.length() > 140) {
            reqParam1Short = reqParam1.substring(0, 120);
        }
        if (reqParam1Short.indexOf('\r') >= 0) {
            reqParam1Short = reqParam1Short.substring(0, reqParam1Short.indexOf('\r'));
        }
        String reqParam2Short = reqParam2;
        if (reqParam2Short.length() > 100) {
            reqParam2Short = reqParam2.substring(0, 100);
        }
        if (reqParam2Short.indexOf('\r') >= 0) {
            reqParam2Short = reqParam2Short.substring(0, reqParam2Short.indexOf('\r'));
        }
        return "APIREQUEST:" + func + "RPARAM1:" + reqParam1Short + "RPARAM2:" + reqParam2Short + "APIRESULT:" + Common.IntToStr(ret);
    }

    /**
     * Position counter for getParam's positional fallback; ExecuteCommand sets it to 1 after
     * reading the function name.
     */
    int paramPosition = 0;

    /**
     * Takes one complete command from cc.buffer, parses it, runs it and sends the answer in the
     * connection's form (WebSocket, HTTP or raw). Returns true when text is left after an
     * EOFCOMMAND-terminated command, so ProcessReceived calls again; false when it must wait for
     * more input, on error, or when the buffer was used up. It also detects the protocol modes and
     * stores them both in the shared fields and on cc.
     */
    boolean ProcessCommandBuffer(ClientConnection cc, int typ) {
        int logpos = 0;

        boolean goon = false;
        try {
            logpos = 1;
            if (cc == null) {
                if (forUDP == null) {
                    forUDP = new ClientConnection(-1, null, null, null, null);
                }
                cc = forUDP;
            }
            logpos = 101;
            if (cc.buffer.length() < 10) {
                logpos = 102;
                if (common.loglevel >= 5) {
                    DebugWrite(5, "EVENT,wpapi wait for moreb " + Common.IntToStr(cc.buffer.length()) + ": " + cc.buffer);
                }
                return false;
            }
            // The shared fields describe the connection seen last, cc describes this one; this
            // connection's stored values are copied into the shared fields before the command
            // runs.
            int connWebsocketMode = websocketMode;
            int connHttpMode = ishttpmode;
            if (cc != null) {
                logpos = 103;
                if (cc.webSocket == null) {
                    connWebsocketMode = 0;
                } else {
                    connWebsocketMode = 2;
                }
                if (cc.apiStandard >= 0) {
                    apiStandard = cc.apiStandard;
                }
                if (cc.httpMode >= 0) {
                    connHttpMode = cc.httpMode;
                    ishttpmode = cc.httpMode;
                }
            }
            // Detection runs only while isAPIMODE is -1: BOFCOMMAND means framed, API_ means
            // framed only together with BOFLINE, and text longer than 250 or 1250 characters means
            // plain; shorter text stays undecided.
            if (isAPIMODE < 0) {
                logpos = 2;
                if (cc.buffer.indexOf("BOFCOMMAND") >= 0) {
                    isAPIMODE = 1;
                    apiStandard = isAPIMODE;
                } else if (cc.buffer.indexOf("API_") >= 0) {
                    if (cc.buffer.indexOf("BOFLINE") >= 0) {
                        isAPIMODE = 1;
                    } else {
                        isAPIMODE = 0;
                    }
                    apiStandard = isAPIMODE;
                } else if (cc.buffer.length() > 1250) {
                    isAPIMODE = 0;
                    apiStandard = isAPIMODE;
                } else if (cc.buffer.length() > 250) {
                    if (cc.buffer.contains("API_SetParameters")) {
                    } else {
                        isAPIMODE = 0;
                        apiStandard = isAPIMODE;
                    }
                }
            }
            if (apiformat < 0) {
                logpos = 3;
                if (cc.buffer.indexOf("function=") >= 0) {
                    apiformat = 1;
                } else if (cc.buffer.indexOf("API_") >= 0) {
                    if (cc.buffer.indexOf("function=") >= 0) {
                        apiformat = 1;
                    } else {
                        apiformat = 0;
                    }
                } else if (cc.buffer.length() > 250) {
                    apiformat = 0;
                }
            }
            logpos = 4;
            // UDP input is never HTTP. Other input starting with GET, POST or PUT is HTTP, and
            // HTTP/1.0 when that appears without HTTP/1.1; other input keeps an earlier detected
            // mode, or becomes raw when none is known.
            if (typ == 3) {
                connHttpMode = 0;
            } else {

                if (cc.buffer.indexOf("GET ") == 0) {
                    ishttpmode = 1;
                    connHttpMode = 1;
                } else if (cc.buffer.indexOf("POST ") == 0) {
                    ishttpmode = 1;
                    connHttpMode = 1;

                } else if (cc.buffer.indexOf("PUT ") == 0) {
                    ishttpmode = 1;
                    connHttpMode = 1;

                } else if (ishttpmode < 0) {
                    ishttpmode = 0;
                }
                if (connHttpMode < 0) {
                    connHttpMode = 0;
                }
                if (ishttpmode > 0) {
                    if (cc.buffer.indexOf("HTTP/1.0") >= 0) {
                        if (cc.buffer.indexOf("HTTP/1.1") < 0) {
                            ishttpmode = 2;
                            connHttpMode = 2;
                        }
                    }
                }
            }
            if (cc != null) {
                // UDP commands get plain answers and raw mode on the pseudo-connection.
                if (typ == 3) {
                    cc.apiStandard = 0;
                    cc.httpMode = 0;
                    connHttpMode = 0;
                } else {
                    if (apiStandard >= 0) {
                        cc.apiStandard = apiStandard;
                    }
                    if (connHttpMode >= 0) {
                        cc.httpMode = connHttpMode;
                    }
                    // Each TCP and TLS connection that sends a command joins the broadcast list
                    // here; sendToClients still skips those in HTTP mode without a WebSocket.
                    if (tcpClients == null || !tcpClients.contains(cc)) {
                        addClient(cc);
                    }
                }
            }
            logpos = 5;
            // Command boundary: the text up to and including EOFCOMMAND when present, else the
            // whole buffer once the form's end has arrived.
            int eofPos = cc.buffer.indexOf("EOFCOMMAND");
            String cmd = "";
            if (eofPos < 0) {
                logpos = 6;
                // The framed form waits for EOFCOMMAND unless the text holds extcmd_; when answers
                // are already plain and the connection is no WebSocket, an extcmd_poll on its own
                // line also restarts mode detection.
                if (isAPIMODE > 0) {
                    if (apiStandard < 1 && connWebsocketMode < 1 && cc.buffer.contains("\r\nextcmd_")) {
                        if (cc.buffer.contains("\r\nextcmd_poll")) {
                            isAPIMODE = -1;
                            apiStandard = 0;
                            if (cc != null) {
                                cc.apiStandard = 0;
                            }
                            if (common.loglevel >= 5) {
                                DebugWrite(5, "EVENT,wpapi switch to clear on poll");
                            }
                        } else {
                            if (common.loglevel >= 5) {
                                DebugWrite(5, "EVENT,wpapi processing extcms without EOFCOMMAND");
                            }
                        }
                    } else {

                        if (common.loglevel >= 5) {
                            DebugWrite(5, "EVENT,wpapi wait for EOFCOMMAND " + cc.buffer);
                        }
                    }
                    if (!cc.buffer.contains("extcmd_")) {
                        return false;
                    }
                }
                // Raw input needs a line end and HTTP input a blank line before it is taken; UDP
                // datagrams and WebSocket messages count as complete as they come.
                if (cc.buffer.indexOf("\r\n") < 0) {
                    if (typ != 3) {
                        if (connWebsocketMode < 1) {
                            if (common.loglevel >= 5) {
                                DebugWrite(5, "EVENT,wpapi wait for eol " + cc.buffer);
                            }
                            return false;
                        }
                    }
                }
                if (connHttpMode > 0) {
                    if (cc.buffer.indexOf("\r\n\r\n") < 0) {
                        if (connWebsocketMode < 1) {
                            if (common.loglevel >= 5) {
                                DebugWrite(5, "EVENT,wpapi wait for http eol " + cc.buffer);
                            }
                            return false;
                        }
                    }
                }
                // The whole buffer is taken with CR LF added, so patterns ending at CR also match
                // the last value.
                cmd = cc.buffer + "\r\n";
                cc.buffer = "";
            } else {
                logpos = 7;
                isAPIMODE = 1;
                // The buffer is split only when at least two characters follow the marker, whose
                // 10 characters stay with the command. Example: the marker at 20 in a 32-character
                // buffer gives 20 < 21, so the command is characters 0 to 29, the last two remain,
                // and goon is true.
                if (eofPos < cc.buffer.length() - 11) {
                    cmd = cc.buffer.substring(0, eofPos + 10);
                    cc.buffer = cc.buffer.substring(eofPos + 10);
                    goon = true;
                } else {
                    // With fewer than two characters after EOFCOMMAND the whole buffer is the
                    // command.
                    cmd = cc.buffer + "\r\n";
                    cc.buffer = "";
                }
            }
            logpos = 8;
            lastFunction = "";

            if (common.loglevel >= 5) {
                if (common.loglevel >= 6 || (!cmd.contains("API_Poll") && !cmd.contains("API_GetNotifications") && !cmd.contains("extcmd_poll"))) {
                    DebugWrite(6, "EVENT,wpapi process ext (" + Common.IntToStr(cmd.length()) + ") " + cmd);
                }
            }
            String optText = "";
            int response_code = 0;
            int httpStatus = 0;
            String cmdans = "";
            boolean isCrossDomainPolicy = false;
            // The origin is read from the full command text before any parsing.
            String origin = requestOrigin(cmd);
            logpos = 9;
            // Checks run in order: a foreign origin (403), a favicon request (404), quick extcmd_
            // answers outside the framed form, and the cross-domain policy file; a non-empty
            // answer here skips ExecuteCommand.
            if (!isAllowedOrigin(origin)) {
                response_code = 403;
                httpStatus = 403;
                optText = "Forbidden";
                cmdans = cmdans + "ERROR: not allowed from " + origin + "\r\n";
            } else if (cmd.indexOf("/favicon.ico") > 0 && cmd.indexOf("BOFCOMMAND") < 0) {
                response_code = 404;
                httpStatus = 404;
                optText = "No favicon here";
                cmdans = cmdans + "No favicon here" + "\r\n";
            } else if (cmd.contains("extcmd_test") && !cmd.contains("BOFCOMMAND")) {
                // extcmd_test and extcmd_version answer straight away with the program version;
                // extcmd_poll returns the pending notifications and extcmd_reset restarts through
                // API_ReStart.
                cmdans = cmdans + "OK: extcmd_test version: " + Common.IntToStr(Common.version) + " eov from jv" + "\r\n";
            } else if (cmd.contains("extcmd_version") && !cmd.contains("BOFCOMMAND")) {
                cmdans = cmdans + "OK: version: " + Common.IntToStr(Common.version) + " eov fron jv" + "\r\n";
            } else if (cmd.contains("extcmd_poll") && !cmd.contains("BOFCOMMAND") && common.quariVia != null) {
                cmdans = cmdans + common.quariVia.API_Poll();
            } else if (cmd.contains("extcmd_reset") && !cmd.contains("BOFCOMMAND") && common.quariVia != null) {
                if (common.quariVia.API_ReStart()) {
                    cmdans = cmdans + "OK: extcmd_reset initiated from jv" + "\r\n";
                } else {
                    cmdans = cmdans + "ERROR: extcmd_reset failed from jv" + "\r\n";
                }
            } else if (cmd.indexOf("crossdomain.xml") > 0 && !cmd.contains("BOFCOMMAND")) {
                logpos = 10;
                // The policy file allows every domain and is answered as text/xml.
                isCrossDomainPolicy = true;
                cmdans = cmdans + "<?xml version=\"1.0\"?>\r\n";
                cmdans = cmdans + "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                cmdans = cmdans + "<cross-domain-policy>\r\n";
                cmdans = cmdans + "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                cmdans = cmdans + "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                cmdans = cmdans + "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                cmdans = cmdans + "</cross-domain-policy>\r\n";
                cmdans = cmdans + "\r\n";
            }
            if (cmdans.length() < 1) {
                logpos = 11;
                // Text starting with encrypted__ is decrypted before parsing.
                if (cmd.indexOf("encrypted__") == 0) {
                    cmd = common.Decrypt(cmd) + "\r\n";
                }
                // Framed form: the text between BOFCOMMAND and EOFCOMMAND holds BOFLINE ...
                // EOFLINE lines; an empty body returns false.
                if (cmd.contains("BOFCOMMAND") && cmd.indexOf("EOFCOMMAND") > 0) {
                    logpos = 12;
                    String content = common.GetBetween(cmd, "BOFCOMMAND", "EOFCOMMAND", false);
                    if (content.length() < 1) {
                        if (common.loglevel >= 5) {
                            DebugWrite(5, "EVENT,wpapi no command content " + content);
                        }
                        return false;
                    }
                    // The body may itself be encrypted.
                    if (content.indexOf("encrypted__") == 0) {
                        content = common.Decrypt(content);
                    }
                    // requestParams and the echoed parameters are reset for each command.
                    if (requestParams == null) {
                        requestParams = new HashMap();
                    }
                    requestParams.clear();
                    int paramCount = 0;
                    reqParam1 = "";
                    reqParam2 = "";
                    logpos = 13;
                    int lineCount = 0;
                    cmd = content + "EOFLINE";
                    // Up to 100 lines: a line with '=' is key=value, a bare first line is the
                    // function, and a bare later line is 'param' + its line number, so the second
                    // bare line is param2. The second and third stored values become reqParam1 and
                    // reqParam2.
                    for (int i = 0; i < 100; i++) {
                        cmd = common.substringAfter(cmd, "BOFLINE", false);
                        if (cmd.length() < 1) {
                            break;
                        }
                        String value = common.substringBefore(cmd, "EOFLINE", false);
                        if (value.length() > 0) {
                            lineCount++;
                            String keyname;
                            if (value.indexOf('=') < 0) {
                                if (lineCount == 1 && lastFunction.length() < 1) {
                                    keyname = "function";
                                } else {
                                    keyname = "param" + Common.IntToStr(lineCount);
                                }
                            } else {
                                keyname = common.substringBefore(value, "=", false).trim();
                                value = common.substringAfter(value, "=", false).trim();
                            }
                            if (keyname.length() > 0) {
                                paramCount++;
                                requestParams.put(keyname, value);
                                if (paramCount == 2) {
                                    reqParam1 = value;
                                    if (reqParam1.length() > 100) {
                                        reqParam1 = reqParam1.substring(0, 100);
                                    }
                                } else if (paramCount == 3) {
                                    reqParam2 = value;
                                    if (reqParam2.length() > 100) {
                                        reqParam2 = reqParam2.substring(0, 100);
                                    }
                                }
                            }
                        }
                    }
                    if (requestParams.isEmpty()) {
                        if (common.loglevel >= 5) {
                            DebugWrite(5, "EVENT,wpapi no command content b " + cmd);
                        }
                    }
                } else if (isAPIMODE == 0) {
                    // Plain form: a GET request is cut down to its path and query, then the text
                    // is split at commas into key or positional entries with CRLF tokens expanded.
                    // 'API_Call,3,100' gives function API_Call, param2 3 and param3 100, whose
                    // line end getParam trims later.
                    logpos = 14;
                    if (cmd.indexOf("GET ") == 0) {
                        // 'GET /?function=x HTTP/1.1' is cut to the part between 'GET ' and '
                        // HTTP/'.
                        cmd = common.GetBetween(cmd, "GET ", " HTTP/", true) + "\r\n";
                    }
                    if (cmd.indexOf("encrypted__") == 0) {
                        cmd = common.Decrypt(cmd) + "\r\n";
                    }
                    if (requestParams == null) {
                        requestParams = new HashMap();
                    }
                    requestParams.clear();
                    int paramCount = 0;
                    reqParam1 = "";
                    int lineCount = 0;
                    String rest = cmd + ",";
                    for (int i = 0; i < 100 && rest.length() >= 1; i++) {
                        String value = common.substringBefore(rest, ",", false);
                        rest = common.substringAfter(rest, ",", false);
                        if (value.length() > 0) {
                            lineCount++;
                            String keyname;
                            if (value.indexOf('=') < 0) {
                                if (lineCount == 1 && lastFunction.length() < 1) {
                                    keyname = "function";
                                } else {
                                    keyname = "param" + Common.IntToStr(lineCount);
                                }
                            } else {
                                keyname = common.substringBefore(value, "=", false).trim();
                                value = common.substringAfter(value, "=", false).trim();
                            }
                            if (keyname.length() > 0) {
                                paramCount++;
                                if (value.indexOf("CRLF") >= 0) {
                                    value = common.ReplaceStr(value, "CRLF", "\r\n", true);
                                }
                                requestParams.put(keyname, value);
                                if (paramCount == 2) {
                                    reqParam1 = value;
                                    if (reqParam1.length() > 100) {
                                        reqParam1 = reqParam1.substring(0, 100);
                                    }
                                }
                            }
                        }
                    }
                    if (requestParams.isEmpty()) {
                        if (common.loglevel >= 5) {
                            DebugWrite(5, "EVENT,wpapi no command content b " + cmd);
                        }
                    }
                }
                // ExecuteCommand reads its parameters from requestParams filled above and from cmd
                // as text.
                cmdans = ExecuteCommand(cmd);
            }

            logpos = 15;
            if (cmdans == null) {
                cmdans = "";
            }
            // The first non-empty answer not starting with ERROR on a connection kind raises its
            // session marker to 2 and persists it.
            if (typ == 4 && tlsConnectSession < 2 && cmdans.length() > 0 && cmdans.indexOf("ERROR") != 0) {
                tlsConnectSession = 2;
                if (ietlsconnect < 2) {
                    ietlsconnect = 2;
                    common.SetIntSetting("tlscert_wsapitlsconnect", ietlsconnect);
                }
            } else if (typ != 4 && nonTlsConnectSession < 2 && cmdans.length() > 0 && cmdans.indexOf("ERROR") != 0) {
                nonTlsConnectSession = 2;
                if (ienontlsconnect < 2) {
                    ienontlsconnect = 2;
                    common.SetIntSetting("tlscert_wsapinontlsconnect", ienontlsconnect);
                }
            }
            // cmd is lowercased only for the content-type tests below.
            cmd = cmd.toLowerCase();
            String response = cmdans;
            // Code 200 for a non-empty answer not starting with ERROR, else 499, unless a check
            // above set one. The HTTP status still stays 200 for 499 unless the request was marked
            // invalid: 'ERROR: ...' from a known function goes out as 200 OK with code 499 in the
            // wrapped body.
            if (response_code < 1) {
                if (response.length() >= 1 && response.indexOf("ERROR") != 0) {
                    response_code = 200;
                } else {
                    response_code = 499;
                }
            }
            String contentTyp = "text/plain";
            // An invalid request that did not answer 200 gets 404 Not found, unless a check above
            // set its own status and reason.
            if (response_code != 200 && invalidRequest) {
                if (httpStatus < 1) {
                    httpStatus = 404;
                }
                if (optText.length() < 1) {
                    optText = "Not found";
                }
            }
            // Reason 'OK' and status 200 are the defaults when nothing above set them.
            if (optText.length() < 1) {
                optText = "OK";
            }
            if (httpStatus < 1) {
                httpStatus = 200;
            }

            logpos = 16;
            // The answer is wrapped when the request looks like SOAP, XML or JSON by its type
            // marker and markup; the code and the function name travel inside the wrapper.
            if (isCrossDomainPolicy) {
                contentTyp = "text/xml";
            } else if ((cmd.indexOf("/soap+xml") >= 0 || cmd.indexOf("soapaction") >= 0) && cmd.indexOf("</") >= 0 && cmd.indexOf('>') >= 0) {
                String wrapped = "";
                wrapped = wrapped + "<?xml version=\"1.0\"?>\r\n";
                wrapped = wrapped + "<soap:Envelope\r\n";
                wrapped = wrapped + "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
                wrapped = wrapped + "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
                wrapped = wrapped + "<soap:Body xmlns:m=\"http://www." + common.domain + "/mvapi\">\r\n";
                wrapped = wrapped + "  <m:mvapianswer>\r\n";
                wrapped = wrapped + "\t<m:code>" + Common.IntToStr(response_code) + "</m:code>\r\n";
                wrapped = wrapped + "\t<m:text>" + cmdans + "</m:text>\r\n";
                wrapped = wrapped + "\t<m:frequest>" + lastFunction + "</m:frequest>\r\n";
                wrapped = wrapped + "  </m:mvapianswer>\r\n";
                wrapped = wrapped + "</soap:Body>\r\n";
                wrapped = wrapped + "</soap:Envelope>\r\n";
                response = wrapped;
                contentTyp = "application/soap+xml";
            } else if ((cmd.indexOf("/xml") >= 0 && cmd.indexOf("</") >= 0 && cmd.indexOf('>') >= 0) || (cmd.indexOf("</rdf:") >= 0 && cmd.indexOf('>') >= 0)) {
                String wrapped = "";
                wrapped = wrapped + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
                wrapped = wrapped + "<mvapianswer>\r\n";
                wrapped = wrapped + "  <code>" + Common.IntToStr(response_code) + "</code>\r\n";
                wrapped = wrapped + "  <text>" + cmdans + "</text>\r\n";
                wrapped = wrapped + "  <frequest>" + lastFunction + "</frequest>\r\n";
                wrapped = wrapped + "</mvapianswer>\r\n";
                response = wrapped;
                contentTyp = "text/xml";
            } else if (cmd.indexOf("/json") >= 0 && cmd.indexOf("{") >= 0 && cmd.indexOf(':') >= 0 && cmd.indexOf("\"") >= 0) {
                String wrapped = "";
                wrapped = wrapped + "{\r\n";
                wrapped = wrapped + "  \"code\": " + Common.IntToStr(response_code) + ",\r\n";
                wrapped = wrapped + "  \"text\": \"" + cmdans + "\",\r\n";
                wrapped = wrapped + "  \"frequest\": \"" + lastFunction + "\"\r\n";
                wrapped = wrapped + "}\r\n";
                response = wrapped;
                contentTyp = "application/json";
            }

            logpos = 17;
            // WebSocket answers go to this connection as UTF-8; when encoding yields nothing, the
            // string path is used instead.
            if ((connWebsocketMode > 0)) {
                byte[] bytes = Common.EncodeStr(response, "UTF-8");
                if (bytes == null || bytes.length <= 0) {
                    if (common.loglevel >= 5) {
                        DebugWrite(5, "WARNING, (websocket) cannot convert send buff");
                    }
                    // sendStringTo converts the text itself and caches it when undelivered.
                    sendStringTo(cc, typ, response + "\r\n", false);
                } else {
                    sendToClients(cc, typ, bytes, bytes.length);
                }
            } else if ((connHttpMode > 0)) {
                // HTTP answers carry a status line for the request's version, a Date and, for an
                // allowed browser origin, a CORS header echoing it.
                logpos = 18;
                String httpAnswer = "";
                if (connHttpMode == 2) {
                    httpAnswer = httpAnswer + "HTTP/1.0 " + Common.IntToStr(httpStatus) + " " + optText + "\r\n";
                } else {
                    httpAnswer = httpAnswer + "HTTP/1.1 " + Common.IntToStr(httpStatus) + " " + optText + "\r\n";
                }
                httpAnswer = httpAnswer + "Server: Exampletech" + "\r\n";
                try {
                    // Date in GMT with US names as HTTP expects; a formatting failure only drops
                    // the header.
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                    SimpleDateFormat sdf = new SimpleDateFormat(httpDateFormat, Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    String ctime = sdf.format(c.getTime());
                    httpAnswer = httpAnswer + "Date: " + ctime + " GMT" + "\r\n";
                } catch (Throwable e) {
                }
                // a page of this machine may read the answer; scripts need no such header
                if (origin.length() > 0 && isAllowedOrigin(origin)) {
                    httpAnswer = httpAnswer + "Access-Control-Allow-Origin: " + origin + "\r\n";
                }
                // 404 answers have no body; Content-Length 0 says so.
                if (httpStatus == 404) {
                    httpAnswer = httpAnswer + "Content-Length: 0" + "\r\n";
                    httpAnswer = httpAnswer + "\r\n";
                    if (common.loglevel >= 6) {
                        DebugWrite(5, "EVENT,wpapi answer http: " + "\r\n" + httpAnswer);
                    }
                } else {
                    httpAnswer = httpAnswer + "Content-Type: " + contentTyp + "\r\n";
                    // Content-Length counts the characters of response.
                    httpAnswer = httpAnswer + "Content-Length: " + Common.IntToStr(response.length()) + "\r\n";
                    httpAnswer = httpAnswer + "\r\n";
                    httpAnswer = httpAnswer + response;
                    if (common.loglevel >= 6) {
                        DebugWrite(5, "EVENT,wpapi answer http: " + "\r\n" + httpAnswer);
                    }
                }

                logpos = 19;
                // The answer goes through sendStringTo; shouldSend refuses HTTP connections, so an
                // undelivered HTTP answer is not cached.
                sendStringTo(cc, typ, httpAnswer, false);
            } else {
                logpos = 20;
                if (common.loglevel >= 6) {
                    DebugWrite(5, "EVENT,wpapi answer raw: " + cmdans);
                }
                // Raw answers end with CR LF.
                sendStringTo(cc, typ, response + "\r\n", false);
            }
        } catch (Throwable e) {
            // On error the connection's buffered text is dropped so ProcessReceived does not run
            // into the same text again.
            if (cc != null) {
                try {
                    cc.buffer = "";
                } catch (Throwable f) {
                }
            }
            common.ErrorLog(4, "(wpapi) ProcessCommandExtern (" + Common.IntToStr(logpos) + ")", e);
            return false;
        }
        return goon;
    }

    boolean invalidRequest = false;

    // The page a browser names as the sender of the request (its Origin header); "" from
    // scripts and other programs, which send none.
    String requestOrigin(String request) {
        int at = request.toLowerCase().indexOf("\r\norigin:");
        if (at < 0) {
            return "";
        }
        // A header on the last line without CR LF runs to the end of the text.
        int end = request.indexOf("\r\n", at + 9);
        if (end < 0) {
            end = request.length();
        }
        return request.substring(at + 9, end).trim();
    }

    // Only a page served from this machine may use the API: a page of any other site the user
    // has open could otherwise run its functions (files, HTTP, calls) and read their answers.
    boolean isAllowedOrigin(String origin) {
        if (origin.length() < 1) {
            return true;
        }
        try {
            // URI.getHost gives IPv6 hosts in brackets, hence '[::1]'; the origin 'null' has no
            // host and is refused, and a malformed origin throws and is refused.
            String host = URI.create(origin).getHost();
            return host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("[::1]"));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs the command in reqstr: reads the function name, calls the QuariVia method it names with
     * parameters fetched by getParam, getParamInt and getParamBool, and formats the result with
     * FormatAnswer (text), FormatAnswer2 (boolean) or FormatAnswer3 (number). Names are compared
     * without case. invalidRequest is set for a missing QuariVia, a missing or unknown name, or an
     * exception, which turns an HTTP answer into 404.
     */
    String ExecuteCommand(String reqstr) {
        int logpos = 0;
        invalidRequest = false;
        String res = "ERROR: failed to exec";
        try {
            logpos = 1;
            QuariVia wp = common.quariVia;
            if (wp == null) {
                invalidRequest = true;
                if (common.loglevel >= 5) {
                    DebugWrite(5, "WARNING,wpapi wp not initialized on " + reqstr);
                }
                return "ERROR: not initialized";
            }
            logpos = 2;
            // The function name is found by getParam like any other value, which also moves
            // paramPosition.
            String func = getParam(reqstr, "function", "");
            lastFunction = func;
            if (func.length() < 1) {
                invalidRequest = true;
                if (common.loglevel >= 5) {
                    DebugWrite(5, "WARNING,wpapi no function name in " + reqstr);
                }
                return "ERROR: no function name parameter";
            }
            logpos = 3;
            // bare values are stored from param2 on (the function is the first), so the first
            // getParam below must look up param2
            paramPosition = 1;
            if (common.loglevel >= 5) {
                DebugWrite(5, "EVENT,wpapi process command (" + Common.IntToStr(reqstr.length()) + ") " + func);
            }
            logpos = 4;
            // Each command is stamped as API activity before it runs.
            common.lastapitime = Common.now();
            common.OnApiCommand();
            String s1 = "";
            String s2 = "";
            // The poll commands return the pending notifications; the Sync names call
            // API_PollSync.
            if (func.equalsIgnoreCase("API_PollSync") || func.equalsIgnoreCase("API_GetNotificationsSync")) {
                res = FormatAnswer(func, wp.API_PollSync());
            } else if (func.equalsIgnoreCase("API_Poll") || func.equalsIgnoreCase("API_GetNotifications")) {
                res = FormatAnswer(func, wp.API_Poll());
            } else if (func.equalsIgnoreCase("API_TestEcho")) {
                s2 = getParam(reqstr, "echo", "");
                res = FormatAnswer(func, wp.API_TestEcho(s2));
            } else if (func.equalsIgnoreCase("API_TestEx")) {
                res = FormatAnswer2(func, wp.API_TestEx());
            } else if (func.equalsIgnoreCase("API_TestPrint")) {
                // Commands that set res to '' send an empty answer, which ProcessCommandBuffer
                // codes 499 while HTTP still answers 200.
                res = "";
                wp.API_TestPrint();
            } else if (func.equalsIgnoreCase("API_TestEncoded")) {
                res = FormatAnswer(func, wp.API_TestEncoded());
            } else if (func.equalsIgnoreCase("API_Test")) {
                res = FormatAnswer2(func, wp.API_Test());
            } else if (func.equalsIgnoreCase("API_GetStatus")) {
                // line -1 is the default when the request names no line; each getParam call also
                // moves the positional fallback on, so the order of these calls decides which
                // positional value each one gets.
                int s3 = getParamInt(reqstr, "line", -1);
                int s4 = getParamInt(reqstr, "strict", 0);
                res = FormatAnswer(func, wp.API_GetStatus(s3, s4));
            } else if (func.equalsIgnoreCase("API_GetLineDetails")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.API_GetLineDetails(s3));
            } else if (func.equalsIgnoreCase("API_HTTPKeepAlive")) {
                res = FormatAnswer2(func, wp.API_HTTPKeepAlive());
            } else if (func.equalsIgnoreCase("API_HasLicenseLimit")) {
                res = FormatAnswer2(func, wp.API_HasLicenseLimit());
            } else if (func.equalsIgnoreCase("API_LcExpired")) {
                res = FormatAnswer(func, wp.API_LcExpired());
            } else if (func.equalsIgnoreCase("API_EnterLicKey")) {
                s1 = getParam(reqstr, "lickey", "");
                res = FormatAnswer2(func, wp.API_EnterLicKey(s1));
            } else if (func.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {
                res = FormatAnswer2(func, wp.API_CanShowLicKeyUserInput());
            } else if (func.equalsIgnoreCase("API_SetDIDChange")) {
                s1 = getParam(reqstr, "did1", "");
                s2 = getParam(reqstr, "did2", "");
                String s3 = getParam(reqstr, "fromcode", "");
                res = FormatAnswer2(func, wp.API_SetDIDChange(s1, s2, s3));
            } else if (func.equalsIgnoreCase("API_IsNewBrowserConnection")) {
                res = "";
                wp.API_IsNewBrowserConnection();
            } else if (func.equalsIgnoreCase("API_SetParameters")) {
                s1 = getParam(reqstr, "parameters", "");
                res = FormatAnswer2(func, wp.API_SetParameters(s1));
            } else if (func.equalsIgnoreCase("API_SetParameter")) {
                s1 = getParam(reqstr, "param", "");
                s2 = getParam(reqstr, "value", "");
                res = FormatAnswer2(func, wp.API_SetParameter(s1, s2));
            } else if (func.equalsIgnoreCase("API_SetCredentialsMD5")) {
                s1 = getParam(reqstr, "server", "");
                s2 = getParam(reqstr, "username", "");
                String s3 = getParam(reqstr, "md5", "");
                String s4 = getParam(reqstr, "realm", "");
                res = FormatAnswer2(func, wp.API_SetCredentialsMD5(s1, s2, s3, s4));
            } else if (func.equalsIgnoreCase("API_SetCredentials")) {
                s1 = getParam(reqstr, "server", "");
                s2 = getParam(reqstr, "username", "");
                String s3 = getParam(reqstr, "password", "");
                String s4 = getParam(reqstr, "authname", "");
                String s5 = getParam(reqstr, "displayname", "");

                res = FormatAnswer2(func, wp.API_SetCredentials(s1, s2, s3, s4, s5));
            } else if (func.equalsIgnoreCase("API_StartStack")) {
                res = FormatAnswer2(func, wp.API_StartStack());
            } else if (func.equalsIgnoreCase("API_Start2")) {
                res = FormatAnswer2(func, wp.API_Start2());
            } else if (func.equalsIgnoreCase("API_Start")) {
                // API_Start on a later connection starts a new browser session once; state 3 stops
                // a repeat until another connection arrives.
                if (newBrowserSessionState == 2) {
                    OnNewBrowserSession();
                    newBrowserSessionState = 3;
                }
                res = FormatAnswer2(func, wp.API_Start());
            } else if (func.equalsIgnoreCase("API_ReStart")) {
                res = FormatAnswer2(func, wp.API_ReStart());
            } else if (func.equalsIgnoreCase("API_RegisterNoParam")) {
                res = FormatAnswer2(func, wp.API_RegisterNoParam());
            } else if (func.equalsIgnoreCase("API_RegisterEx")) {
                s1 = getParam(reqstr, "accounts", "");
                res = FormatAnswer2(func, wp.API_RegisterEx(s1));
            } else if (func.equalsIgnoreCase("API_Register")) {
                s1 = getParam(reqstr, "server", "");
                s2 = getParam(reqstr, "username", "");
                String s3 = getParam(reqstr, "password", "");
                String s4 = getParam(reqstr, "authname", "");
                String s5 = getParam(reqstr, "displayname", "");

                res = FormatAnswer2(func, wp.API_Register(s1, s2, s3, s4, s5, false));
            } else if (func.equalsIgnoreCase("API_Unregister")) {
                int s3 = getParamInt(reqstr, "waitfor", 0);
                res = FormatAnswer2(func, wp.API_Unregister(s3));
            } else if (func.equalsIgnoreCase("API_CheckVoicemail")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_CheckVoicemail(s3));
            } else if (func.equalsIgnoreCase("API_SetLineEx")) {
                s1 = getParam(reqstr, "line", "");
                res = FormatAnswer2(func, wp.API_SetLineEx(s1));
            } else if (func.equalsIgnoreCase("API_SetLine")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_SetLine(s3));
            } else if (func.equalsIgnoreCase("API_GetLine")) {
                res = FormatAnswer3(func, wp.API_GetLine());
            } else if (func.equalsIgnoreCase("API_GetLineStatus")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer3(func, wp.API_GetLineStatus(s3));
            } else if (func.equalsIgnoreCase("API_GetLineStatusText")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.API_GetLineStatusText(s3));
            } else if (func.equalsIgnoreCase("API_LineToCallID")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.LineToCallID(s3));
            } else if (func.equalsIgnoreCase("API_CallIDToLine")) {
                s1 = getParam(reqstr, "callid", "");
                res = FormatAnswer3(func, wp.CallIDToLine(s1));
            } else if (func.equalsIgnoreCase("API_CallEx")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                int s4 = getParamInt(reqstr, "calltype", 0);
                res = FormatAnswer2(func, wp.API_CallEx(s3, s1, s4));
            } else if (func.equalsIgnoreCase("API_Call")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_Call(s3, s1));
            } else if (func.equalsIgnoreCase("API_Hangup")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "reasontext", "");
                res = FormatAnswer2(func, wp.API_Hangup(s3, s1));
            } else if (func.equalsIgnoreCase("API_Accept")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_Accept(s3));
            } else if (func.equalsIgnoreCase("API_RejectEx")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "reasontext", "");
                res = FormatAnswer2(func, wp.API_RejectEx(s3, s1));
            } else if (func.equalsIgnoreCase("API_SoftphoneVideoCall")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_SoftphoneVideoCall(s1));
            } else if (func.equalsIgnoreCase("API_SoftphoneScreenshare")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_SoftphoneScreenshare(s1));
            } else if (func.equalsIgnoreCase("API_Reject")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_Reject(s3));
            } else if (func.equalsIgnoreCase("API_Ignore")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_Ignore(s3));
            } else if (func.equalsIgnoreCase("API_Forward")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_Forward(s3, s1));
            } else if (func.equalsIgnoreCase("API_TransferDialog")) {
                res = FormatAnswer2(func, wp.API_TransferDialog());
            } else if (func.equalsIgnoreCase("API_Transfer")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_Transfer(s3, s1));
            } else if (func.equalsIgnoreCase("API_ScreenShareAccept")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_ScreenShareAccept(s1));
            } else if (func.equalsIgnoreCase("API_ScreenShareReject")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_ScreenShareReject(s1));
            } else if (func.equalsIgnoreCase("API_ScreenShare")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_ScreenShare(s1));
            } else if (func.equalsIgnoreCase("API_AddVideo")) {
                int s3 = getParamInt(reqstr, "line", -1);
                int s4 = getParamInt(reqstr, "calltype", 1);
                res = FormatAnswer2(func, wp.API_AddVideo(s3, s4));
            } else if (func.equalsIgnoreCase("API_StopVideo")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_StopVideo(s3));
            } else if (func.equalsIgnoreCase("API_Stop")) {
                res = "";
                // With unregisteronexit set, stop and exit only unregister; otherwise stopfromapi
                // is raised to at least 1 before stopping.
                if (Common.unregisteronexit) {
                    wp.API_Unregister(0);
                } else {
                    if (QuariVia.stopfromapi < 1) {
                        QuariVia.stopfromapi = 1;
                    }
                    // fast below 1, including the default -1, passes true to API_Stop; fast=1
                    // passes false.
                    int s3 = getParamInt(reqstr, "fast", -1);
                    wp.API_Stop(s3 < 1);
                }
            } else if (func.equalsIgnoreCase("API_MuteEx")) {
                int s3 = getParamInt(reqstr, "line", -1);
                boolean b1 = getParamBool(reqstr, "mute", true);
                int s4 = getParamInt(reqstr, "direction", 4);
                res = FormatAnswer2(func, wp.API_MuteEx(s3, b1, s4));
            } else if (func.equalsIgnoreCase("API_Mute")) {
                int s3 = getParamInt(reqstr, "line", -1);
                boolean b1 = getParamBool(reqstr, "mute", true);
                res = FormatAnswer2(func, wp.API_Mute(s3, b1));
            } else if (func.equalsIgnoreCase("API_IsMuted")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer3(func, wp.API_IsMuted(s3));
            } else if (func.equalsIgnoreCase("API_IsOnHold")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer3(func, wp.API_IsOnHold(s3));
            } else if (func.equalsIgnoreCase("API_HoldChange")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer2(func, wp.API_HoldChange(s3));
            } else if (func.equalsIgnoreCase("API_Hold")) {
                int s3 = getParamInt(reqstr, "line", -1);
                boolean b1 = getParamBool(reqstr, "hold", true);
                res = FormatAnswer2(func, wp.API_Hold(s3, b1));
            } else if (func.equalsIgnoreCase("API_ConfEx")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                boolean b1 = getParamBool(reqstr, "add", true);
                res = FormatAnswer2(func, wp.API_ConfEx(s3, s1, b1));
            } else if (func.equalsIgnoreCase("API_Conf")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_Conf(s1));
            } else if (func.equalsIgnoreCase("API_Chat")) {
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_Chat(s1));
            } else if (func.equalsIgnoreCase("API_Dtmf")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "dtmf", "");
                res = FormatAnswer2(func, wp.API_Dtmf(s3, s1));
            } else if (func.equalsIgnoreCase("API_Info")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "msg", "");
                res = FormatAnswer2(func, wp.API_Info(s3, s1));
            } else if (func.equalsIgnoreCase("API_SendChat")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                s2 = getParam(reqstr, "group", "");
                String s3b = getParam(reqstr, "message", "");

                res = FormatAnswer2(func, wp.API_SendChat(s3, s1, s2, s3b));
            } else if (func.equalsIgnoreCase("API_SendChatIsComposing")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "peer", "");
                res = FormatAnswer2(func, wp.API_SendChatIsComposing(s3, s1));
            } else if (func.equalsIgnoreCase("API_VoiceRecord")) {
                int s3 = getParamInt(reqstr, "startstop", 3);
                int s4 = getParamInt(reqstr, "now", 0);
                s1 = getParam(reqstr, "filename", "");
                // line defaults to -2 here instead of -1.
                int s5 = getParamInt(reqstr, "line", -2);

                res = FormatAnswer2(func, wp.API_VoiceRecord(s3, s4, s1, s5));
            } else if (func.equalsIgnoreCase("API_PlaySound")) {
                int s3 = getParamInt(reqstr, "start", 1);
                s1 = getParam(reqstr, "file", "");
                int s4 = getParamInt(reqstr, "looping", 0);
                boolean b3 = getParamBool(reqstr, "async", true);
                boolean b4 = getParamBool(reqstr, "islocal", true);
                boolean b5 = getParamBool(reqstr, "toremotepeer", false);
                int s5 = getParamInt(reqstr, "line", -1);
                s2 = getParam(reqstr, "audiodevice", "");
                boolean b6 = getParamBool(reqstr, "isring", false);

                res = FormatAnswer2(func, wp.API_PlaySound(s3, s1, s4, b3, b4, b5, s5, s2, b6));
            } else if (func.equalsIgnoreCase("API_AudioDevice")) {
                res = FormatAnswer2(func, wp.API_AudioDevice());
            } else if (func.equalsIgnoreCase("API_GetAudioDeviceList")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.API_GetAudioDeviceList(s3));
            } else if (func.equalsIgnoreCase("API_GetAudioDevice")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.API_GetAudioDevice(s3));
            } else if (func.equalsIgnoreCase("API_SetAudioDevice")) {
                int s3 = getParamInt(reqstr, "dev", -1);
                s1 = getParam(reqstr, "devicename", "");
                int s4 = getParamInt(reqstr, "immediate", 0);
                res = FormatAnswer2(func, wp.API_SetAudioDevice(s3, s1, s4));
            } else if (func.equalsIgnoreCase("API_SetVolume")) {
                int s3 = getParamInt(reqstr, "dev", 1);
                int s4 = getParamInt(reqstr, "volume", 50);
                res = FormatAnswer2(func, wp.API_SetVolume(s3, s4));
            } else if (func.equalsIgnoreCase("API_GetVolume")) {
                int s3 = getParamInt(reqstr, "dev", -1);
                res = FormatAnswer3(func, wp.API_GetVolume(s3));
            } else if (func.equalsIgnoreCase("API_GetVersion")) {
                res = FormatAnswer(func, wp.API_GetVersion());
            } else if (func.equalsIgnoreCase("API_GetExeVersion")) {
                res = FormatAnswer2(func, wp.API_GetExeVersion());
            } else if (func.equalsIgnoreCase("API_GetBuildNumber")) {
                res = FormatAnswer2(func, wp.API_GetBuildNumber());
            } else if (func.equalsIgnoreCase("API_TestService")) {
                res = FormatAnswer(func, wp.API_TestService());
            } else if (func.equalsIgnoreCase("API_GuiStarted")) {
                res = FormatAnswer(func, wp.API_GuiStarted());
            } else if (func.equalsIgnoreCase("API_NumExists")) {
                res = FormatAnswer2(func, wp.API_NumExists());
            } else if (func.equalsIgnoreCase("API_SetSSID")) {
                s1 = getParam(reqstr, "ssidval", "");
                res = FormatAnswer2(func, wp.API_SetSSID(s1));
            } else if (func.equalsIgnoreCase("API_SetPresenceStatus")) {
                s1 = getParam(reqstr, "status", "");
                res = FormatAnswer2(func, wp.API_SetPresenceStatus(s1));
            } else if (func.equalsIgnoreCase("API_GetPresenceStatus")) {
                res = FormatAnswer(func, wp.API_GetPresenceStatus());
            } else if (func.equalsIgnoreCase("API_NewUser")) {
                s1 = getParam(reqstr, "user", "");
                res = FormatAnswer2(func, wp.API_NewUser(s1));
            } else if (func.equalsIgnoreCase("API_CheckPresence")) {
                s1 = getParam(reqstr, "userlist", "");
                res = FormatAnswer2(func, wp.API_CheckPresence(s1));
            } else if (func.equalsIgnoreCase("API_CheckBLF")) {
                s1 = getParam(reqstr, "userlist", "");
                res = FormatAnswer2(func, wp.API_CheckBLF(s1));
            } else if (func.equalsIgnoreCase("API_Unsubscribe")) {
                res = FormatAnswer2(func, wp.API_Unsubscribe());
            } else if (func.equalsIgnoreCase("API_SetContactName")) {
                s1 = getParam(reqstr, "name", "");
                s2 = getParam(reqstr, "param", "");
                res = FormatAnswer2(func, wp.API_SetContactName(s1, s2));
            } else if (func.equalsIgnoreCase("API_SetContactSIP")) {
                s1 = getParam(reqstr, "name", "");
                s2 = getParam(reqstr, "param", "");
                res = FormatAnswer2(func, wp.API_SetContactSIP(s1, s2));
            } else if (func.equalsIgnoreCase("API_SetContactPhone")) {
                s1 = getParam(reqstr, "name", "");
                s2 = getParam(reqstr, "param", "");
                res = FormatAnswer2(func, wp.API_SetContactPhone(s1, s2));
            } else if (func.equalsIgnoreCase("API_SetContactSpeedDial")) {
                s1 = getParam(reqstr, "name", "");
                s2 = getParam(reqstr, "param", "");
                res = FormatAnswer2(func, wp.API_SetContactSpeedDial(s1, s2));
            } else if (func.equalsIgnoreCase("API_GetContactName")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContactName(s1));
            } else if (func.equalsIgnoreCase("API_GetContactSIP")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContactSIP(s1));
            } else if (func.equalsIgnoreCase("API_GetContactPhone")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContactPhone(s1));
            } else if (func.equalsIgnoreCase("API_GetContactSpeedDial")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContactSpeedDial(s1));
            } else if (func.equalsIgnoreCase("API_GetContactPresenceStr")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContactPresenceStr(s1));
            } else if (func.equalsIgnoreCase("API_GetContactPresence")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContactPresence(s1));
            } else if (func.equalsIgnoreCase("API_SetContacts")) {
                s1 = getParam(reqstr, "contacts", "");
                res = FormatAnswer2(func, wp.API_SetContacts(s1));
            } else if (func.equalsIgnoreCase("API_GetContacts")) {
                res = FormatAnswer(func, wp.API_GetContacts());
            } else if (func.equalsIgnoreCase("API_DelContact")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer2(func, wp.API_DelContact(s1));
            } else if (func.equalsIgnoreCase("API_AddContact")) {
                s1 = getParam(reqstr, "params", "");
                res = FormatAnswer2(func, wp.API_AddContact(s1));
            } else if (func.equalsIgnoreCase("API_SetContact")) {
                s1 = getParam(reqstr, "name", "");
                s2 = getParam(reqstr, "params", "");
                res = FormatAnswer2(func, wp.API_SetContact(s1, s2));
            } else if (func.equalsIgnoreCase("API_GetContact")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContact(s1));
            } else if (func.equalsIgnoreCase("API_GetContact")) {
                s1 = getParam(reqstr, "name", "");
                res = FormatAnswer(func, wp.API_GetContact(s1));
            } else if (func.equalsIgnoreCase("API_ServerInit")) {
                s1 = getParam(reqstr, "address", "");
                res = FormatAnswer2(func, wp.API_ServerInit(s1));
            } else if (func.equalsIgnoreCase("API_CapabilityRequest")) {
                s1 = getParam(reqstr, "server", "");
                s2 = getParam(reqstr, "username", "");
                res = FormatAnswer2(func, wp.API_CapabilityRequest(s1, s2));
            } else if (func.equalsIgnoreCase("API_SetSIPHeader")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "hdr", "");
                res = FormatAnswer2(func, wp.API_SetSIPHeader(s3, s1));
            } else if (func.equalsIgnoreCase("API_GetSIPHeaderInternal")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "hdr", "");
                res = FormatAnswer(func, wp.API_GetSIPHeaderInternal(s3, s1));
            } else if (func.equalsIgnoreCase("API_GetSIPHeader")) {
                int s3 = getParamInt(reqstr, "line", -1);
                s1 = getParam(reqstr, "hdr", "");
                res = FormatAnswer(func, wp.API_GetSIPHeader(s3, s1));
            } else if (func.equalsIgnoreCase("API_GetSIPMessage")) {
                int s3 = getParamInt(reqstr, "line", -1);
                int s4 = getParamInt(reqstr, "dir", 0);
                int s5 = getParamInt(reqstr, "type", 0);
                res = FormatAnswer(func, wp.API_GetSIPMessage(s3, s4, s5));
            } else if (func.equalsIgnoreCase("API_SendSIP")) {
                s1 = getParam(reqstr, "msg", "");
                res = FormatAnswer2(func, wp.API_SendSIP(s1));
            } else if (func.equalsIgnoreCase("API_GetRegFailReason")) {
                boolean b1 = getParamBool(reqstr, "extended", false);
                res = FormatAnswer(func, wp.API_GetRegFailReason(b1));
            } else if (func.equalsIgnoreCase("API_GetDiscReasonText")) {
                s1 = getParam(reqstr, "line", "");
                res = FormatAnswer(func, wp.API_GetDiscReasonText(s1));
            } else if (func.equalsIgnoreCase("API_HTTPGet")) {
                s1 = getParam(reqstr, "url", "");
                res = FormatAnswer(func, wp.API_HTTPGet(s1));
            } else if (func.equalsIgnoreCase("API_HTTPPost")) {
                s1 = getParam(reqstr, "url", "");
                s2 = getParam(reqstr, "data", "");
                res = FormatAnswer2(func, wp.API_HTTPPost(s1, s2));
            } else if (func.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {
                s1 = getParam(reqstr, "url", "");
                s2 = getParam(reqstr, "data", "");
                res = FormatAnswer2(func, wp.API_HTTPReqAsyncFavafone(s1, s2));
            } else if (func.equalsIgnoreCase("API_HTTPReqAsync")) {
                s1 = getParam(reqstr, "url", "");
                s2 = getParam(reqstr, "data", "");
                res = FormatAnswer2(func, wp.API_HTTPReqAsync(s1, s2));
            } else if (func.equalsIgnoreCase("API_HTTPReq")) {
                s1 = getParam(reqstr, "url", "");
                s2 = getParam(reqstr, "data", "");
                res = FormatAnswer(func, wp.API_HTTPReq(s1, s2));
            } else if (func.equalsIgnoreCase("API_GetLastRecSIPMessage")) {
                s1 = getParam(reqstr, "line", "");
                res = FormatAnswer(func, wp.API_GetLastRecSIPMessage(s1));
            } else if (func.equalsIgnoreCase("API_GetCallerID")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.API_GetCallerID(s3, 0));
            } else if (func.equalsIgnoreCase("API_GetIncomingDisplay")) {
                int s3 = getParamInt(reqstr, "line", -1);
                res = FormatAnswer(func, wp.API_GetIncomingDisplay(s3));
            } else if (func.equalsIgnoreCase("API_Exit")) {
                res = "";
                if (Common.unregisteronexit) {
                    wp.API_Unregister(0);
                } else {
                    if (QuariVia.stopfromapi < 1) {
                        QuariVia.stopfromapi = 1;
                    }
                    wp.API_Exit();
                }
            } else if (func.equalsIgnoreCase("API_ExitEx")) {
                res = "";
                if (Common.unregisteronexit) {
                    wp.API_Unregister(0);
                } else {
                    if (QuariVia.stopfromapi < 1) {
                        QuariVia.stopfromapi = 1;
                    }
                    wp.API_ExitEx();
                }
            } else if (func.equalsIgnoreCase("API_CheckConnection")) {
                res = "";
                wp.API_CheckConnection();
            } else if (func.equalsIgnoreCase("API_GetConfigHash")) {
                res = FormatAnswer(func, wp.API_GetConfigHash());
            } else if (func.equalsIgnoreCase("API_DelSettings")) {
                res = "";
                int s3 = getParamInt(reqstr, "level", -1);
                wp.API_DelSettings(s3);
            } else if (func.equalsIgnoreCase("API_ClearCredentials")) {
                res = FormatAnswer2(func, wp.API_ClearCredentials());
            } else if (func.equalsIgnoreCase("API_IsOnline")) {
                res = FormatAnswer2(func, wp.API_IsOnline());
            } else if (func.equalsIgnoreCase("API_IsEncrypted")) {
                res = FormatAnswer3(func, wp.API_IsEncrypted());
            } else if (func.equalsIgnoreCase("API_IsRegisteredEx")) {
                res = FormatAnswer3(func, wp.API_IsRegisteredEx());
            } else if (func.equalsIgnoreCase("API_IsRegistered")) {
                res = FormatAnswer2(func, wp.API_IsRegistered());
            } else if (func.equalsIgnoreCase("API_NeedRatingRequest")) {
                res = FormatAnswer2(func, wp.API_NeedRatingRequest());
            } else if (func.equalsIgnoreCase("API_IsInCall")) {
                res = FormatAnswer2(func, wp.API_IsInCall());
            } else if (func.equalsIgnoreCase("API_IsSpeaking")) {
                res = FormatAnswer2(func, wp.API_IsSpeaking());
            } else if (func.equalsIgnoreCase("API_VAD")) {
                res = FormatAnswer(func, wp.API_VAD());
            } else if (func.equalsIgnoreCase("API_SetBChange")) {
                res = "";
                wp.API_SetBChange();
            } else if (func.equalsIgnoreCase("API_SetAChange")) {
                res = "";
                wp.API_SetAChange();
            } else if (func.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {
                res = FormatAnswer3(func, wp.API_GetCurrentConnectedCallCount());
            } else if (func.equalsIgnoreCase("API_GetLastCallDetails")) {
                res = FormatAnswer(func, wp.API_GetLastCallDetails());
            } else if (func.equalsIgnoreCase("API_GetMySIPURI")) {
                boolean b1 = getParamBool(reqstr, "all", false);
                res = FormatAnswer(func, wp.API_GetMySIPURI(b1));
            } else if (func.equalsIgnoreCase("API_ShowLog")) {
                res = FormatAnswer2(func, wp.API_ShowLog());
            } else if (func.equalsIgnoreCase("API_SaveFileRemote")) {
                s1 = getParam(reqstr, "filename", "");
                s2 = getParam(reqstr, "content", "");
                res = FormatAnswer2(func, wp.API_SaveFileRemote(s1, s2));
            } else if (func.equalsIgnoreCase("API_LoadFileRemote")) {
                s1 = getParam(reqstr, "filename", "");
                res = FormatAnswer2(func, wp.API_LoadFileRemote(s1));
            } else if (func.equalsIgnoreCase("API_LoadFileRemoteSync")) {
                s1 = getParam(reqstr, "filename", "");
                res = FormatAnswer(func, wp.API_LoadFileRemoteSync(s1));
            } else if (func.equalsIgnoreCase("API_SaveFile")) {
                s1 = getParam(reqstr, "filename", "");
                s2 = getParam(reqstr, "content", "");
                res = FormatAnswer2(func, wp.API_SaveFile(s1, s2));
            } else if (func.equalsIgnoreCase("API_LoadFile")) {
                s1 = getParam(reqstr, "filename", "");
                res = FormatAnswer(func, wp.API_LoadFile(s1));
            } else if (func.equalsIgnoreCase("API_PushContactlist")) {
                s1 = getParam(reqstr, "userlist", "");
                res = FormatAnswer2(func, wp.API_PushContactlist(s1));
            } else if (func.equalsIgnoreCase("API_AddLog")) {
                int s3 = getParamInt(reqstr, "level", 1);
                s1 = getParam(reqstr, "text", "");
                res = FormatAnswer2(func, wp.API_AddLog(s3, s1));
            } else if (func.equalsIgnoreCase("API_GetBindir")) {
                res = FormatAnswer(func, wp.API_GetBindir());
            } else if (func.equalsIgnoreCase("API_GetWorkdir")) {
                res = FormatAnswer(func, wp.API_GetWorkdir());
            } else if (func.equalsIgnoreCase("API_GetAltWorkdir")) {
                res = FormatAnswer(func, wp.API_GetAltWorkdir());
            } else if (func.equalsIgnoreCase("API_GetLastRecInvite")) {
                res = FormatAnswer(func, wp.API_GetLastRecInvite());
            } else if (func.equalsIgnoreCase("API_GetLastSentInvite")) {
                res = FormatAnswer(func, wp.API_GetLastSentInvite());
            } else if (func.equalsIgnoreCase("API_IsIncomingVideo")) {
                res = FormatAnswer2(func, wp.API_IsIncomingVideo());
            } else if (func.equalsIgnoreCase("API_SetBlacklist")) {
                s1 = getParam(reqstr, "str", "");
                res = FormatAnswer2(func, wp.API_SetBlacklist(s1));
            } else if (func.equalsIgnoreCase("API_GetBlacklist")) {
                res = FormatAnswer(func, wp.API_GetBlacklist());
            } else if (func.equalsIgnoreCase("API_AddToBlacklist")) {
                s1 = getParam(reqstr, "str", "");
                res = FormatAnswer2(func, wp.API_AddToBlacklist(s1));
            } else if (func.equalsIgnoreCase("API_RecFiles_UploadEx")) {
                s1 = getParam(reqstr, "filelist", "");
                s2 = getParam(reqstr, "ftp", "");
                res = FormatAnswer2(func, wp.API_RecFiles_UploadEx(s1, s2));
            } else if (func.equalsIgnoreCase("API_RecFiles_Upload")) {
                res = FormatAnswer2(func, wp.API_RecFiles_Upload());
            } else if (func.equalsIgnoreCase("API_RecFiles_Clear")) {
                res = FormatAnswer2(func, wp.API_RecFiles_Clear());
            } else if (func.equalsIgnoreCase("API_RecFiles_Del")) {
                res = FormatAnswer2(func, wp.API_RecFiles_Del());
            } else if (func.equalsIgnoreCase("API_ShouldReset")) {
                res = FormatAnswer3(func, wp.API_ShouldReset());
            } else if (func.equalsIgnoreCase("API_JSSendTest")) {
                int s3 = getParamInt(reqstr, "count", 1000);
                res = FormatAnswer3(func, wp.API_JSSendTest(s3));
            } else if (func.equalsIgnoreCase("API_ShouldResetBeforeCall")) {
                res = FormatAnswer2(func, wp.API_ShouldResetBeforeCall());
            } else if (func.equalsIgnoreCase("API_NATKeepAlive")) {
                s1 = getParam(reqstr, "server", "");
                res = FormatAnswer2(func, wp.API_NATKeepAlive(s1));
            } else if (func.equalsIgnoreCase("API_Record")) {
                int s3 = getParamInt(reqstr, "record", 1);
                res = FormatAnswer2(func, wp.API_Record(s3));
            } else if (func.equalsIgnoreCase("API_GetProfileStatusText")) {
                s1 = getParam(reqstr, "username", "");
                res = FormatAnswer(func, wp.API_GetProfileStatusText(s1));
            } else if (func.equalsIgnoreCase("extcmd_version")) {
                if (newBrowserSessionState == 2) {
                    OnNewBrowserSession();
                    newBrowserSessionState = 3;
                }
                res = FormatAnswer(func, "OK: version: " + Common.IntToStr(Common.version) + " eov");
            } else if (func.equalsIgnoreCase("extcmd_exit")) {
                res = FormatAnswer2(func, wp.API_Unregister(0));
            } else if (func.equalsIgnoreCase("extcmd_test")) {
                res = FormatAnswer(func, "OK: extcmd_test version: " + Common.IntToStr(Common.version) + " eov");
            } else if (func.equalsIgnoreCase("extcmd_reset")) {
                res = FormatAnswer2(func, wp.API_ReStart());
            } else if (func.equalsIgnoreCase("extcmd_popup")) {
                // Hands the current incoming call to QuariVia for a popup; without one the answer
                // starts with ERROR.
                boolean found = false;
                if (common.callmanager != null) {
                    PopupCall pc = common.callmanager.GetIncomingCall();
                    if (pc != null) {
                        common.popupcall = true;
                        wp.asyncrec_call = pc;
                        res = FormatAnswer(func, "OK: extcmd_popup from jv");
                        found = true;
                    }
                }
                if (!found) {
                    res = FormatAnswer(func, "ERROR: extcmd_popup from jv no incoming call");
                }
            } else if (func.equalsIgnoreCase("extcmd_poll")) {
                res = FormatAnswer(func, wp.API_Poll());
            } else {
                // An unknown name marks the request invalid, so an HTTP answer becomes 404 Not
                // found.
                invalidRequest = true;
                if (common.loglevel >= 5) {
                    DebugWrite(5, "WARNING,wpapi invalid command: " + func);
                }
                res = "ERROR: no such function " + func;
            }
        } catch (Throwable e) {
            // An exception from the called method also marks the request invalid.
            invalidRequest = true;
            res = "ERROR: exception occured";
            common.ErrorLog(4, "(wpapi) ProcessCommand (" + Common.IntToStr(logpos) + ")", e);
        }
        return res;
    }

    /**
     * Starts a new browser session: stamps the start and activity times, clears the
     * reported-status flags and QuariVia's last status text so the next status counts as changed,
     * and asks the call manager to report again.
     */
    void OnNewBrowserSession() {
        try {
            if (common.loglevel >= 5) {
                DebugWrite(5, "EVENT, new browser session detected");
            }
            common.browsersessionstart = Common.now();
            common.lastbrowseractivity = Common.now();

            common.statusreported = false;
            common.statuscount = 0;

            if (common.quariVia != null) {
                common.quariVia.oldstatustext = "";
                common.quariVia.asyncrec_statuschanged = true;
            }

            if (common != null && common.callmanager != null) {
                common.callmanager.RefreshStatus();
            }
        } catch (Throwable e) {
            common.ErrorLog(4, "wpapi OnNewBrowserSession", e);
        }
    }

}
