package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The phone's 100 ms tick (PhoneInitializer starts the Swing timer): hands each tick to the phone,
 * which runs its timed work there.
 */
class TimerTickListener implements ActionListener {
    QuariVia phone;

    TimerTickListener(QuariVia phone) {
        this.phone = phone;
    }

    public void actionPerformed(ActionEvent e) {
        // Runs on the Swing event thread, so a slow timerTick holds up the user interface.
        phone.timerTick();
    }
}
