/*
 * Holds the app's C2D_MESSAGE permission name as a shared constant.
 */
package com.zalvivik.dragonking;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalvivik.dragonking.permission.C2D_MESSAGE";
    }
}
