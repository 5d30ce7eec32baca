/*
 * Fields are volatile so that other threads can start, stop and configure preview while the frame
 * thread reads them; the frame thread takes the preview size once per start.
 */
package com.zaltefen.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the USB (UVC) camera device and its native driver, which are not rebuilt here.
 * It offers a few sizes and, between startPreview and stopPreview, makes NV21 frames of the
 * current preview size (a plain gradient) and hands them to the frame callback from a thread of
 * its own. What the device would do with surfaces, focus and orientation is not modelled.
 */
public class UVCCamera {
    private static final int FRAME_INTERVAL_MS = 33;

    private final List<Size> mSupportedSizes = Arrays.asList(
            new Size(1, 640, 480), new Size(1, 1280, 720), new Size(1, 320, 240));
    private volatile Size mPreviewSize = mSupportedSizes.get(0);
    private volatile IFrameCallback mFrameCallback;
    private volatile Thread mPreviewThread;

    /**
     * Does nothing here, while the library's UVCCamera opens the device through the control
     * block's connection.
     */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
    }

    public List<Size> getSupportedSizeList() {
        return mSupportedSizes;
    }

    public void setPreviewSize(int width, int height, int min_fps, int max_fps, int frameFormat, float bandwidthFactor) {
        mPreviewSize = new Size(frameFormat, width, height);
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void startPreview() {
        if (mPreviewThread == null) {
            mPreviewThread = new Thread(this::deliverFrames, "UVCCamera");
            mPreviewThread.start();
        }
    }

    /**
     * Ends the frames and drops the frame callback, so a restarted preview needs it set again.
     * From any other thread it waits until the last frame is handed over; from
     * inside a frame callback it returns at once, and the frame thread ends after that frame.
     */
    public void stopPreview() {
        Thread thread = mPreviewThread;
        mPreviewThread = null;
        mFrameCallback = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * pixelFormat is ignored and frames are always NV21 here, while the library converts frames to
     * the requested format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setOrientation(int degrees) {
    }

    public void startCapture(Surface surface, int width, int height) {
    }

    public void stopCapture() {
    }

    public void setStatusCallback(Object callback) {
    }

    public void setButtonCallback(Object callback) {
    }

    public void close() {
        stopPreview();
    }

    public void destroy() {
        close();
        mFrameCallback = null;
    }

    private void deliverFrames() {
        Size size = mPreviewSize;
        int lumaLength = size.width * size.height;
        while (mPreviewThread == Thread.currentThread()) {
            IFrameCallback callback = mFrameCallback;
            if (callback != null) {
                byte[] nv21 = new byte[lumaLength * 3 / 2];
                for (int i = 0; i < nv21.length; i++) {
                    nv21[i] = (byte) (i < lumaLength ? i % size.width : 128);
                }
                callback.onFrame(ByteBuffer.wrap(nv21));
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
