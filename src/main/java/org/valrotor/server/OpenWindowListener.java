/*
 * Handles the tray menu's open item: it makes the hidden frame visible, restores it from a
 * minimized state and removes the tray icon it was created with.
 */
package org.valrotor.server;

import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenWindowListener implements ActionListener {
    final SystemTray tray;
    final TrayIcon trayIcon;
    final FrameCloseListener frameCloseListener;

    OpenWindowListener(FrameCloseListener frameCloseListener, SystemTray tray, TrayIcon trayIcon) {
        this.frameCloseListener = frameCloseListener;
        this.tray = tray;
        this.trayIcon = trayIcon;
    }

    public void actionPerformed(ActionEvent e) {
        frameCloseListener.frame.setVisible(true);
        frameCloseListener.frame.setExtendedState(Frame.NORMAL);
        // FrameCloseListener adds a new icon on every close, so removing this one keeps icons from
        // piling up.
        tray.remove(trayIcon);
    }
}
