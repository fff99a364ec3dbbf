/*
 * Stand-in for the watchdog that reports a main thread standing still (obfuscated com.b.a.b_2,
 * not served): plain, it takes its listener and watches nothing, so no report is ever made.
 */
package com.b.a;

public class b_2 {

    /** Hears of each report. */
    public interface a_2 {
        void a(com.b.a.a_2 report);
    }

    /** This watchdog, for chained setup. */
    public b_2 a() {
        return this;
    }

    public b_2 a(a_2 listener) {
        return this;
    }

    public void start() {
    }
}
