/*
 * Uploads one local file to an HTTP server as a multipart/form-data POST on its own thread, and
 * keeps a shared retry list in step with the result. Each constructor records the file, target and
 * call details, stamps common.lastUploadTime and, when common.uploadRetry is above 0, appends a
 * "name,path," entry to common.pendingUploads. run() picks the URL, expands placeholders in the
 * URL and file name, applies a streaming mode, writes the body and reads the response code. It
 * then reports the outcome through common.SendNotification and either removes the entry, requeues
 * it or deletes the local file. withoutPending and urlValue are the string helpers it uses.
 */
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Construction already changes shared state in Common, so an instance that is never started still
 * leaves its entry queued in pendingUploads. Call start() once per instance: run() rewrites
 * fileName and filePath in place.
 */
public class HttpUploadThread extends Thread {

    /**
     * Shared program state: addresses, upload settings, logging and the pending list. It stays
     * null only if Common.getDefault() throws in the two-argument constructor.
     */
    Common common = null;

    String filePath = "";
    String fileName = "";
    /**
     * Only the value 2 has an effect in run(): together with useConfig it lets the local file be
     * deleted. The constructors that take no mode keep 3, so they never delete.
     */
    int mode = 3;
    /**
     * True only for the constructors that take a mode. It allows the fallback to configured
     * addresses and the file deletion in run().
     */
    boolean useConfig = false;
    /**
     * Set only by the constructor that takes an explicit URL. When it is non-empty it is used
     * ahead of any configured address.
     */
    String url = "";
    /**
     * The four call fields are empty unless the eight-argument constructor sets them. An empty
     * value leaves its placeholder unexpanded and is sent as an empty X- header.
     */
    String callId = "";
    String user = "";
    String caller = "";
    String called = "";

    /**
     * Config-based upload without call details. The address comes from Common at run time.
     */
    public HttpUploadThread(String filePath, String fileName,
            Common common, int mode) {
        try {
            this.common = common;
            setName("HTTPUp");
            useConfig = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            // lastUploadTime is stamped at creation, before the thread runs. Any exception is
            // logged and the thread is still usable with whatever fields were set.
            common.lastUploadTime = Common.now();
            if (common.uploadRetry > 0) {
                // Queues "fileName,filePath," in pendingUploads. run() removes the entry on
                // success and keeps it (once) on failure.
                common.pendingUploads += this.fileName + "," + this.filePath + ",";
                common.quariVia.asynccfgsave = Common.now();
            }
        } catch (Throwable e) {
            common.ErrorLog(2, "HTTPFileUpload ctor", e);
        }
    }

    /**
     * Config-based upload that also carries call details. These expand the CALLID, USER, CALLER
     * and CALLED placeholders and fill the X- headers.
     */
    public HttpUploadThread(String filePath, String fileName,
            Common common, int mode, String callId, String user, String caller, String called) {
        try {
            this.common = common;
            setName("HTTPU4p");
            useConfig = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mode = mode;
            this.callId = callId;
            this.user = user;
            this.caller = caller;
            this.called = called;
            common.lastUploadTime = Common.now();

            if (common.uploadRetry > 0) {
                common.pendingUploads += this.fileName + "," + this.filePath + ",";
                common.quariVia.asynccfgsave = Common.now();
            }
        } catch (Throwable e) {
            common.ErrorLog(2, "HTTPFileUpload ctor", e);
        }
    }

    /**
     * Upload to a given URL. useConfig is false and mode stays 3, so run() never deletes the file
     * for this constructor.
     */
    public HttpUploadThread(String url, String filePath, String fileName,
            Common common) {
        try {
            this.common = common;
            setName("HTTPUp2");
            useConfig = false;
            this.url = url;
            this.filePath = filePath;
            this.fileName = fileName;
            common.lastUploadTime = Common.now();
            if (common.uploadRetry > 0) {
                common.pendingUploads += this.fileName + "," + this.filePath + ",";
                common.quariVia.asynccfgsave = Common.now();
            }
        } catch (Throwable e) {
            common.ErrorLog(2, "HTTPUpload ctor2", e);
        }
    }

