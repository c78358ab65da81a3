// Tunnel stand-in for QuariVia runs and tests: plays the maker's
// tunnel server that TlsConnectionThread's transports 4 and 5 talk to, and relays the SIP it
// carries to Kamailio and back.
//   java stubs/TunnelStandIn.java <listenport> <kamailio host:port> [udp|tcp] [proxyuser:proxypass]
// TLS on 127.0.0.1:<listenport> with Kamailio's certificate ($QUARIVIA_KAMAILIO_DIR or
// /tmp/quarivia-kamailio, cert.pem/key.pem), so the phone trusts it through the same trust.p12.
// The framing is the one TlsConnectionThread reads and writes:
// - phone -> tunnel: SIP messages back to back (send() adds no separator), so they are split by
//   Content-Length; leading blanks and CRLFs (keep-alive answers) are skipped.
// - tunnel -> phone: each message followed by the separator "Da6A" (parseReceived), one write
//   each; " \r\n" every 25 s as keep-alive (the phone answers "  \r\n").
// - no handshake and xor key 0: the phone's sendKey, xorMode and handshake rest on values the
//   code never sets (0 / empty), so it sends none and masks nothing; this side mirrors that.
// Transport 5: a first "CONNECT host:port HTTP/1.0" is the HTTP proxy's part; with proxyuser:pass
// given it answers 407 (Basic) until the right Proxy-Authorization comes, then 200 and the tunnel
// runs on in the same TLS session (as TlsConnectionThread expects).
// Relay: one UDP socket (or TCP connection) to Kamailio per phone connection. The top Via of the
// phone's requests and its Contact (;transport=tls) are rewritten to that socket, so Kamailio
// answers and calls the phone there, and all of it goes back through the tunnel.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;

