package com.FenviRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Surface;
import android.view.ViewGroup;
import com.FenviRen.Batch.v523.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class RFCameraTest extends AppTestBase
{
    /** The device gets a back camera, then the app starts again to find it. */
    private void addCamera()
    {
        CameraCharacteristics loInfo = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics loShadow = Shadow.extract(loInfo);
        loShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        loShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", loInfo);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(RFClient.class).setup().get();
    }

    @Test
    public void noCameraGivesNull() throws Exception
    {
        setStatic(RFCommon.class, "mbCamera", false);
        app.setActivity(activity);
        assertNull(app.takePicture(64, 48, 5));
        assertFalse(RFCamera.doesCameraExist());
    }

    @Test
    public void cancelGivesNullAndViewsComeBack()
    {
        addCamera();
        RFClient.mHandler.post(() -> {
            RFCamera.mSurfaceTextureListener.onSurfaceTextureAvailable(new SurfaceTexture(false), 64, 48);
            activity.findViewById(R.id.button_cancel).performClick();
        });
        assertNull(app.takePicture(64, 48, 5));
        assertFalse(RFCamera.mbShow);
        ViewGroup loContent = activity.findViewById(android.R.id.content);
        assertSame(RFClient.mViews, loContent.getChildAt(0));
    }

    @Test
    public void orientationFollowsDisplayAndSensor()
    {
        addCamera();
        assertEquals(90, RFCamera.getOrientation(Surface.ROTATION_0));
        assertEquals(0, RFCamera.getOrientation(Surface.ROTATION_90));
        assertEquals(270, RFCamera.getOrientation(Surface.ROTATION_180));
        assertEquals(180, RFCamera.getOrientation(Surface.ROTATION_270));
    }
}
