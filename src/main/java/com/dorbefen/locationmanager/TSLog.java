package com.dorbefen.locationmanager;

import android.util.Log;

public class TSLog {
    private static String TAG = HttpRequest$StringDecoder.decode("");

    public static String openPrefix  = HttpRequest$StringDecoder.decode("");
    public static String closePrefix = HttpRequest$StringDecoder.decode("");
    public static String startMessage = HttpRequest$StringDecoder.decode("");
    public static String debugPrefix  = HttpRequest$StringDecoder.decode("");
    public static String reservedPrefix = HttpRequest$StringDecoder.decode("");
    public static String separator    = HttpRequest$StringDecoder.decode("");
    public static String dataPrefix  = HttpRequest$StringDecoder.decode("");
    public static String valuePrefix  = HttpRequest$StringDecoder.decode("");
    public static String spacer = HttpRequest$StringDecoder.decode("");

    public static String infoPrefix = HttpRequest$StringDecoder.decode("");
    public static String warnPrefix = HttpRequest$StringDecoder.decode("");
    public static String errorPrefix = HttpRequest$StringDecoder.decode("");
    public static String debugLevelPrefix = HttpRequest$StringDecoder.decode("");

    /**
     * Logs a message between the opening and closing prefixes.
     */
    public static void logWrapped(String message) {
        Log.i(TAG, openPrefix + spacer + separator + HttpRequest$StringDecoder.decode("") + message + spacer + closePrefix);
    }

    /**
     * Log data value with its own prefix.
     */
    public static void logDataValue(String message) {
        Log.i(TAG, debugPrefix + spacer + message);
    }
    /**
     * Log value with special prefix
     */
    public static void logValue(String message) {
        Log.i(TAG, valuePrefix + message);
    }

    /**
     * Show Start message.
     */
    public static void logStart() {
        Log.i(TAG, startMessage);
    }

    /**
     * Logs data with a prefix and separators.
     */
    public static void logFormatted(String message) {
        Log.i(TAG,
                dataPrefix + spacer +
                separator + TSLog$StringCipher.decrypt("") +
                message +
                spacer + separator);
    }

    /**
     * Debug level log with special prefix
     */
    public static void logDebug(String message) {
        Log.d(TAG, debugLevelPrefix + message);
    }
    /**
     * Informational log with special prefix
     */
    public static void logInfo(String message) {
        Log.i(TAG, infoPrefix + message);
    }

    /**
     * Warning with special prefix
     */
    public static void logWarning(String message) {
        Log.w(TAG, warnPrefix + message);
    }

    /**
     * Error log with special prefix
     */
    public static void logError(String message) {
        Log.e(TAG, errorPrefix + message);
    }

    /**
     * Just log message to Logcat plainly.
     */
    public static void logRaw(String message) {
        Log.i(TAG, message);
    }

    /**
     * Log message to Logcat after a fixed prefix.
     */
    public static void logPlain(String message) {
        Log.i(TAG, TSLog$StringCipher.decrypt("") + message);
    }
}
