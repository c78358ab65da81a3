package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Contacts and the blacklist through the API, kept with the settings across restarts. */
public class ContactsTest {

    /**
     * Contacts are kept as tab-separated lines in the "contacts" setting; a later start from the
     * same home reads them back.
     */
    @Test
    public void contactsSurviveARestartAsPhoneEntryLines() throws Exception {
        File home = Files.createTempDirectory("qvhome").toFile();
        // startWith points user.home at this folder, so every start in this test shares one
        // settings store.
        QuariVia first = ParameterTest.startWith(home, "", null, null);
        // the second line has no number field, so it is left out
        assertTrue(first.API_SetContacts("Ann\t7\t555\t\t\t\t\t\t\t\t\t\t\t0\t\nNo number\t\n"));
        // The SIP address is the contact's fourth tab field, as the stored line below shows.
        assertTrue(first.API_SetContactSIP("555", "sip:ann@127.0.0.1"));
        // a missing contact is made, with the key as its number
        assertTrue(first.API_SetContactName("1002", "Bob"));
        String[] stored = first.common.getSetting("contacts").split("\n");
        // Two lines: Ann and the Bob made by API_SetContactName. The line without a number field
        // was not stored.
        assertEquals(2, stored.length);
        // The same 14 fields as given, with the empty fourth field now holding the SIP address,
        // and the closing tab kept.
        assertEquals("Ann\t7\t555\tsip:ann@127.0.0.1\t\t\t\t\t\t\t\t\t\t0\t", stored[0]);

        QuariVia second = ParameterTest.startWith(home, "", null, null);
        assertEquals("Ann", second.API_GetContactName("sip:ann@127.0.0.1"));
        assertEquals("7", second.API_GetContactSpeedDial("Ann"));
        assertEquals("Bob", second.API_GetContactName("1002"));
        // an empty name matches none of the contacts' empty fields
        assertFalse(second.API_DelContact(""));
        // An empty key finds no contact for a write either.
        assertFalse(second.API_SetContactSIP("", "sip:x@127.0.0.1"));
        assertEquals("", second.API_GetContactName(""));
        // the API trims a line's closing tab: its last field is still read
        assertTrue(second.API_AddContact("Carol\t\t777\tsip:carol@127.0.0.1"));
        assertEquals("sip:carol@127.0.0.1", second.API_GetContactSIP("777"));
        assertTrue(second.API_DelContact("Ann"));
        // A third start sees the deletion, and an unknown number reads as "".
        assertEquals("", ParameterTest.startWith(home, "", null, null).API_GetContact("555"));
    }

    // The incoming call path of the engine asks Common.isBlacklisted for the caller.
    @Test
    public void blacklistedCallerByUserPart() throws Exception {
        File home = Files.createTempDirectory("qvhome").toFile();
        QuariVia first = ParameterTest.startWith(home, "", null, null);
        // Entries are separated by "; ".
        assertTrue(first.API_SetBlacklist("111; 222"));
        assertTrue(first.API_AddToBlacklist("sip:333@127.0.0.1"));
        Common c = ParameterTest.startWith(home, "", null, null).common;
        // Only the user part of the caller is compared. The display name, URI parameters and tag
        // around it do not matter.
        assertTrue(c.isBlacklisted("\"Spam\" <sip:333@127.0.0.1;transport=udp>;tag=x"));
        // The host is ignored: 222 matches on another domain.
        assertTrue(c.isBlacklisted("sip:222@other.example"));
        // The whole user part must match: 2222 does not match the entry 222.
        assertFalse(c.isBlacklisted("sip:2222@127.0.0.1"));
        assertFalse(c.isBlacklisted("sip:1001@127.0.0.1"));
    }
}
