/*
 * Turns a window close request into hiding the frame behind a system tray icon, so the process
 * keeps running. On each close it builds a tray icon with a two-item menu. The open item goes to
 * OpenWindowListener, which shows the frame again and removes the icon. The quit item goes to
 * QuitMenuListener, which calls Server.exit. Both listeners reach the frame through this
 * listener's frame field. Without tray support, or if the icon can't be added, the close goes
 * straight to Server.exit, which asks the user to confirm.
 */
package org.valrotor.server;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

class FrameCloseListener extends WindowAdapter {
    /**
     * Read by both tray menu listeners, so show and quit act on the same window this listener
     * hides.
     */
    final JFrame frame;

    public void windowClosing(WindowEvent e) {
        // add our application to tray:
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            BufferedImage iconBuffered = null;
            try (InputStream iconInput = Thread.currentThread().getContextClassLoader().getResourceAsStream("icon_1024.png")) {
                // An IOException leaves iconBuffered null and is ignored, and the tray icon is
                // still built with that image.
                iconBuffered = ImageIO.read(iconInput);
            } catch (IOException e1) {
            }

            PopupMenu menu = new PopupMenu();
            MenuItem item = new MenuItem(Server.lang("server.quit"));
            QuitMenuListener quitMenuListener = new QuitMenuListener(FrameCloseListener.this);
            item.addActionListener(quitMenuListener);

            MenuItem itemOpen = new MenuItem(Server.lang("server.open"));

            menu.add(itemOpen);
            menu.add(item);
            TrayIcon trayIcon = new TrayIcon(iconBuffered, Server.lang("app.name"), menu);
            trayIcon.setImageAutoSize(true);

            // create listener for opening window again
            OpenWindowListener openWindowListener = new OpenWindowListener(FrameCloseListener.this, tray, trayIcon);
            itemOpen.addActionListener(openWindowListener);

            try {
                tray.add(trayIcon);
                // The frame is hidden only after the icon is in the tray, so the user can always
                // get the window back.
                frame.setVisible(false);
            } catch (AWTException tryCatchException) {
                System.err.println("Couldn't add TrayIcon.");
                Server.exit(frame);
            }
        } else {
            TimedLog.println("SystemTray is not supported");
            Server.exit(frame);
        }
    }

    FrameCloseListener(JFrame frame) {
        super();
        this.frame = frame;
    }
}
