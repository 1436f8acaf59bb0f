package com.FenviRen;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        System.setProperty("rfclient.calls", "");
        app = (RFCommon) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(RFClient.class).setup();
        activity = controller.get();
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

    /** Statics outlive a test here, unlike a process: a test that needs a fresh one sets it. */
    protected static void setStatic(Class<?> aoClass, String asName, Object aoValue) throws Exception
    {
        java.lang.reflect.Field loField = aoClass.getDeclaredField(asName);
        loField.setAccessible(true);
        loField.set(null, aoValue);
    }
}
