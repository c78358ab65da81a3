package quarivia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Server side of one WebSocket connection (RFC 6455) for WpApiServer. The first decodeFrame call
 * gets the HTTP upgrade request and queues the 101 answer; later calls get raw socket bytes and
 * return the payload of the complete messages. WpApiServer writes the queued answer (101, pong,
 * close) to the socket itself, through Common.StrToBytes, so answers are kept as one char a byte.
 */
public class WebSocketHandler {
    Common common = null;
    /** 0 before the handshake, 1 open, 2 closing (close frame sent), 3 closed. */
    public int state = 0;
    static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** Bytes of a frame that has not fully arrived yet: the caller resets its buffer after each call. */
    ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** Payload of a fragmented message until its FIN frame. */
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    String answer = "";

    public WebSocketHandler(Common common) {
        this.common = common;
    }

    public boolean hasAnswer() {
        return answer.length() > 0;
    }

    public String getAnswer() {
        return answer;
    }

    public void clearAnswer() {
        answer = "";
    }

    /**
     * Takes len bytes of buf. Returns the number of payload bytes of complete messages, written to
     * buf from offset 0; 0 when more data is needed; -1 on a close frame or a protocol error.
     */
    public int decodeFrame(byte[] buf, int len) {
        try {
            if (state == 0) {
                return decodeHandshake(buf, len);
            }
            if (state > 1) {
                return -1;
            }
            pending.write(buf, 0, len);
            byte[] data = pending.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int pos = 0;
            while (true) {
                int used = decodeOne(data, pos, out);
                if (used < 0) {
                    return -1;
                }
                if (used == 0) {
                    break;
                }
                pos += used;
            }
            // Bytes of an unfinished trailing frame are kept and put in front of the next call's
            // data.
            pending.reset();
            pending.write(data, pos, data.length - pos);
            if (out.size() > buf.length) {
                // a message larger than the caller's read buffer cannot be handed over in place
                queueClose(1009);
                return -1;
            }
            System.arraycopy(out.toByteArray(), 0, buf, 0, out.size());
            return out.size();
        } catch (Throwable e) {
            common.ErrorLog(3, "WebSocketHandler decodeFrame", e);
            return -1;
        }
    }

