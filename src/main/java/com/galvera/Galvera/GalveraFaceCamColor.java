/*
 * Mutable RGBA border color with one float per channel; the example and tests use values from 0 to
 * 1.
 */
package com.galvera.Galvera;

public final class GalveraFaceCamColor {
    public float r;
    public float g;
    public float b;
    public float a;

    public GalveraFaceCamColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