public class TunnelStandIn {
    static String kamHost;
    static int kamPort;
    static boolean tcp;
    static String proxyAuth = "";   // expected "Basic <base64>", "" = no authentication

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        kamHost = args[1].substring(0, args[1].indexOf(':'));
        kamPort = Integer.parseInt(args[1].substring(args[1].indexOf(':') + 1));
        tcp = args.length > 2 && args[2].equalsIgnoreCase("tcp");
        if (args.length > 3) {
            proxyAuth = "Basic " + Base64.getEncoder().encodeToString(args[3].getBytes(StandardCharsets.UTF_8));
        }
        SSLServerSocket server = (SSLServerSocket) tlsContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("tunnel stand-in on 127.0.0.1:" + port + " relaying to " + args[1] + (tcp ? " over TCP" : " over UDP"));
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    // Kamailio's self-signed certificate and PKCS#8 key (openssl req -nodes writes that form).
    static SSLContext tlsContext() throws Exception {
        String dir = System.getenv().getOrDefault("QUARIVIA_KAMAILIO_DIR", "/tmp/quarivia-kamailio");
        Certificate cert;
        try (InputStream in = new FileInputStream(dir + "/cert.pem")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String pem = new String(Files.readAllBytes(Paths.get(dir, "key.pem")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tunnel", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))),
                new char[0], new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void serve(Socket phone) {
        try (phone) {
            InputStream in = phone.getInputStream();
            OutputStream out = phone.getOutputStream();
            byte[] buf = new byte[20000];
            int len = in.read(buf);
            if (len > 8 && new String(buf, 0, 8, StandardCharsets.ISO_8859_1).equals("CONNECT ")) {
                // The phone sends the whole request in one write; its reply must be alone, since
                // tlsRequest reads only what is available right after it.
                String req = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
                System.out.println("proxy: " + req.substring(0, req.indexOf('\r')));
                if (proxyAuth.length() > 0 && req.indexOf("Proxy-Authorization: " + proxyAuth + "\r\n") < 0) {
                    out.write("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"tunnel\"\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                len = 0;
            }
            new Relay(phone, out).run(in, buf, len);
        } catch (IOException e) {
            System.out.println("phone connection: " + e);
        }
    }

    static class Relay {
        final Socket phone;
        final OutputStream out;
        DatagramSocket udp;
        Socket kam;
        String self;                // the relay socket's address as Kamailio sees it

        Relay(Socket phone, OutputStream out) {
            this.phone = phone;
            this.out = out;
        }

        void run(InputStream in, byte[] buf, int len) throws IOException {
            if (tcp) {
                kam = new Socket(kamHost, kamPort);
                self = "127.0.0.1:" + kam.getLocalPort();
            } else {
                udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                udp.connect(InetAddress.getByName(kamHost), kamPort);
                self = "127.0.0.1:" + udp.getLocalPort();
            }
            System.out.println("phone " + phone.getRemoteSocketAddress() + " relayed from " + self);
            Thread back = new Thread(this::fromKamailio);
            back.setDaemon(true);
            back.start();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            try {
                while (len >= 0) {
                    pending.write(buf, 0, len);
                    byte[] rest = forEachMessage(pending.toByteArray(), this::toKamailio);
                    pending.reset();
                    pending.write(rest);
                    len = in.read(buf);
                }
            } finally {
                phone.close();
                if (udp != null) udp.close();
                if (kam != null) kam.close();
                System.out.println("phone " + phone.getRemoteSocketAddress() + " closed");
            }
        }

        void toKamailio(String msg) {
            try {
                int end = msg.indexOf("\r\n\r\n");
                String head = msg.substring(0, end), body = msg.substring(end);
                String proto = tcp ? "TCP" : "UDP";
                if (!head.startsWith("SIP/2.0")) {
                    head = head.replaceFirst("(?i)SIP/2\\.0/TLS [^;\\r\\n]+", "SIP/2.0/" + proto + " " + self);
                }
                // Only the Contact: an in-dialog request's URI may name a TLS peer, and goes on unchanged.
                head = head.replaceAll("(?im)^((?:Contact|m)\\s*:[^\\r\\n]*?@)[^;>\\s]+;transport=tls", "$1" + self + (tcp ? ";transport=tcp" : ""));
                byte[] b = (head + body).getBytes(StandardCharsets.UTF_8);
                if (tcp) {
                    kam.getOutputStream().write(b);
                } else {
                    udp.send(new DatagramPacket(b, b.length));
                }
            } catch (IOException e) {
                System.out.println("to kamailio: " + e);
            }
        }

        void toPhone(String msg) {
            try {
                synchronized (out) {
                    out.write((msg + "Da6A").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                System.out.println("to phone: " + e);
            }
        }

        void fromKamailio() {
            byte[] buf = new byte[20000];
            long lastKeepAlive = System.currentTimeMillis();
            try {
                if (udp != null) {
                    udp.setSoTimeout(1000);
                } else {
                    kam.setSoTimeout(1000);
                }
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                while (!phone.isClosed()) {
                    try {
                        if (udp != null) {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            udp.receive(p);
                            toPhone(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                        } else {
                            int n = kam.getInputStream().read(buf);
                            if (n < 0) {
                                return;
                            }
                            pending.write(buf, 0, n);
                            byte[] rest = forEachMessage(pending.toByteArray(), this::toPhone);
                            pending.reset();
                            pending.write(rest);
                        }
                    } catch (SocketTimeoutException e) {
                        // fall through to the keep-alive
                    }
                    if (System.currentTimeMillis() - lastKeepAlive > 25000) {
                        lastKeepAlive = System.currentTimeMillis();
                        synchronized (out) {
                            out.write(" \r\n".getBytes(StandardCharsets.ISO_8859_1));
                        }
                    }
                }
            } catch (IOException e) {
                if (!phone.isClosed()) {
                    System.out.println("from kamailio: " + e);
                }
            }
        }
    }

    static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^(?:Content-Length|l)\\s*:\\s*(\\d+)");

    // Hands each whole SIP message in data (split by Content-Length) to sink; returns the rest.
    static byte[] forEachMessage(byte[] data, java.util.function.Consumer<String> sink) {
        int start = 0;
        while (true) {
            while (start < data.length && (data[start] == ' ' || data[start] == '\r' || data[start] == '\n')) {
                start++;
            }
            String s = new String(data, start, data.length - start, StandardCharsets.ISO_8859_1);
            int end = s.indexOf("\r\n\r\n");
            if (end < 0) {
                return java.util.Arrays.copyOfRange(data, start, data.length);
            }
            Matcher m = CONTENT_LENGTH.matcher(s.substring(0, end + 2));
            int total = end + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0);
            if (s.length() < total) {
                return java.util.Arrays.copyOfRange(data, start, data.length);
            }
            sink.accept(new String(data, start, total, StandardCharsets.UTF_8));
            start += total;
        }
    }
}
