/*
 * Entry point of the local server. main reads the port (6767 unless the first argument gives one)
 * and loads the SSL contexts, then binds three Netty listeners on port, port + 1 and port + 2. It
 * can then build a small Swing status window and starts hourly version checks. Static fields hold
 * state shared with the other classes: the per-OS data directory, the update flags, the SSL
 * contexts and the update button kept in buttonPool. processUpdate starts UpdateTask on its own
 * thread, which downloads a new jar, checks its size and SHA-256, puts it in place of the running
 * jar and relaunches the JVM.
 */
package org.valrotor.server;

import com.apple.eawt.Application;
import com.google.common.io.BaseEncoding;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Starts the local server on a plain port and two SSL ports (port + 1 and port + 2)
 */
public class Server {

    /**
     * Stays null until detectFilePath runs. That method sets it to a directory path ending in "/",
     * or to an empty string when the OS isn't recognised or the directory can't be created.
     */
    public static String filePath = null;
    /**
     * Set by processUpdate and cleared by UpdateTask when an update fails; while true, further
     * update requests are ignored.
     */
    public static Boolean updating = false;
    /**
     * Raised by UpdateTask before the hash and jar downloads, and lowered once the downloaded file
     * has been checked.
     */
    public static Boolean downloading = false;
    /**
     * Checked by processUpdate and by main before it adds the update button; when true, no update
     * can start.
     */
    public static Boolean disableUpdate = false;
    /**
     * Localized failure text from the last update attempt; UpdateTask resets it to null when it
     * starts.
     */
    public static String updateError = null;
    public final static String PING_URL = "https://updates.example/server/ping?format=json";
    /**
     * UpdateTask downloads the jar from this address, and its expected hash from the same address
     * with ".sha256" appended.
     */
    public final static String DOWNLOAD_URL = "https://updates.example/gn_server.jar";
    /**
     * Filled by main from the jar manifest's implementation title and version, with built-in
     * fallbacks when the manifest lacks them.
     */
    public static String APP_NAME;
    public static String APP_VERSION;
    public static boolean IS_CORDOVA = false;
    /**
     * Filled by setContexts, one context for each SSL listener host name.
     */
    public static SSLContext sslContextGnSelf = null;
    public static SSLContext sslContextGnLocal = null;

    /**
     * main calls this before run binds the SSL ports; the keys match the hostname values run gives
     * the two SSL pipeline factories.
     */
    public static void setContexts() {
        Server.sslContextGnSelf = Server.getSSLContext("GnSelf");
        Server.sslContextGnLocal = Server.getSSLContext("GnLocal");
    }

    public static SSLContext getSSLContext(String hostName) {
        return PipelineContext.getSSLContext(hostName);
    }

    /**
     * Base port; the SSL listeners use port + 1 and port + 2, so all three ports must be free.
     */
    public final int port;

    /**
     * Creates an instance for the given port
     */
    public Server(int port){
        this.port = port;
    }

    /**
     * Picks a per-user application directory and creates it if missing. It matches the lowercased
     * os.name against "mac", "win" and "linux" in that order, and the first match wins. Example:
     * on Linux with no manifest title, the path is the home directory, then "/.", then the
     * fallback name, then "/". The name part is the manifest's implementation title when present.
     */
    public static void detectFilePath () {
        TimedLog.println("OS: " + System.getProperty("os.name"));

        if (System.getProperties().get("os.name") != null && (
            System.getProperties().get("os.name").toString().toLowerCase().contains("mac")
            || System.getProperties().get("os.name").toString().toLowerCase().contains("win")
            || System.getProperties().get("os.name").toString().toLowerCase().contains("linux")
        )) {
            if (System.getProperties().get("os.name").toString().toLowerCase().contains("mac")) {
                filePath = System.getProperty("user.home") + "/Library/Application Support/" + (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "Acme Server") + "/";
            } else if (System.getProperties().get("os.name").toString().toLowerCase().contains("win")) {
                filePath = System.getenv("AppData") + "/" + (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "Acme Server") + "/";
            } else if (System.getProperties().get("os.name").toString().toLowerCase().contains("linux")) {
                filePath = System.getProperty("user.home") + "/." + (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "Acme Server") + "/";
            }

            // mkdirs also creates missing parent directories; if it fails, filePath becomes an
            // empty string rather than pointing at a directory that doesn't exist.
            if (!Files.exists(Paths.get(filePath)) && !new File(filePath).mkdirs()) {
                TimedLog.println("Failed to create directory: " + filePath);
                filePath = "";
            }
        } else {
            // On unrecognised systems a value already set is kept, so filePath can be preset
            // before run calls this method.
            if (filePath == null) {
                filePath = "";
            }
        }
        TimedLog.println("File path: " + filePath);
    }

