package quarivia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Test;

/** A short operator code as server address provisions the phone at its start. */
public class ProvisioningTest {

    @Test
    public void operatorCodeFetchesServerFromTheStandIn() throws Exception {
        // This temporary folder is the root the HTTP server process serves from, with the file at
        // /prov/acme.ini.
        File served = Files.createTempDirectory("qvprov").toFile();
        new File(served, "prov").mkdirs();
        // The file is named in lower case while the command line gives ACME, so the code is
        // lowered before it goes into the URL.
        Files.write(new File(served, "prov/acme.ini").toPath(), "# acme\r\nserveraddress=127.0.0.1:5060\r\nusername=1003\r\ntransport=1\r\nhttp_addr=http://127.0.0.1:18093/files/\r\n".getBytes("UTF-8"));
        String java = ProcessHandle.current().info().command().orElse("java");
        // The same Java binary runs the server from its source file. The relative stubs path
        // requires the project root as working directory.
        Process standIn = new ProcessBuilder(java, new File("stubs/HttpStandIn.java").getAbsolutePath(), "18093", served.getPath())
                .redirectErrorStream(true).redirectOutput(new File(served, "standin.log")).start();
        try {
            // Waits up to 150 × 100 ms = 15 s for port 18093 to accept connections.
            for (int i = 0; i < 150 && !listens(18093); i++) {
                Thread.sleep(100);
            }
            File home = Files.createTempDirectory("qvhome").toFile();
            // OPCODE in provisioningurl becomes the operator code: /prov/acme.ini.
            QuariVia phone = ParameterTest.startWith(home, "\r\nserveraddress=ACME\r\nautoprovisioning=1\r\nregister=false\r\n"
                    + "provisioningurl=http://127.0.0.1:18093/prov/OPCODE.ini\r\n", null, null);
            assertEquals("acme", phone.common.opCode);
            assertEquals("127.0.0.1:5060", phone.common.provisionedServerAddress);
            assertEquals("1003", phone.common.getParameter("username", ""));
            // The code is stored as lastopcode for later starts.
            assertEquals("acme", phone.common.getSetting("lastopcode"));
            // provisioned values take effect as the same values from an ini file would
            assertEquals(1, phone.common.activeTransport);
            assertEquals("http://127.0.0.1:18093/files/", phone.common.httpAddr);
        } finally {
            // Stopped even on failure, or port 18093 stays taken for later runs.
            standIn.destroy();
        }
    }

    /**
     * A successful connect means the port listens. The socket closes at once.
     */
    static boolean listens(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
