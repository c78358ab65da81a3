/*
 * Passes each action event from its button on to jButton21_actionPerformed of the QuariVia
 * instance it was given.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Jbutton21Listener implements ActionListener {
    private QuariVia phone;
    
    Jbutton21Listener(QuariVia phone) {
	this.phone = phone;
    }
    
    public void actionPerformed(ActionEvent e) {
	phone.jButton21_actionPerformed(e);
    }
}
