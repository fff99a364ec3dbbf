/*
 * Stand-in for the watchdog's report (obfuscated com.b.a.a_2, not served): the main thread stood
 * still; the stand-in watchdog never makes one.
 */
package com.b.a;

public class a_2 extends Error {
    private a_2() {
    }
}
