/*
 * Handles the tray menu's quit item by passing the shared frame to Server.exit, which asks for
 * confirmation first.
 */
package org.valrotor.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuitMenuListener implements ActionListener {
    final FrameCloseListener frameCloseListener;

    QuitMenuListener(FrameCloseListener frameCloseListener) {
        this.frameCloseListener = frameCloseListener;
    }

    public void actionPerformed(ActionEvent e) {
        Server.exit(frameCloseListener.frame);
    }
}