    /** Answers the upgrade request; frame bytes sent right behind it are decoded as well. */
    int decodeHandshake(byte[] buf, int len) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in buf.
        String req = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
        int end = req.indexOf("\r\n\r\n");
        if (end < 0) {
            return 0;
        }
        String key = headerValue(req.substring(0, end), "Sec-WebSocket-Key");
        if (key.length() < 1) {
            answer = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n";
            return -1;
        }
        answer = "HTTP/1.1 101 Switching Protocols\r\n" + "Upgrade: websocket\r\n" + "Connection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n";
        state = 1;
        // The 4 skips the "\r\n\r\n" that ends the header.
        int rest = len - end - 4;
        if (rest < 1) {
            return 0;
        }
        byte[] frames = new byte[rest];
        System.arraycopy(buf, end + 4, frames, 0, rest);
        // pong/close answers to these frames are appended behind the 101, so it goes out first
        int n = decodeFrame(frames, rest);
        if (n > 0) {
            System.arraycopy(frames, 0, buf, 0, n);
        }
        return n;
    }

    static String headerValue(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    static String acceptKey(String key) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The accept value is the Base64 SHA-1 of the client key joined with the fixed GUID, as
        // RFC 6455 defines it.
        byte[] digest = sha1.digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
        return Base64.getEncoder().encodeToString(digest);
    }

    /**
     * Decodes the frame at data[pos]. Returns the bytes it used, 0 when it is incomplete, -1 on close
     * or error. Complete message payloads are appended to out.
     */
    int decodeOne(byte[] data, int pos, ByteArrayOutputStream out) {
        int avail = data.length - pos;
        if (avail < 2) {
            return 0;
        }
        boolean fin = (data[pos] & 0x80) != 0;
        int opcode = data[pos] & 0x0F;
        boolean masked = (data[pos + 1] & 0x80) != 0;
        // Values 0 to 125 are the length itself. 126 and 127 mean a 2-byte or 8-byte big-endian
        // length follows.
        long plen = data[pos + 1] & 0x7F;
        int hdr = 2;
        if (plen == 126) {
            if (avail < 4) {
                return 0;
            }
            // The bytes 0x01 0x2C give 300.
            plen = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            hdr = 4;
        } else if (plen == 127) {
            if (avail < 10) {
                return 0;
            }
            plen = 0;
            for (int i = 0; i < 8; i++) {
                plen = (plen << 8) | (data[pos + 2 + i] & 0xFF);
            }
            hdr = 10;
        }
        if (!masked) {
            // RFC 6455 5.1: a server must close the connection on an unmasked client frame
            queueClose(1002);
            return -1;
        }
        if (plen > WpApiServer.maxReadLength) {
            queueClose(1009);
            return -1;
        }
        // The total is the header, 4 mask bytes and the payload. The size check above runs before
        // plen is cast to int here.
        int total = hdr + 4 + (int) plen;
        if (avail < total) {
            return 0;
        }
        byte[] payload = new byte[(int) plen];
        for (int i = 0; i < plen; i++) {
            // Each payload byte is XORed with the 4-byte masking key that follows the header,
            // cycling through it; payload byte 5 uses key byte 5 & 3 = 1.
            payload[i] = (byte) (data[pos + hdr + 4 + i] ^ data[pos + hdr + (i & 3)]);
        }
        if (opcode == 0x8) {
            // echo the status code as the RFC asks, and tell WpApiServer not to send its own close
            queueCloseFrame(payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
            return -1;
        }
        if (opcode == 0x9) {
            // 0x8A is FIN plus the pong opcode, carrying the ping's payload. It is appended, so
            // several answers can queue up behind each other.
            answer = answer + frameString(0x8A, payload);
            return total;
        }
        if (opcode == 0xA) {
            // A pong from the client needs no answer.
            return total;
        }
        if (opcode != 0x0 && opcode != 0x1 && opcode != 0x2) {
            queueClose(1002);
            return -1;
        }
        // Continuation frames (opcode 0) keep adding to message, and only a FIN frame hands the
        // whole message over.
        message.write(payload, 0, payload.length);
        if (message.size() > WpApiServer.maxReadLength) {
            queueClose(1009);
            return -1;
        }
        if (fin) {
            out.write(message.toByteArray(), 0, message.size());
            message.reset();
        }
        return total;
    }

    void queueClose(int code) {
        // The close code is two big-endian bytes, so 1009 becomes 0x03 0xF1.
        queueCloseFrame(new byte[] {(byte) (code >> 8), (byte) code});
    }

    void queueCloseFrame(byte[] payload) {
        // Only the first close frame is queued. State 2 blocks a second one.
        if (state == 1) {
            answer = answer + frameString(0x88, payload);
            state = 2;
        }
    }

    /** A control frame (payload < 126 bytes) as one char a byte. */
    static String frameString(int first, byte[] payload) {
        byte[] frame = new byte[2 + payload.length];
        frame[0] = (byte) first;
        // A single length byte is enough only because control frame payloads stay below 126 bytes.
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return new String(frame, StandardCharsets.ISO_8859_1);
    }

    /**
     * Turns buf[0..payloadLen) into one unmasked text frame in place (the payload moves behind the
     * header) and returns the frame length, or -1 when it does not fit. WpApiServer always passes
     * flags 0: a text frame.
     */
    public int encodeFrame(byte[] buf, int payloadLen, int flags) {
        if (buf == null || payloadLen < 0) {
            return -1;
        }
        // For example, 100 bytes need a 2-byte header, 300 bytes a 4-byte header and 70000 bytes a
        // 10-byte header.
        int hdr = payloadLen < 126 ? 2 : (payloadLen < 65536 ? 4 : 10);
        if (hdr + payloadLen > buf.length) {
            return -1;
        }
        // System.arraycopy copies overlapping ranges within one array correctly.
        System.arraycopy(buf, 0, buf, hdr, payloadLen);
        // 0x81 is FIN plus the text opcode.
        buf[0] = (byte) 0x81;
        if (hdr == 2) {
            buf[1] = (byte) payloadLen;
        } else if (hdr == 4) {
            buf[1] = 126;
            buf[2] = (byte) (payloadLen >> 8);
            buf[3] = (byte) payloadLen;
        } else {
            buf[1] = 127;
            for (int i = 0; i < 8; i++) {
                // An int length never exceeds 32 bits, so the high 4 length bytes are always zero.
                buf[2 + i] = (byte) (i < 4 ? 0 : payloadLen >> (8 * (7 - i)));
            }
        }
        return hdr + payloadLen;
    }

    /** Forgets buffered data; the socket is WpApiServer's to close (it always passes true). */
    public void close(boolean release) {
        state = 3;
        pending.reset();
        message.reset();
        answer = "";
    }
}
