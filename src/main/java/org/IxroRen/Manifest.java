/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.IxroRen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.IxroRen.permission.C2D_MESSAGE";
    }
}
