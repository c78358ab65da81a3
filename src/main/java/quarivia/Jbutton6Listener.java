/*
 * Passes each action event to jButton6_actionPerformed of the QuariVia instance given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Jbutton6Listener implements ActionListener {
    private QuariVia phone;
    
    Jbutton6Listener(QuariVia phone) {
	this.phone = phone;
    }
    
    public void actionPerformed(ActionEvent e) {
	phone.jButton6_actionPerformed(e);
    }
}
