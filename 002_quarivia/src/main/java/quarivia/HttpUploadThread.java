package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUploadThread extends Thread {

    dn client = null;

    String filePath = "";
    String fileName = "";
    int mode = 3;
    boolean useConfig = false;
    String url = "";
    String callId = "";
    String user = "";
    String caller = "";
    String called = "";

    public HttpUploadThread(String filePath, String fileName,
            dn quariVia, int mode) {
        try {
            client = quariVia;
            setName("HTTPUp");
            useConfig = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            // BK is stamped at creation, before the thread runs. Any exception is logged and the
            // thread is still usable with whatever fields were set.
            quariVia.BK = dn.cK();
            if (quariVia.jK > 0) {
                // Queues "fileName,filePath," in tr. run() removes these entries on success and
                // appends them again on failure.
                quariVia.tr += this.fileName + "," + this.filePath + ",";
                quariVia.er.asynccfgsave = dn.cK();
            }
        } catch (Throwable e) {
            quariVia.a(2, "HTTPFileUpload ctor", e);
        }
    }

    public HttpUploadThread(String filePath, String fileName,
            dn quariVia, int mode, String callId, String user, String caller, String called) {
        try {
            client = quariVia;
            setName("HTTPU4p");
            useConfig = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            this.callId = callId;
            this.user = user;
            this.caller = caller;
            this.called = called;
            quariVia.BK = dn.cK();

            if (quariVia.jK > 0) {
                quariVia.tr += this.fileName + "," + this.filePath + ",";
                quariVia.er.asynccfgsave = dn.cK();
            }
        } catch (Throwable e) {
            quariVia.a(2, "HTTPFileUpload ctor", e);
        }
    }

    public HttpUploadThread(String url, String filePath, String fileName,
            dn quariVia) {
        try {
            client = quariVia;
            setName("HTTPUp2");
            useConfig = false;
            this.url = url;
            this.filePath = filePath;
            this.fileName = fileName;
            quariVia.BK = dn.cK();
            if (quariVia.jK > 0) {
                quariVia.tr += this.fileName + "," + this.filePath + ",";
                quariVia.er.asynccfgsave = dn.cK();
            }
        } catch (Throwable e) {
            quariVia.a(2, "HTTPUpload ctor2", e);
        }
    }

    /**
     * Gets its client from dn.l() instead of an argument. If that fails, client may stay null and
     * the error is not logged.
     */
    public HttpUploadThread(String filePath, String fileName) {
        try {
            client = dn.l();
            setName("HTTPUp2");
            useConfig = false;
            this.filePath = filePath;
            this.fileName = fileName;
            client.BK = dn.cK();
            if (client.jK > 0) {
                client.tr += this.fileName + "," + this.filePath + ",";
                client.er.asynccfgsave = dn.cK();
            }
        } catch (Throwable e) {
            if (client != null) {
                client.a(2, "HTTPUpload ctor3", e);
            }
        }
    }

    @Override
    public void run() 
    {
        try {
            boolean removeFile = false;
            int uploaded = 0;
            int step;
            String f = "HTTPFileUpload";
            try {
                client.af(f);
                dr.a();

                // An empty filePath falls back to fileName. If both are empty, the thread ends
                // without uploading or logging.
                if (filePath.length() < 1) {
                    filePath = fileName;
                }
                if (filePath.length() < 1) {
                    return;
                }

                client.aB("http9");

                URLConnection connection = null;
                OutputStream output = null;
                PrintWriter writer = null;

                String charset = "UTF-8";
                String param = "filename";
                // Hex of the current milliseconds, for example 0x18f... The same value is used in
                // the header and in every part delimiter of this request.
                String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
                String CRLF = "\r\n"; // Line separator required by multipart/form-data.
                String z = "";
                BufferedInputStream reader = null;

                step = 2;
                int respCode = 200;

                try {
                    step = 3;
                    z = url;
                    // An explicit url takes precedence over the others. qi and then HJ are tried
                    // only for config-based uploads, so with useConfig false and an empty url the
                    // URL is empty and new URL fails.
                    if (z.length() < 1 && useConfig) {
                        z = client.qi;
                    }
                    if (z.length() < 1 && useConfig) {
                        z = client.HJ;
                    }

                    // fileName is passed through client.g, starting from filePath when no name was
                    // given.
                    if (fileName.length() < 1) {
                        fileName = client.g(filePath);
                    } else {
                        fileName = client.g(fileName);
                    }

                    step = 4;

                    int st = z.indexOf("FILENAME");
                    if (st < 0) {
                        st = z.indexOf("THEFILE");
                    }
                    if (st >= 0) {
                        step = 5;
                        // Cuts 8 characters after the match, which is the length of "FILENAME"; a
                        // match on "THEFILE" goes through the same cut.
                        z = z.substring(0, st) + fileName + z.substring(st + 8);
                    }

                    // DATETIME and DATE_TIME must be replaced before DATE and TIME. Otherwise the
                    // DATE inside "DATETIME" would be replaced first and leave a stray "TIME"
                    // behind.
                    if (z.indexOf("DATETIME") >= 0) {
                        z = client.new__11(z, "DATETIME", dn.af());
                    }

                    if (z.indexOf("DATE_TIME") >= 0) {
                        z = client.new__11(z, "DATE_TIME", dn.af());
                    }

                    // DATE comes before TIME, so what is left of a longer token is never split
                    // again.
                    if (z.indexOf("DATE") >= 0) {
                        z = client.new__11(z, "DATE", dn.cO());
                    }

                    if (z.indexOf("TIME") >= 0) {
                        z = client.new__11(z, "TIME", dn.cE());
                    }

                    if (z.indexOf("SERVER") >= 0) {
                        z = client.new__11(z, "SERVER", client.bi(client.new__4(5343)));
                    }

                    // This second DATE pass only finds a DATE that a replacement above put in, for
                    // example one returned inside the SERVER value.
                    if (z.indexOf("DATE") >= 0) {
                        z = client.new__11(z, "DATE", dn.af());
                    }
                    // Call fields are only substituted when non-empty. An empty value leaves its
                    // placeholder in the URL as written.
                    if (callId.length() > 0 && z.indexOf("CALLID") >= 0) {
                        z = client.new__11(z, "CALLID", callId);
                    }
                    if (user.length() > 0 && z.indexOf("USER") >= 0) {
                        z = client.new__11(z, "USER", user);
                    }
                    if (caller.length() > 0 && z.indexOf("CALLER") >= 0) {
                        z = client.new__11(z, "CALLER", caller);
                    }
                    if (called.length() > 0 && z.indexOf("CALLED") >= 0) {
                        z = client.new__11(z, "CALLED", called);
                    }

                    // The counter is bumped on every run, even when the name has no COUNTER
                    // placeholder, so values seen in file names can skip numbers.
                    dn.L1++;

                    if (fileName.indexOf("COUNTER") >= 0) {
                        fileName = client.new__11(fileName, "COUNTER", dn.P(dn.L1));
                    }
                    if (fileName.indexOf("DATETIME") >= 0) {
                        fileName = client.new__11(fileName, "DATETIME", dn.af());
                    }
                    if (fileName.indexOf("DATE_TIME") >= 0) {
                        fileName = client.new__11(fileName, "DATE_TIME", dn.af());
                    }

                    // Same ordering as for the URL: DATETIME and DATE_TIME first, then DATE, then
                    // TIME.
                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = client.new__11(fileName, "DATE", dn.cO());
                    }

                    if (fileName.indexOf("TIME") >= 0) {
                        fileName = client.new__11(fileName, "TIME", dn.cE());
                    }

                    if (fileName.indexOf("SERVER") >= 0) {
                        fileName = client.new__11(fileName, "SERVER", client.bi(client.new__4(5343)));
                    }

                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = client.new__11(fileName, "DATE", dn.af());
                    }
                    if (callId.length() > 0 && fileName.indexOf("CALLID") >= 0) {
                        fileName = client.new__11(fileName, "CALLID", callId);
                    }
                    if (user.length() > 0 && fileName.indexOf("USER") >= 0) {
                        fileName = client.new__11(fileName, "USER", user);
                    }
                    if (caller.length() > 0 && fileName.indexOf("CALLER") >= 0) {
                        fileName = client.new__11(fileName, "CALLER", caller);
                    }
                    if (called.length() > 0 && fileName.indexOf("CALLED") >= 0) {
                        fileName = client.new__11(fileName, "CALLED", called);
                    }

                    client.if__8(client.Ay,
                            "EVENT, http upload to: " + z
                            + " from file: " + filePath + " (" + fileName + ")");

                    step = 6;
                    // The https check is case-sensitive only for the two spellings shown, and only
                    // at position 0.
                    if (z.indexOf("https") == 0 || z.indexOf("HTTPS") == 0) {
                        client.aX();
                    }

                    URL u = new URL(z);

                    connection = u.openConnection();
                    step = 6001;
                    ((URLConnection) (connection)).setDoOutput(true);
                    step = 6002;

                    ((URLConnection) (connection)).setConnectTimeout(10000); 
                    ((URLConnection) (connection)).setAllowUserInteraction(false);
                    ((URLConnection) (connection)).setReadTimeout(20000);
                    
                    connection.setRequestProperty("X-type", "fileupload");
                    connection.setRequestProperty("X-filename", fileName);
                    connection.setRequestProperty("X-user", user);
                    connection.setRequestProperty("X-caller", caller);
                    connection.setRequestProperty("X-called", called);
                    connection.setRequestProperty("X-callid", callId);
                    connection.setRequestProperty("X-server", client.bi(client.new__4(5343)));

                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    step = 60021;
                    // On the first failure to open the output stream, the URL is retried once in a
                    // shorter form. An exception from the retry is not caught here, so it ends the
                    // upload in the outer handler.
                    try {
                        output = connection.getOutputStream();
                    } catch (Throwable e) {
                        client.do__10(5, "upload error cannot open url at first try " + z + " (" + fileName + ")", e);

                        // Retry without the query part and without a trailing media file name
                        if (z.contains("?")) {
                            z = client.new__10(z, "?", true);
                        }

                        // Only a trailing .wav, .mp3, .gsm or .ogg name is stripped, so a URL
                        // ending in another extension is retried unchanged apart from the query.
                        if (z.endsWith(".wav") || z.endsWith(".mp3") || z.endsWith(".gsm") || z.endsWith(".ogg")) {
                            int p = z.lastIndexOf("/");
                            if (p > 9) {
                                z = z.substring(0, p);
                            }
                        }

                        u = new URL(z);

                        connection = u.openConnection();
                        step = 60012;
                        ((URLConnection) (connection)).setDoOutput(true);
                        step = 60022;

                        ((URLConnection) (connection)).setConnectTimeout(10000); 
                        ((URLConnection) (connection)).setAllowUserInteraction(false);
                        ((URLConnection) (connection)).setReadTimeout(20000);

                        connection.setRequestProperty("X-type", "fileupload");
                        connection.setRequestProperty("X-filename", fileName);
                        connection.setRequestProperty("X-user", user);
                        connection.setRequestProperty("X-caller", caller);
                        connection.setRequestProperty("X-called", called);
                        connection.setRequestProperty("X-callid", callId);
                        connection.setRequestProperty("X-server", client.bi(client.new__4(5343)));

                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        step = 60023;
                        output = connection.getOutputStream();
                    }
                    step = 6003;
                    // Autoflush in PrintWriter only acts on println, printf and format, not
                    // append. That is why every header block below ends with an explicit flush().
                    // Without it, buffered text could reach the stream after the raw file bytes.
                    writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

                    step = 6004;
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    // The form field named "param" carries the literal text "filename", not the
                    // actual file name.
                    writer.append(CRLF).append(param).append(CRLF).flush();
                    step = 6005;

                    File binaryFile = new File(filePath);
                    step = 6006;
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);

                    String contType = "";
                    // indexOf(...) > 0 matches the extension anywhere in the name except at
                    // position 0, so "a.wav.tmp" is sent as audio/x-wav.
                    if (fileName.indexOf(".wav") > 0) {
                        contType = "audio/x-wav";
                    } else if (fileName.indexOf(".mp3") > 0) {
                        contType = "audio/mpeg";
                    } else if (fileName.indexOf(".gsm") > 0) {
                        contType = "audio/x-gsm";
                    } else if (fileName.indexOf(".ogg") > 0) {
                        contType = "audio/ogg";
                    }

                    // Falls back to the JDK guess from the local file name, not from fileName.
                    // When nothing is known, octet-stream is used.
                    if (contType.length() < 1) {
                        try {
                            contType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                        } catch (Throwable e) {
                        }
                    }

                    if (contType == null || contType.length() < 1) {
                        contType = "application/octet-stream";
                    }

                    writer.append("Content-Type: " + contType).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();

                    step = 6007;

                    try {
                        // When Ch is 0, no streaming mode is set. Ch 3 turns on 1 MiB chunks only
                        // for files of 5 MiB (5,242,880 bytes) or more. Ch 4 always chunks. Any
                        // failure here is only logged and the upload goes on.
                        if (client.Ch == 0 || client.Ch >= 3) {
                            if (client.Ch == 3 || client.Ch == 4) {
                                boolean dochunk = true;
                                long filesize = -2;
                                if (client.Ch == 3) {
                                    filesize = client.aJ(filePath);
                                    if (filesize < 5 * 1024 * 1024) {
                                        dochunk = false;
                                    }
                                }

                                if (dochunk) {
                                    client.if__8(5, "EVENT, http set chuned streaming " + dn.for__3(filesize));
                                    ((HttpURLConnection) connection).setChunkedStreamingMode(1024 * 1024);
                                } else {
                                    client.if__8(5, "EVENT, http (warn) not set chuned streaming " + dn.for__3(filesize));
                                }
                            }
                        } else {
                            long filesize = client.aJ(filePath);
                            // The size must fit in an int for the cast below. With Ch 2 the fixed
                            // length is always set; otherwise only above 5 MiB.
                            if (filesize > 0 && filesize < Integer.MAX_VALUE - 1) {
                                if (client.Ch == 2 || filesize > 5 * 1024 * 1024) {
                                    client.if__8(5, "EVENT, http set precalculated content length " + dn.for__3(filesize));
                                    ((HttpURLConnection) connection).setFixedLengthStreamingMode((int)filesize);
                                }
                            } else {
                                client.if__8(5, "EVENT, http (warn) content length was not preset " + dn.for__3(filesize));
                            }
                        }
                    } catch (Throwable e) {
                        client.do__10(5, "http apply httpuploadmode", e);
                    }

                    reader = new BufferedInputStream(new FileInputStream(filePath));
                    step = 11;
                    byte[] inbuffer = new byte[2048];
                    int nRead = 0;
                    int count = 0;
                    // Copies the file in 2048-byte blocks straight to the raw stream, after the
                    // part headers were flushed by the writer. count is the number of file bytes
                    // only, without the multipart text.
                    while ((nRead = reader.read(inbuffer)) != -1) {
                        output.write(inbuffer, 0, nRead);
                        count += nRead;
                    }

                    step = 6009;
                    try {
                        output.flush();
                    } catch (Throwable e) {
                        client.do__10(5, "http upload flush a", e);
                    }

                    // The CRLF before the closing "--boundary--" ends the binary part. The closing
                    // delimiter must be the last thing written.
                    writer.append(CRLF).flush();
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                    step = 6010;

                    try {
                        writer.flush();
                    } catch (Throwable e) {
                        client.do__10(5, "http upload flush b", e);
                    }
                    try {
                        output.flush();
                    } catch (Throwable e) {
                        client.do__10(5, "http upload flush c", e);
                    }

                    // If the response code cannot be read, respCode stays at 200. Success then
                    // depends only on count being above zero.
                    try {
                        respCode = ((HttpURLConnection) connection).getResponseCode();
                        client.if__8(5, "EVENT, http response: " + dn.P(respCode));
                    } catch (Throwable e) {
                        client.do__10(4, "http upload cannot obtain response code", e);
                    }

                    step = 6011;

                    // Any code from 400 to 699 counts as a failure, even when data was sent. Other
                    // codes, including 3xx, count as success if any bytes were read from the file.
                    if (respCode >= 400 && respCode < 700) {
                        client.a9("VREC,-1,4,3," + z + ",server response code " + dn.P(respCode) + ",AUTO");
                        client.if__8(client.Ay, "WARNING, http upload server response code is " + dn.P(respCode) + " with data uploaded " + dn.P(count) + " bytes for http upload to: " + z + " from file: " + filePath + " (" + fileName + ")");
                    } else if (count > 0) {
                        uploaded = 1;

                        // Drop this file from the list of pending uploads
                        if (client.jK > 0 && client.tr.length() > 0) {
                            client.tr = client.tr.replace(filePath + ",", "");
                            client.tr = client.tr.replace(fileName + ",", "");
                            client.tr = client.tr.replace(filePath + ",", "");
                            client.tr = client.tr.replace(fileName + ",", "");
                            client.er.asynccfgsave = dn.cK();
                        }

                        client.a9("VREC,-1,3,3," + z + ",uploaded " + dn.P(count) + " bytes,AUTO");
                        client.if__8(client.Ay, "EVENT, http upload finished successfully " + dn.P(count) + " bytes for http upload to: " + z + " from file: " + filePath + " (" + fileName + ")");
                    } else {
                        client.a9("VREC,-1,4,3," + z + ",no upload data,AUTO");
                        client.if__8(client.Ay,
                                "WARNING, http no data uploaded " + dn.P(count) + " bytes for http upload to: "
                                + z + " from file: " + filePath + " (" + fileName + ") to " + z);
                    }
                } catch (Throwable e) {
                    // Status lines report the URL passed to the constructor, not the expanded z,
                    // so it is empty for the config-based constructors.
                    if (e != null) {
                        client.a9("VREC,-1,4,3," + client.void_(url) + "," + client.void_("upload error " + e.getMessage()) + ",AUTO");
                    } else {
                        client.a9("VREC,-1,4,3," + client.void_(url) + ",upload error,AUTO");
                    }

                    client.a(2, "http upload error1 to " + z + " (" + fileName + " " + dn.P(step) + ")", e);
                }

                // Streams are closed here whether or not the upload succeeded. The writer wraps
                // output, so closing it after output may throw, and that is swallowed.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                    client.do__10(5, "http upload close err " + fileName, e);
                }

            } catch (Throwable e) {
                if (e != null) {
                    client.a9("VREC,-1,4,3," + client.void_(url) + "," + client.void_("upload error x " + e.getMessage()) + ",AUTO");
                } else {
                    client.a9("VREC,-1,4,3," + client.void_(url) + ",upload error x,AUTO");
                }

                client.a(2, "http upload error4 " + fileName, e);
            }

            try {
                // The local file is deleted only for config-based uploads with mode 2. It is
                // deleted after a successful upload, or whenever jK is below 1, even after a
                // failed upload.
                if (useConfig && mode == 2 && (uploaded != 0 || client.jK < 1)) {
                    removeFile = true;
                }
                if (removeFile == true) {
                    client.if__8(5, "EVENT, removing local file " + filePath);

                    // Sibling files with the same base name and each audio extension are removed
                    // as well.
                    client.aA(filePath);
                    client.aA(client.S(filePath, "wav"));
                    client.aA(client.S(filePath, "mp3"));
                    client.aA(client.S(filePath, "ogg"));
                    client.aA(client.S(filePath, "gsm"));

                    client.sV = "";
                } else if (uploaded == 0 && client.jK > 0) {
                    client.if__8(5, "EVENT, not removing local file h " + filePath);

                    // Keep the file queued for a later upload attempt
                    client.tr += fileName + "," + filePath + ",";
                    client.er.asynccfgsave = dn.cK();
                } else {
                    client.if__8(5, "EVENT, not removing local file i " + filePath);
                }
            } catch (Throwable e) {
                client.a(2, "http upload error5 " + fileName, e);
            }
        } catch (Throwable e) {
            dn.a("FATALCATCH: hv564ddsdhhh");
        }
    }
}
