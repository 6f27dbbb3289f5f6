/*
 * The four screen corners where the face-cam preview can be anchored.
 */
package com.galvera.Galvera;

public enum GalveraFaceCamPreviewOrigin {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
