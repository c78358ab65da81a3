package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.Hashtable;

public class PopupCall {
    public int callState;
    public Common common;
    public TlsOwner engine;

    public boolean processRtp(String a0, int a1, byte[] a2, int a3) { return false; }
}
