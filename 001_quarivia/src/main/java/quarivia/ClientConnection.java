package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.Hashtable;

public class ClientConnection {
    int stp = 0;

    public ClientConnection(int stp, ServerThread thread, java.net.Socket socket, java.io.InputStream in, java.io.OutputStream out) {
        this.stp = stp;
        this.thread = thread;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }
    public int apiStandard;
    public String buffer = "";
    public int httpMode;
    public java.io.InputStream in;
    public java.io.OutputStream out;
    public java.net.Socket socket;
    public ServerThread thread;
    public int type;
    public WebSocketHandler webSocket;

}
