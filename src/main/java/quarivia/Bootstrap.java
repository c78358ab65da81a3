package quarivia;

/**
 * One-time process setup. The phone's start and every worker thread (TLS, internet check, upload)
 * call init(); only the first call acts.
 */
public class Bootstrap {
    static boolean done = false;

    /**
     * synchronized so two threads starting at once cannot both see done as false and install the
     * handler twice.
     */
    public static synchronized void init() {
        if (done) {
            return;
        }
        // Set before the work, so a step that throws is not retried by a later call; the catch
        // below only logs it.
        done = true;
        try {
            // The SIP code writes and parses addresses as "host:port" (PhoneInitializer appends
            // ":5061" when no ':' is present), which an IPv6 literal would break, so sockets stay
            // on IPv4.
            Common.setSystemProperty("java.net.preferIPv4Stack", "true");
            // Worker threads end on an uncaught exception without a trace otherwise; the log keeps
            // what killed them.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // The handler runs on the dying thread. Before any Common exists, only the console
                // can take the trace.
                public void uncaughtException(Thread t, Throwable e) {
                    Common c = Common.getDefault();
                    if (c != null) {
                        c.ErrorLog(1, "uncaught in thread " + t.getName(), e);
                    } else {
                        Common.logStaticError("ERROR: uncaught in thread " + t.getName(), e);
                    }
                }
            });
        } catch (Throwable t) {
            Common.logStaticError("ERROR: Bootstrap init", t);
        }
    }
}
