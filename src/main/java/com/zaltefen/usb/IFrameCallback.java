/*
 * Installed with UVCCamera.setFrameCallback; onFrame receives one buffer per frame.
 */
package com.zaltefen.usb;

import java.nio.ByteBuffer;

/**
 * Receives each preview frame from the camera's own thread.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
