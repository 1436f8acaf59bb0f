/*
 * Hosts the app's one screen and passes Android lifecycle and input events to RFJNI. onCreate
 * builds the shared statics (main-thread handler, message-loop runnable, web view helper, visible
 * frame, orientation and root view) and only then calls RFJNI.Init. Later callbacks refresh
 * orientation and frame on configuration changes, report activation on resume and pause, store the
 * permission answer in RFCommon.miPermissionApproval, and forward scanned text to RFJNI.onScan,
 * whether it comes from the decoder listener or from an activity result.
 */
package com.FenviRen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.ResultListener;

/**
 * The launcher activity. Its content is mViews, the root that the engine's windows and the edit box
 * live in; RFCommon places them itself, so mViews lays none of its children out.
 */
public class RFClient extends Activity implements ResultListener
{
    public static ViewGroup     mViews;
    /**
     * Bound to the main looper, so everything posted to it, including camera callbacks, runs on
     * the UI thread.
     */
    public static Handler       mHandler;
    public static Runnable      mMessageLoop;
    public static RFWebView     mWebView;
    /**
     * Holds the area the window can currently show; it is refilled in place on each configuration
     * change.
     */
    public static Rect          mRcView;
    public static int           mLayout;
    public static HSMDecoder    hsmDecoder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try{
            mHandler = new Handler(Looper.getMainLooper());
            mMessageLoop = new Runnable() {
                @Override
                public void run() {
                    RFJNI.MessageLoop();
                }
            };
            mWebView = new RFWebView();
            mRcView = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(mRcView);
            mLayout = getResources().getConfiguration().orientation;
            // An empty onLayout means children keep whatever bounds are set on them directly.
            mViews = new ViewGroup(this) {
                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                }
            };
            setContentView(mViews);
            ((RFCommon) getApplication()).setActivity(this);
        }catch(Exception e){e.printStackTrace();}
        // Placed outside the try, so the native side initialises even if building the views threw.
        RFJNI.Init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // request 0: the scanner app that RFCommon.onScan starts
        if(requestCode == 0 && resultCode == RESULT_OK && data != null)
            onResult(data.getStringExtra("SCAN_RESULT"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first result is checked; an empty array, as from a cancelled request, is stored
        // as denied (0).
        RFCommon.miPermissionApproval = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 1 : 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientation and the visible frame are refreshed before RFJNI hears of the resize and the
        // keyboard state.
        mLayout = newConfig.orientation;
        getWindow().getDecorView().getWindowVisibleDisplayFrame(mRcView);
        RFJNI.onResize();
        RFJNI.onKeyboard(((RFCommon) getApplication()).getKeyboardStatus());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        RFJNI.onAppActivate(true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        RFJNI.onAppActivate(false);
    }

    @Override
    public void onResult(String asText)
    {
        // Null text is dropped; scans arriving here carry all three flags false.
        if(asText != null)
            RFJNI.onScan(asText, false, false, false);
    }
}
