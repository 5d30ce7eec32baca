/*
 * Wraps a UVC USB camera behind an API shaped like android.hardware.Camera, and reads sizes from
 * the Camera object passed to the constructor. open() registers a USBMonitor, asks permission for
 * the chosen device, and polls until the connect listener stores a control block, then opens a
 * UVCCamera on it. startPreview sets the stream size from the Camera's preview size and installs a
 * frame callback. takePicture raises a flag, and the next frame delivers shutter, raw and JPEG
 * results through a Handler, then puts the preview size back. release() tears down the monitor and
 * then the UVC camera.
 */
package com.zaltefen.usb;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class UsbCameraManager {
    private static final String TAG = "UsbCameraManager";
    private Context mContext;
    /**
     * Written by takePicture on the caller's thread, and read and cleared inside the frame
     * callback, so it is volatile.
     */
    private volatile boolean isCaptureStill ;
    private MyHandler mEventHandler;
    private Camera mCamera;
    private UVCCamera mUVCCamera;
    private USBMonitor mUSBMonitor;
    private List<UsbDevice> list;
    /**
     * Shared by every instance and created lazily by getUsbCameraCount; it registers once and is
     * kept for later counts.
     */
    private static USBMonitor mUSBMonitorStatic;
    /**
     * Set by the connect listener and polled by open() on another thread, so it is volatile.
     */
    private volatile USBMonitor.UsbControlBlock mCtrlBlock=null;
	private Camera.Parameters mParams;
	  private Camera.PreviewCallback mPreviewCallback;
	    private Camera.ShutterCallback mShutterCallback;
	    private Camera.PictureCallback mRawImageCallback;
	    private Camera.PictureCallback mJpegCallback;
	    /**
	     * Kept so takePicture and the frame callback can wrap it in a new Surface when they
	     * restart the stream at another size.
	     */
	    private SurfaceTexture msurfaceTexture;
    /**
     * The Camera argument is not driven directly; it supplies getParameters() sizes and is passed
     * back as the camera argument of every callback.
     */
    public UsbCameraManager(Context context,Camera mCamera) {
    	isCaptureStill=false;
        mContext = context;
    	this.mCamera= mCamera;
    	Looper looper;
        // Callbacks are posted to the calling thread's looper if it has one, otherwise to the main
        // looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new MyHandler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new MyHandler(looper);
        } else {
            mEventHandler = null;
        }
    }

    /**
     * Counts matching USB devices without asking permission, using the same DeviceFilter as
     * open(), so an index below this count is a valid cameraId there.
     */
    @SuppressWarnings("unchecked")
    public static int getUsbCameraCount(Context context){
        // The static monitor's listener does nothing; it exists only so the monitor can list
        // devices.
        if (mUSBMonitorStatic == null) {
            mUSBMonitorStatic = new USBMonitor(context, new USBMonitor.OnDeviceConnectListener() {
                @Override
                public void onAttach(UsbDevice device) {

                }

                @Override
                public void onDettach(UsbDevice device) {

                }

                @Override
                public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {

                }

                @Override
                public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {

                }

                @Override
                public void onCancel(UsbDevice device) {

                }
            });
            mUSBMonitorStatic.register();
        }
        return mUSBMonitorStatic.getDeviceList(new DeviceFilter(
                -1,
                -1,
                239,
                2,
                -1,
                null,
                null,
                null,

                false)).size();
    }

    /**
     * Returns a fixed parameter string of semicolon-separated key=value pairs in the flattened
     * form Camera.Parameters uses; it does not query any device.
     */
    public static String getUVCParameters(){
        String myparam = "";
        myparam += "video-size=1920x1080;";
        myparam += "preferred-preview-size-for-video=1920x1080;";
        myparam += "preview-size-values=1920x1080,1600x1200,1440x1080,1280x960,1280x800,1280x768,1280x720,1200x1200,1024x768,800x600,864x480,832x640,800x480,720x480,640x480,640x360,480x640,480x360,480x320,352x288,320x240,240x320,176x144,160x120,144x176;";
        myparam += "video-size-values=1920x1080,1600x1200,1440x1080,1280x960,1280x800,1280x768,1280x720,1200x1200,1024x768,800x600,864x480,832x640,800x480,720x480,640x480,640x360,480x640,480x360,480x320,352x288,320x240,240x320,176x144,160x120,144x176;";
        myparam += "preview-format-values=yuv420p,yuv420sp,;";

        myparam += "preview-fps-range=7000,30000;";
        myparam += "preview-fps-range-values=(15000,15000),(7000,20000),(20000,20000),(7000,24000),(24000,24000),(7000,30000),(30000,30000);";
        myparam += "preview-frame-rate-values=15,20,24,30;";

        myparam += "picture-size=4608x3456;";
        myparam += "picture-size-values=1920x1080,1600x1200,1440x1080,1280x960,1280x800,1280x768,1280x720,1200x1200,1024x768,800x600,864x480,832x640,800x480,720x480,640x480,640x360,480x640,480x360,480x320,352x288,320x240,240x320,176x144,160x120,144x176;";
        myparam += "picture-format=jpeg;";
        myparam += "picture-format-values=jpeg;";
        myparam += "jpeg-thumbnail-width=320;";
        myparam += "jpeg-thumbnail-height=240;";
        myparam += "jpeg-thumbnail-size-values=0x0,176x144,240x144,256x144,240x160,256x154,240x240,320x240;";
        myparam += "jpeg-thumbnail-quality=90;";
        myparam += "jpeg-quality=90;";
        myparam += "rotation=0;";
        myparam += "whitebalance=auto;";
        myparam += "whitebalance-values=auto,incandescent,fluorescent,warm-fluorescent,daylight,cloudy-daylight,twilight,shade,;";
        myparam += "effect=none;";
        myparam += "effect-values=none,mono,negative,solarize,sepia,posterize,whiteboard,blackboard,aqua;";
        myparam += "antibanding=auto;";
        myparam += "antibanding-values=off,60hz,50hz,auto;";
        myparam += "scene-mode=auto;";
        myparam += "scene-mode-values=auto,landscape,snow,beach,sunset,night,portrait,sports,steadyphoto,candlelight,fireworks,party,night-portrait,theatre,action,;";
        myparam += "flash-mode=off;";
        myparam += "flash-mode-values=off,auto,on,torch,red-eye;";
        myparam += "focus-mode-values=infinity,auto,macro,continuous-video,continuous-picture;";
        myparam += "max-num-focus-areas=1;";
        myparam += "focus-areas=(0,0,0,0,0);";
        myparam += "focal-length=3.45;";
        myparam += "horizontal-view-angle=67.8388;";
        myparam += "vertical-view-angle=53.528;";
        myparam += "exposure-compensation=0;";
        myparam += "max-exposure-compensation=12;";
        myparam += "min-exposure-compensation=-12;";
        myparam += "exposure-compensation-step=0.166667;";
        myparam += "auto-exposure-lock=false;";
        myparam += "auto-exposure-lock-supported=true;";
        myparam += "auto-whitebalance-lock=false;";
        myparam += "auto-whitebalance-lock-supported=true;";
        myparam += "max-num-metering-areas=1;";
        myparam += "metering-areas=(0,0,0,0,0);";
        myparam += "zoom=0;";
        myparam += "max-zoom=99;";//[0-99]
        myparam += "zoom-ratios=100,107,114,121,128,135,142,149,156,163,170,177,184,191,198,206,213,220,227,234,241,248,255,262,269,276,283,290,297,305,312,319,326,333,340,347,354,361,368,375,382,389,396,404,411,418,425,432,439,446,453,460,467,474,481,488,495,503,510,517,524,531,538,545,552,559,566,573,580,587,594,602,609,616,623,630,637,644,651,658,665,672,679,686,693,701,708,715,722,729,736,743,750,757,764,771,778,785,792,799;";//[0-99]
        myparam += "zoom-supported=true;";
        myparam += "smooth-zoom-supported=false;";
        myparam += "focus-distances=Infinity,Infinity,Infinity;";
        myparam += "max-num-detected-faces-hw=10;";
        myparam += "max-num-detected-faces-sw=0;";
        myparam += "video-frame-format=android-opaque;";
        myparam += "recording-hint=false;";
        myparam += "video-stabilization-supported=true;";
        myparam += "video-snapshot-supported=false;";
        myparam += "preview-format=yuv420sp;";
        myparam += "preview-size=640x360;";
        myparam += "video-stabilization=true;";
        myparam += "focus-mode=continuous-video;";
        myparam += "preview-frame-rate=30";
return myparam;

		
	}
    
    /**
     * Called on every frame from the frame callback's thread, not through mEventHandler.
     */
    public void setPreviewCallback(Camera.PreviewCallback cb) {
        mPreviewCallback = cb;

    }
    /**
     * Only switches auto-focus on in the UVC camera and reports no completion; like every method
     * using mUVCCamera, it needs open() to have succeeded first.
     */
    public void autoFocus() {
        	mUVCCamera.setAutoFocus(true); 
    }
    public void cancelAutoFocus() {
        	mUVCCamera.setAutoFocus(false); 

        }
    public void setShutterCallback(Camera.ShutterCallback shutter) {
        mShutterCallback = shutter;
    }

    public void setRawImageCallback(Camera.PictureCallback callback) {
        mRawImageCallback = callback;
    }

    public void setJpegCallback(Camera.PictureCallback callback) {
        mJpegCallback = callback;
    }
    /**
     * The texture is stored as well as attached, because takePicture and onFrame rebuild a Surface
     * from it when they restart preview.
     */
    public void setPreviewTexture(SurfaceTexture st) {
    	msurfaceTexture=st;
		Surface surface = new Surface(st);
		mUVCCamera.setPreviewDisplay(surface);
    }
    
    /**
     * A null holder detaches the display by passing a null Surface.
     */
    public void setPreviewDisplay(SurfaceHolder surface) {
		if (surface != null) {

			mUVCCamera.setPreviewDisplay(surface.getSurface());
		} else {

			mUVCCamera.setPreviewDisplay((Surface) null);

		}
    }
    public void setDisplayOrientation(int degrees) {
    	mUVCCamera.setOrientation(degrees); 

	    }
    /**
     * Only stores params for getParameters(); startPreview and takePicture still read sizes from
     * mCamera.getParameters().
     */
    public void setParameters(Camera.Parameters params) {
	mParams=params;

	    }
    /**
     * Source of preview and picture sizes for startPreview, takePicture and the frame callback.
     */
    private Camera.Parameters getCameraParameters(){
    	return mCamera.getParameters();
    	
    }
    /**
     * Returns the stored parameters flattened if setParameters was called; otherwise builds a
     * string from the sizes the UVC camera reports.
     */
    public String getParameters()
    {
    	if(mParams!=null){
    		return mParams.flatten();
    	}
    	else{
			// For sizes 640x480 and 320x240 the loop gives preview-size-values=640x480,320x240,
			// and 640x480 becomes the default video, picture and preview size. With an empty list
			// both stay empty.
			String param="";
			List<Size> listSizes=mUVCCamera.getSupportedSizeList();
			String preview_size_values="";
			String firstsize="";
			for(int i=0;i<listSizes.size();i++){
				Log.e(TAG,"getParameters frame_type="+listSizes.get(i).frame_type+" width="+listSizes.get(i).width+" height="+listSizes.get(i).height);
				String current_size=listSizes.get(i).width+"x"+listSizes.get(i).height;
				// The first reported size becomes the default for video-size, picture-size and
				// preview-size below.
				if(i==0){
					firstsize=current_size;
				}
				preview_size_values+=current_size;
				// The comma goes only between entries, so the list has no trailing separator.
				if(i<listSizes.size()-1){
					preview_size_values+=",";
				}
			}
			param+="video-size="+firstsize+";";
			param+="preferred-preview-size-for-video="+firstsize+";";
			param+="preview-size-values="+preview_size_values+";";
			param+="video-size-values="+preview_size_values+";";
			param+="preview-format-values=yuv420sp,;";//This format is "nv21"

			param+="preview-fps-range=7000,30000;";
			param+="preview-fps-range-values=(15000,15000),(7000,20000),(20000,20000),(7000,24000),(24000,24000),(7000,30000),(30000,30000);";
			param+="preview-frame-rate-values=15,20,24,30;";

			param+="picture-size="+firstsize+";";
			param+="picture-size-values="+preview_size_values+";";
			param+="picture-format=jpeg;";
			param+="picture-format-values=jpeg;";
			param+="jpeg-thumbnail-width=320;";
			param+="jpeg-thumbnail-height=240;";
			param+="jpeg-thumbnail-size-values=0x0,176x144,240x144,256x144,240x160,256x154,240x240,320x240;";
			param+="jpeg-thumbnail-quality=90;";
			param+="jpeg-quality=90;";
			param+="rotation=0;";
			param+="whitebalance=auto;";
			param+="whitebalance-values=auto;";
			param+="effect=none;";
			param+="effect-values=none;";
			param+="antibanding=auto;";
			param+="antibanding-values=auto;";
			param+="scene-mode=auto;";
			param+="scene-mode-values=auto;";
			param+="flash-mode=off;";
			param+="flash-mode-values=off;";
			param+="focus-mode-values=auto;";
			param+="max-num-focus-areas=1;";
			param+="focus-areas=(0,0,0,0,0);";
			param+="focal-length=3.45;";
			param+="horizontal-view-angle=67.8388;";
			param+="vertical-view-angle=53.528;";
			param+="exposure-compensation=0;";
			param+="max-exposure-compensation=12;";
			param+="min-exposure-compensation=-12;";
			param+="exposure-compensation-step=0.166667;";
			param+="auto-exposure-lock=false;";
			param+="auto-exposure-lock-supported=true;";
			param+="auto-whitebalance-lock=false;";
			param+="auto-whitebalance-lock-supported=true;";
			param+="max-num-metering-areas=1;";
			param+="metering-areas=(0,0,0,0,0);";
			param+="zoom=0;";
			param+="max-zoom=99;";
			param+="zoom-ratios=100;";
			param+="zoom-supported=false;";
			param+="smooth-zoom-supported=false;";
			param+="focus-distances=Infinity,Infinity,Infinity;";
			param+="max-num-detected-faces-hw=10;";
			param+="max-num-detected-faces-sw=0;";
			param+="video-frame-format=android-opaque;";
			param+="recording-hint=false;";
			param+="video-stabilization-supported=true;";
			param+="video-snapshot-supported=false;";
			param+="preview-format=yuv420sp;";
			param+="preview-size="+firstsize+";";
			param+="video-stabilization=true;";
			param+="focus-mode=continuous-video;";
			param+="preview-frame-rate=30";
    		return param;
    	}

    }
    /**
     * Blocks the calling thread for up to about five seconds while USB permission and connection
     * complete.
     */
    public void open(int cameraId){
        // Cleared first so a control block left from an earlier open() cannot end the wait below.
        mCtrlBlock=null;
        mUSBMonitor = new USBMonitor(mContext, mOnDeviceConnectListener);
        mUSBMonitor.register();
        list = mUSBMonitor.getDeviceList(new DeviceFilter(
                -1,
                -1,
                239,
                2,
                -1,
                null,
                null,
                null,
                false));
        Log.e(TAG,"SHK_LOG open() listsize="+list.size());
        // cameraId indexes the filtered device list, so its order decides which camera opens.
        mUSBMonitor.requestPermission(list.get(cameraId));
        // wait up to about 5 seconds for the connect callback to deliver the control block
        int flag = 0;
        // flag counts 100 ms sleeps; the loop stops when onConnect sets mCtrlBlock or after 51
        // sleeps, when flag reaches 51.
        do {
            try {
                Thread.sleep(100);
            } catch (Exception e) {

            }
            flag += 1;
        } while(flag <= 50 && mCtrlBlock == null);
        // No control block within the wait means the device never connected, so no UVCCamera is
        // created.
        if(mCtrlBlock == null) {
            throw new RuntimeException("Unknown camera ID22");
        } else {
            mUVCCamera = new UVCCamera();
            mUVCCamera.open(mCtrlBlock);
        }
    }
    /**
     * The stream size comes from the Camera's preview size, not from setParameters; the
     * supported-size loop only logs.
     */
    public void startPreview(){
    	Camera.Parameters params=getCameraParameters();
    	
		List<Size> listSizes=mUVCCamera.getSupportedSizeList();
		for(Size sz:listSizes){
			Log.e(TAG,"startPreview width="+sz.width+" height="+sz.height);
		}
		mUVCCamera.setPreviewSize(params.getPreviewSize().width, params.getPreviewSize().height,1,31,1, 0.5f);
        mUVCCamera.startPreview();
        // The frame callback is installed after the stream starts and drives both preview frames
        // and still capture.
        mUVCCamera.setFrameCallback(mIFrameCallback,4);
    }
    public void stopPreview(){
        mUVCCamera.stopPreview();
    }
    /**
     * Resolution comes from restarting the stream, not from a separate capture. With preview
     * 640x360 and picture 1920x1080, the stream restarts at 1920x1080, the next frame is captured,
     * and onFrame restores 640x360.
     */
    public void takePicture(){
    	// The picture size is compared with the live UVC size, so no restart happens when they
    	// already match.
    	if(getCameraParameters().getPictureSize().width!=mUVCCamera.getPreviewSize().width
    			||getCameraParameters().getPictureSize().height!=mUVCCamera.getPreviewSize().height){
			mUVCCamera.stopPreview();
			Surface surface = new Surface(msurfaceTexture);
			mUVCCamera.setPreviewDisplay(surface);
			Camera.Parameters params=getCameraParameters();
			Log.e(TAG, "SHK_Camera takePicture ---> setPreviewSize width="+params.getPictureSize().width+" height="+params.getPictureSize().height);
			mUVCCamera.setPreviewSize(params.getPictureSize().width, params.getPictureSize().height,1,31,1, 0.5f);
			mUVCCamera.startPreview();
			mUVCCamera.setFrameCallback(mIFrameCallback,4);
    	}
    	// Set last, so the frame that is captured arrives at the size just configured.
    	isCaptureStill=true;
    	
    }
    public void startCapture(Surface surface,int previewW,int previewH){
        mUVCCamera.startCapture(surface,previewW,previewH);
    }
    public void stopCapture(){
        mUVCCamera.stopCapture();
    }
    /**
     * Monitor first, then camera; status and button callbacks are cleared before close so none
     * fire during teardown.
     */
    public void release(){
        if(mUSBMonitor != null){
            mUSBMonitor.unregister();
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        if(mUVCCamera != null){
            try {
                mUVCCamera.setStatusCallback(null);
                mUVCCamera.setButtonCallback(null);
                mUVCCamera.close();
                mUVCCamera.destroy();
            } catch (final Exception e) {
            }
            mUVCCamera = null;
        }
    }
    /**
     * A plain Handler used only through post(); it adds no message handling of its own.
     */
    private static class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }
    /**
     * Only onConnect acts: it hands the control block to the polling loop in open().
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(final UsbDevice device) {

        }

        @Override
        public void onDettach(final UsbDevice device) {

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            mCtrlBlock = ctrlBlock;
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

        }

        @Override
        public void onCancel(final UsbDevice device) {

        }
    };
    /**
     * Still capture runs only when this counter is zero.
     */
    private int mCaptureFrameCbCnt = 0;
    /**
     * Runs on the UVC frame-callback thread for every frame; result callbacks are posted to
     * mEventHandler, but preview callbacks and JPEG encoding run here.
     */
    private final IFrameCallback mIFrameCallback = new IFrameCallback(){
        @Override
        public void onFrame(final ByteBuffer frame) {
        	Log.e(TAG, "SHK_Camera onFrame isCaptureStill="+isCaptureStill);
        	// Copies the whole buffer up to its capacity into a new array, so the posted Runnables
        	// keep their own copy of the frame.
        	final byte[] yuv = new byte[frame.capacity() ];
            frame.get(yuv);
            if(mPreviewCallback!=null){
            	Log.e(TAG, "onPreviewFrame");
                  mPreviewCallback.onPreviewFrame(yuv,mCamera);	
            }
            if(isCaptureStill){
                // The flag is cleared at once, so exactly one frame is captured per takePicture
                // call.
                if(mCaptureFrameCbCnt == 0){
            		isCaptureStill=false;
            		if(mShutterCallback!=null){
    					// Shutter and raw callbacks are posted before encoding, so they can run
    					// while the JPEG is still being built.
    					mEventHandler.post(new Runnable() {
    						public void run() {
    	                    	Log.e(TAG, "onShutter");
    	                        mShutterCallback.onShutter();
    	                    }
    	                }); 
    				}
    				if(mRawImageCallback!=null){
    					mEventHandler.post(new Runnable() {
    						public void run() {
    	                    	Log.e(TAG, "mRawImageCallback.onPictureTaken");
    	                        mRawImageCallback.onPictureTaken(yuv,mCamera);
    	                    }
    	                }); 
    				}
    				  // The frame is treated as NV21, with dimensions from the current UVC preview
    				  // size, which takePicture may have changed to the picture size.
    				  YuvImage image = new YuvImage(yuv, ImageFormat.NV21, mUVCCamera.getPreviewSize().width, mUVCCamera.getPreviewSize().height, null);
    		          Log.e(TAG, "SHK_Camera UVCCamera.width="+mUVCCamera.getPreviewSize().width+" UVCCamera.height="+mUVCCamera.getPreviewSize().height);
    		                ByteArrayOutputStream stream = new ByteArrayOutputStream(yuv.length);
    		                // Encodes the whole frame at quality 100; if compression fails, no
    		                // JPEG callback is posted.
    		                if (image.compressToJpeg(new Rect(0, 0, mUVCCamera.getPreviewSize().width, mUVCCamera.getPreviewSize().height), 100, stream)) {
    		                    
    		                   final byte[] buffer = stream.toByteArray();
    		            		if(mJpegCallback!=null){
    		    					mEventHandler.post(new Runnable() {
    		    						public void run() {
    		    	                    	Log.e(TAG, "SHK_Camera mJpegCallback.onPictureTaken");
    		    	                        mJpegCallback.onPictureTaken(buffer,mCamera);
    		    	                    }
    		    	                }); 
    		    				}
    		                }
    		                try {
    		                    stream.close();
    		                } catch (IOException e) {                   
    		                }
    		          // Restores the Camera's preview size only when picture and preview sizes
    		          // differ, the same case in which takePicture restarted the stream.
    		          if((getCameraParameters().getPictureSize().width!=getCameraParameters().getPreviewSize().width)||(getCameraParameters().getPictureSize().height!=getCameraParameters().getPreviewSize().height)){
    						mUVCCamera.stopPreview();
    						Surface surface = new Surface(msurfaceTexture);
    						mUVCCamera.setPreviewDisplay(surface);
    						Camera.Parameters params=mCamera.getParameters();
    						Log.e(TAG, "onFrame --> setPreviewSize pre_width="+params.getPreviewSize().width+" pre_height="+params.getPreviewSize().height);
    						mUVCCamera.setPreviewSize(params.getPreviewSize().width, params.getPreviewSize().height,1,31,1, 0.5f);
    						mUVCCamera.startPreview();
    						mUVCCamera.setFrameCallback(mIFrameCallback,4);
    					}
                }
                else{
                    mCaptureFrameCbCnt++;
                    
                }
            }

        }
    };
}
