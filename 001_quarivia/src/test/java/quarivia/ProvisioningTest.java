package quarivia;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Test;

/** Job 11: a short operator code as server address provisions the phone at its start. */
public class ProvisioningTest {

    @Test
    public void operatorCodeFetchesServerFromProvisioningAddress() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18093), 4);
        server.createContext("/prov/acme.ini", ex -> {
            byte[] ini = "# acme\r\nserveraddress=127.0.0.1:5060\r\nusername=1003\r\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, ini.length);
            ex.getResponseBody().write(ini);
            ex.close();
        });
        server.start();
        try {
            File home = Files.createTempDirectory("qvhome").toFile();
            QuariVia phone = ParameterTest.startWith(home, "\r\nserveraddress=ACME\r\nautoprovisioning=1\r\nregister=false\r\n"
                    + "provisioningurl=http://127.0.0.1:18093/prov/OPCODE.ini\r\n", null, null);
            assertEquals("acme", phone.common.opCode);
            assertEquals("127.0.0.1:5060", phone.common.provisionedServerAddress);
            assertEquals("1003", phone.common.getParameter("username", ""));
            assertEquals("acme", phone.common.getSetting("lastopcode"));
        } finally {
            server.stop(0);
        }
    }
}
