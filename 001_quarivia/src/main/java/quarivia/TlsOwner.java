package quarivia;

public class TlsOwner extends Thread {
    public Common common;
    public boolean newCall;
    public boolean running;

    public int getCallCount() { return -1; }
    public int getConnectedCallCount() { return -1; }
    public PopupCall GetIncomingCall() { return null; }
    public boolean isCallInProgress() { return false; }
    public boolean isCallInSpeaking() { return false; }
    public boolean processPacket(String a0, int a1, byte[] a2, int a3, int a4) { return false; }
    public void RefreshStatus() { }
    public void reregister(int a0, Object a1, int a2, String a3, String a4) { }
    public void sendEvent(int a0, Object a1, int a2, String a3, String a4) { }
}
