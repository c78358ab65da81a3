package quarivia;

/**
 * One worker thread of the local API server (WpApiServer) or of SipApi's asynchronous calls.
 * threadType picks the job: 22 TCP server, 23 TLS server, 24 outgoing TCP client, 25 UDP,
 * 26 one accepted socket (WpApiServer sets the fields and calls start());
 * 10 stop, 11 shutdown, 12 pause, 13 resume (SipApi; these constructors start the thread).
 */
public class ServerThread extends Thread {
    Common common = null;
    SipApi api = null;
    public int threadType = 0;
    /** For type 26: 2 when the socket came from the TCP server, 4 from the TLS server. */
    public int serverType;
    /** For type 26: the accepted socket. */
    public java.net.Socket socket;
    /**
     * Set by stopThread on another thread and read in runApiServerJob, so volatile makes the write
     * visible without a lock.
     */
    volatile boolean stopRequested = false;

    /** WpApiServer's form: it sets threadType (and serverType/socket) before it calls start(). */
    public ServerThread(Common common) {
        // Only common is set here; threadType stays 0 until the caller assigns it, and a thread
        // started with 0 runs no job.
        this.common = common;
        // the API serves the process but must not keep it alive: a program using SipApi ends when
        // its main ends, the windowed phone lives as long as its window
        setDaemon(true);
    }

    /**
     * With a null api, types 10, 12 and 13 do nothing; only type 11, which reaches the phone
     * through common, does work in this form.
     */
    public ServerThread(Common common, int threadType) {
        this(common, threadType, null);
    }

    /** SipApi's form: SipApi keeps no reference and never calls start(), so start here. */
    public ServerThread(Common common, int threadType, SipApi api) {
        this.common = common;
        this.threadType = threadType;
        this.api = api;
        // Must stay last so run sees every field; this form does not call setDaemon, so the thread
        // takes its daemon status from the thread that creates it.
        start();
    }

    public void run() {
        try {
            // Runs first on every thread; if it throws, the catch below logs it and the job is
            // skipped.
            Bootstrap.init();
            // Types below 22 go to the SDK jobs, so an unset type of 0 ends there in the default
            // branch.
            if (threadType >= 22) {
                runApiServerJob();
            } else {
                runSdkJob();
            }
        } catch (Throwable e) {
            // Without common nothing is logged and the thread ends quietly.
            if (common != null) {
                common.ErrorLog(3, "ServerThread run " + threadType, e);
            }
        }
    }

    void runApiServerJob() throws Throwable {
        // looked up here, not in the constructor: terminate() clears quariVia.wpapi and a restart
        // replaces it, so the thread must serve the server that exists when it runs
        if (common == null || common.quariVia == null) {
            return;
        }
        WpApiServer wpapi = common.quariVia.wpapi;
        // A stop requested before the thread got to run skips the job entirely.
        if (wpapi == null || stopRequested) {
            return;
        }
        switch (threadType) {
            case 22:
                wpapi.runTcpServer(2);
                break;
            case 23:
                wpapi.runTcpServer(4);
                break;
            case 24:
                wpapi.runTcpClient();
                break;
            case 25:
                wpapi.runUdp();
                break;
            case 26:
                wpapi.handleTcpClient(this, serverType, socket);
                break;
            default:
                // Other types of 22 and above end without work.
                break;
        }
    }

    void runSdkJob() {
        switch (threadType) {
            case 10:
                // stopAsync: the blocking stop of the SDK, off the caller's thread
                if (api != null) {
                    api.stop(true);
                }
                break;
            case 11:
                // shutdownAsync passes no SipApi: the phone is reached through Common
                if (common != null && common.quariVia != null) {
                    // This bypasses SipApi.stop, so no SipApi field is cleared by this job;
                    // shutdownAsync has already dropped the singleton.
                    common.quariVia.API_Stop(true);
                }
                break;
            case 12:
                // pause: idle mode keeps the registration, so a resume needs no new login
                if (api != null) {
                    // The result is dropped: a failed pause leaves only setIdle's own log entry.
                    api.setIdle(true);
                }
                break;
            case 13:
                if (api != null) {
                    api.setIdle(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the loop to end. The blocking sockets are closed by WpApiServer itself, which ends the
     * blocked accept/read/receive; the interrupt only wakes a sleep. Safe to call more than once.
     */
    public void stopThread() {
        // interrupt() may throw SecurityException; any failure is ignored so callers need not
        // handle it.
        try {
            stopRequested = true;
            // Interrupting the current thread would set its own interrupt status and make its next
            // sleep or wait throw, so only other threads are interrupted.
            if (Thread.currentThread() != this) {
                interrupt();
            }
        } catch (Throwable e) {
        }
    }
}
