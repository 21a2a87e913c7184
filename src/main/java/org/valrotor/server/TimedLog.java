/*
 * Writes log lines to standard output and keeps the message of the last logged Exception or Error
 * for getLastErrorMessage.
 */
package org.valrotor.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

public class TimedLog {

    private static String lastErrorMessage;

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public static String getCurrentTimeStamp() {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date now = new Date();

        return sdfDate.format(now);
    }

    /**
     * Only this overload adds the timestamp prefix.
     */
    public static void println(String string) {
        System.out.println("[" + getCurrentTimeStamp() + "] " + string);
    }

    public static void println(JSONObject jsonObject) {
        System.out.println(jsonObject);
    }

    public static void println(byte _byte) {
        System.out.println(_byte);
    }

    public static void println(Exception exception) {
        System.out.println(exception);

        // getMessage may return null, so getLastErrorMessage can return null afterwards.
        lastErrorMessage = exception.getMessage();
    }

    public static void println(Error error) {
        System.out.println(error);

        lastErrorMessage = error.getMessage();
    }
}
