/*
 * Holds string constants naming two custom permissions scoped under the app's package prefix.
 */
package com.norrino.StarWalk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrino.StarWalk.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.norrino.StarWalk.permission.RECEIVE_ADM_MESSAGE";
    }
}
