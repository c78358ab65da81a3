package quarivia;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The log window. PhoneInitializer creates it hidden (title, size, place) when the log level and
 * canOpenLogView allow; Common's logger hands it each line while it is visible.
 */
public class LogFrame extends JFrame {
    // Trimmed to this many characters, so a long run at a high log level doesn't grow the window's
    // document without bound.
    static final int MAXCHARS = 200000;

    JTextArea textArea = new JTextArea();

    public LogFrame() {
        textArea.setEditable(false);
        textArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        getContentPane().add(new JScrollPane(textArea));
        // Closing only hides, so the window keeps its text and can be shown again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * Appends one log line. The logger calls this from any thread, so the text area is changed on
     * the Swing event thread only.
     */
    public void addLine(final String line) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textArea.append(line + "\n");
                int len = textArea.getDocument().getLength();
                if (len > MAXCHARS) {
                    // Cuts back to half the limit, e.g. 200050 characters lose the first 100050,
                    // so trimming runs rarely rather than on every line.
                    textArea.replaceRange("", 0, len - MAXCHARS / 2);
                }
                // Moving the caret to the end keeps the scroll pane on the newest line.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        });
    }
}
