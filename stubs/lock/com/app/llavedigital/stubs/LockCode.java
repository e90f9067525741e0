/*
 * Part of the stand-ins for the Llave Digital server and the lock: the code that the server hands
 * out for a lock's code and an option, and that the lock checks. A plain short hash, shared by both.
 */
package com.app.llavedigital.stubs;

public final class LockCode {
    private LockCode() {}

    /** Six digits derived from the lock's code and the option. */
    public static String derive(String lockCode, int option) {
        return String.valueOf(100000 + Math.floorMod((lockCode + ":" + option).hashCode(), 900000));
    }
}
