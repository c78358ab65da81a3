package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The parameter sources as PhoneInitializer reads them: the ini file under the user's home, the
 * command line and values set through the API before the start.
 */
public class ParameterTest {

    static QuariVia startWith(File home, String commandline, String apiKey, String apiValue) throws Exception {
        // user.home is a JVM-wide property, and later tests in the same JVM see the last home set.
        System.setProperty("user.home", home.getPath());
        QuariVia phone = new QuariVia();
        phone.common = new Common();
        phone.common.setStack(phone);
        // A value set through the API before init must outrank the ini file and the command line
        // that init reads.
        if (apiKey != null) {
            phone.API_SetParameter(apiKey, apiValue);
        }
        // commandline is static, so every start must set it or it inherits the previous one.
        QuariVia.commandline = commandline;
        new PhoneInitializer(phone, phone.common).init();
        return phone;
    }

    @Test
    public void iniLinesAndSourcePriorities() throws Exception {
        File home = Files.createTempDirectory("qvhome").toFile();
        File dir = new File(home, ".quarivia");
        dir.mkdirs();
        // Each line covers one rule. Quotes are stripped, ":" also separates, and only the first
        // "=" splits. Lines starting with "/" or "-" are skipped, and an empty value leaves the
        // key unset. CRLF and LF endings both work.
        Files.write(new File(dir, "quarivia.ini").toPath(), ("# a comment\n"
                + "serveraddress = \"ini.example.com\"\r\n"
                + "username: iniuser\n"
                + "displayname=a=b\n"
                + "/realm=x\n"
                + "-email=y\n"
                + "callto=111\n"
                + "ringtimeout=\n").getBytes("UTF-8"));
        // callto comes from all three sources (111, 222, 333), and username from the ini and the
        // command line.
        QuariVia phone = startWith(home, "\r\nusername=cmduser\r\ncallto=222\r\n", "callto", "333");
        Common c = phone.common;
        // separators, quotes and comments
        assertEquals("ini.example.com", c.getParameter("serveraddress", ""));
        assertEquals("a=b", c.getParameter("displayname", ""));
        // "/realm=x" and "-email=y" must not define realm or email.
        assertEquals("none", c.getParameter("realm", "none"));
        assertEquals("none", c.getParameter("email", "none"));
        assertEquals("none", c.getParameter("ringtimeout", "none"));
        // ini < command line < API
        assertEquals("cmduser", c.getParameter("username", ""));
        assertEquals("333", c.getParameter("callto", ""));
        // The dial field shows the winning value, not the ini one.
        assertEquals("333", phone.GetFieldCallto());
    }

    @Test
    public void savedSettingReadByTheNextStart() throws Exception {
        File home = Files.createTempDirectory("qvhome").toFile();
        QuariVia first = startWith(home, "\r\nloglevel=5\r\n", null, null);
        // A saved setting is written under home and read by the next start.
        first.common.saveSetting("username", "saveduser");
        QuariVia second = startWith(home, "\r\nloglevel=5\r\n", null, null);
        assertEquals("saveduser", second.common.getParameter("username", ""));
        // the command line still wins over a stored value
        QuariVia third = startWith(home, "\r\nusername=cmd\r\n", null, null);
        assertEquals("cmd", third.common.getParameter("username", ""));
    }

    // Cleared credentials leave the next REGISTER none (field, stored setting and the parameter
    // the engine falls back to); the host's are compared with the stored ones; the config hash
    // follows the stored settings.
    @Test
    public void credentialsClearedAndComparedWithTheStoredOnes() throws Exception {
        QuariVia phone = startWith(Files.createTempDirectory("qvhome").toFile(), "\r\nusername=cmduser\r\npassword=secret\r\n", null, null);
        // The settings are saved first, so the comparisons below run against a stored cmduser.
        phone.SaveSettings();
        // The arguments match the stored credentials only while cmduser is stored. After clearing,
        // the same arguments count as changed.
        assertFalse(phone.API_CredentialsChanged("", "cmduser"));
        assertTrue(phone.API_CredentialsChanged("other", "cmduser"));
        String hash = phone.API_GetConfigHash();
        assertTrue(phone.API_ClearCredentials());
        assertFalse(hash.equals(phone.API_GetConfigHash()));
        // The three must concatenate to "". A missing password parameter would give the default
        // "x", so the parameter must exist with an empty value.
        assertEquals("", phone.common.getSipUser() + phone.common.getParameter("password", "x") + phone.common.getSetting("password"));
        assertFalse(phone.API_NumExists());
        assertTrue(phone.API_CredentialsChanged("", "cmduser"));
    }
}
