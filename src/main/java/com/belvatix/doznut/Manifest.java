/*
 * Holds one permission name, C2D_MESSAGE, as a string constant inside a nested class.
 */
package com.belvatix.doznut;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.imweb.appS201803295abbdb87cc3a4_5b7e432c1868d.permission.C2D_MESSAGE";
    }
}
