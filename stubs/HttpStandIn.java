// HTTP stand-in for QuariVia runs and tests: a small web server on
// 127.0.0.1 that plays the upload, remote file, provisioning and API_HTTP... server.
//   java stubs/HttpStandIn.java <port> <dir>
// GET /p             serves <dir>/p (404 when missing); GET / lists the stored files.
// POST multipart     stores each file part at <dir>/<path> when the path ends in a file name,
//                    else at <dir>/<path>/<part filename>, and its request line and X-* headers
//                    beside it in <file>.headers (the recording uploads of HttpUploadThread).
// POST/PUT other     stores the body at <dir>/<path> (remote file save, API_HTTPPost).
// Provisioning is a GET of a stored ini file, e.g. <dir>/prov/<opcode>.ini.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class HttpStandIn {
    static File root;

    public static void main(String[] args) throws IOException {
        root = new File(args.length > 1 ? args[1] : "httpstandin").getCanonicalFile();
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        server.createContext("/", HttpStandIn::handle);
        server.start();
        System.out.println("http stand-in on 127.0.0.1:" + args[0] + " serving " + root);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            File target = new File(root, path).getCanonicalFile();
            if (!target.getPath().startsWith(root.getPath())) {
                answer(ex, 403, "outside the stand-in directory");
            } else if (ex.getRequestMethod().equals("GET")) {
                if (target.isFile()) {
                    answer(ex, 200, Files.readAllBytes(target.toPath()));
                } else if (path.equals("/")) {
                    answer(ex, 200, "QuariVia HTTP stand-in\n" + String.join("\n", root.list()));
                } else {
                    answer(ex, 404, "not found");
                }
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    storeParts(ex, target, body, "--" + type.substring(type.indexOf("boundary=") + 9).trim());
                } else {
                    store(target, body);
                    answer(ex, 200, "OK stored " + path + " " + body.length);
                }
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
        } catch (Throwable e) {
            e.printStackTrace();
            answer(ex, 500, String.valueOf(e));
        }
    }

    // Each part runs from the CRLF after a delimiter to the CRLF before the next one; the parts
    // that carry a filename are stored.
    static void storeParts(HttpExchange ex, File target, byte[] body, String delim) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder done = new StringBuilder();
        int pos = text.indexOf(delim);
        while (pos >= 0 && !text.startsWith("--", pos + delim.length())) {
            int start = text.indexOf("\r\n", pos) + 2;
            int next = text.indexOf("\r\n" + delim, start);
            int headEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = text.substring(start, headEnd);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) {
                String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                File file = target.getName().indexOf('.') > 0 ? target : new File(target, new File(name).getName());
                store(file, text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                StringBuilder meta = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n");
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    if (h.getKey().toLowerCase().startsWith("x-")) {
                        meta.append(h.getKey()).append(": ").append(String.join(",", h.getValue())).append('\n');
                    }
                }
                store(new File(file.getPath() + ".headers"), meta.toString().getBytes(StandardCharsets.UTF_8));
                done.append(file.getName()).append(' ').append(next - headEnd - 4).append('\n');
            }
            pos = next + 2;
        }
        answer(ex, done.length() > 0 ? 200 : 400, done.length() > 0 ? "OK stored " + done : "no file part");
    }

    static void store(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static void answer(HttpExchange ex, int code, String text) throws IOException {
        answer(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
