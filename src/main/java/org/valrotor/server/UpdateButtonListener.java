/*
 * Forwards update button clicks to Server.processUpdate, which ignores clicks while an update
 * runs.
 */
package org.valrotor.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
        Server.processUpdate();
    }
}
