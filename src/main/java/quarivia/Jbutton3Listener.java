/*
 * Passes each action event to jButton3_actionPerformed of the QuariVia instance given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Jbutton3Listener implements ActionListener {
    private QuariVia phone;
    
    Jbutton3Listener(QuariVia phone) {
	this.phone = phone;
    }
    
    public void actionPerformed(ActionEvent e) {
	phone.jButton3_actionPerformed(e);
    }
}
