package quarivia;

/**
 * The type of WpApiServer's wsessionState field, which nothing reads or writes: the server keeps
 * its browser-session state in newBrowserSessionState, so this class needs no members.
 */
public class SessionState {
}
