package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFrame;
import org.junit.Test;

/** The local control API, one request through each transport of the phone as it starts. */
public class ApiServerTest {
    static final int TCP = 18460, UDP = 18461, TLS = 18462, CONNECT = 18463;

    @Test
    public void eachTransportAnswers() throws Exception {
        // other programs hold the UDP port and the next one tried: the API moves on, on loopback
        DatagramSocket busy1 = new DatagramSocket(UDP, InetAddress.getByName("127.0.0.1"));
        DatagramSocket busy2 = new DatagramSocket(UDP + 20, InetAddress.getByName("127.0.0.1"));
        QuariVia.main(new String[] {"register=false", "wpapilistenport=" + TCP, "wpapiudplistenport=" + UDP,
                "wpapilistenporttls=" + TLS, "wpapiconnectport=" + CONNECT});
        JFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame && "QuariVia".equals(f.getTitle()) && f.isVisible()) {
                frame = (JFrame) f;
            }
        }
        QuariVia phone = (QuariVia) frame.getContentPane().getComponent(0);
        try {
            // the very first client of the server: no event may come before its HTTP answer
            String http = exchange(new Socket("127.0.0.1", TCP), "GET /extcmd_test HTTP/1.1\r\nHost: x\r\n\r\n", "eov from jv\r\n");
            assertTrue(http, http.startsWith("HTTP/1.1 200 OK\r\n"));
            // an event fired while a client's request is on its way does not go ahead of its answer
            Socket waiting = new Socket("127.0.0.1", TCP);
            Thread.sleep(300);
            phone.common.SendNotification("TEST,while connecting");
            http = exchange(waiting, "GET /?function=API_TestEcho&echo=a%2Cb+c HTTP/1.1\r\n\r\n", "a,b c");
            assertTrue(http, http.startsWith("HTTP/1.1 200 OK\r\n") && http.endsWith("\r\n\r\na,b c"));
            http = exchange(new Socket("127.0.0.1", TCP), "GET /?function=API_Nope HTTP/1.1\r\n\r\n", "\r\n\r\n");
            assertTrue(http, http.startsWith("HTTP/1.1 404 Not found\r\n"));
            http = exchange(new Socket("127.0.0.1", TCP), "GET /?function=API_EnterLicKey&lickey=ANY-KEY HTTP/1.1\r\n\r\n", "failed");
            assertTrue(http, http.endsWith("ERROR: API_EnterLicKey failed"));
            // a page of another site may not use the API; a page of this machine reads the answer
            http = exchange(new Socket("127.0.0.1", TCP), "GET /?function=API_TestEcho&echo=x HTTP/1.1\r\nOrigin: http://example.org\r\n\r\n", "\r\n\r\n");
            assertTrue(http, http.startsWith("HTTP/1.1 403 Forbidden\r\n") && !http.contains("Access-Control-Allow-Origin"));
            http = exchange(new Socket("127.0.0.1", TCP), "GET /?function=API_TestEcho&echo=y HTTP/1.1\r\nOrigin: http://localhost:8000\r\n\r\n", "\r\n\r\ny");
            assertTrue(http, http.contains("\r\nAccess-Control-Allow-Origin: http://localhost:8000\r\n"));
            String wsRequest = "GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";
            http = exchange(new Socket("127.0.0.1", TCP), wsRequest.replace("\r\n\r\n", "\r\nOrigin: http://example.org\r\n\r\n"), "\r\n\r\n");
            assertTrue(http, http.startsWith("HTTP/1.1 403 Forbidden\r\n"));

            Socket ws = new Socket("127.0.0.1", TCP);
            String hs = exchange(ws, wsRequest, "\r\n\r\n");
            assertTrue(hs, hs.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
            String pushed = exchange(ws, WebSocketHandlerTest.masked(0x81, "API_JSSendTest,count=2"), "\u0081\u00012");
            assertTrue(pushed, pushed.contains("\u0081\u001eWPNOTIFICATION,TEST,2,2,NEOL\r\n"));
            // a text message is UTF-8 both ways
            String utf8 = new String("API_TestEcho,echo=caf\u00e9".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            String echo = exchange(ws, WebSocketHandlerTest.masked(0x81, utf8), "caf\u00c3\u00a9");
            assertTrue(echo, echo.endsWith("\u0081\u0005caf\u00c3\u00a9"));
            ws.close();

            // a positional value is the first parameter (echo)
            assertEquals("hello\r\n", exchange(new Socket("127.0.0.1", TCP), "API_TestEcho,hello\r\n", "\r\n"));

            DatagramSocket udp = new DatagramSocket();
            udp.setSoTimeout(3000);
            byte[] req = "API_TestEcho,echo=over udp".getBytes(StandardCharsets.ISO_8859_1);
            assertEquals(UDP + 40, phone.common.wpApiUdpListenPort);
            assertTrue(phone.wpapi.udpSocket.getLocalAddress().isLoopbackAddress());
            udp.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), UDP + 40));
            String reply = "";
            while (!reply.startsWith("over udp")) {
                // the first datagram from a new client is preceded by the events sent so far
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                udp.receive(p);
                reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
            }
            assertEquals("the datagram holds exactly the answer", "over udp\r\n", reply);
            udp.close();

            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties"), "KEYSTORE_PASSWORD".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, tmf.getTrustManagers(), null);
            http = exchange(ctx.getSocketFactory().createSocket("127.0.0.1", TLS), "GET /?function=API_TestEcho&echo=tls HTTP/1.1\r\n\r\n", "tls");
            assertTrue(http, http.startsWith("HTTP/1.1 200 OK\r\n"));

            // last: BOFCOMMAND framing stays on for the whole server once a client used it
            String bof = exchange(new Socket("127.0.0.1", TCP), "BOFCOMMANDBOFLINEAPI_TestEchoEOFLINEBOFLINEecho=hiEOFLINEEOFCOMMAND", "\r\n");
            assertEquals("APIREQUEST:API_TestEchoRPARAM1:hiRPARAM2:APIRESULT:hi\r\n", bof);
        } finally {
            phone.destroy();
            frame.dispose();
            busy1.close();
            busy2.close();
        }
    }

    @Test
    public void getParamPatternsAndDecoding() throws Exception {
        Common common = new Common();
        common.quariVia = new QuariVia();
        WpApiServer w = new WpApiServer(common);
        assertEquals("xml", w.getParamEx("<x><echo>xml</echo></x>", "echo"));
        assertEquals("json", w.getParamEx("{\"function\":\"API_TestEcho\",\"echo\":\"json\"}", "echo"));
        assertEquals("a,b c", w.getParamEx("/?function=API_TestEcho&echo=a%2Cb+c&x=1", "echo"));
        assertEquals("last", w.getParamEx("GET /?echo=last HTTP/1.1\r\n", "echo"));
        assertEquals("header", w.getParamEx("Host: x\r\necho: header\r\n", "echo"));
        assertEquals("quoted", w.getParamEx("echo='quoted'\r\n", "ECHO"));
        assertEquals("semi", w.getParamEx("echo=semi;\r\n", "echo"));
        assertEquals("two\r\nlines", w.getParamEx("echo=twoCRLFlines\r\n", "echo"));
        assertEquals("", w.getParamEx("other=1\r\n", "echo"));
        // a browser's missing argument falls back to the default
        assertEquals("def", w.getParam("echo=undefined\r\n", "echo", "def"));
    }

    /** Sends the request and reads until the text ends with end (bytes as chars one to one). */
    static String exchange(Socket s, String request, String end) throws Exception {
        s.setSoTimeout(5000);
        OutputStream out = s.getOutputStream();
        out.write(request.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith(end)) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
