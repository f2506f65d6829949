/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package app.daltavo.okplayer.free;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "app.daltavo.okplayer.free.permission.C2D_MESSAGE";
    }
}
