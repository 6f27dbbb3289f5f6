/*
 * Integer codes for the face-cam size modes, small 0 to large 2.
 */
package com.galvera.Galvera;

public final class FaceCamState {
    public static final int MODE_SMALL = 0;
    public static final int MODE_MEDIUM = 1;
    public static final int MODE_LARGE = 2;
}
