package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.Hashtable;

public class WebSocketHandler {
    Common common = null;

    public WebSocketHandler(Common common) {
        this.common = common;
    }
    public int state;

    public void clearAnswer() { }
    public void close(boolean a0) { }
    public int decodeFrame(byte[] a0, int a1) { return -1; }
    public int encodeFrame(byte[] a0, int a1, int a2) { return -1; }
    public String getAnswer() { return ""; }
    public boolean hasAnswer() { return false; }
}