    /**
     * Kept static so UpdateTask can shut down all three listeners before it relaunches.
     */
    private static ServerBootstrap bootstrap;
    private static ServerBootstrap bootstrapSSLGnSelf;
    private static ServerBootstrap bootstrapSSLGnLocal;

    public static String encodeBase64ToString(byte[] bytes) {
        // Guava's standard Base64 alphabet with "=" padding.
        return BaseEncoding.base64().encode(bytes);
    }

    public static byte[] decodeBase64(String input) {
        // Guava throws IllegalArgumentException for input that isn't valid Base64 in the standard
        // alphabet.
        return BaseEncoding.base64().decode(input);
    }

    public static byte[] decodeBase64(byte[] input) {
        // ISO-8859-1 maps each byte to exactly one character, so ASCII Base64 bytes become the
        // same text before decoding.
        return BaseEncoding.base64().decode(new String(input, StandardCharsets.ISO_8859_1));
    }


    /**
     * Set on the first lang call and cached from then on; a value set earlier is used as is.
     */
    public static String locale = null;
    /**
     * Only the locale "de" selects German; every other language gets the English text.
     */
    public static String lang(String key) {

        if (Server.locale == null) {
            Server.locale = "en";

            try {
                // Locale.toString gives e.g. "de_DE", so the part before the first underscore is
                // the language code. An empty default locale yields "" and therefore English.
                String[] locales = Locale.getDefault().toString().split("_");
                if (locales[0] != null) {
                    Server.locale = locales[0];
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // Unknown keys fall through every branch and come back unchanged, e.g. lang("x.y") returns
        // "x.y".
        String translation  = key;

        if (key.equals("app.name")) {
            if (Server.locale.equals("de")) {
                translation = "Acme Lokaler Server";
            } else {
                translation = "Acme Local Server";
            }
        } else if (key.equals("server.quit")) {
            if (Server.locale.equals("de")) {
                translation = "Server beenden";
            } else {
                translation = "Quit server";
            }
        } else if (key.equals("server.open")) {
            if (Server.locale.equals("de")) {
                translation = "Öffnen";
            } else {
                translation = "Open";
            }
        } else if (key.equals("server.version")) {
            if (Server.locale.equals("de")) {
                translation = "Version";
            } else {
                translation = "Version";
            }
        } else if (key.equals("server.connections")) {
            if (Server.locale.equals("de")) {
                translation = "Aktive Verbindungen";
            } else {
                translation = "Active connections";
            }
        } else if (key.equals("server.system")) {
            if (Server.locale.equals("de")) {
                translation = "Systeminformationen";
            } else {
                translation = "System information";
            }
        } else if (key.equals("server.noconnections")) {
            if (Server.locale.equals("de")) {
                translation = "Keine aktiven Verbindungen";
            } else {
                translation = "No active connections";
            }
        } else if (key.equals("server.confirmquit.question")) {
            if (Server.locale.equals("de")) {
                // The \n breaks are kept because JOptionPane shows a message string with newlines
                // as separate lines.
                translation = "Soll der lokale Server wirklich geschlossen werden?\n\nOhne diesen lokalen Server kann die Ansteuerung\nder Drucker durch das Kassensystem nicht mehr funktionieren.\n\nWenn Sie sich unsicher sind, wählen Sie bitte \"Nein\".";
            } else {
                translation = "Do you really want to close the local server?\n\nWithout this local server the printers can't be connected by the POS.\n\nIf you are unsure, please click \"No\".";
            }
        } else if (key.equals("server.confirmquit.title")) {
            if (Server.locale.equals("de")) {
                translation = "Wirklich schließen?";
            } else {
                translation = "Really close?";
            }
        } else if (key.equals("update.search")) {
            if (Server.locale.equals("de")) {
                translation = "Update suchen";
            } else {
                translation = "Search update";
            }
        } else if (key.equals("update.stableversion")) {
            if (Server.locale.equals("de")) {
                translation = "Verfügbare Version";
            } else {
                translation = "Available version";
            }
        } else if (key.equals("update.pleasewait")) {
            if (Server.locale.equals("de")) {
                translation = "Bitte warten...";
            } else {
                translation = "Please wait...";
            }
        } else if (key.equals("update.downloading")) {
            if (Server.locale.equals("de")) {
                translation = "Update wird heruntergeladen...";
            } else {
                translation = "Update downloading...";
            }
        } else if (key.equals("update.searching")) {
            if (Server.locale.equals("de")) {
                translation = "Update wird gesucht...";
            } else {
                translation = "Update searching...";
            }
        } else if (key.equals("update.failed.title")) {
            if (Server.locale.equals("de")) {
                translation = "Update fehlgeschlagen";
            } else {
                translation = "Update failed";
            }
        } else if (key.equals("update.failed.text")) {
            if (Server.locale.equals("de")) {
                translation = "Herunterladen fehlgeschlagen. Bitte versuchen Sie es noch einmal!";
            } else {
                translation = "Update has failed. Please try again!";
            }
        } else if (key.equals("update.successed.title")) {
            if (Server.locale.equals("de")) {
                translation = "Update beenden";
            } else {
                translation = "Update finished";
            }
        } else if (key.equals("update.status.notsupported")) {
            if (Server.locale.equals("de")) {
                translation = "Status-Abruf nicht unterstützt";
            } else {
                translation = "Status query not available";
            }
        } else if (key.equals("update.restarting")) {
            if (Server.locale.equals("de")) {
                translation = "Startet neu...";
            } else {
                translation = "Restarting...";
            }
        } else if (key.equals("webview.refresh")) {
            if (Server.locale.equals("de")) {
                translation = "Ansicht aktualisieren";
            } else {
                translation = "Refresh view";
            }
        }
        return  translation;
    }

    /**
     * Raw map from action name to button. main stores only "update", and only when it builds the
     * GUI with updates enabled, so every reader has to handle a null entry.
     */
    private static HashMap buttonPool = new HashMap();

    /**
     * The updating flag lets repeated clicks start at most one UpdateTask. Only a failed task
     * clears the flag, because a successful one ends the process.
     */
    public static void processUpdate() {
        if (Server.updating || Server.disableUpdate) {
            return;
        }

        updating = true;

        // The button stays disabled while the task runs; UpdateTask enables it again and restores
        // its text on failure.
        JButton button = (JButton)buttonPool.get("update");
        if (button != null) {
            button.setEnabled(false);
            button.setText(lang("update.pleasewait"));
        }

        // Download and install the update in a background thread
        Thread updater = new Thread(new UpdateTask());
        // processUpdate is called from a button click, so running the task on a new thread keeps
        // the Swing event thread free during download and hashing.
        updater.start();
    }

    /**
     * Binds the three listeners in turn, each bootstrap with its own boss and worker thread pools.
     * Netty's bind throws a ChannelException when a port can't be bound, so a busy base port stops
     * run before the SSL listeners start.
     */
    public void run() {
        // Configure the server.
        detectFilePath();

        bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setPipelineFactory(new ServerPipelineFactory());

        // Bind and start to accept incoming connections.
        bootstrap.bind(new InetSocketAddress(port));

        // Configure the server.
        bootstrapSSLGnSelf = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrapSSLGnSelf.setOption("reuseAddress", true);
        // Each SSL listener gets its own factory because the two differ only in hostname, which
        // matches a key loaded by setContexts.
        ServerPipelineFactory serverPipelineFactory = new ServerPipelineFactory();
        serverPipelineFactory.useSSL = true;
        serverPipelineFactory.hostname = "GnSelf";

        bootstrapSSLGnSelf.setPipelineFactory(serverPipelineFactory);

        // Bind and start to accept incoming connections on port + 1
        bootstrapSSLGnSelf.bind(new InetSocketAddress(port+1));



        bootstrapSSLGnLocal = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrapSSLGnLocal.setOption("reuseAddress", true);
        ServerPipelineFactory serverPipelineFactoryGnLocal = new ServerPipelineFactory();
        serverPipelineFactoryGnLocal.useSSL = true;
        serverPipelineFactoryGnLocal.hostname = "GnLocal";

        bootstrapSSLGnLocal.setPipelineFactory(serverPipelineFactoryGnLocal);

        // Bind and start to accept incoming connections on port + 2
        bootstrapSSLGnLocal.bind(new InetSocketAddress(port+2));



        TimedLog.println(Server.APP_NAME + " " + Server.APP_VERSION + " started.");
    }

    /**
     * Shows the frame first so the confirm dialog has a visible parent, even when the window was
     * hidden to the tray. Choosing No, or closing the dialog, hides the frame again and the server
     * keeps running.
     */
    public static void exit(JFrame frame) {
        frame.setVisible(true);

        int confirmQuit = JOptionPane.showConfirmDialog(frame,
                lang("server.confirmquit.question"), lang("server.confirmquit.title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if(confirmQuit == JOptionPane.YES_OPTION) {
            System.exit(0);
        } else {
            frame.setVisible(false);
        }
    }

    /**
     * Initialize network socket handling on startup
     */
    public static void main(String[] args) {
        // Example: a first argument of "7000" binds 7000, 7001 and 7002. A non-numeric argument
        // throws NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6767;

        // getImplementationVersion and getImplementationTitle are null when the manifest has no
        // such entries, e.g. when running from unpacked classes.
        APP_VERSION = (Server.class.getPackage().getImplementationVersion() != null ? Server.class.getPackage().getImplementationVersion() : "3.2.2");
        APP_NAME = (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "Acme Server");

        // Contexts are loaded before run binds the SSL listeners.
        setContexts();
        new Server(port).run();

        // These properties, including the macOS menu bar and application name settings, are set
        // before the first Swing frame below is created.
        System.setProperty("program.name", Server.APP_NAME);
        System.setProperty("program.version", Server.APP_VERSION);
        // for osx - screen menu bar and application name
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", lang("app.name"));
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", lang("app.name"));


        // -DremoteImageProcessing or -DlocalImageProcessing chooses the mode, and remote wins if
        // both are given. With neither, only the GUI branch below sets it, to local.
        Boolean imageProcessingSet = false;
        if (System.getProperty("remoteImageProcessing") != null) {
            imageProcessingSet = true;
            PrinterController.remoteImageProccessing = true;
        } else if (System.getProperty("localImageProcessing") != null) {
            imageProcessingSet = true;
            PrinterController.remoteImageProccessing = false;
        }


        // Obtained before the GUI so the label listener is registered before the first ping below.
        VersionCheck versionCheck = VersionCheck.getInstance();

        // -DdisableGui skips the whole window; the listeners already run and version checks still
        // start.
        if (System.getProperty("disableGui") == null) {
            try {
                JFrame frame = new JFrame(lang("app.name"));
                // Closing is left to FrameCloseListener, which hides the window to the tray
                // instead of exiting.
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.setSize(400, 400);
                frame.setLocation(50, 50);

                // set contentPane background color
                Container pane = frame.getContentPane();
                pane.setBackground(new Color(243, 239, 235));

                // set the Layout of pane
                pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

                // Created outside the inner try so it can still be handed to VersionLabelListener
                // when the icon block fails.
                final JLabel remoteVersionOutput = new JLabel("", JLabel.LEADING);

                if (!imageProcessingSet) {
                    PrinterController.remoteImageProccessing = false;
                }
                try {
                    // An IOException here skips all the window content below, leaving a frame with
                    // only the empty version label.
                    BufferedImage img = ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("icon_144.png"));

                    try {
                        // Class.forName probes for the macOS-only Application class; elsewhere it
                        // throws and the dock icon step is skipped.
                        Class.forName("com.apple.eawt.Application");
                        Application.getApplication().setDockIconImage(img);
                    } catch (Exception e) {
                        // Ignore
                    }

                    try {

                        frame.setIconImage(img);
                    } catch (Exception e) {
                        // Ignore
                    }

                    ImageIcon imageIcon = new ImageIcon(img);
                    JLabel imageLabel = new JLabel(imageIcon);
                    imageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                    pane.add(imageLabel);


                    JLabel localVersion = new JLabel(lang("server.version") + ": " + APP_VERSION, JLabel.LEADING);
                    localVersion.setAlignmentX(Component.CENTER_ALIGNMENT);
                    pane.add(localVersion);


                    //remote version output (starts empty)
                    remoteVersionOutput.setAlignmentX(Component.CENTER_ALIGNMENT);
                    pane.add(remoteVersionOutput);

                    // The button is stored under "update" so processUpdate and UpdateTask can find
                    // it again.
                    if (!Server.disableUpdate) {
                        //update Button
                        JButton updateButton = new JButton(lang("update.search"));
                        updateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                        updateButton.setSize(10, 20);

                        updateButton.addActionListener(new UpdateButtonListener());

                        updateButton.setActionCommand("update");
                        buttonPool.put("update", updateButton);
                        pane.add(updateButton);
                    }

                    try {
                        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                            for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                                if (!ia.toString().contains(".") || ia.toString().contains("127.0.0.1")) {
                                    continue;
                                }
                                JLabel spaceLabel = new JLabel(" ", JLabel.LEADING);
                                spaceLabel.setFont(spaceLabel.getFont().deriveFont(4.0f));
                                spaceLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                                pane.add(spaceLabel);

                                JLabel serverAdress = new JLabel(ia.toString().replace("/", "") + ":" + port, JLabel.LEADING);
                                serverAdress.setAlignmentX(Component.CENTER_ALIGNMENT);
                                pane.add(serverAdress);

                                JLabel additionalServerAdressGnSelf = new JLabel(ia.toString().replace("/", "") + ":" + (port + 1) + " (SSL)", JLabel.LEADING);
                                additionalServerAdressGnSelf.setAlignmentX(Component.CENTER_ALIGNMENT);
                                pane.add(additionalServerAdressGnSelf);

                                JLabel additionalServerAdressGnLocal = new JLabel(ia.toString().replace("/", "") + ":" + (port + 2) + " (SSL)", JLabel.LEADING);
                                additionalServerAdressGnLocal.setAlignmentX(Component.CENTER_ALIGNMENT);
                                pane.add(additionalServerAdressGnLocal);
                            }
                        }

                        // One closing spacer before the image-processing line, added even when no
                        // address was listed.
                        JLabel spaceLabel = new JLabel(" ", JLabel.LEADING);
                        spaceLabel.setFont(spaceLabel.getFont().deriveFont(4.0f));
                        spaceLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                        pane.add(spaceLabel);

                        // Shows the negation of the flag, so remote processing set to true reads
                        // "Local Image Processing: false".
                        JLabel imageProcessingMethod = new JLabel("Local Image Processing: " + !PrinterController.remoteImageProccessing, JLabel.LEADING);
                        imageProcessingMethod.setAlignmentX(Component.CENTER_ALIGNMENT);
                        pane.add(imageProcessingMethod);
                    } catch (Exception e) {
                        // Ignore
                    }
                } catch (IOException e) {
                    // Ignore
                }

                //remote version output
                versionCheck.addEventListener(new VersionLabelListener(remoteVersionOutput));


                // finally make the frame visible:
                frame.setVisible(true);

                // add a listener to the frame, so it can be properly closed:
                frame.addWindowListener(new FrameCloseListener(frame));

            } catch (Exception e) {
                // Ignore
            }
        }

        // The first check runs right away instead of waiting for the first interval.
        versionCheck.ping();
        // one hour
        versionCheck.startInterval(3600000L);


        // Same address filter as the window, written to the log so runs without a GUI also show
        // the reachable endpoints.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    if (!ia.toString().contains(".") || ia.toString().contains("127.0.0.1")) {
                        continue;
                    }

                    TimedLog.println(ia.toString().replace("/", "") + ":" + port);
                    TimedLog.println(ia.toString().replace("/", "") + ":" + (port + 1) + " (SSL)");
                    TimedLog.println(ia.toString().replace("/", "") + ":" + (port + 2) + " (SSL)");
                }
            }

            // Logs the flag itself, unlike the window label, which shows its negation.
            TimedLog.println("Remote Image Processing: " + PrinterController.remoteImageProccessing);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Runs on its own thread, started by processUpdate. On success it never returns: it starts the
     * new jar and exits this JVM. On a failure it clears updating, shows an error dialog and
     * enables the update button again when one exists.
     */
    private static class UpdateTask implements Runnable {
        /**
         * A HEAD request reads Content-Length, which is -1 when the header is missing or the
         * request fails. setFollowRedirects is a static, JVM-wide HttpURLConnection setting, so it
         * also applies to connections opened later.
         */
        private int contentLength(URL url) {
            HttpURLConnection con = null;
            int length = -1;
            try {
                HttpURLConnection.setFollowRedirects(false);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("HEAD");
                length = con.getContentLength();
            } catch (Exception e) {
                System.err.println("Error determining file size!");
            }
            return length;
        }

        /**
         * Streams the file through SHA-256 in 8192-byte chunks and returns the digest as lowercase
         * hex.
         */
        private String sha256File(String target) throws Exception {
            int bufferSize = 8192;
            byte[] buff = new byte[bufferSize];
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(target))) {
                int nbread;
                while ((nbread = bufferedInputStream.read(buff)) > 0) {
                    sha256.update(buff, 0, nbread);
                }
            }
            return toHex(sha256.digest());
        }

        public String toHex(byte[] bytes) {
            BigInteger bi = new BigInteger(1, bytes);
            // BigInteger drops leading zero bytes, so the width puts back two hex digits per byte.
            // 32 bytes give "%064x", so a digest starting 0x00 0x1f still prints as "001f...".
            return String.format("%0" + (bytes.length << 1) + "x", bi);
        }

        public void run() {
            TimedLog.println("STARTING UPDATE");

            try {
                Server.updateError = null;

                // The relaunch uses the same Java installation that runs this process.
                String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                // The code source location is the jar when running from one; otherwise it is a
                // directory, which the .jar check below turns away.
                File currentJar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());

                TimedLog.println("current jar hash " + sha256File(currentJar.getAbsolutePath()));

                /* is it a jar file? */
                if (!currentJar.getName().endsWith(".jar")) {
                    throw new Exception("Current file is not a .jar-file");
                }

                Server.downloading = true;
                // ++++++Download and save the new executable
                // ++++++ get hash of the remote file
                URL remoteHashFileUrl = new URL(Server.DOWNLOAD_URL + ".sha256");
                String remoteFileHash;
                // Only the first line of the .sha256 file is read. It must equal sha256File's
                // lowercase hex exactly, with no file name or extra spaces.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(remoteHashFileUrl.openStream(), "UTF-8"))) {
                    remoteFileHash = in.readLine();
                }
                TimedLog.println(remoteHashFileUrl.toString() + " returns hash " + remoteFileHash);

                URL remoteFileUrl = new URL(Server.DOWNLOAD_URL);
                // The expected size comes from a separate HEAD request made before the download.
                int remoteFileSize = contentLength(remoteFileUrl);

                ReadableByteChannel remoteByteChannel = Channels.newChannel(remoteFileUrl.openStream());
                // The download goes to a sibling file ending in "_update", so the running jar
                // stays untouched until both checks pass.
                String downloadTarget = currentJar.getAbsolutePath() + "_update";
                String downloadTargetFinal = currentJar.getAbsolutePath();

                FileOutputStream downloadFile = new FileOutputStream(downloadTarget);
                FileChannel fileChannelDownload = downloadFile.getChannel();
                long downloadedFileSize;
                try {
                    // transferFrom with Long.MAX_VALUE copies until the remote stream ends, and
                    // the returned count is the downloaded size.
                    downloadedFileSize = fileChannelDownload.transferFrom(remoteByteChannel, 0, Long.MAX_VALUE);
                } finally {
                    downloadFile.close();
                    remoteByteChannel.close();
                }
                System.gc();

                TimedLog.println(remoteFileUrl.toString() + " has filesize " + downloadedFileSize);

                String downloadedFileHash = sha256File(downloadTarget);

                TimedLog.println(remoteFileUrl.toString() + " has hash " + sha256File(downloadTarget));
                // Both checks must pass. E.g. a missing Content-Length makes remoteFileSize -1,
                // which never equals a real size, so the update is turned down.
                if (remoteFileSize != downloadedFileSize || !remoteFileHash.equals(downloadedFileHash)) {
                    Server.updateError = Server.lang("update.failed.text");
                    Server.updating = false;
                    Server.downloading = false;

                    JOptionPane.showMessageDialog(null, Server.updateError, Server.lang("update.failed.title"), JOptionPane.ERROR_MESSAGE);
                    // There is no button when the GUI is disabled.
                    if (Server.buttonPool.get("update") != null) {
                        ((JButton) Server.buttonPool.get("update")).setEnabled(true);
                        ((JButton) Server.buttonPool.get("update")).setText(Server.lang("update.search"));
                    }
                    return;
                }

                Server.downloading = false;

                File fileUpdate = new File(downloadTarget);
                File fileActual = new File(downloadTargetFinal);
                // If the running jar can't be deleted, or the update file can't be renamed in its
                // place, the jar is written in place from the update file instead.
                if (!fileActual.delete() || !fileUpdate.renameTo(new File(currentJar.getAbsolutePath()))) {
                    TimedLog.println("DELETE OR RENAME FAILED, TRYING DIRECT COPY");

                    // The fallback rewrites the jar path from the start with the update file's
                    // bytes, then deletes the "_update" file.
                    downloadFile = new FileOutputStream(downloadTargetFinal);
                    try (FileInputStream updateInput = new FileInputStream(fileUpdate)) {
                        downloadFile.getChannel().transferFrom(updateInput.getChannel(), 0, Long.MAX_VALUE);
                    } finally {
                        downloadFile.close();
                    }
                    fileUpdate.delete();
                    System.gc();
                }

                // +++BUILD ARGUMENTS+++
                ArrayList<String> arguments = new ArrayList<String>();
                // The new process runs as java -jar on the current jar path only, so the original
                // port argument and -D properties are not passed on.
                arguments.add(javaBin);
                arguments.add("-jar");
                arguments.add(currentJar.getPath());

                TimedLog.println("START SHUTDOWN");
                try {
                    // Failures here are only logged, and the restart continues.
                    Server.bootstrap.shutdown();
                    Server.bootstrapSSLGnSelf.shutdown();
                    Server.bootstrapSSLGnLocal.shutdown();
                } catch (Exception e) {
                    TimedLog.println(e.toString());
                }
                TimedLog.println("SHUTDOWN SUCCESSFUL");
                Thread.sleep(1000);
                TimedLog.println("RESTARTING...");

                final ProcessBuilder builder = new ProcessBuilder(arguments);
                // start doesn't wait for the child process; System.exit then ends this JVM.
                builder.start();

                System.exit(0);
            } catch (Exception e) {
                TimedLog.println(e.toString());
                // Any exception lands here, from a non-jar location to a network or file error.
                // The message shown adds the exception text to the localized failure text.
                Server.updateError = Server.lang("update.failed.text") + "!\n(" + e.toString() + ")";
                Server.updating = false;

                JOptionPane.showMessageDialog(null, Server.updateError, Server.lang("update.failed.title"), JOptionPane.ERROR_MESSAGE);
                if (Server.buttonPool.get("update") != null) {
                    ((JButton)Server.buttonPool.get("update")).setEnabled(true);

                    ((JButton)Server.buttonPool.get("update")).setText(Server.lang("update.search"));
                }
            }
        }
    }
}
