/*
 * Checks startup state: the edit box sits in the client view that is the content's first child,
 * the activity is recorded, the call log begins with Init and activation, a posted message runs
 * the loop, and a landscape change is reported.
 */
package com.FenviRen;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import org.junit.Test;

public class RFClientTest extends AppTestBase
{
    @Test
    public void startsWithEditBoxInContent()
    {
        ViewGroup loContent = activity.findViewById(android.R.id.content);
        assertSame(RFClient.mViews, loContent.getChildAt(0));
        assertSame(RFClient.mViews, RFCommon.mEditBox.getParent());
        assertSame(activity, RFCommon.mActivity);
        assertTrue(calls().startsWith("Init\nonAppActivate true\n"));
        app.onPostMessage();
        idle();
        assertTrue(calls().contains("MessageLoop\n"));

        android.content.res.Configuration loConfig = new android.content.res.Configuration(activity.getResources().getConfiguration());
        loConfig.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Cleared first so the log holds exactly what the configuration change triggers.
        clearCalls();
        controller.configurationChange(loConfig);
        assertEquals(loConfig.orientation, RFClient.mLayout);
        assertEquals("onResize\nonKeyboard " + app.getKeyboardStatus() + "\n", calls());
    }
}
