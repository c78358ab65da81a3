package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/**
 * Recording uploads through HttpUploadThread, as the phone starts them (the constructor
 * with call details at a call's end, API_RecFiles_Upload for what is pending).
 */
public class UploadTest {
    /**
     * serve starts this only in tests that need a server. stop() closes it after each test.
     */
    HttpServer server;
    // "<request URI>|<X-filename>|<X-callid>|<body length>" for each request
    final List<String> requests = new ArrayList<String>();

    // A listener that records each request and answers 200.
    void serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 4);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The handler runs on the server's threads, so the list is locked while it grows.
            synchronized (requests) {
                requests.add(ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("X-filename") + "|"
                        + ex.getRequestHeaders().getFirst("X-callid") + "|" + body.length);
            }
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * This builds a phone with only its Common set up and nothing started. Files go to a fresh
     * temp directory each time.
     */
    static Common phone(int uploadRetry) throws Exception {
        QuariVia phone = new QuariVia();
        phone.common = new Common();
        phone.common.setStack(phone);
        phone.common.userDirectory = Files.createTempDirectory("qvup").toString() + File.separator;
        phone.common.uploadRetry = uploadRetry;
        phone.common.keepRecFiles = 1;
        return phone.common;
    }

    static String recording(Common c, String name) throws Exception {
        File f = new File(c.userDirectory, name);
        // The file is 4000 zero bytes. The multipart body around it must come out larger, which
        // uploadAtCallEnd checks.
        Files.write(f.toPath(), new byte[4000]);
        return f.getPath();
    }

    @Test
    public void uploadAtCallEnd() throws Exception {
        serve(18090);
        Common c = phone(1);
        c.voiceRecHttpAddr = "http://127.0.0.1:18090/rec/DATE/FILENAME";
        String path = recording(c, "call1.wav");
        // The constructor already queues the file. pendingUploads holds "name,path," pairs, so
        // element 1 of the split is the path.
        HttpUploadThread t = new HttpUploadThread(path, "", c, 3, "cid77", "1001", "1001", "1002");
        assertEquals("call1.wav", c.getFileName(c.pendingUploads.split(",")[1]));
        t.start();
        // This waits up to 20 s for the upload before the request list is read.
        t.join(20000);
        // a multipart body: the file and the text around it
        String[] r = requests.get(0).split("\\|");
        // DATE and FILENAME in the address become today's date and the file's name.
        assertEquals("/rec/" + Common.dateStr() + "/call1.wav", r[0]);
        assertEquals("call1.wav", r[1]);
        assertEquals("cid77", r[2]);
        assertTrue(Integer.parseInt(r[3]) > 4000);
        assertTrue(c.pollNotifications(0).startsWith("VREC,-1,3,3,http://127.0.0.1:18090/rec/"));
        // A good upload takes its entry off the pending list.
        assertEquals("", c.pendingUploads);
    }

    @Test
    public void urlTemplateTokens() throws Exception {
        serve(18091);
        Common c = phone(0);
        String path = recording(c, "a.wav");
        // FILENAME with DATETIME and CALLID; then THEFILE as the last token (7 letters, not 8),
        // DATE and TIME, and a name whose COUNTER is expanded before it goes into the URL.
        HttpUploadThread t1 = new HttpUploadThread("http://127.0.0.1:18091/u/FILENAME?at=DATETIME&c=CALLID", path, "", c);
        t1.callId = "id5";
        // run() works on the caller's thread, so the request is done when it returns.
        t1.run();
        // COUNTER is expanded after the counter steps on, so 41 gives n_42.wav.
        Common.uploadCounter = 41;
        new HttpUploadThread("http://127.0.0.1:18091/v/DATE/TIME?f=THEFILE", path, "n_COUNTER.wav", c).run();
        assertTrue(requests.get(0), requests.get(0).matches("/u/a\\.wav\\?at=\\d{8}_\\d{6}&c=id5\\|a\\.wav\\|id5\\|\\d+"));
        assertTrue(requests.get(1), requests.get(1).matches("/v/\\d{8}/\\d{6}\\?f=n_42\\.wav\\|n_42\\.wav\\|\\|\\d+"));
    }

    @Test
    public void failedUploadStaysPendingUntilResent() throws Exception {
        Common c = phone(1);
        c.voiceRecHttpAddr = "http://127.0.0.1:18092/rec/FILENAME";
        String path = recording(c, "call2.wav");
        // Nothing listens on 18092 yet, so this upload fails.
        new HttpUploadThread(path, "call2.wav", c, 2).run();
        // queued once, not once more for the failure; the file is kept for the retry
        assertEquals("call2.wav," + path + ",", c.pendingUploads);
        // the URL as last tried: the retry drops the trailing file name
        assertTrue(c.pollNotifications(0).startsWith("VREC,-1,4,3,http://127.0.0.1:18092/rec,upload error"));
        assertTrue(new File(path).isFile());

        // The server starts only now, on the port the pending entry points at.
        serve(18092);
        assertTrue(c.quariVia.API_RecFiles_Upload());
        assertTrue(c.pollNotifications(20000).startsWith("VREC,-1,3,3,"));
        assertTrue(requests.get(0).startsWith("/rec/call2.wav|"));
        assertEquals("", c.pendingUploads);
    }

    @Test
    public void noAnswerIsNoUploadAndOnlyItsOwnEntryGoes() throws Exception {
        Common c = phone(1);
        c.voiceRecHttpAddr = "http://127.0.0.1:18093/rec/FILENAME";
        String path = recording(c, "call3.wav");
        // the same file queued before under a longer name
        c.pendingUploads = "mycall3.wav," + path + ",";
        // a server that reads the upload and closes without an answer
        try (ServerSocket closing = new ServerSocket(18093, 4, InetAddress.getByName("127.0.0.1"))) {
            // Each connection is read until end of stream or the 500 ms timeout, then closed with
            // no response.
            new Thread(() -> {
                // each connection (the JDK may send a POST twice) until the socket is closed
                while (!closing.isClosed()) {
                    try (Socket s = closing.accept()) {
                        s.setSoTimeout(500);
                        while (s.getInputStream().read(new byte[8192]) > 0) {
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
            // Leaving the try closes the socket, which ends the reader thread's loop.
            new HttpUploadThread(path, "call3.wav", c, 2).run();
        }
        assertTrue(c.pollNotifications(0).startsWith("VREC,-1,4,3,"));
        // The failed upload adds its own entry after the older one for the same path.
        assertEquals("mycall3.wav," + path + ",call3.wav," + path + ",", c.pendingUploads);
        assertTrue(new File(path).isFile());

        serve(18093);
        new HttpUploadThread(path, "call3.wav", c, 2).run();
        // Entries are matched by their whole name, so only call3.wav's entry goes and
        // mycall3.wav's stays.
        assertEquals("mycall3.wav," + path + ",", c.pendingUploads);
    }
}
