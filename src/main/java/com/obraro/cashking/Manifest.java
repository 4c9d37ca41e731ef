/*
 * Holds the app's own permission name as a constant for code.
 */
package com.obraro.cashking;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.obraro.cashking.permission.C2D_MESSAGE";
    }

}
