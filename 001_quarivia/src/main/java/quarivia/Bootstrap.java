package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.Hashtable;

public class Bootstrap {
    public static void init() { }
}
