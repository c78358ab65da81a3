package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One client of WpApiServer: an accepted TCP/TLS socket, the outgoing client socket, or (type -1,
 * no streams) the pseudo client that UDP datagrams are buffered in. WpApiServer reads and writes
 * every field itself.
 */
public class ClientConnection {
    /** 1 outgoing client, 2 accepted on the TCP server, 4 on the TLS server, -1 UDP. */
    public int type;
    /**
     * Kept as given. The constructor opens and checks nothing, so a client built without streams
     * keeps them null.
     */
    public ServerThread thread;
    public Socket socket;
    public InputStream in;
    public OutputStream out;
    /** Set when the client upgraded to WebSocket. */
    public WebSocketHandler webSocket = null;
    /** Received text not yet taken as a command. */
    public String buffer = "";
    /**
     * 0 raw, 1 HTTP/1.1, 2 HTTP/1.0. Starts at 0, not "unset" (-1): with -1 WpApiServer takes the
     * server-wide mode of the previous client, so a raw TCP client after a browser would be
     * answered as HTTP and wait for a blank line forever.
     */
    public int httpMode = 0;
    /** 1 when the answers use the APIREQUEST: format; -1 until WpApiServer detects it. */
    public int apiStandard = -1;

    /**
     * Stores the values only. Which type goes with which socket and streams is WpApiServer's
     * choice.
     */
    public ClientConnection(int type, ServerThread thread, Socket socket, InputStream in, OutputStream out) {
        this.type = type;
        this.thread = thread;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }
}