    /**
     * Gets its Common from Common.getDefault() instead of an argument. If that fails, common may stay null and
     * the error is not logged.
     */
    public HttpUploadThread(String filePath, String fileName) {
        try {
            common = Common.getDefault();
            setName("HTTPUp2");
            useConfig = false;
            this.filePath = filePath;
            this.fileName = fileName;
            common.lastUploadTime = Common.now();
            if (common.uploadRetry > 0) {
                common.pendingUploads += this.fileName + "," + this.filePath + ",";
                common.quariVia.asynccfgsave = Common.now();
            }
        } catch (Throwable e) {
            if (common != null) {
                common.ErrorLog(2, "HTTPUpload ctor3", e);
            }
        }
    }

    @Override
    public void run() 
    {
        try {
            // Only the mode-2 rule further down sets this.
            boolean removeFile = false;
            // The pending entry as the constructor queued it, before the name is expanded.
            String queued = fileName + "," + filePath + ",";
            // Becomes 1 only after a response outside 400–699 with at least one file byte sent. It
            // decides both the deletion and the pending-list update at the end.
            int uploaded = 0;
            int step;
            try {
                common.registerThread("HTTPFileUpload");
                Bootstrap.init();

                // The queued entry was built above, so it still matches the constructor's entry
                // even when filePath is taken from fileName here.
                if (filePath.length() < 1) {
                    filePath = fileName;
                }
                // Returning here skips the removal and requeue steps below. The entry the
                // constructor queued stays in pendingUploads unchanged.
                if (filePath.length() < 1) {
                    return;
                }

                common.trace("http9");

                URLConnection connection = null;
                OutputStream output = null;
                PrintWriter writer = null;

                String charset = "UTF-8";
                String param = "filename";
                String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
                String CRLF = "\r\n"; // Line separator required by multipart/form-data.
                String uploadUrl = "";
                BufferedInputStream reader = null;

                // step records how far run() got. Its value appears in the "error1" log line so
                // that a failure can be placed.
                step = 2;
                int respCode = 200;

                try {
                    step = 3;
                    uploadUrl = url;
                    // An explicit url takes precedence over the others. voiceRecHttpAddr and then
                    // httpAddr are tried only for config-based uploads, so with useConfig false and
                    // an empty url the URL is empty and new URL fails.
                    if (uploadUrl.length() < 1 && useConfig) {
                        uploadUrl = common.voiceRecHttpAddr;
                    }
                    if (uploadUrl.length() < 1 && useConfig) {
                        uploadUrl = common.httpAddr;
                    }

                    // fileName is reduced to its name part (getFileName), starting from filePath
                    // when no name was given.
                    if (fileName.length() < 1) {
                        fileName = common.getFileName(filePath);
                    } else {
                        fileName = common.getFileName(fileName);
                    }

                    step = 4;

                    // The long tokens DATETIME and DATE_TIME are replaced before DATE and TIME so
                    // that the shorter ones do not take their letters. For example, "recDATETIME"
                    // gets a single date-time string, not a date followed by an expanded "TIME".
                    if (uploadUrl.indexOf("DATETIME") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "DATETIME", Common.dateTimeStr(), true);
                    }

                    if (uploadUrl.indexOf("DATE_TIME") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "DATE_TIME", Common.dateTimeStr(), true);
                    }

                    if (uploadUrl.indexOf("DATE") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "DATE", Common.dateStr(), true);
                    }

                    if (uploadUrl.indexOf("TIME") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "TIME", Common.timeStr(), true);
                    }

