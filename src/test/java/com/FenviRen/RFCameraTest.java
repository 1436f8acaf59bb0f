/*
 * Exercises the camera path: with no camera, takePicture returns null; with one, a cancelled
 * capture returns null, hides the preview and restores the main views; and each display rotation
 * maps to an expected orientation.
 */
package com.FenviRen;

import static org.junit.Assert.*;


import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.ViewGroup;
import com.FenviRen.Batch.v523.R;
import org.junit.Test;

public class RFCameraTest extends AppTestBase
{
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
        // Posted rather than run here, so that it runs while takePicture waits: the preview
        // surface becomes available and then cancel is pressed.
        addCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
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
        // Each quarter turn of the display lowers the expected angle by 90, wrapping from 0 to
        // 270.
        assertEquals(90, RFCamera.getOrientation(Surface.ROTATION_0));
        assertEquals(0, RFCamera.getOrientation(Surface.ROTATION_90));
        assertEquals(270, RFCamera.getOrientation(Surface.ROTATION_180));
        assertEquals(180, RFCamera.getOrientation(Surface.ROTATION_270));
    }
}
