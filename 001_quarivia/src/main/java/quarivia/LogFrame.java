package quarivia;

import javax.swing.JFrame;

public class LogFrame extends JFrame {

}
