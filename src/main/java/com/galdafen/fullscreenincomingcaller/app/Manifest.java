/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galdafen.fullscreenincomingcaller.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galdafen.fullscreenincomingcaller.app.permission.C2D_MESSAGE";
    }
}