                    // The server value comes from resource 5343 passed through toKeySuffix. The
                    // same value is sent as the X-server header.
                    if (uploadUrl.indexOf("SERVER") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "SERVER", common.toKeySuffix(common.getResourceString(5343)), true);
                    }

                    // A DATE that is still present here, for example one brought in by the SERVER
                    // value, gets the full date-time string.
                    if (uploadUrl.indexOf("DATE") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "DATE", Common.dateTimeStr(), true);
                    }
                    // Call fields are only substituted when non-empty. An empty value leaves its
                    // placeholder in the URL as written. Values are URL-encoded, so a space, '&' or
                    // '?' in them stays part of the value.
                    if (callId.length() > 0 && uploadUrl.indexOf("CALLID") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "CALLID", urlValue(callId), true);
                    }
                    if (user.length() > 0 && uploadUrl.indexOf("USER") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "USER", urlValue(user), true);
                    }
                    if (caller.length() > 0 && uploadUrl.indexOf("CALLER") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "CALLER", urlValue(caller), true);
                    }
                    if (called.length() > 0 && uploadUrl.indexOf("CALLED") >= 0) {
                        uploadUrl = common.ReplaceStr(uploadUrl, "CALLED", urlValue(called), true);
                    }

                    // The counter is bumped on every run, even when the name has no COUNTER
                    // placeholder, so values seen in file names can skip numbers. Each run takes
                    // its own value, also when uploads run at the same time.
                    int counter;
                    synchronized (HttpUploadThread.class) {
                        counter = ++Common.uploadCounter;
                    }

                    // In the file name, unlike the URL, the call values are inserted raw. The name
                    // goes into a header and the Content-Disposition line, not into the URL.
                    if (fileName.indexOf("COUNTER") >= 0) {
                        fileName = common.ReplaceStr(fileName, "COUNTER", Common.IntToStr(counter), true);
                    }
                    if (fileName.indexOf("DATETIME") >= 0) {
                        fileName = common.ReplaceStr(fileName, "DATETIME", Common.dateTimeStr(), true);
                    }
                    if (fileName.indexOf("DATE_TIME") >= 0) {
                        fileName = common.ReplaceStr(fileName, "DATE_TIME", Common.dateTimeStr(), true);
                    }

                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = common.ReplaceStr(fileName, "DATE", Common.dateStr(), true);
                    }

                    if (fileName.indexOf("TIME") >= 0) {
                        fileName = common.ReplaceStr(fileName, "TIME", Common.timeStr(), true);
                    }

                    if (fileName.indexOf("SERVER") >= 0) {
                        fileName = common.ReplaceStr(fileName, "SERVER", common.toKeySuffix(common.getResourceString(5343)), true);
                    }

                    if (fileName.indexOf("DATE") >= 0) {
                        fileName = common.ReplaceStr(fileName, "DATE", Common.dateTimeStr(), true);
                    }
                    if (callId.length() > 0 && fileName.indexOf("CALLID") >= 0) {
                        fileName = common.ReplaceStr(fileName, "CALLID", callId, true);
                    }
                    if (user.length() > 0 && fileName.indexOf("USER") >= 0) {
                        fileName = common.ReplaceStr(fileName, "USER", user, true);
                    }
                    if (caller.length() > 0 && fileName.indexOf("CALLER") >= 0) {
                        fileName = common.ReplaceStr(fileName, "CALLER", caller, true);
                    }
                    if (called.length() > 0 && fileName.indexOf("CALLED") >= 0) {
                        fileName = common.ReplaceStr(fileName, "CALLED", called, true);
                    }

                    // The name goes into the URL once its own placeholders (COUNTER too) are
                    // expanded, so the URL and X-filename name the same file.
                    int st = uploadUrl.indexOf("FILENAME");
                    if (st < 0) {
                        st = uploadUrl.indexOf("THEFILE");
                    }
                    if (st >= 0) {
                        step = 5;
                        // Cuts the length of the token that matched: 8 for FILENAME, 7 for THEFILE.
                        uploadUrl = uploadUrl.substring(0, st) + urlValue(fileName) + uploadUrl.substring(st + (uploadUrl.startsWith("FILENAME", st) ? 8 : 7));
                    }

                    common.log(common.uploadLogLevel,
                            "EVENT, http upload to: " + uploadUrl
                            + " from file: " + filePath + " (" + fileName + ")");

                    step = 6;
                    // The scheme test is exact for "https" and "HTTPS". Mixed case such as "Https"
                    // does not call initSecurity.
                    if (uploadUrl.indexOf("https") == 0 || uploadUrl.indexOf("HTTPS") == 0) {
                        common.initSecurity();
                    }

                    // A malformed or empty URL throws here. The exception goes to the catch below
                    // and the upload counts as failed.
                    URL u = new URL(uploadUrl);

                    connection = u.openConnection();
                    step = 6001;
                    connection.setDoOutput(true);
                    step = 6002;

                    // 10 s to connect, 20 s for each read. The read timeout also covers the wait
                    // for the response code after the body is sent.
                    connection.setConnectTimeout(10000); 
                    connection.setAllowUserInteraction(false);
                    connection.setReadTimeout(20000);
                    
                    // These headers are repeated for the fallback connection below. Keep both
                    // lists the same.
                    connection.setRequestProperty("X-type", "fileupload");
                    connection.setRequestProperty("X-filename", fileName);
                    connection.setRequestProperty("X-user", user);
                    connection.setRequestProperty("X-caller", caller);
                    connection.setRequestProperty("X-called", called);
                    connection.setRequestProperty("X-callid", callId);
                    connection.setRequestProperty("X-server", common.toKeySuffix(common.getResourceString(5343)));

                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    // Used only to guess the content type by name. The bytes are read from
                    // filePath further down.
                    File binaryFile = new File(filePath);
                    step = 6006;

                    String contType = "";
                    // The test is "contains after the first character", not "ends with". For
                    // example, "a.wav.bak" is sent as audio/x-wav, while a name beginning with
                    // ".wav" falls through to the guess.
                    if (fileName.indexOf(".wav") > 0) {
                        contType = "audio/x-wav";
                    } else if (fileName.indexOf(".mp3") > 0) {
                        contType = "audio/mpeg";
                    } else if (fileName.indexOf(".gsm") > 0) {
                        contType = "audio/x-gsm";
                    } else if (fileName.indexOf(".ogg") > 0) {
                        contType = "audio/ogg";
                    }

                    if (contType.length() < 1) {
                        try {
                            contType = URLConnection.guessContentTypeFromName(binaryFile.getName());
                        } catch (Throwable e) {
                        }
                    }

                    // guessContentTypeFromName returns null for unknown names, so both null and
                    // empty end at application/octet-stream.
                    if (contType == null || contType.length() < 1) {
                        contType = "application/octet-stream";
                    }

                    step = 6007;

                    // The streaming mode must be set before getOutputStream() below connects.
                    try {
                        // When httpUploadMode is 0, no streaming mode is set. Mode 3 turns on 1 MiB
                        // chunks only for files of 5 MiB (5,242,880 bytes) or more. Mode 4 always
                        // chunks. Any failure here is only logged and the upload goes on.
                        if (common.httpUploadMode == 0 || common.httpUploadMode >= 3) {
                            // Any httpUploadMode of 5 or more takes the outer branch but neither
                            // inner case, so no streaming mode is set for it.
                            if (common.httpUploadMode == 3 || common.httpUploadMode == 4) {
                                boolean dochunk = true;
                                long filesize = -2;
                                if (common.httpUploadMode == 3) {
                                    filesize = common.getFileSize(filePath);
                                    if (filesize < 5 * 1024 * 1024) {
                                        dochunk = false;
                                    }
                                }

                                if (dochunk) {
                                    // With 1 MiB chunks the size need not be known in advance. For
                                    // example, a 6,000,000-byte file in mode 3 is sent chunked,
                                    // and a 1,000,000-byte one is not.
                                    common.log(5, "EVENT, http set chuned streaming " + Common.longToString(filesize));
                                    ((HttpURLConnection) connection).setChunkedStreamingMode(1024 * 1024);
                                } else {
                                    common.log(5, "EVENT, http (warn) not set chuned streaming " + Common.longToString(filesize));
                                }
                            }
                        } else {
                            // Reached for modes 1, 2 and any negative value. Example: mode 1 with
                            // a 6,000,000-byte file gets a fixed length of 6,000,000 plus the byte
                            // length of the parts text.
                            long filesize = common.getFileSize(filePath);
                            // The size must fit in an int for the cast below. With mode 2 the fixed
                            // length is always set; otherwise only above 5 MiB.
                            if (filesize > 0 && filesize < Integer.MAX_VALUE - 1) {
                                if (common.httpUploadMode == 2 || filesize > 5 * 1024 * 1024) {
                                    common.log(5, "EVENT, http set precalculated content length " + Common.longToString(filesize));
                                    // The fixed length also covers the multipart text written
                                    // around the file below, byte for byte.
                                    String parts = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"param\"" + CRLF
                                            + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF + param + CRLF
                                            + "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF
                                            + "Content-Type: " + contType + CRLF + "Content-Transfer-Encoding: binary" + CRLF + CRLF
                                            + CRLF + "--" + boundary + "--" + CRLF;
                                    ((HttpURLConnection) connection).setFixedLengthStreamingMode((int) filesize + parts.getBytes(charset).length);
                                }
                            } else {
                                common.log(5, "EVENT, http (warn) content length was not preset " + Common.longToString(filesize));
                            }
                        }
                    } catch (Throwable e) {
                        common.ErrorLog(5, "http apply httpuploadmode", e);
                    }

                    step = 60021;
                    try {
                        // Connecting happens here, so any connect or TLS error shows up at this
                        // call and triggers the single fallback below.
                        output = connection.getOutputStream();
                    } catch (Throwable e) {
                        common.ErrorLog(5, "upload error cannot open url at first try " + uploadUrl + " (" + fileName + ")", e);

                        // Retry without the query part and without a trailing media file name
                        if (uploadUrl.contains("?")) {
                            uploadUrl = common.substringBefore(uploadUrl, "?", true);
                        }

                        if (uploadUrl.endsWith(".wav") || uploadUrl.endsWith(".mp3") || uploadUrl.endsWith(".gsm") || uploadUrl.endsWith(".ogg")) {
                            int p = uploadUrl.lastIndexOf("/");
                            if (p > 9) {
                                uploadUrl = uploadUrl.substring(0, p);
                            }
                        }

                        // The fallback connection gets the same headers but no streaming mode. If
                        // its getOutputStream also fails, the exception goes to the catch below
                        // and the upload counts as failed.
                        u = new URL(uploadUrl);

                        connection = u.openConnection();
                        step = 60012;
                        connection.setDoOutput(true);
                        step = 60022;

                        connection.setConnectTimeout(10000); 
                        connection.setAllowUserInteraction(false);
                        connection.setReadTimeout(20000);

                        connection.setRequestProperty("X-type", "fileupload");
                        connection.setRequestProperty("X-filename", fileName);
                        connection.setRequestProperty("X-user", user);
                        connection.setRequestProperty("X-caller", caller);
                        connection.setRequestProperty("X-called", called);
                        connection.setRequestProperty("X-callid", callId);
                        connection.setRequestProperty("X-server", common.toKeySuffix(common.getResourceString(5343)));

                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        step = 60023;
                        output = connection.getOutputStream();
                    }
                    step = 6003;
                    // Autoflush in PrintWriter acts only on println, printf and format, not
                    // append. The explicit flush() calls below are what push the text out before
                    // the raw file bytes are written to the same output stream.
                    writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

                    step = 6004;
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    // First part: a plain-text field named "param" whose value is the literal
                    // "filename".
                    writer.append(CRLF).append(param).append(CRLF).flush();
                    step = 6005;

                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(CRLF);

                    writer.append("Content-Type: " + contType).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    // This flush must come before the file bytes, or the part header could arrive
                    // after them.
                    writer.append(CRLF).flush();

                    reader = new BufferedInputStream(new FileInputStream(filePath));
                    step = 11;
                    byte[] inbuffer = new byte[2048];
                    int nRead = 0;
                    int count = 0;
                    // Copies the file in 2,048-byte blocks straight to the connection stream, past
                    // the writer. count is the number of file bytes sent and decides between
                    // "uploaded" and "no data".
                    while ((nRead = reader.read(inbuffer)) != -1) {
                        output.write(inbuffer, 0, nRead);
                        count += nRead;
                    }

                    step = 6009;
                    try {
                        output.flush();
                    } catch (Throwable e) {
                        common.ErrorLog(5, "http upload flush a", e);
                    }

                    // The CRLF ends the file part, and the boundary with a trailing "--" closes
                    // the body. These match the tail of the parts text used for the fixed length.
                    writer.append(CRLF).flush();
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                    step = 6010;

                    try {
                        writer.flush();
                    } catch (Throwable e) {
                        common.ErrorLog(5, "http upload flush b", e);
                    }
                    try {
                        output.flush();
                    } catch (Throwable e) {
                        common.ErrorLog(5, "http upload flush c", e);
                    }

                    // A server that closes or times out before its response code did not take the
                    // file: the upload fails (the catch below) and the file stays for a retry.
                    try {
                        respCode = ((HttpURLConnection) connection).getResponseCode();
                        common.log(5, "EVENT, http response: " + Common.IntToStr(respCode));
                    } catch (Throwable e) {
                        common.ErrorLog(4, "http upload cannot obtain response code", e);
                        throw e;
                    }

                    step = 6011;

                    // Only 400–699 counts as a server refusal. Any other code counts as success if
                    // file bytes were sent: for example, 201 after 1,024 bytes sets uploaded to 1,
                    // while 500 leaves it at 0.
                    if (respCode >= 400 && respCode < 700) {
                        common.SendNotification("VREC,-1,4,3," + uploadUrl + ",server response code " + Common.IntToStr(respCode) + ",AUTO");
                        common.log(common.uploadLogLevel, "WARNING, http upload server response code is " + Common.IntToStr(respCode) + " with data uploaded " + Common.IntToStr(count) + " bytes for http upload to: " + uploadUrl + " from file: " + filePath + " (" + fileName + ")");
                    } else if (count > 0) {
                        uploaded = 1;

                        // Drop this file from the list of pending uploads
                        if (common.uploadRetry > 0 && common.pendingUploads.length() > 0) {
                            // The entry is removed only here, after a successful upload, and every
                            // identical entry goes with it.
                            common.pendingUploads = withoutPending(common.pendingUploads, queued);
                            common.quariVia.asynccfgsave = Common.now();
                        }

                        common.SendNotification("VREC,-1,3,3," + uploadUrl + ",uploaded " + Common.IntToStr(count) + " bytes,AUTO");
                        common.log(common.uploadLogLevel, "EVENT, http upload finished successfully " + Common.IntToStr(count) + " bytes for http upload to: " + uploadUrl + " from file: " + filePath + " (" + fileName + ")");
                    } else {
                        // An empty file lands here. uploaded stays 0, so the entry is requeued
                        // when retries are on.
                        common.SendNotification("VREC,-1,4,3," + uploadUrl + ",no upload data,AUTO");
                        common.log(common.uploadLogLevel,
                                "WARNING, http no data uploaded " + Common.IntToStr(count) + " bytes for http upload to: "
                                + uploadUrl + " from file: " + filePath + " (" + fileName + ") to " + uploadUrl);
                    }
                } catch (Throwable e) {
                    // Status lines report the expanded URL uploadUrl, as the success line does (the
                    // constructor's url is empty for the config-based constructors).
                    if (e != null) {
                        common.SendNotification("VREC,-1,4,3," + common.escapeComma(uploadUrl) + "," + common.escapeComma("upload error " + e.getMessage()) + ",AUTO");
                    } else {
                        common.SendNotification("VREC,-1,4,3," + common.escapeComma(uploadUrl) + ",upload error,AUTO");
                    }

                    common.ErrorLog(2, "http upload error1 to " + uploadUrl + " (" + fileName + " " + Common.IntToStr(step) + ")", e);
                }

                // Reached after both success and an upload error, because the catch above does not
                // rethrow. The reader, the output stream and the writer are closed in that order.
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
                    common.ErrorLog(5, "http upload close err " + fileName, e);
                }

            } catch (Throwable e) {
                // Catches failures outside the upload block, such as registerThread or
                // Bootstrap.init, and errors thrown while closing. The step value is not reported
                // here.
                if (e != null) {
                    common.SendNotification("VREC,-1,4,3," + common.escapeComma(url) + "," + common.escapeComma("upload error x " + e.getMessage()) + ",AUTO");
                } else {
                    common.SendNotification("VREC,-1,4,3," + common.escapeComma(url) + ",upload error x,AUTO");
                }

                common.ErrorLog(2, "http upload error4 " + fileName, e);
            }

            try {
                // The local file is deleted only for config-based uploads with mode 2. It is
                // deleted after a successful upload, or whenever uploadRetry is below 1, even
                // after a failed upload.
                if (useConfig && mode == 2 && (uploaded != 0 || common.uploadRetry < 1)) {
                    removeFile = true;
                }
                if (removeFile == true) {
                    common.log(5, "EVENT, removing local file " + filePath);

                    // Besides the file itself, the same path with each of the four media
                    // extensions is removed, so other-format copies go with it. lastRecFileName is
                    // then cleared.
                    common.deleteFile(filePath);
                    common.deleteFile(common.replaceExtension(filePath, "wav"));
                    common.deleteFile(common.replaceExtension(filePath, "mp3"));
                    common.deleteFile(common.replaceExtension(filePath, "ogg"));
                    common.deleteFile(common.replaceExtension(filePath, "gsm"));

                    common.lastRecFileName = "";
                } else if (uploaded == 0 && common.uploadRetry > 0) {
                    common.log(5, "EVENT, not removing local file h " + filePath);

                    // Keep the file queued (once) for a later upload attempt
                    common.pendingUploads = withoutPending(common.pendingUploads, queued) + queued;
                    common.quariVia.asynccfgsave = Common.now();
                } else {
                    common.log(5, "EVENT, not removing local file i " + filePath);
                }
            } catch (Throwable e) {
                common.ErrorLog(2, "http upload error5 " + fileName, e);
            }
        } catch (Throwable e) {
            // Reached when a handler above fails itself. For example, when common is null, the
            // call to common.SendNotification in the catch for registerThread throws.
            Common.fatal("FATALCATCH: hv564ddsdhhh");
        }
    }

    // The pending list ("name,path," entries) without the given entry. Whole entries are
    // compared, so an entry that only ends like it (a longer name for the same path) stays.
    static String withoutPending(String pending, String entry) {
        // The -1 limit keeps the trailing empty item, and entries are read in name/path pairs.
        // Example: "a,p1,b,p2," splits into five items, and pairs start at 0 and 2, so the last
        // empty item is ignored. Names and paths must contain no comma for the pairing to hold.
        String[] items = pending.split(",", -1);
        String rest = "";
        for (int i = 0; i + 1 < items.length; i += 2) {
            String item = items[i] + "," + items[i + 1] + ",";
            if (!item.equals(entry)) {
                rest += item;
            }
        }
        return rest;
    }

    // A value put into the URL: encoded, with a space as %20 so that it reads the same in a path.
    static String urlValue(String value) {
        // URLEncoder writes a space as "+" and a literal "+" as "%2B", so only spaces are changed
        // by the replace. Example: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
