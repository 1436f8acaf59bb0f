package com.FenviRen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Starts the app as the host does: RFCommon, then the launcher activity RFClient. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected RFCommon app;
    protected RFClient activity;
    protected ActivityController<RFClient> controller;

    @Before
    public void startApp()
    {
        clearCalls();
        app = (RFCommon) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(RFClient.class).setup();
        activity = controller.get();
    }

    /** The device gets a back camera, then the app starts again to find it. */
    protected void addCamera()
    {
        CameraCharacteristics loInfo = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics loShadow = Shadow.extract(loInfo);
        loShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        loShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", loInfo);
        activity = Robolectric.buildActivity(RFClient.class).setup().get();
    }

    /** Runs what the main looper has ready now. */
    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calls the app made to the engine's stand-in, one a line. */
    protected static String calls()
    {
        return System.getProperty("rfclient.calls", "");
    }

    protected static void clearCalls()
    {
        System.setProperty("rfclient.calls", "");
    }

    private static java.lang.reflect.Field field(Class<?> aoClass, String asName) throws Exception
    {
        java.lang.reflect.Field loField = aoClass.getDeclaredField(asName);
        loField.setAccessible(true);
        return loField;
    }

    protected static Object getStatic(Class<?> aoClass, String asName) throws Exception
    {
        return field(aoClass, asName).get(null);
    }

    /** Statics outlive a test here, unlike a process: a test that needs a fresh one sets it. */
    protected static void setStatic(Class<?> aoClass, String asName, Object aoValue) throws Exception
    {
        field(aoClass, asName).set(null, aoValue);
    }

    /** The user answers the permission request that the app is about to make. */
    protected void answerPermission(String asPermission, int aiResult)
    {
        RFClient.mHandler.post(() -> activity.onRequestPermissionsResult(0, new String[] {asPermission}, new int[] {aiResult}));
    }
}
