/*
 * Holds the C2D_MESSAGE permission name as a string constant under a nested permission class.
 */
package com.obdanex.mp3cutter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obdanex.mp3cutter.permission.C2D_MESSAGE";
    }
}
