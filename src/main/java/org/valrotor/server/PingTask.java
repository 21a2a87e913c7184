/*
 * Timer task that, on each run, makes the shared VersionCheck instance contact the update server.
 */
package org.valrotor.server;

import java.util.TimerTask;

class PingTask extends TimerTask {
    final VersionCheck versionCheck;

    PingTask(VersionCheck versionCheck) {
        super();
        this.versionCheck = versionCheck;
    }

    public void run() {
        VersionCheck.getInstance().ping();
    }
}
