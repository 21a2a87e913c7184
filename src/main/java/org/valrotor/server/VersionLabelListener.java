/*
 * Updates the remote version label each time VersionCheck fires an event. An outdated version
 * shows the stable version in red; otherwise the text is cleared.
 */
package org.valrotor.server;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

class VersionLabelListener implements ActionListener {
    final JLabel remoteVersionOutput;

    public void actionPerformed(ActionEvent ae) {
        VersionCheck versionCheck = VersionCheck.getInstance();

        if (versionCheck.isOutdated()) {
            remoteVersionOutput.setText(Server.lang("update.stableversion") + ": " + versionCheck.getStableVersion());
            remoteVersionOutput.setForeground(Color.red);
        } else {
            // Clearing the text also hides an earlier red notice once the running version is
            // current.
            remoteVersionOutput.setText("");
        }
    }

    VersionLabelListener(JLabel remoteVersionOutput) {
        this.remoteVersionOutput = remoteVersionOutput;
    }
}
