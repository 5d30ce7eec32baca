/*
 * Plain mutable holder with public fields and no equals override, so Size objects compare by
 * identity.
 */
package com.zaltefen.usb;

/**
 * A frame size the camera offers: its frame type and its width and height in pixels.
 */
public class Size {
    public int frame_type;
    public int width;
    public int height;

    public Size(int frame_type, int width, int height) {
        this.frame_type = frame_type;
        this.width = width;
        this.height = height;
    }
}
