package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TimerTickListener implements ActionListener {
    QuariVia phone;

    TimerTickListener(QuariVia phone) {
        this.phone = phone;
    }

    public void actionPerformed(ActionEvent e) {
        phone.timerTick();
    }
}
