/*
 * Runs one camera session for a single still: the back camera is used, or the first listed camera
 * when none faces back. When the view's surface texture becomes available, the listener opens the
 * camera, and the open callback starts a repeating preview into that texture. takePicture then
 * sends one still request to an ImageReader, whose listener decodes the JPEG into mBitmap and
 * shuts everything down. mActivity and mImageSize must be set before the texture appears, and
 * RFClient.mHandler must exist, because every callback here runs on it. mCamera, mSession and
 * mReader are shared across these steps and closeCamera clears them together.
 */
package com.FenviRen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera behind RFCommon.takePicture: the back camera previews into mTextureView at mImageSize;
 * Capture takes a still of that size into mBitmap, and closeCamera ends the camera layout.
 */
public class RFCamera
{
    /**
     * Source of the CameraManager; getManager dereferences it on every call, so it must be set
     * before any camera method runs.
     */
    public static Activity      mActivity;
    /**
     * Used for both the preview buffer and the JPEG reader, so the still has the same size as the
     * previewed frames.
     */
    public static Size          mImageSize;
    public static TextureView   mTextureView;
    /**
     * Reset to false by closeCamera once the camera is released.
     */
    public static boolean       mbShow;
    /**
     * Replaced by each decoded still; if decoding throws, it keeps its previous value.
     */
    public static Bitmap        mBitmap;

    /**
     * Filled in by the open callback, the session callback and openCamera respectively.
     * takePicture needs both mCamera and mSession; if either is still null, the exception is
     * caught and the camera is closed.
     */
    private static CameraDevice         mCamera;
    private static CameraCaptureSession mSession;
    private static ImageReader          mReader;

    /**
     * The camera's lifetime follows the texture's: it opens when the texture becomes available and
     * closes when the texture is destroyed.
     */
    public static TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture aoTexture, int aiWidth, int aiHeight) {
            openCamera(aoTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture aoTexture, int aiWidth, int aiHeight) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture aoTexture) {
            closeCamera();
            // Returning true lets the TextureView release the texture now, since the camera that
            // drew into it has just been closed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture aoTexture) {
        }
    };

    private static CameraManager getManager()
    {
        return (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
    }

    /** The back camera, else the first one; null when there is none. */
    private static String getCameraId() throws Exception
    {
        String[] lzIds = getManager().getCameraIdList();
        for(String lsId : lzIds)
        {
            // LENS_FACING may be absent, hence the null check before the unboxing comparison;
            // characteristics are fetched once per id in turn.
            Integer liFacing = getManager().getCameraCharacteristics(lsId).get(CameraCharacteristics.LENS_FACING);
            if(liFacing != null && liFacing == CameraCharacteristics.LENS_FACING_BACK)
                return lsId;
        }
        // Example: ids {"1" front, "2" external} with no back camera give "1"; an empty list gives
        // null, which doesCameraExist reports as false.
        return (lzIds.length > 0) ? lzIds[0] : null;
    }

    public static boolean doesCameraExist()
    {
        try{
            // A camera-service failure is logged and counts as no camera.
            return getCameraId() != null;
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Turns a display rotation index 0 to 3 into the angle to apply to the image: sensor
     * orientation minus display degrees, kept in 0 to 359. Example: sensor 90 with index 1 (90°)
     * gives (90 - 90 + 360) % 360 = 0, and index 3 gives (90 - 270 + 360) % 360 = 180. An index
     * outside 0 to 3 throws and returns 0, as does any other failure.
     */
    public static int getOrientation(int aiRotation)
    {
        try{
            Integer liSensor = getManager().getCameraCharacteristics(getCameraId()).get(CameraCharacteristics.SENSOR_ORIENTATION);
            int liDegrees = new int[] {0, 90, 180, 270}[aiRotation];
            // A missing sensor orientation counts as 0; adding 360 keeps the difference
            // non-negative before the modulo.
            return ((liSensor != null ? liSensor : 0) - liDegrees + 360) % 360;
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    private static void openCamera(final SurfaceTexture aoTexture)
    {
        try{
            // The reader exists before the camera opens so that its surface can join the session
            // in startPreview; up to 2 images can be held at once.
            mReader = ImageReader.newInstance(mImageSize.getWidth(), mImageSize.getHeight(), ImageFormat.JPEG, 2);
            mReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader aoReader) {
                    // try-with-resources closes the Image, which hands its buffer back to the
                    // reader; a null image fails in getPlanes and is caught.
                    try (Image loImage = aoReader.acquireLatestImage()) {
                        // A JPEG image has a single plane holding the compressed bytes.
                        ByteBuffer lzBuffer = loImage.getPlanes()[0].getBuffer();
                        byte[] lzData = new byte[lzBuffer.remaining()];
                        lzBuffer.get(lzData);
                        mBitmap = BitmapFactory.decodeByteArray(lzData, 0, lzData.length);
                    }catch(Exception e){e.printStackTrace();}
                    // Only one still is taken per camera run: whether decoding worked or not, the
                    // session, device and reader are all released.
                    closeCamera();
                }
            }, RFClient.mHandler);

            getManager().openCamera(getCameraId(), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice aoCamera) {
                    mCamera = aoCamera;
                    // The preview can only be built now, because requests and sessions come from
                    // the opened device.
                    startPreview(aoTexture);
                }

                @Override
                public void onDisconnected(CameraDevice aoCamera) {
                    closeCamera();
                }

                @Override
                public void onError(CameraDevice aoCamera, int aiError) {
                    closeCamera();
                }
            }, RFClient.mHandler);
        }catch(Exception e){e.printStackTrace();}
    }

    private static void startPreview(SurfaceTexture aoTexture)
    {
        try{
            aoTexture.setDefaultBufferSize(mImageSize.getWidth(), mImageSize.getHeight());
            Surface loPreview = new Surface(aoTexture);
            final CaptureRequest.Builder loBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            loBuilder.addTarget(loPreview);
            // Both surfaces are registered when the session is created, because a capture may only
            // target surfaces of its own session; the preview request itself targets only the
            // texture.
            mCamera.createCaptureSession(Arrays.asList(loPreview, mReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession aoSession) {
                    try{
                        mSession = aoSession;
                        // The repeating request keeps frames flowing into the texture until the
                        // session closes.
                        mSession.setRepeatingRequest(loBuilder.build(), null, RFClient.mHandler);
                    }catch(Exception e){e.printStackTrace();}
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession aoSession) {
                    closeCamera();
                }
            }, RFClient.mHandler);
        }catch(Exception e){e.printStackTrace();}
    }

    /** Capture: a still of the current view; its image ends the camera layout. */
    public static void takePicture()
    {
        try{
            // This request targets only the reader, so its single JPEG triggers onImageAvailable
            // while the preview keeps running.
            CaptureRequest.Builder loBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            loBuilder.addTarget(mReader.getSurface());
            mSession.capture(loBuilder.build(), null, RFClient.mHandler);
        }catch(Exception e){e.printStackTrace(); closeCamera();}
    }

    /**
     * Closes in reverse order of creation (session, device, reader). Each null check lets it run
     * from every failure path and more than once.
     */
    public static void closeCamera()
    {
        try{
            if(mSession != null)
                mSession.close();
            if(mCamera != null)
                mCamera.close();
            if(mReader != null)
                mReader.close();
        }catch(Exception e){e.printStackTrace();}
        // These fields are cleared after the try, so the handles are reset even if a close throws.
        mSession = null;
        mCamera = null;
        mReader = null;
        mbShow = false;
    }
}
