/*
 * Gives the app static logging calls. Each overload hands its format string, arguments and
 * optional Throwable unchanged to Timber, so output depends entirely on which Timber trees are
 * planted.
 */
package com.obralix.callrecorder.utils;

import timber.log.Timber;

/**
 * Thin facade over Timber: d, e, i and w hand on to the Timber methods of the same names.
 */
public class AppLogger {
    /**
     * The body is empty, so calling this neither plants a tree nor changes what gets logged.
     */
    public static void init() {
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        Timber.d(t, message, args);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }

    public static void i(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void i(Throwable t, String message, Object... args) {
        Timber.i(t, message, args);
    }

    public static void w(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        Timber.w(t, message, args);
    }
}
