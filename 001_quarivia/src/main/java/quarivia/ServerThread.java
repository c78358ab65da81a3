package quarivia;

public class ServerThread extends Thread {
    Common common = null;
    SipApi api = null;
    int threadType = 0;

    public ServerThread(Common common) {
        this.common = common;
    }

    public ServerThread(Common common, int threadType) {
        this(common, threadType, null);
    }

    public ServerThread(Common common, int threadType, SipApi api) {
        this.common = common;
        this.threadType = threadType;
        this.api = api;
    }
    public int serverType;
    public java.net.Socket socket;

    public void stopThread() { }
}
