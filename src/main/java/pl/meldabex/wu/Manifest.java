/*
 * Holds one permission name as a string constant, nested under Manifest.permission.
 */
package pl.meldabex.wu;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pl.meldabex.lazarskiapp.permission.C2D_MESSAGE";
    }
}
