package com.obralix.callrecorder.utils;

import a.a.a_2;

/**
 * Thin facade over a_2: d maps to a, e to d, i to b, and w to c. Keep this mapping when adding
 * overloads.
 */
public class AppLogger {
    /**
     * Does nothing; there is no setup to run.
     */
    public static void init() {
    }

    public static void d(String message, Object... args) {
        a_2.a(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        a_2.a(t, message, args);
    }

    public static void e(String message, Object... args) {
        a_2.d(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        a_2.d(t, message, args);
    }

    public static void i(String message, Object... args) {
        a_2.b(message, args);
    }

    public static void i(Throwable t, String message, Object... args) {
        a_2.b(t, message, args);
    }

    public static void w(String message, Object... args) {
        a_2.c(message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        a_2.c(t, message, args);
    }
}
