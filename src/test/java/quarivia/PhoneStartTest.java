package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import javax.swing.JFrame;
import org.junit.Test;

/** The phone window starts as a user starts it, configured from its command line. */
public class PhoneStartTest {

    /**
     * Starts the real window through main, so a display is required.
     */
    @Test
    public void startFillsFieldsFromCommandLine() throws Exception {
        // No API ports: the test must not collide with a phone that already runs here.
        QuariVia.main(new String[] {"serveraddress=127.0.0.1", "username=1001", "callto=1002", "register=false",
                "wpapilistenport=0", "wpapiudplistenport=0"});
        // Picks the visible JFrame titled "QuariVia". If several match, the last one found wins.
        JFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame && "QuariVia".equals(f.getTitle()) && f.isVisible()) {
                frame = (JFrame) f;
            }
        }
        assertNotNull("the phone window is shown", frame);
        // The phone panel is the content pane's first component.
        QuariVia phone = (QuariVia) frame.getContentPane().getComponent(0);
        try {
            assertEquals("127.0.0.1", phone.field_server.getText());
            assertEquals("1001", phone.field_username.getText());
            assertEquals("1002", phone.field_callto.getText());
            // jButton3 is the dial pad's "3" key.
            assertEquals("3", phone.jButton3.getText());
            assertTrue("the dial pad is laid out", phone.jButton3.isShowing());
        } finally {
            // This runs in finally, so a failed assert still stops the phone and closes its window
            // before the next test.
            phone.destroy();
            frame.dispose();
        }
    }
}
