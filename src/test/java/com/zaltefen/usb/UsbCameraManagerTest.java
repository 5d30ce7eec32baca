/*
 * Drives UsbCameraManager through the calls an android.hardware.Camera user makes: open by index,
 * parameters as a flattened string, preview frames through a Camera.PreviewCallback, and
 * takePicture with shutter, raw and jpeg callbacks. Robolectric's Camera supplies the
 * Camera.Parameters objects that the strings are read into, and attach puts devices into
 * Robolectric's UsbManager. Frames arrive on another thread and land in the frames queue, so tests
 * poll with timeouts. setUp fixes preview at 320x240 and picture at 640x480, which the buffer
 * lengths below assume.
 */
package com.zaltefen.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraManagerTest {
    /**
     * A 4:2:0 frame of 320x240: 76800 luma bytes plus half that again, 115200 in all.
     */
    private static final int PREVIEW_FRAME = 320 * 240 * 3 / 2;
    private static final int PICTURE_FRAME = 640 * 480 * 3 / 2;

    private final Application context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private Camera camera;
    private UsbCameraManager manager;

    @Before
    public void setUp() {
        camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(320, 240);
        params.setPictureSize(640, 480);
        camera.setParameters(params);
        manager = new UsbCameraManager(context, camera);
        manager.setPreviewCallback((data, cam) -> frames.add(data));
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /**
     * Builds a device with the given path, class, subclass and permission, and fixed ids and
     * names, then registers it with Robolectric's UsbManager; USBMonitorTest reuses it.
     */
    static UsbDevice attach(UsbManager usbManager, String name, int deviceClass, int subclass, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, subclass, 1,
                "maker", "camera", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private void openCamera() {
        attach(usbManager, "/dev/bus/usb/001/002", 239, 2, true);
        // The device is permitted, so opening index 0 needs no permission answer.
        manager.open(0);
        manager.setPreviewTexture(new SurfaceTexture(0));
    }

    @Test
    public void countsUvcCamerasOnly() {
        attach(usbManager, "/dev/bus/usb/001/002", 239, 2, false);
        attach(usbManager, "/dev/bus/usb/001/003", 239, 2, true);
        attach(usbManager, "/dev/bus/usb/001/004", 239, 1, true);
        attach(usbManager, "/dev/bus/usb/001/005", 8, 6, true);

        // Counts class 239, subclass 2 devices, permitted or not: two of the four.
        assertEquals(2, UsbCameraManager.getUsbCameraCount(context));
    }

    @Test
    public void openWithoutPermissionThrowsAfterTheWait() {
        attach(usbManager, "/dev/bus/usb/001/002", 239, 2, false);

        // No permission answer ever arrives, so open is expected to give up and throw.
        assertThrows(RuntimeException.class, () -> manager.open(0));
    }

    @Test
    public void openPastTheCameraCountThrows() {
        attach(usbManager, "/dev/bus/usb/001/002", 239, 2, true);
        attach(usbManager, "/dev/bus/usb/001/003", 8, 6, true);

        // Only one attached device is a camera, so index 1 is out of range although two USB
        // devices exist.
        assertThrows(IndexOutOfBoundsException.class, () -> manager.open(1));
    }

    @Test
    public void parametersComeFromTheCameraSizesThenFromSetParameters() {
        openCamera();
        Camera.Parameters built = camera.getParameters();
        built.unflatten(manager.getParameters());
        String first = built.get("preview-size-values").split(",")[0];
        // With no setParameters call, preview and picture size both default to the first offered
        // size, and the two size lists are equal.
        assertEquals(first, built.get("preview-size"));
        assertEquals(first, built.get("picture-size"));
        assertEquals(built.get("preview-size-values"), built.get("picture-size-values"));

        Camera.Parameters set = camera.getParameters();
        set.setPreviewSize(176, 144);
        manager.setParameters(set);
        // After setParameters, getParameters returns exactly the flattened parameters that were
        // set.
        assertEquals(set.flatten(), manager.getParameters());

        Camera.Parameters uvc = camera.getParameters();
        uvc.unflatten(UsbCameraManager.getUVCParameters());
        assertEquals(4608, uvc.getPictureSize().width);
        assertEquals(360, uvc.getPreviewSize().height);
    }

    @Test
    public void previewDeliversFramesOfThePreviewSizeUntilStopped() throws Exception {
        openCamera();
        manager.startPreview();
        // The frame length shows that the 320x240 preview size is in use.
        assertEquals(PREVIEW_FRAME, frames.poll(5, TimeUnit.SECONDS).length);

        manager.stopPreview();
        frames.clear();
        // Frames queued before the stop are dropped; 200 ms with no new frame shows delivery has
        // ended.
        Thread.sleep(200);
        assertTrue(frames.isEmpty());
    }

    @Test
    public void takePictureDeliversStillOnTheHandlerLooperThenResumesPreview() throws Exception {
        openCamera();
        BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
        byte[][] still = new byte[2][];
        // The thread that runs the test and idles the main looper below; each callback records
        // whether it ran there.
        Thread caller = Thread.currentThread();
        manager.setShutterCallback(() -> callbacks.add("shutter " + (Thread.currentThread() == caller)));
        manager.setRawImageCallback((data, cam) -> {
            still[0] = data;
            callbacks.add("raw " + (Thread.currentThread() == caller));
        });
        manager.setJpegCallback((data, cam) -> {
            still[1] = data;
            callbacks.add("jpeg " + (Thread.currentThread() == caller));
        });
        manager.startPreview();
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));

        manager.takePicture();
        // Up to 100 rounds of 50 ms, about 5 seconds. Each round runs whatever was posted to the
        // main looper, until the JPEG has arrived.
        for (int i = 0; i < 100 && still[1] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Shutter, raw and jpeg arrive in that order, all on the test thread.
        assertEquals("[shutter true, raw true, jpeg true]", callbacks.toString());
        // The raw still is a 4:2:0 buffer of the 640x480 picture size.
        assertEquals(PICTURE_FRAME, still[0].length);
        // The JPEG must decode with ImageIO and have the picture size.
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(still[1]));
        assertEquals(640, jpeg.getWidth());
        assertEquals(480, jpeg.getHeight());
        frames.clear();
        // A fresh frame of the preview size shows that preview resumed after the picture.
        assertEquals(PREVIEW_FRAME, frames.poll(5, TimeUnit.SECONDS).length);
    }

    @Test
    public void releaseFreesMonitorAndCameraOnce() throws Exception {
        openCamera();
        manager.startPreview();
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));

        manager.release();
        frames.clear();
        Thread.sleep(200);
        assertTrue(frames.isEmpty());
        // No receiver is left registered, which shows the monitor was unregistered.
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        // A second release must not throw.
        manager.release();
    }
}
