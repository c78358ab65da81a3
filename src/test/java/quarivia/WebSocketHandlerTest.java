package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** RFC 6455 rules of the API's WebSocket side: handshake, masked and fragmented frames, close. */
public class WebSocketHandlerTest {

    /** A masked client frame, bytes as chars one to one. */
    static String masked(int first, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] key = {1, 2, 3, 4};
        StringBuilder sb = new StringBuilder().append((char) first).append((char) (0x80 | p.length));
        for (byte k : key) {
            sb.append((char) k);
        }
        for (int i = 0; i < p.length; i++) {
            sb.append((char) ((p[i] ^ key[i & 3]) & 0xFF));
        }
        return sb.toString();
    }

    static int decode(WebSocketHandler ws, byte[] buf, String data) {
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(d, 0, buf, 0, d.length);
        return ws.decodeFrame(buf, d.length);
    }

    @Test
    public void framesInAndOut() {
        WebSocketHandler ws = new WebSocketHandler(new Common());
        byte[] buf = new byte[41024];
        assertEquals(0, decode(ws, buf, "GET / HTTP/1.1\r\nsec-websocket-key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n"));
        assertTrue(ws.getAnswer(), ws.getAnswer().startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
        assertTrue(ws.getAnswer().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        ws.clearAnswer();
        assertEquals(1, ws.state);

        // a fragmented message with a ping between its parts, split across two reads
        String all = masked(0x01, "API_Test") + masked(0x89, "p") + masked(0x80, "Echo");
        assertEquals(0, decode(ws, buf, all.substring(0, 9)));
        int n = decode(ws, buf, all.substring(9));
        assertEquals("API_TestEcho", new String(buf, 0, n, StandardCharsets.ISO_8859_1));
        assertEquals("\u008a\u0001p", ws.getAnswer());
        ws.clearAnswer();

        // the server frames text unmasked, with the 16-bit length from 126 bytes on
        assertEquals(4, ws.encodeFrame("hi\r\n".getBytes(StandardCharsets.ISO_8859_1), 2, 0));
        byte[] big = new byte[11024];
        assertEquals(304, ws.encodeFrame(big, 300, 0));
        assertEquals(126, big[1]);
        assertEquals(300, ((big[2] & 0xFF) << 8) | (big[3] & 0xFF));

        // a close is answered with a close carrying the same code
        assertEquals(-1, decode(ws, buf, masked(0x88, "\u0003\u00e8")));
        assertEquals("\u0088\u0002\u0003\u00e8", ws.getAnswer());
        assertEquals(2, ws.state);
    }

    @Test
    public void unmaskedClientFrameIsAProtocolError() {
        WebSocketHandler ws = new WebSocketHandler(new Common());
        byte[] buf = new byte[1024];
        decode(ws, buf, "GET / HTTP/1.1\r\nSec-WebSocket-Key: x\r\n\r\n");
        ws.clearAnswer();
        assertEquals(-1, decode(ws, buf, "\u0081\u0002hi"));
        assertEquals("close 1002", "\u0088\u0002\u0003\u00ea", ws.getAnswer());
        WebSocketHandler noKey = new WebSocketHandler(new Common());
        assertEquals(-1, decode(noKey, buf, "GET / HTTP/1.1\r\nUpgrade: websocket\r\n\r\n"));
        assertTrue(noKey.getAnswer().startsWith("HTTP/1.1 400 "));
    }
}
