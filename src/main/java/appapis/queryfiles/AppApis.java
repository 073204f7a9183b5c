package appapis.queryfiles;

/**
 * Keeps the address the login server runs on, so the login page it serves can post back to it.
 */
public final class AppApis {

    private static String ip = "";
    private static int port;

    private AppApis() {
    }

    public static synchronized void setIPandPort(String ipAddress, int portNumber) {
        ip = ipAddress;
        port = portNumber;
    }

    /**
     * The server's base address, e.g. "http://192.168.1.5:13378", or "" before one is set.
     */
    public static synchronized String getServerUrl() {
        if (ip == null || ip.isEmpty()) return "";
        return "http://" + ip + ":" + port;
    }
}
