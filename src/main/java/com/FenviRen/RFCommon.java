/*
 * Java side of a native client (RFJNI), set up as the Android Application. It gives that client
 * display metrics, a single shared edit box, drawing on canvases and regions, scanning, timers,
 * location, text-to-speech, crypto and TLS, and Bluetooth, USB and HTTPS links. State lives in
 * static fields shared with RFClient, RFEdit, RFWindow and RFCamera. onCreate sets up services,
 * and setActivity must run before the UI, permission and edit-box methods, which use mActivity and
 * mEditBox. Typed text goes from the TextWatcher to RFJNI.onChar, onKeyUp, onCommand and onScan,
 * and timers fire through RFJNI.onTimer. Blocking calls wait by calling doEvents, which pumps one
 * main-queue message per call; failures are caught and printed, and the method returns null, 0, ""
 * or an error string.
 */
package com.FenviRen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.FenviRen.Batch.v523.R;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

public class RFCommon extends Application
{
    /**
     * Running client activity set by setActivity; most UI methods dereference it, so calls made
     * before setActivity end in their catch blocks.
     */
    public static RFClient  mActivity;
    /**
     * The single edit control shared by all windows; it is moved between parents, and its mParent
     * and mFocus choose the window index reported to RFJNI.
     */
    public static RFEdit mEditBox;
    /**
     * Active timers, searched one by one by view index and event id in getTimer.
     */
    private static List<mTimer>     mTimers;
    /**
     * Real full-screen metrics taken in onCreate; setActivity compares them with the app-area
     * metrics to decide whether a navigation bar takes space.
     */
    public static DisplayMetrics mMetrics;

    private static InputMethodManager mInput;

    public static Paint mPaint;
    private PhoneStateListener mSigStrengthListener;

    /**
     * Shared text paint for drawText, getTextMetrics and updateEditScroll; size, colour and
     * typeface persist between calls, so each user sets them before measuring.
     */
    private static TextPaint mTextPaint;
    /**
     * Decode options that make extractBMP produce ARGB_8888 bitmaps.
     */
    private static BitmapFactory.Options mOptions;
    private static ToneGenerator    mBeep;

    private static BluetoothAdapter     mBTAdapter;
    private static BluetoothSocket      mBTSocket;
    private static OutputStream         mOut;
    private BroadcastReceiver mUSBRec;

    /**
     * Main looper queue plus reflected access to MessageQueue.next and Message.target; doEvents
     * uses them to pull and dispatch one message by hand.
     */
    private static MessageQueue         mQueue;
    private static Method               mNext;
    private static Field                mTarget;
    /**
     * Idle handler that wakes the queue while doEvents is blocked inside next().
     */
    private static MessageQueue.IdleHandler     mIdle;

    private static LocationManager  mLocManager;
    private static LocationListener mGPS;
    private static LocationListener mNetwork;
    private static LocationListener mPassive;
    /**
     * Latest fix pushed by a location listener; getGPSInfo consumes it and sets it back to null.
     */
    private static Location         mLocation;
    private static TextToSpeech      mTTS;

    public static boolean           mbImmersive;
    private static boolean          mbNavBottom;
    private static boolean          mbCamera;
    /**
     * Set true only when the speech engine reports SUCCESS; every TTS method checks it first.
     */
    private static boolean          mbTTSEnabled;
    /**
     * True only while doEvents is blocked in next(); it blocks re-entry and tells the idle handler
     * to post a wake-up message.
     */
    private static boolean          mbDoEvents;
    /**
     * mbHWScan selects the hardware decoder for scans; mbHWActive records that the decoder was
     * activated, so setScanner does it only once.
     */
    private static boolean          mbHWScan;
    private static boolean          mbHWActive;
    public static boolean           mbInMessage;
    public static boolean                 mbKeyboard;
    public static boolean                 mbRotated;

    private static boolean          mbBatteryCharging;
    private static int              miBatteryPct;
    private static int              miSignalPct;
    /**
     * Passed to onScanEnd as its abOld argument; cleared when a scan is delivered or the user adds
     * characters, and set again after a post-amble or scan timeout.
     */
    public static boolean           mbIsDirty = true;
    private static int[]              miSymbols;
    /**
     * Suppresses the TextWatcher while this class edits the box itself, so its own changes are not
     * echoed back to RFJNI.
     */
    public static boolean           mbIgnore;
    /**
     * Re-entry guard held while a watcher callback is processing.
     */
    private static boolean          mbInCharProc;
    /**
     * Snapshot of the text and replaced range taken in beforeTextChanged; while set (non-null, >=
     * 0), getEditText, getEditInfo and getEditSelection report these values instead of the live
     * box.
     */
    private static StringBuilder    msValue;
    private static int              miSelStart = -1;
    private static int              miSelEnd = -1;
    /**
     * -1 while a runtime permission request is pending; checkPermission spins until it is set
     * elsewhere, and 1 means granted.
     */
    public static int               miPermissionApproval = -1;

    private static ConnectivityManager mConManager;
    private static int              miDPI;
    private static File             mExtDir;
    private static File             mIntDir;
    /**
     * Stays 0 unless the real and app-area metrics differ.
     */
    private static int              miNavHeight;
    /**
     * Last TTS error text; getLastError returns it and resets it to "JNI Error".
     */
    private static String           msError = "JNI Error";
    /**
     * Orientation the device has at rotation 0, worked out in setActivity.
     */
    private static int              miDefLayout = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Next window index handed out by createWindow.
     */
    private static int              miIndex;

    /**
     * Scan state: mbOnScan is true from pre-amble to post-amble or timeout, msScanValue and
     * miScanStart/End hold the box text and selection to restore, and msScan collects scanned
     * characters.
     */
    public static boolean           mbOnScan;
    private static String           msScanValue;
    private static int              miScanStart = -1;
    private static int              miScanEnd = -1;
    private static String           msScan;
    /**
     * Milliseconds without input after which a pending scan is ended.
     */
    private static int              miScanTimeout = 1000;
    private static char             mcPreAmble;
    private static char             mcPostAmble;
    /**
     * False while a USB permission request is pending; the USB broadcast receiver sets it back to
     * true.
     */
    private static boolean          mbUSB = true;

    /**
     * 65535-byte output buffer shared by all ssl methods; each copies out up to position() and
     * then clears it.
     */
    private static ByteBuffer       mzOut;
    /**
     * Last engine result; it drives the branches of sslHandshake and the codes from sslResult.
     */
    private static SSLEngineResult  moResult;
    private static SSLEngine        moEngine;

    private static Vibrator         mVibrator;
    private BroadcastReceiver       mBatteryRec;

    //CANVAS STUFF
    private static Paint            moColorPaint;
    /**
     * Paints and rects reused by every draw call, so values carry over and each method sets what
     * it uses.
     */
    private static Paint            moShaderPaint;
    private static StaticLayout     moLayout;
    private static Rect             moSrc;
    private static Rect             moDst;
    
	/**
	 * Connection opened by httpSendRequest and consumed and cleared by httpReadRequest.
	 */
	private static HttpsURLConnection moConn;
	/**
	 * USB device state: openDevice connection, claimed interface 0, endpoint 1, and the broadcast
	 * used for permission replies.
	 */
	private static UsbManager        mUSBManager;
	private static UsbEndpoint       mUSBEndPt;
	private static UsbInterface     mUSBIntFace;
	private static UsbDeviceConnection      mUSBConn;
	private static PendingIntent    mUSBIntent;

    @SuppressLint("NewApi")
    @Override public void onCreate()
    {
        // Each service is set up in its own try, so one failure leaves only that field null and
        // the rest still initialise.
        try{
            mMetrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(mMetrics);
        }catch(Exception e){e.printStackTrace();}

        try{
            mIntDir = getFilesDir();
            mExtDir = getExternalFilesDir(null);
        }catch(Exception e){e.printStackTrace();}

        try{ startWatchingBattery(); startWatchingSignalStrength();}catch(Exception e){e.printStackTrace();}
        try{ mInput = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); }catch(Exception e){e.printStackTrace();}
        try{ mPaint = new Paint(); }catch(Exception e){e.printStackTrace();}
        try {
            mTextPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTypeface(Typeface.DEFAULT);
        }catch(Exception e){e.printStackTrace();}
        try {
            mOptions = new BitmapFactory.Options();
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }catch(Exception e){e.printStackTrace();}
        // Tones play on the notification stream at volume 75 of 100.
        try{ mBeep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75); }catch(Exception e){e.printStackTrace();}
        try{ mBTAdapter = BluetoothAdapter.getDefaultAdapter(); }catch(Exception e){e.printStackTrace();}
        try
        {
            // onCreate runs on the main thread, so this is the main looper's queue that doEvents
            // drains.
            mQueue = Looper.myQueue();
            mNext = Class.forName("android.os.MessageQueue").getDeclaredMethod("next");
            if(mNext != null)
            {
                mNext.setAccessible(true);
                mTarget = Class.forName("android.os.Message").getDeclaredField("target");
                mTarget.setAccessible(true);

                // While doEvents sits in next() with nothing queued, this posts an empty message
                // so next() returns; returning true keeps the handler installed.
                mIdle = new MessageQueue.IdleHandler()
                {
                    public boolean queueIdle()
                    {
                        if(mbDoEvents)
                            RFClient.mHandler.sendEmptyMessage(0);
                        return true;
                    }
                };
                mQueue.addIdleHandler(mIdle);
            }
        }catch(Exception e){e.printStackTrace();}

        try{
            mLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Creates listeners for enabled providers without requesting updates yet.
            getGPSProviders(false);
        }catch(Exception e){e.printStackTrace();}
        try{ mConManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); }catch(Exception e){e.printStackTrace();}

        try{ mTimers = new ArrayList<mTimer>(); }catch(Exception e){e.printStackTrace();}

        try
        {
            moSrc = new Rect();
            moDst = new Rect();
            moColorPaint = new Paint();
            moShaderPaint = new Paint();
        }catch(Exception e){e.printStackTrace();}

        try{ mzOut = ByteBuffer.allocate(65535); }catch(Exception e){e.printStackTrace();}
        try{ mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); }catch(Exception e){e.printStackTrace();}

        try{
            mUSBManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            mUSBIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.FenviRen.USB_PERMISSION"), 0);
            // Any reply to the permission dialog sets mbUSB, ending the wait loop in setUSBDevice.
            mUSBRec = new BroadcastReceiver() {
			public void onReceive(Context aoCntx, Intent aoIntent) {
			  mbUSB = true;
			} };
            registerReceiver(mUSBRec, new IntentFilter("com.FenviRen.USB_PERMISSION"));
        }catch(Exception e){e.printStackTrace();}

    }

    public Activity getActivity() { return mActivity; }

    /**
     * Wires the activity into this class. The cast happens outside any try, so a non-RFClient
     * activity throws to the caller.
     */
    public void setActivity(Activity aoActivity)
    {
        mActivity = (RFClient) aoActivity;
        if(mActivity != null)
        {
            try{
                Configuration loCfg = mActivity.getResources().getConfiguration();
                // densityDpi is read by reflection; any failure falls back to DENSITY_DEFAULT.
                Field field = Configuration.class.getField("densityDpi");
                miDPI = field.getInt(loCfg);
            }catch(Exception e){miDPI = DisplayMetrics.DENSITY_DEFAULT;}

            try
            {
                RFCamera.mActivity = mActivity;
                if(RFCamera.doesCameraExist())
                    mbCamera = true;
            }catch(Exception e){e.printStackTrace();}

            try
            {
                // Any earlier engine is shut down so that only one speech engine is alive after
                // repeated calls.
                if(mTTS != null)
                    mTTS.shutdown();
                mTTS = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status)
                    {
                        if(status == TextToSpeech.SUCCESS)
                            mbTTSEnabled = true;
                    }
                });
            }catch(Exception e){e.printStackTrace();}

            try
            {
                // At rotation 0 or 180 the current orientation is the natural one; otherwise it is
                // the opposite, e.g. landscape at ROTATION_90 gives a natural portrait layout.
                int liOrientation = mActivity.getResources().getConfiguration().orientation;
                int liRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if(liRotation == Surface.ROTATION_0 || liRotation == Surface.ROTATION_180)
                    miDefLayout = liOrientation;
                else if(liOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    miDefLayout = Configuration.ORIENTATION_PORTRAIT;
                else
                    miDefLayout = Configuration.ORIENTATION_LANDSCAPE;
            }catch(Exception e){e.printStackTrace();}

            try {
                // On screens of 600dp or more the navigation bar is treated as always at the
                // bottom.
                mbNavBottom = mActivity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
            }catch(Exception e){e.printStackTrace();}
            try {
                DisplayMetrics loMetrics = new DisplayMetrics();
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(loMetrics);

                // Nav height is kept only when the app area is smaller than the real display,
                // meaning a bar is taking space.
                int liResID = mActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if(liResID > 0 && (loMetrics.heightPixels != mMetrics.heightPixels || loMetrics.widthPixels != mMetrics.widthPixels))
                    miNavHeight = mActivity.getResources().getDimensionPixelSize(liResID);
            }catch(Exception e){e.printStackTrace();}

            try
            {
                // Edit box setup: visible-password raw type with returns shown as-is, and
                // unwrapped lines until setEditMultiline changes it.
                mEditBox = new RFEdit(mActivity);
                mEditBox.setHorizontallyScrolling(false);
                mEditBox.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                mEditBox.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mEditBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                mEditBox.addTextChangedListener(new TextWatcher() {
                // Re-checks caret scroll after every user change.
                public void afterTextChanged(Editable s) {
                	if(mbIgnore)
                		return;
                	updateEditScroll();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                	try{
			          if(mbIgnore || mbInCharProc)
				            return;

				          mbInCharProc = true;
				          msValue = new StringBuilder(mEditBox.getText().toString());
				          miSelStart = start;
				          miSelEnd = start + count;
				    }catch(Exception e){e.printStackTrace();}
				    // Reset outside the try so an exception cannot leave the guard stuck.
				    mbInCharProc = false;
                }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean lbAdd = false;

                	try{
	                	if(mbIgnore || mbInCharProc)
	                		return;
	
	                	if(count > 0)
	                		lbAdd = true;
	                	mbInCharProc = true;
	
	                	CharSequence loSequence = s.subSequence(0, s.length());
	                	boolean lbFirstScan = true;
	    				// During a scan the box is reset to the text saved at scan start, so
	    				// scanned characters never stay in the edit box.
	    				if(mbOnScan)
	    				{
	    					setEditText(msScanValue);
	    					setEditSelection(miScanStart, miScanEnd, true);
	    				}

	                	// A pre-amble first ends any running scan, then starts a new one; the loop
	                	// below skips it by moving start past it.
	                	if(count > 0 && loSequence.charAt(start) == mcPreAmble)
	                	{
	                		if(mbOnScan)
	                		{
		                		onScanEnd(false, mbIsDirty);
		                		lbFirstScan = false;
	                		}
		                	onScanStart();
	                		// A lone pre-amble needs no further processing.
	                		if(count == 1)
	                		{
	                			mbInCharProc = false;
	                			return;
	                		}
	                		start++;
	                		count--;
	                	}

	    				// Outside a scan, a replaced range is sent as one backspace (char 8) over
	    				// the snapshot selection, and the snapshot is trimmed to match.
	    				if(!mbOnScan && before > 0)
	    				{
	    					RFJNI.onChar(mEditBox.mParent.miIndex, (char)8, (miSelStart >= 0) ? miSelStart : mEditBox.getSelectionStart(),
	    							(miSelEnd >= 0) ? miSelEnd : mEditBox.getSelectionEnd(), mEditBox.getScrollX(), mEditBox.getScrollY());
	    					msValue.delete(miSelStart, miSelEnd);
	    					miSelEnd = miSelStart;
	    				}
	
	    				int liLen = start + count;
	    				for(int i = start; i < liLen; i++)
	    				{
	    					char lcKey = loSequence.charAt(i);
	
	                    	// A pre-amble in the middle of the text closes the current scan and
	                    	// opens another.
	                    	if(lcKey == mcPreAmble)
	                    	{
	                			onScanEnd(false, (lbFirstScan && mbIsDirty));
	                			lbFirstScan = false;
	    	                	onScanStart();
	    	            		continue;
	                    	}
	
	                    	if(!mbOnScan)
	                    	{
	                    		if(lbAdd)
	                    			mbIsDirty = false;
	                    		
		                    	// Tab, CR and LF go as key-ups with LF turned into CR; every other
		                    	// character goes to onChar with the selection and scroll.
		                    	if(lcKey == 9 || lcKey == 13 || lcKey == 10)//TAB or ENTER need to send up/down
		                    	{
		                    		if(lcKey == 10)
		                    			lcKey = 13;
		                    		RFJNI.onKeyUp(mEditBox.mFocus.miIndex, lcKey);
		                    	}
		                    	else
                    			RFJNI.onChar(mEditBox.mFocus.miIndex, lcKey, (miSelStart >= 0) ? miSelStart : mEditBox.getSelectionStart(), (miSelEnd >= 0) ? miSelEnd : mEditBox.getSelectionEnd(), mEditBox.getScrollX(), mEditBox.getScrollY());
	                		continue;
	                    	}

	                    	// Inside a scan, characters other than the post-amble only accumulate.
	                    	if(lcKey != mcPostAmble)
	                    	{
	                    		msScan += loSequence.charAt(i);
	                    		continue;
	                    	}
	
	    					onScanEnd(false, (lbFirstScan && mbIsDirty));
	                    	lbFirstScan = false;
	                    	mbIsDirty = true;
	    				}

    					// Restarts the timeout after each change, so a scan without a post-amble
    					// ends after miScanTimeout ms of silence.
    					if(mbOnScan)
    					{
		                	killTimer(-1, RFJNI.TIMER_SCAN);
		                	setTimer(-1, RFJNI.TIMER_SCAN, miScanTimeout);
    					}

	    				// Drops the snapshot before EN_CHANGE, so handlers of that command read
	    				// the live box.
	    				msValue = null;
	    				miSelStart = -1;
	    				miSelEnd = -1;
	    				RFJNI.onCommand(mEditBox.mParent.miIndex, RFJNI.EN_CHANGE);
					}catch(Exception e){e.printStackTrace();}
	                mbInCharProc = false;
	            }

            } );
            	
                RFClient.mViews.addView(mEditBox);
                // Laid out at (-1,-1,0,0), off-screen until showEdit or move places it.
                mEditBox.layout(-1, -1, 0, 0);
                mEditBox.setVisibility(View.VISIBLE);

                mEditBox.setIncludeFontPadding(false);
                mEditBox.requestFocus();
            }catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read; null when the asset cannot be
     * opened.
     */
    public byte[] getAsset(String asName)
    {
        InputStream         input;
        int                 size;
        byte[]              buffer;

        try{
            input = mActivity.getAssets().open(asName);
            size = input.available();
            buffer = new byte[size];
            input.read(buffer);
            input.close();
            return buffer;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public byte[] getBMPData(Bitmap aoBitmap)
    {
        try{
            ByteArrayOutputStream loStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect.
            aoBitmap.compress(Bitmap.CompressFormat.PNG, 100, loStream);
            return loStream.toByteArray();
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public Bitmap extractBMP(byte[] asBuffer)
    {
        try{
            return BitmapFactory.decodeByteArray(asBuffer, 0, asBuffer.length, mOptions);
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public int getBitmapHeight(Bitmap aoBitmap)
    {
        try{
            return aoBitmap.getHeight();
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    /**
     * Returns row-major ARGB ints with stride equal to width, e.g. a 2x3 bitmap gives 6 values.
     */
    public int[] getBitmapPixels(Bitmap aoBmp)
    {
        IntBuffer   lzPixels;

        try{
            lzPixels = IntBuffer.allocate(aoBmp.getWidth() * aoBmp.getHeight());
            aoBmp.getPixels(lzPixels.array(), 0, aoBmp.getWidth(), 0, 0, aoBmp.getWidth(), aoBmp.getHeight());
            return lzPixels.array();
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public int getBitmapWidth(Bitmap aoBitmap)
    {
        try{
            return aoBitmap.getWidth();
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    public Bitmap resizeBitmap(Bitmap aoBmp, int aiWidth, int aiHeight)
    {
        try{
            return Bitmap.createScaledBitmap(aoBmp, aiWidth, aiHeight, true);
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Once the socket is null, sendBTDevice does nothing until setBTDevice creates a new one.
     */
    public void closeBTDevice()
    {
    	try{
	    	if(mBTSocket != null)
	    	{
	    		mBTSocket.close();
	    		mBTSocket = null;
	            mOut = null;
	    	}
    	}catch(Exception e){e.printStackTrace();}
    }

    /**
     * Connects lazily on the first send, then reuses the stream; with no socket it returns
     * silently.
     */
    public void sendBTDevice(byte[] azData)
    {
    	try{
	    	if(mBTSocket != null)
	    	{
	            if(mOut == null)
	            {
	            	mBTSocket.connect();
	                mOut = mBTSocket.getOutputStream();
	            }
	            mOut.write(azData);
	    	}
    	}catch(Exception e){e.printStackTrace();}
    }

    /**
     * Returns "" on success or an error text. The first bonded device whose name equals asDevice
     * wins, and connecting is left to sendBTDevice.
     */
    public String setBTDevice(String asDevice)
    {
        BluetoothDevice         loDevice;
        Set<BluetoothDevice>    lzDevices;
        Method                  loMethod;

        try{
            if(mBTAdapter.isEnabled() == false)
                return "Bluetooth not enabled";
            lzDevices = mBTAdapter.getBondedDevices();
            if(lzDevices.size() > 0)
            {
                for(BluetoothDevice loTDevice : lzDevices)
                {
                    if(loTDevice.getName().equals(asDevice))
                        loDevice = loTDevice;
                    else
                        continue;

                    // Any previous socket is closed before it is replaced.
                    if(mBTSocket != null)
                    	closeBTDevice();

                    // hidden BluetoothDevice API, RFCOMM channel 1
                    loMethod = loDevice.getClass().getMethod("createRfcommSocket", int.class);
                    mBTSocket = (BluetoothSocket) loMethod.invoke(loDevice, 1);
                    if(mBTSocket == null)
                        return "Failed to create socket";
                    return "";
                }
                return "No paired bluetooth device named " + asDevice;
            }
           return "No paired bluetooth devices available";
        }catch(Exception e){e.printStackTrace();}
        return "Exception thrown";
    }

    /**
     * Returns PNG bytes of the captured photo, rotated to the display, or null on no camera, no
     * permission, cancel or timeout.
     */
    public byte[] takePicture(int aiWidth, int aiHeight, int aiTimeout)
    {
        Bitmap                  loBitmap;
        Matrix                  loMatrix;
        Runnable                loRun;

        try{
            if(mbCamera == false || !checkPermission(Manifest.permission.CAMERA))
                return null;
                
            RFCamera.mImageSize = new Size(aiWidth, aiHeight);

            // The camera layout replaces the client view tree until capture ends.
            mActivity.setContentView(R.layout.camera);
            RFCamera.mTextureView = mActivity.findViewById(R.id.camera_preview);
            RFCamera.mTextureView.setSurfaceTextureListener(RFCamera.mSurfaceTextureListener);

            RFCamera.mbShow = true;
            Button loButton = mActivity.findViewById(R.id.button_capture);
            loButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    RFCamera.takePicture();
                }
            });

            loButton = mActivity.findViewById(R.id.button_cancel);
            loButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    RFCamera.closeCamera();
                }
            });

            loRun = new Runnable() {
                @Override
                public void run() {
                    RFCamera.closeCamera();
                }
            };
            // aiTimeout is in seconds; the runnable closes the camera, which ends the wait loop.
            RFClient.mHandler.postDelayed(loRun, aiTimeout * 1000);

            // Pumps messages until RFCamera clears mbShow on capture, cancel or timeout.
            while(RFCamera.mbShow)
                doEvents();

            RFClient.mHandler.removeCallbacks(loRun);
            mActivity.setContentView(RFClient.mViews);
            // Passing the same parent twice removes and re-adds the edit box into the restored
            // view tree.
            setParent(mEditBox, mEditBox.mParent, mEditBox.mParent);

            if(RFCamera.mBitmap != null)
            {
                loMatrix = new Matrix();
                loMatrix.postRotate(RFCamera.getOrientation(mActivity.getWindowManager().getDefaultDisplay().getRotation()));
                loBitmap = Bitmap.createBitmap(RFCamera.mBitmap, 0, 0, RFCamera.mBitmap.getWidth(), RFCamera.mBitmap.getHeight(), loMatrix, false);
                RFCamera.mBitmap = null;

                ByteArrayOutputStream loStream = new ByteArrayOutputStream();
                loBitmap.compress(Bitmap.CompressFormat.PNG, 100, loStream);
                return loStream.toByteArray();
            }
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Blocks until the login view closes or aiTimeout milliseconds pass, then returns the URL it
     * captured.
     */
    public String webLogin(String asURL, String asRedirect, int aiTimeout)
    {
        Runnable    loRun;

        RFClient.mWebView.RunLogin(asURL, asRedirect);
        loRun = new Runnable() {
            @Override
            public void run() {
                RFClient.mWebView.CloseClient();
                RFClient.mWebView.msError = "Session timed out";
            }
        };
        // Unlike takePicture, aiTimeout is used here directly as milliseconds.
        RFClient.mHandler.postDelayed(loRun, aiTimeout);
        while( RFClient.mWebView.mbShow )
            doEvents();
        RFClient.mHandler.removeCallbacks(loRun);
        return RFClient.mWebView.getReturnURL();
    }

    public String getWebClientError()
    {
        return RFClient.mWebView.getError();
    }

    /**
     * AES-CBC with PKCS7 padding; the key length (16, 24 or 32 bytes) picks the AES variant, and
     * the fixed IV matches encryptAES so the two round-trip. Null on bad padding or key.
     */
    public byte[] decryptAES(byte[] azCT, byte[] azKey)
    {
        try{
            Cipher loCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec loSecretKey = new SecretKeySpec(azKey, "AES");
            byte[] ivBytes = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
            loCipher.init(Cipher.DECRYPT_MODE, loSecretKey, new IvParameterSpec(ivBytes));
            return loCipher.doFinal(azCT);
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public byte[] encryptAES(byte[] azPT, byte[] azKey)
    {
        try{
            Cipher loCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec loSecretKey = new SecretKeySpec(azKey, "AES");
            byte[] ivBytes = new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
            loCipher.init(Cipher.ENCRYPT_MODE, loSecretKey, new IvParameterSpec(ivBytes));
            return loCipher.doFinal(azPT);
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * RC4 stream cipher; the output has the same length as the input, and decrypt and encrypt
     * differ only in mode.
     */
    public byte[] decryptRC4(byte[] azCT, byte[] azKey)
    {
        try{
            Cipher loCipher = Cipher.getInstance("RC4");
            SecretKeySpec loSecretKey = new SecretKeySpec(azKey, "RC4");
            loCipher.init(Cipher.DECRYPT_MODE, loSecretKey);
            return loCipher.doFinal(azCT);
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public byte[] encryptRC4(byte[] azPT, byte[] azKey)
    {
        try{
            Cipher loCipher = Cipher.getInstance("RC4");
            SecretKeySpec loSecretKey = new SecretKeySpec(azKey, "RC4");
            loCipher.init(Cipher.ENCRYPT_MODE, loSecretKey);
            return loCipher.doFinal(azPT);
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Returns the 16-byte MD5 digest, or null on failure.
     */
    public byte[] getMD5Hash(byte[] azData)
    {
        try{
            MessageDigest loDigest = MessageDigest.getInstance("MD5");
            loDigest.update(azData);
            return loDigest.digest();
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Calendar.MONTH is zero-based, so aiMonth 0 means January. The result is Calendar's 1
     * (Sunday) to 7 (Saturday), with 2 returned on failure.
     */
    public int getDayOfWeek(int aiYear, int aiMonth, int aiDay)
    {
        Calendar loDate;

        try {
            loDate = Calendar.getInstance();
            loDate.set(Calendar.YEAR, aiYear);
            loDate.set(Calendar.MONTH, aiMonth);
            loDate.set(Calendar.DAY_OF_MONTH, aiDay);
            return (loDate.get(Calendar.DAY_OF_WEEK));
        }catch(Exception e){e.printStackTrace();}
        return 2;
    }

    /**
     * Tries the locale's date-time styles SHORT down to FULL (16 pairs), then date-only, then
     * time-only; the first parse that succeeds wins, and null means none matched.
     */
    public int[] parseDate(String asDate)
    {
        Calendar            loCal;
        int[]               aiResults = null;

        Date ldTemp = null;
        try
        {
            for(int i = DateFormat.SHORT; i >= DateFormat.FULL && ldTemp == null; i--)
            {
                for(int j = DateFormat.SHORT; j >= DateFormat.FULL && ldTemp == null; j--)
                {
                    DateFormat ldFmt = DateFormat.getDateTimeInstance(i, j, Locale.getDefault());
                    try{ldTemp = ldFmt.parse(asDate); }catch(Exception e){}
                }
            }
            if(ldTemp == null)
            {
                for(int i = DateFormat.SHORT; i >= DateFormat.FULL && ldTemp == null; i--)
                {
                    DateFormat ldFmt = DateFormat.getDateInstance(i, Locale.getDefault());
                    try{ldTemp = ldFmt.parse(asDate); }catch(Exception e){}
                }
            }
            if(ldTemp == null)
            {
                for(int i = DateFormat.SHORT; i >= DateFormat.FULL && ldTemp == null; i--)
                {
                    DateFormat ldFmt = DateFormat.getTimeInstance(i, Locale.getDefault());
                    try{ldTemp = ldFmt.parse(asDate); }catch(Exception e){}
                }
            }

            if(ldTemp != null)
            {
                loCal = Calendar.getInstance();
                loCal.setTime(ldTemp);
                // Layout: year, month 1-12, day, weekday 0=Sunday..6, hour 0-23, minute, second,
                // millisecond.
                aiResults = new int[8];
                aiResults[0] = loCal.get(Calendar.YEAR);
                aiResults[1] = loCal.get(Calendar.MONTH) + 1;
                aiResults[2] = loCal.get(Calendar.DAY_OF_MONTH);
                // DAY_OF_WEEK runs 1 to 7, so subtracting 1 gives 0 for Sunday.
                aiResults[3] = loCal.get(Calendar.DAY_OF_WEEK) - 1;
                if(aiResults[3] < 0)
                    aiResults[3] = 6;
                aiResults[4] = loCal.get(Calendar.HOUR_OF_DAY);
                aiResults[5] = loCal.get(Calendar.MINUTE);
                aiResults[6] = loCal.get(Calendar.SECOND);
                aiResults[7] = loCal.get(Calendar.MILLISECOND);
            }
        }catch(Exception e){e.printStackTrace();}
        return aiResults;
    }

    /**
     * Values cached by the battery receiver; -1 when the status is unknown.
     */
    public int getBatteryPct()
    {
        return miBatteryPct;
    }
    
    public int getSignalPct()
    {
        return miSignalPct;
    }

    public boolean isBatteryCharging()
    {
        return mbBatteryCharging;
    }

    public int getClientHeight()
    {
       return getDeviceHeight();
    }

    public int getClientWidth()
    {
        return getDeviceWidth();
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string, or "" on failure.
     */
    public String getDeviceId_2() {
        try {
            return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){e.printStackTrace();}
        return "";
    }
    
    /**
     * Returns the Bluetooth adapter's name; "" when there is no adapter or the call fails.
     */
    public String getDeviceName() {
        try {
    		return BluetoothAdapter.getDefaultAdapter().getName();
        }catch(Exception e){e.printStackTrace();}
        return "";
    }
    
    /**
     * Example: real height 2000, view top 60, nav 120, not immersive, natural layout: 2000-60-120
     * = 1820.
     */
    public static int getDeviceHeight()
    {
        try{
            int liHeight = mMetrics.heightPixels - RFClient.mRcView.top;
            if(mbImmersive == false && (RFClient.mLayout == miDefLayout || mbNavBottom))
                liHeight -= miNavHeight;
            return liHeight;
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    public static int getDeviceWidth()
    {
        try{
            int liWidth = mMetrics.widthPixels - RFClient.mRcView.left;
            // In the non-natural layout, on a screen under 600dp, the bar sits at the side and
            // takes width.
            if(mbImmersive == false && mbNavBottom == false && RFClient.mLayout != miDefLayout)
                liWidth -= miNavHeight;
            return liWidth;
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    public int getDPI()
    {
        try{
            return miDPI;
        }catch(Exception e){e.printStackTrace();}
        return DisplayMetrics.DENSITY_DEFAULT;
    }

    public int getDPIX()
    {
        try{
            return (int) mMetrics.xdpi;
        }catch(Exception e){e.printStackTrace();}
        return 96;
    }

    public int getDPIY()
    {
        try{
            return (int) mMetrics.ydpi;
        }catch(Exception e){e.printStackTrace();}
        return 96;
    }

    /**
     * Returns null when storage permission is refused and "" on an exception; checkPermission may
     * block on a prompt.
     */
    public String getExtDir()
    {
        try{
        	if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        		return mExtDir.getAbsolutePath();
        	return null;
        }catch(Exception e){e.printStackTrace();}
        return "";
    }

    public String getIntDir()
    {
         try{
             return mIntDir.getAbsolutePath();
         }catch(Exception e){e.printStackTrace();}
         return "";
    }

    /**
     * Maps locale query codes to strings; unknown codes give "".
     */
    public String getLocaleInfo(int aiType)
    {
        String      lsRet = "";
        int         liIndex;

        try{
            switch(aiType)
            {
                case 3: // display language
                    lsRet = Locale.getDefault().getDisplayLanguage();
                    break;
                case 29: // short date separator
                    DateFormat ldFmt = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    String lsShortDate = ((SimpleDateFormat) ldFmt).toPattern();
                    // The separator is the first non-word character of the short pattern, e.g.
                    // "M/d/yy" gives "/", with "/" as the fallback.
                    Pattern loPattern = Pattern.compile("[^\\w]");
                    Matcher loMatcher = loPattern.matcher(lsShortDate);
                    if(loMatcher.find())
                        lsRet = loMatcher.group(0);
                    else
                        lsRet = "/";
                    break;
                case 31: // short date pattern
                    ldFmt = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    lsRet = ((SimpleDateFormat) ldFmt).toPattern();
                    break;
                case 32: // long date pattern
                    ldFmt = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
                    lsRet = ((SimpleDateFormat) ldFmt).toPattern();
                    // Every 'E' becomes 'd', e.g. "EEEE, MMMM d, y" becomes "dddd, MMMM d, y".
                    lsRet = lsRet.replace("E", "d");
                    break;
                case 30: // time separator
                    DateFormat ldFmtT = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
                    String lsShortTime = ((SimpleDateFormat) ldFmtT).toPattern();
                    Pattern loPatternT = Pattern.compile("[^\\w]");
                    Matcher loMatcherT = loPatternT.matcher(lsShortTime);
                    if(loMatcherT.find())
                        lsRet = loMatcherT.group(0);
                    else
                        lsRet = ":";
                    break;
                case 4099: // time format
                    ldFmtT = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
                    lsShortTime = ((SimpleDateFormat) ldFmtT).toPattern();
                    // Every 'a' becomes "tt", e.g. "h:mm:ss a" becomes "h:mm:ss tt".
                    lsShortTime = lsShortTime.replace("a", "tt");
                    lsRet = lsShortTime;
                    break;
                case 14: // decimal point
                    DecimalFormatSymbols loSymbols = new DecimalFormatSymbols();
                    lsRet = String.valueOf(loSymbols.getDecimalSeparator());
                    break;
                case 15: // thousands separator
                    loSymbols = new DecimalFormatSymbols();
                    lsRet = String.valueOf(loSymbols.getGroupingSeparator());
                    break;
                case 40: // AM
                case 41: // PM
                    Calendar loCal = Calendar.getInstance();
                    // 40 gives 0 (AM), 41 gives 1 (PM).
                    loCal.set(Calendar.AM_PM, aiType - 40);
                    lsRet = loCal.getDisplayName(Calendar.AM_PM, Calendar.LONG, Locale.getDefault());
                    break;
                case 56: case 57: case 58: case 59: case 60: case 61:
                case 62: case 63: case 64: case 65: case 66: case 67:
                    // 56..67 map to months 0..11, e.g. 58 is March.
                    liIndex = aiType - 56 + Calendar.JANUARY;
                    loCal = Calendar.getInstance();
                    loCal.set(Calendar.MONTH, liIndex);
                    lsRet = loCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    break;
                case 68: case 69: case 70: case 71: case 72: case 73:
                case 74: case 75: case 76: case 77: case 78: case 79:
                    liIndex = aiType - 68 + Calendar.JANUARY;
                    loCal = Calendar.getInstance();
                    loCal.set(Calendar.MONTH, liIndex);
                    lsRet = loCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    break;
                case 42: case 43: case 44: case 45: case 46: case 47:
                    // Calendar.MONDAY is 2, so 42..47 give Monday..Saturday and Sunday has its own
                    // case.
                    liIndex = aiType - 42 + Calendar.MONDAY;
                    loCal = Calendar.getInstance();
                    loCal.set(Calendar.DAY_OF_WEEK, liIndex);
                    lsRet = loCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    break;
                case 48:
                    loCal = Calendar.getInstance();
                    loCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    lsRet = loCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    break;
                case 49: case 50: case 51: case 52: case 53: case 54:
                    // Same mapping as 42..47 but with short names; 55 covers Sunday.
                    liIndex = aiType - 49 + Calendar.MONDAY;
                    loCal = Calendar.getInstance();
                    loCal.set(Calendar.DAY_OF_WEEK, liIndex);
                    lsRet = loCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                    break;
                case 55:
                    loCal = Calendar.getInstance();
                    loCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    lsRet = loCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                    break;
            }
        }catch (Exception e){e.printStackTrace();}
        return lsRet;
    }

    /**
     * Returns the first non-loopback address without a colon (IPv4) in enumeration order, or "".
     */
    public String getLocalIPAddress()
    {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if(isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return "";
    }

    public String getOSVersion()
    {
        String      lsOut = "";

        try {
            lsOut = Build.VERSION.RELEASE + " (" + Build.VERSION.SECURITY_PATCH + ")";
        }catch (Exception e){e.printStackTrace();}
        return lsOut;
    }

    /**
     * Minutes from UTC at this moment, including DST, e.g. +05:30 gives 330.
     */
    public int getUtcOffset()
    {
        try {
            return (TimeZone.getDefault().getOffset(new Date().getTime()) / 60000);
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    public boolean isInRange()
    {
        try{
        	NetworkInfo networkInfo = mConManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }catch(Exception e){e.printStackTrace();}
        return false;
    }


    /**
     * Echoes a key the native side accepted into the box, with the watcher muted. Negative
     * positions fall back to the live selection.
     */
    public void echoKeyPress(int aiType, char acKey, int aiStart, int aiEnd)
    {
        try {
            mbIgnore = true;

            if(aiStart < 0)
                aiStart = mEditBox.getSelectionStart();
            if(aiEnd < 0)
                aiEnd = mEditBox.getSelectionEnd();

            if(acKey == 8)
            {
                // A collapsed selection deletes the character before the caret; a range deletes
                // the whole range.
                if(aiStart == aiEnd)
                {
                    mEditBox.getText().delete(aiStart - 1, aiStart);
                    setEditSelection(aiStart - 1, aiStart - 1, true);
                }
                else
                {
                    mEditBox.getText().delete(aiStart, aiEnd);
                    setEditSelection(aiStart, aiStart, true);
                }
                updateEditScroll();
            }
            else if(aiType == 258)
            {
                // Printable characters replace the selection and move the caret one place right.
                if(acKey >= 32)
                {
                    if(aiEnd > aiStart)
                        mEditBox.getText().delete(aiStart, aiEnd);
                    mEditBox.getText().insert(aiStart, String.valueOf(acKey));
                    setEditSelection(aiStart + 1, aiStart + 1, true);
                }
            }
            else
            {
                // The code maps '%' to left, '\'' to right, '&' to up, '(' to down, and '.' to
                // forward delete.
                if(acKey == '%')
                {
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0));
                    updateEditScroll();
                }
                else if(acKey == '\'')
                {
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
                    updateEditScroll();
                }
                else if(acKey == '&')
                {
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0));
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
                    updateEditScroll();
                }
                else if(acKey == '(')
                {
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0));
                    mEditBox.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0));
                    updateEditScroll();
                }
                else if(acKey == '.')
                {
                    if(aiStart == aiEnd)
                        mEditBox.getText().delete(aiStart, aiStart + 1);
                    else
                        mEditBox.getText().delete(aiStart, aiEnd);

                    setEditSelection(aiStart, aiStart, true);
                    updateEditScroll();
                }
            }
        }catch (Exception e){e.printStackTrace();}
        mbIgnore = false;
    }

    /**
     * Returns start, end, scrollX, scrollY, using the snapshot positions while a watcher change is
     * in progress.
     */
    public int[] getEditInfo()
    {
        try {
            int[] info;
            info = new int[4];
            info[0] = (miSelStart >= 0) ? miSelStart : mEditBox.getSelectionStart();
            info[1] = (miSelEnd >= 0) ? miSelEnd : mEditBox.getSelectionEnd();
            info[2] = mEditBox.getScrollX();
            info[3] = mEditBox.getScrollY();
            return info;
        }catch (Exception e){e.printStackTrace();}
        return null;
    }

    public int[] getEditSelection()
    {
        try {
            int[] info;
            info = new int[2];
            info[0] = (miSelStart >= 0) ? miSelStart : mEditBox.getSelectionStart();
            info[1] = (miSelEnd >= 0) ? miSelEnd : mEditBox.getSelectionEnd();
            return info;
        }catch (Exception e){e.printStackTrace();}
        return null;
    }

    public String getEditText()
    {
        try {
            return (msValue != null) ? msValue.toString() : mEditBox.getText().toString();
        }catch (Exception e){e.printStackTrace();}
        return "";
    }

    public void setEditAlignment(int aiStyle)
    {
        try {
            mEditBox.setGravity(aiStyle);
        }catch (Exception e){e.printStackTrace();}
    }

    public void setEditColor(int aiRed, int aiGreen, int aiBlue)
    {
        int     liColor;

        try {
            liColor = Color.rgb(aiRed, aiGreen, aiBlue);
            mEditBox.setTextColor(liColor);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Returns when the box is already in the requested mode.
     */
    public void setEditMultiline(boolean abMultiline)
    {
        try {
            if(mEditBox.mbSingleLine != abMultiline)
                return;
            mbIgnore = true;
            mEditBox.setSingleLine(!abMultiline);
        }catch (Exception e){e.printStackTrace();}
        mbIgnore = false;
    }

    public void setEditParent(RFWindow aoParent)
    {
        try {
            if(aoParent != null && mEditBox.mParent != aoParent)
            {
                setParent(mEditBox, mEditBox.mParent, aoParent);
                mEditBox.mParent = aoParent;
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Only width and height are used; negatives clamp to 0, and a hidden box just stores the size
     * for showEdit.
     */
    public void setEditPos(int aiWidth, int aiHeight)
    {
        try {
            if(aiWidth < 0)
                aiWidth = 0;
            if(aiHeight < 0)
                aiHeight = 0;
            mEditBox.mLayout = new Rect(0, 0, aiWidth, aiHeight); //Rect(left, top, right, bottom)
            if(mEditBox.mbVisible == false)
                return;
            mEditBox.move();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * The offset scrolls horizontally for single-line boxes and vertically otherwise, never below
     * 0.
     */
    public void setEditScroll(int aiLeft)
    {
        try {
            if(mEditBox.mbSingleLine)
                mEditBox.scrollTo(Math.max(aiLeft, 0), 0);
            else
                mEditBox.scrollTo(0, Math.max(aiLeft, 0));
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * abPost defers the selection to the main handler so it lands after pending text updates.
     * Snapshot positions are only updated while a snapshot is active.
     */
    public void setEditSelection(final int start, final int stop, boolean abPost)
    {
        try {
            if(abPost)
            {
                Runnable loRun = new Runnable() {
                    @Override
                    public void run() {
   					    mEditBox.setSelection(start, stop);
					    if(miSelStart >= 0)
						    miSelStart = start;
					    if(miSelEnd >= 0)
						    miSelEnd = stop;
                    }
                };
                RFClient.mHandler.post(loRun);
            }
            else
            {
                mEditBox.setSelection(start, stop);
                if(miSelStart >= 0)
                    miSelStart = start;
                if(miSelEnd >= 0)
                    miSelEnd = stop;
                Runnable loRun = new Runnable() {
                    @Override
                    public void run() {
                    	updateEditScroll() ;
                    }
                };
                RFClient.mHandler.post(loRun);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public void setEditSize(int aiPixels)
    {
        try {
            mEditBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, aiPixels);
        }catch (Exception e){e.printStackTrace();}
    }

    public void setEditStyle(int aiStyle, boolean abUnderline)
    {
        try {
            mEditBox.setTypeface(mEditBox.getTypeface(), aiStyle);
            mEditBox.getPaint().setUnderlineText(abUnderline);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Replaces the text with the watcher muted; an active snapshot is replaced too, so reads stay
     * consistent.
     */
    public void setEditText(String asText)
    {
        try {
            mbIgnore = true;
            mEditBox.getText().clear();
            mEditBox.append(asText);
            if(msValue != null)
                msValue = new StringBuilder(asText);
        }catch (Exception e){e.printStackTrace();}
        mbIgnore = false;
    }

    public void setEditType(boolean abPassword)
    {
        try {
            // Returns at once when the mode already matches.
            if(abPassword == mEditBox.mbPassword)
                return;

            mbIgnore = true;
            mEditBox.mbPassword = abPassword;
            if(abPassword)
            {
                mEditBox.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEditBox.setTransformationMethod(new AsteriskPasswordTransformationMethod());
            }
            else
            {
                mEditBox.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mEditBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }catch (Exception e){e.printStackTrace();}
        mbIgnore = false;
    }

    public void setEditWaterMarkText(String asText)
    {
        try {
            mEditBox.setHint(asText);
        }catch (Exception e){e.printStackTrace();}
    }

    public void setEditWaterMarkColor(int aiRed, int aiGreen, int aiBlue, int aiAlpha)
    {
        int     liColor;

        try {
            liColor = Color.argb(aiAlpha, aiRed, aiGreen, aiBlue);
            mEditBox.setHintTextColor(liColor);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * While the edit box is shown, focus reports go to its parent window, whatever aoWindow is.
     */
    public void setFocus(RFWindow aoWindow)
    {
        try{
            if(mEditBox.mbVisible)
                mEditBox.mFocus = mEditBox.mParent;
            else
                mEditBox.mFocus = aoWindow;
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Hiding moves the box off-screen by its own size rather than changing its visibility.
     */
    public void showEdit(boolean abShow)
    {
        try {
            if(mEditBox.mbVisible == abShow)
                return;

            mEditBox.mbVisible = abShow;
            if (mEditBox.mbVisible)
            {
                mEditBox.move();
            }
            else
                mEditBox.layout(-mEditBox.mLayout.width(), -mEditBox.mLayout.height(), 0, 0);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Keeps the caret visible. Single-line example: box width 200, text to caret 350px, scrollX 0
     * gives targetX 150, so it scrolls to 150.
     */
    public static void updateEditScroll() {
        try {
	        int lineOffset, lineHeight;
	        int offset = mEditBox.getSelectionEnd();
	
	        Layout layout = mEditBox.getLayout();
	        if (offset != -1) {
	            if (mEditBox.mbSingleLine) {
	                int scrollx = mEditBox.getScrollX();
	                CharSequence cs = mEditBox.getText();
	
	                // The shared paint is matched to the box's text size so measurements agree
	                // with what the box draws.
	                mTextPaint.setTextSize((int) mEditBox.getTextSize());
	                float textWidth = mTextPaint.measureText(cs.subSequence(0, offset).toString());
	                int targetX = (int) textWidth - mEditBox.getWidth();
	
	                if (targetX > scrollx)
	                    mEditBox.scrollTo(targetX, 0);
	                else if (targetX + mEditBox.getWidth() < scrollx + 1) {
	                    textWidth = mTextPaint.measureText(cs.subSequence(0, Math.max(offset - 3, 0)).toString());
	                    targetX = (int) textWidth;
	                    mEditBox.scrollTo(targetX, 0);
	                }
	            }
	            else if (layout != null) {
	                int scrolly = mEditBox.getScrollY();
	                lineOffset = layout.getLineForOffset(offset);
	                lineHeight = mEditBox.getLineHeight();
	
	                int targetY = (lineOffset + 1) * lineHeight - mEditBox.getHeight();
	
	                if (targetY > scrolly)
	                    mEditBox.scrollTo(0, targetY);
	                else if (targetY + mEditBox.getHeight() < scrolly + 1) {
	                    lineOffset = layout.getLineForOffset(offset);
	                    lineHeight = mEditBox.getLineHeight();
	                    mEditBox.scrollTo(0, lineOffset * lineHeight);
	                }
	            }
	        }
        }catch(Exception E){E.printStackTrace();}
    }

    /**
     * Needs both location permissions, which may prompt and block. Disabling removes updates and
     * drops the cached fix, but the listeners are kept.
     */
    public void enableGPS(boolean abEnable)
    {
        try
        {
            if(checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == false || checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) == false)
                return;

            if(abEnable)
            {
                if (getGPSProviders(true) == false)
                {
                    // No enabled provider: on Yes, the system location settings are opened.
                    int liResult = RFJNI.onMessage("Error", "Cannot Access GPS Info. Check Settings?", RFJNI.MB_ICONERROR, RFJNI.MB_YESNO);
                    if (liResult == RFJNI.IDYES)
                        mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                }
            }
            else
            {
                if(mGPS != null)
                    mLocManager.removeUpdates(mGPS);
                if(mNetwork != null)
                    mLocManager.removeUpdates(mNetwork);
                if(mPassive != null)
                    mLocManager.removeUpdates(mPassive);
                mLocation = null;
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Returns longitude, latitude, bearing, altitude and speed as floats. It uses the listener fix
     * if present, otherwise a last-known location compared by timestamp.
     */
    public float[] getGPSInfo()
    {
        Location        loLocation;
        Location        loLocationNetwork;
        Location        loLocationPassive;
        Location        loLocationGPS;
        float[]         afRet = null;

        try{
            if(checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == false || checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) == false)
                return null;

            if(mLocation == null)
            {
                loLocation = null;
                loLocationNetwork = null;
                loLocationPassive = null;
                loLocationGPS = null;

                if(mGPS != null)
                    loLocationGPS = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(mNetwork != null)
                    loLocationNetwork = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(mPassive != null)
                    loLocationPassive = mLocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                if (loLocationGPS != null) {
                    loLocation = loLocationGPS;
                    if (loLocationNetwork != null && loLocationNetwork.getTime() < loLocation.getTime())
                        loLocation = loLocationNetwork;
                    if (loLocationPassive != null && loLocationPassive.getTime() < loLocation.getTime())
                        loLocation = loLocationPassive;
                } else if (loLocationNetwork != null) {
                    loLocation = loLocationNetwork;
                    if (loLocationPassive != null && loLocationPassive.getTime() < loLocation.getTime())
                        loLocation = loLocationPassive;
                } else if (loLocationPassive != null) {
                    loLocation = loLocationPassive;
                }

                if (loLocation == null)
                    return null;
                mLocation = loLocation;
            }
            afRet = new float[5];
            afRet[0] =(float) mLocation.getLongitude();
            afRet[1] =(float) mLocation.getLatitude();
            afRet[2] = mLocation.getBearing();
            afRet[3] =(float) mLocation.getAltitude();
            afRet[4] = mLocation.getSpeed();
            // Cleared after each read, so the next call falls back to last-known locations until a
            // listener fires again.
            mLocation = null;
            return afRet;
        }catch (Exception e){ e.printStackTrace(); }
        return null;
    }

    /**
     * Returns null when the provider is disabled; the listener only records each new fix.
     */
    public static LocationListener getGPSProvider(final String asType)
    {
        LocationListener        loRet = null;

        try{
            if (mLocManager.isProviderEnabled(asType))
            {
                loRet = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location loc) {
                        mLocation = loc;
                    }
                };
            }
        }catch(Exception e){e.printStackTrace();}
        return loRet;
    }

    /**
     * Null listeners are retried on every call, so a provider enabled later gets one. Returns
     * false only when no provider is available.
     */
    public static boolean getGPSProviders(boolean abStart)
    {
        try{
            if(mGPS == null)
                mGPS = getGPSProvider(LocationManager.GPS_PROVIDER);
            if(mNetwork == null)
                mNetwork = getGPSProvider(LocationManager.NETWORK_PROVIDER);
            if(mPassive == null)
                mPassive = getGPSProvider(LocationManager.PASSIVE_PROVIDER);

            if(mGPS == null && mNetwork == null && mPassive == null)
                return false;

            if(abStart)
            {
                // 0 ms and 0 m minimums ask for every update the provider gives.
                if (mGPS != null)
                    mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPS);
                if (mNetwork != null)
                    mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetwork);
                if (mPassive != null)
                    mLocManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mPassive);
            }
        }catch(Exception e){e.printStackTrace();}
        return true;
    }

    public void showFullScreen(boolean abFullScreen)
    {
        try{
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		    {
		        // mbImmersive also stops getDeviceHeight and getDeviceWidth from subtracting the
		        // nav bar.
		        mbImmersive = abFullScreen;
		        mActivity.getWindow().getDecorView().setSystemUiVisibility((mbImmersive) ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : View.SYSTEM_UI_FLAG_VISIBLE);
		    }
		}catch(Exception e){e.printStackTrace();}
    }

    public void showStatusBar(boolean abShow)
    {
        try{
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        	{
		        // Both branches hide the navigation bar; only abShow false also hides the status
		        // bar. mbImmersive is left unchanged.
		        if(abShow)
		            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		        else
		            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        	}
        }catch(Exception e){e.printStackTrace();}
     }

    public int getKeyboardStatus()
    {
        try{
            int liStatus = mActivity.getResources().getConfiguration().keyboard;
            // 1 when the configuration reports any keyboard type other than none.
            return (liStatus != Configuration.KEYBOARD_NOKEYS) ? 1 : 0;
        }catch(Exception e){e.printStackTrace();}
        return 0;
    }

    /**
     * Posted to the main handler; hiding also stops the box from raising the soft keyboard when it
     * gains focus.
     */
    public void showKeyboard(boolean abShow)
    {
        Runnable loRun;

        try{
            mbKeyboard = abShow;

            if(abShow)
            {
                loRun = new Runnable() {
                    @Override
                    public void run() {
                        mInput.showSoftInput(mEditBox, InputMethodManager.SHOW_IMPLICIT);
                    }
                };
            }
            else
            {
                loRun = new Runnable() {
                    @Override
                    public void run() {
                        mInput.hideSoftInputFromWindow(mEditBox.getWindowToken(), 0);
                        mEditBox.setShowSoftInputOnFocus(false);
                    }
                };
            }
            RFClient.mHandler.post(loRun);
        }catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Dispatches one main-queue message; callers loop on it to wait without leaving the main
     * thread. A nested call while one is blocked returns at once.
     */
    public void doEvents()
    {
        Message     loMsg;
        Handler     loHandler;

        mbInMessage = false; //make sure we are not in the Message scope
        try{
            if(mbDoEvents)
                return;

            mbDoEvents = true;
            // next() blocks until a message is due; the idle handler guarantees it wakes.
            loMsg = (Message) mNext.invoke(mQueue);
            mbDoEvents = false;

            if(loMsg != null)
            {

                // A message without a target handler is dropped.
                loHandler = (Handler) mTarget.get(loMsg);
                if(loHandler != null)
                    loHandler.dispatchMessage(loMsg);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public void onPostMessage()
    {
        try{
            RFClient.mHandler.post(RFClient.mMessageLoop);
        }catch(Exception e){e.printStackTrace();}
    }

    private void startWatchingBattery()
    {
        IntentFilter                        loFilter;

        try{
            // Example: level 45, scale 100 gives 45%; a scale of 0 or missing (-1) gives 0, and a
            // full battery counts as charging.
            mBatteryRec = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context arg0, Intent intent)
                {
                    int     liStatus;
                    int     liLevel;
                    int     liMax;

                    try {
                        liStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        liLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        liMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                        if (liStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                            miBatteryPct = -1;
                            return;
                        } else if (liMax < 0.1)
                            miBatteryPct = 0;
                        else
                            miBatteryPct = (int) ((liLevel / (float) liMax) * 100);
                        mbBatteryCharging = (liStatus == BatteryManager.BATTERY_STATUS_CHARGING || liStatus == BatteryManager.BATTERY_STATUS_FULL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            loFilter = new IntentFilter();
            loFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBatteryRec, loFilter);
        }catch (Exception e){e.printStackTrace();}
    }

    private void startWatchingSignalStrength()
    {
        try{
            mSigStrengthListener = new PhoneStateListener()
            {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength)
                {
                    try {
                        super.onSignalStrengthsChanged(signalStrength);
                        // getLevel returns 0..4, so percent is 0, 25, 50, 75 or 100.
                        miSignalPct = (int) (signalStrength.getLevel() / 4.f * 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mSigStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }catch (Exception e){e.printStackTrace();}
    }

	private void stopWatchingBattery()
    {
        try{
            if(mBatteryRec != null)
                unregisterReceiver(mBatteryRec);
        }catch (Exception e){e.printStackTrace();}
    }

	private void stopWatchingSignalStrength()
    {
        try{
            if(mSigStrengthListener == null)
                return;
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mSigStrengthListener, PhoneStateListener.LISTEN_NONE);
        }catch (Exception e){e.printStackTrace();}
    }

	/**
	 * Blocks in doEvents until the request result is stored in miPermissionApproval. Before
	 * Android M permissions count as granted.
	 */
	private boolean checkPermission(String permission) {
		boolean granted = false;

		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
 				if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					miPermissionApproval = -1;
					mActivity.requestPermissions(new String[]{permission}, 0);
					
					while (miPermissionApproval < 0)
						doEvents();
					
					if(miPermissionApproval == 1)
						granted = true;
				}
				else
					granted = true;
			}
			else
				granted = true;
		}catch(Exception e){e.printStackTrace();}
		
		return granted;

	}

	/**
	 * Like checkPermission but never prompts.
	 */
	private boolean hasPermission(String permission) {
		boolean granted = false;

		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
 				if (mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
					granted = true;
			}
			else
				granted = true;
		}catch(Exception e){e.printStackTrace();}
		
		return granted;

	}

	public boolean hasPermission_Camera() {
		try {
			return hasPermission(Manifest.permission.CAMERA);
		}catch(Exception e){e.printStackTrace();}
		return false;
	}

	public boolean hasPermission_Storage() {
		boolean granted = false;

		try {
			if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				granted = true;
		}catch(Exception e){e.printStackTrace();}
		
		return granted;
	}

    /**
     * 1 intersect, 2 union, 3 xor, 4 difference into a new region; any other type gives null.
     */
    public Region combineRegion(Region aoRegA, Region aoRegB, int aiType)
    {
        try
        {
            Region.Op   loOp = Region.Op.UNION;

            switch(aiType)
            {
                case 1:
                    loOp = Region.Op.INTERSECT;
                    break;
                case 2:
                    loOp = Region.Op.UNION;
                    break;
                case 3:
                    loOp = Region.Op.XOR;
                    break;
                case 4:
                    loOp = Region.Op.DIFFERENCE;
                    break;
                default:
                    return null;
            }
            Region loRgnA = new Region();
            loRgnA.op(aoRegA, aoRegB, loOp);
            return loRgnA;
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Same type mapping, but changes aoRegA in place and ignores unknown types.
     */
    public void combineRegion(Region aoRegA, int aiLeft, int aiTop, int aiRight, int aiBottom, int aiType)
    {
        try
        {
            if (aoRegA == null)
                return;

            Region.Op loOp = Region.Op.UNION;
            switch(aiType)
            {
                case 1:
                    loOp = Region.Op.INTERSECT;
                    break;
                case 2:
                    loOp = Region.Op.UNION;
                    break;
                case 3:
                    loOp = Region.Op.XOR;
                    break;
                case 4:
                    loOp = Region.Op.DIFFERENCE;
                    break;
                default:
                    return;
            }
            aoRegA.op(aiLeft, aiTop, aiRight, aiBottom, loOp);
        } catch (Exception e) {e.printStackTrace();}
    }

    public Region copyRegion(Region aoRegion)
    {
        try {
            return new Region(aoRegion);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Builds a cross of two rects inset by aiStep, then fills the corners row by row. Example:
     * 0,0,100,50, step 2, azDiff {1,2}: row 1 spans 1..99 and row 0 spans 0..100. azDiff needs at
     * least aiStep entries.
     */
    public Region createBevelRegion(int aiLeft, int aiTop, int aiRight, int aiBottom, int aiStep, short[] azDiff)
    {
        Region      loRegion;
        Rect        loRect;
        int         liTop;
        int         liBot;
        int         liLeft;
        int         liRight;
        int         i;

        try {
            liTop = aiTop + aiStep;
            liBot = aiBottom - aiStep;
            loRegion = new Region(aiLeft, liTop, aiRight, liBot);
            liLeft = aiLeft + aiStep;
            liRight = aiRight - aiStep;
            loRegion.op(liLeft, aiTop, liRight, aiBottom, Region.Op.UNION);
            loRect = new Rect();

            for (i = 0; i < aiStep; i++) {
                loRect.top = liTop - i - 1;
                loRect.bottom = loRect.top + 1;
                loRect.left = liLeft - azDiff[i];
                loRect.right = liRight + azDiff[i];
                loRegion.op(loRect, Region.Op.UNION);
                loRect.top = liBot + i;
                loRect.bottom = loRect.top + 1;
                loRegion.op(loRect, Region.Op.UNION);
            }
            return loRegion;
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public Region createRegion(int aiLeft, int aiTop, int aiRight, int aiBottom)
    {
        try {
            return new Region(aiLeft, aiTop, aiRight, aiBottom);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Outer rect grown 3 right and 4 down, minus the rect shrunk by 1 on those sides. Example:
     * 0,0,100,50 leaves the strips x 99..103 and y 49..54.
     */
    public Region createShadowRegion(int aiLeft, int aiTop, int aiRight, int aiBottom)
    {
        Region      loRegion;

        try {
            loRegion = new Region(aiLeft, aiTop, aiRight + 3, aiBottom + 4);
            loRegion.op(aiLeft, aiTop, aiRight - 1, aiBottom - 1, Region.Op.DIFFERENCE);
            return loRegion;
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public Region createShadowRegion(int aiLeft, int aiTop, int aiRight, int aiBottom, int aiStep, short[] azDiff)
    {
        Region      loRegion;
        Rect        loRect;
        int         i;

        try {
            loRegion = new Region(aiLeft, aiTop, aiRight + 3, aiBottom + 4);
            loRegion.op(aiLeft, aiTop, aiRight - 1, aiBottom - 1, Region.Op.DIFFERENCE);
            loRect = new Rect();

            // Per row, trims one-pixel strips from the shadow's corners by azDiff[i].
            for (i = 0; i < aiStep; i++) {
                loRect.top = aiBottom - aiStep + i + 4;
                loRect.bottom = loRect.top + 1;
                loRect.left = aiRight - aiStep + azDiff[i] + 3;
                loRect.right = aiRight + 3;
                loRegion.op(loRect, Region.Op.DIFFERENCE);
                loRect.left = aiLeft + 3;
                loRect.right = aiLeft + aiStep - azDiff[i] + 3;
                loRegion.op(loRect, Region.Op.DIFFERENCE);
                loRect.top = aiTop + aiStep - i + 3;
                loRect.bottom = loRect.top + 1;
                loRect.left = aiRight - aiStep + azDiff[i] + 3;
                loRect.right = aiRight + 3;
                loRegion.op(loRect, Region.Op.DIFFERENCE);
            }
            return loRegion;
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Returns left, top, right, bottom of the region's bounds.
     */
    public int[] getRect(Region aoRegion)
    {
        Rect loRect;
        int[] aiCord;

        try
        {
            loRect = aoRegion.getBounds();
            aiCord = new int[4];
            aiCord[0] = loRect.left;
            aiCord[1] = loRect.top;
            aiCord[2] = loRect.right;
            aiCord[3] = loRect.bottom;
            return aiCord;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public void translateRegion(Region aoRegion, int aiX, int aiY)
    {
        try
        {
            if(aoRegion == null)
                return;
            aoRegion.translate(aiX, aiY);
        }catch(Exception e){e.printStackTrace();}
    }

    public Bitmap createBitmap(int aiWidth, int aiHeight)
    {
        try {
            return Bitmap.createBitmap(aiWidth, aiHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public Canvas createCanvas(Bitmap aoBmp)
    {
        try {
            return new Canvas(aoBmp);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public Bitmap createPixelBitmap(int[] aiPixels, int aiWidth, int aiHeight) {
        try {
            return Bitmap.createBitmap(aiPixels, aiWidth, aiHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Angles 0, 45, 90 and 135 are supported, others draw nothing; 135 swaps the colours so the
     * begin colour ends up at the bottom left.
     */
    public void drawGradient(Canvas aoCanvas, int aiLeft, int aiTop, int aiRight, int aiBottom, int aiColorBegin, int aiColorEnd, int aiAngle, boolean abIsRTL, Region aoRegion) {
        LinearGradient  loGradient;

        try
        {
            switch(aiAngle)
            {
                case 0: //left<->right
                    loGradient = new LinearGradient(aiLeft, 0, aiRight, 0, aiColorBegin, aiColorEnd, Shader.TileMode.CLAMP);
                    break;
                case 45: //top left <-> bottom right
                    loGradient = new LinearGradient(aiLeft, aiTop, aiRight, aiBottom, aiColorBegin, aiColorEnd, Shader.TileMode.CLAMP);
                    break;
                case 90: //top <-> bottom
                    loGradient = new LinearGradient(0, aiTop, 0, aiBottom, aiColorBegin, aiColorEnd, Shader.TileMode.CLAMP);
                    break;
                case 135: //top right <-> bottom left
                    loGradient = new LinearGradient(aiRight, aiTop, aiLeft, aiBottom, aiColorEnd, aiColorBegin, Shader.TileMode.CLAMP);
                    break;
                default:
                    return;
            }
            // Mirrored for RTL, then clipped to the region outline; save and restore keep the clip
            // from leaking to later draws.
            moShaderPaint.setShader(loGradient);

            moDst.set(aiLeft, aiTop, aiRight, aiBottom);
            if (abIsRTL == true)
                setRTLRect(aoCanvas, moDst);

            aoCanvas.save();
            if (aoRegion != null)
                aoCanvas.clipPath(aoRegion.getBoundaryPath());
            aoCanvas.drawRect(moDst, moShaderPaint);
            aoCanvas.restore();

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Draws into a bitmap through a throwaway canvas, so its clip needs no restore. RTL mirrors
     * both rects, e.g. width 100, src 10..40 becomes 60..90.
     */
    public void drawImage(Bitmap aoCanvas, Bitmap aoImage, int aiLeftDst, int aiTopDst, int aiRightDst, int aiBottomDst, int aiLeftSrc, int aiTopSrc, int aiRightSrc, int aiBottomSrc, boolean abIsRTL, Region aoRegion, int aiAlpha) {
        Canvas      loCanvas;
        int         liDiff;

        try
        {
            moSrc.set(aiLeftSrc, aiTopSrc, aiRightSrc, aiBottomSrc);
            moDst.set(aiLeftDst, aiTopDst, aiRightDst, aiBottomDst);
            moColorPaint.setColor(0xFFFFFFFF);
            moColorPaint.setAlpha(aiAlpha);
            loCanvas = new Canvas(aoCanvas);

            if (abIsRTL == true) {
                setRTLRect(loCanvas, moDst);
                liDiff = moSrc.right - moSrc.left;
                moSrc.right = aoImage.getWidth() - moSrc.left;
                moSrc.left = moSrc.right - liDiff;
            }
            if (aoRegion != null)
                loCanvas.clipPath(aoRegion.getBoundaryPath());
            loCanvas.drawBitmap(aoImage, moSrc, moDst, moColorPaint);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Draws the whole image, first rotated 270 degrees into a new bitmap when rotate is set.
     */
    public void drawImage(Canvas aoCanvas, Bitmap aoImage, int aiLeft, int aiTop, int aiRight, int aiBottom, boolean abIsRTL, Region aoRegion, int aiAlpha, boolean rotate) {
        int         liDiff;

        try
        {
        	Bitmap lBMP = aoImage;

        	if(rotate) {
        		Matrix matrix = new Matrix();
        		matrix.postRotate(270);
        		lBMP = Bitmap.createBitmap(aoImage, 0, 0, aoImage.getWidth(), aoImage.getHeight(), matrix, true);
        	}

            moSrc.set(0, 0, lBMP.getWidth(), lBMP.getHeight());
            moDst.set(aiLeft, aiTop, aiRight, aiBottom);
            moColorPaint.setColor(0xFFFFFFFF);
            moColorPaint.setAlpha(aiAlpha);

            if (abIsRTL == true) {
                setRTLRect(aoCanvas, moDst);
                liDiff = moSrc.right - moSrc.left;
                moSrc.right = lBMP.getWidth() - moSrc.left;
                moSrc.left = moSrc.right - liDiff;
            }
            aoCanvas.save();
            if (aoRegion != null)
                aoCanvas.clipPath(aoRegion.getBoundaryPath());
            aoCanvas.drawBitmap(lBMP, moSrc, moDst, moColorPaint);
            aoCanvas.restore();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * ANDs each pixel with one mask byte in row-major order. Bytes are sign-extended, so 0xFF
     * keeps the pixel and 0x00 makes it transparent.
     */
    public void drawImageWithAlpha(Canvas aoCanvas, Bitmap aoImage, int aiLeft, int aiTop, int aiRight, int aiBottom, boolean abIsRTL, Region aoRegion, byte[] azMask) {
        int         liDiff;

        try
        {
        	int lWidth = aoImage.getWidth();
        	int lHeight = aoImage.getHeight();
            int[] lzPixels = IntBuffer.allocate(lWidth * lHeight).array();
            aoImage.getPixels(lzPixels, 0, lWidth, 0, 0, lWidth, lHeight);

            for(int i = 0; i < azMask.length && i < lzPixels.length; i++)
        		lzPixels[i] = lzPixels[i] & azMask[i];
            
            Bitmap lBitmap = Bitmap.createBitmap(lzPixels, lWidth, lHeight, Bitmap.Config.ARGB_8888);

            moSrc.set(0, 0, lBitmap.getWidth(), lBitmap.getHeight());
            moDst.set(aiLeft, aiTop, aiRight, aiBottom);
            moColorPaint.setColor(0xFFFFFFFF);
            moColorPaint.setAlpha(255);
            
            if (abIsRTL == true) {
                setRTLRect(aoCanvas, moDst);
                liDiff = moSrc.right - moSrc.left;
                moSrc.right = lBitmap.getWidth() - moSrc.left;
                moSrc.left = moSrc.right - liDiff;
            }
            aoCanvas.save();
            if (aoRegion != null)
                aoCanvas.clipPath(aoRegion.getBoundaryPath());
            aoCanvas.drawBitmap(lBitmap, moSrc, moDst, moColorPaint);
            aoCanvas.restore();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Under RTL both x values are mirrored across the canvas width.
     */
    public void drawLine(Canvas aoCanvas, int aiX1, int aiY1, int aiX2, int aiY2, int aiColor, int aiWidth, boolean abIsRTL, Region aoRegion, int aiAlpha) {
        try
        {
            moColorPaint.setColor(aiColor);
            moColorPaint.setAlpha(aiAlpha);
            moColorPaint.setStrokeWidth(aiWidth);

            if (abIsRTL == true) {
                aiX1 = aoCanvas.getWidth() - aiX1;
                aiX2 = aoCanvas.getWidth() - aiX2;
            }
            aoCanvas.save();
            if (aoRegion != null)
                aoCanvas.clipPath(aoRegion.getBoundaryPath());
            aoCanvas.drawLine(aiX1, aiY1, aiX2, aiY2, moColorPaint);
            aoCanvas.restore();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Always fills aiMeasured with width and height (at least two slots); abIgnore returns after
     * measuring without drawing.
     */
    public void drawText(Canvas aoCanvas, String asText, int aiLeft, int aiTop, int aiRight, int aiBottom, Region aoRegion, int aiAlign, int aiVAlign, int aiColor, int aiSize, int aiFontType, int aiStyle, boolean abUnderline, boolean abSingleLine, boolean abIgnore, boolean abIsRTL, int[] aiMeasured) {
        int         liStart;
        int         liWidth;
        int         liHeight;
        int         liYPos;
        Layout.Alignment       loAlign;

        try
        {
            mTextPaint.setColor(aiColor);
            mTextPaint.setUnderlineText(abUnderline);
            mTextPaint.setTextSize(aiSize);
            setTypeFace(aiFontType, aiStyle);
            loAlign = Layout.Alignment.ALIGN_NORMAL;
            switch (aiAlign) {
                case 1:
                    loAlign = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    loAlign = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            liWidth = aiRight - aiLeft;
            liHeight = aiBottom - aiTop;

            aiMeasured[0] = (int) mTextPaint.measureText(asText);
            if (abSingleLine)
                aiMeasured[1] = (int) (mTextPaint.descent() - mTextPaint.ascent());
            else {
                moLayout = new StaticLayout(asText, mTextPaint, liWidth, loAlign, 1.0f, 1.0f, false);
                // Multi-line width is capped at the box width; height comes from the wrapped
                // layout.
                aiMeasured[0] = Math.min(aiMeasured[0], liWidth);
                aiMeasured[1] = moLayout.getHeight();
            }
            if (abIgnore)
                return;

            moDst.set(aiLeft, aiTop, aiRight, aiBottom);
            if (abIsRTL == true)
                setRTLRect(aoCanvas, moDst);

            aoCanvas.save();
            if (aoRegion != null)
                aoCanvas.clipPath(aoRegion.getBoundaryPath());
            if (abSingleLine) {
                switch (aiAlign) {
                    case 1:
                        // Example: box width 200, text width 80, centred: starts at left + 60.
                        liStart = moDst.left + (liWidth - aiMeasured[0]) / 2;
                        break;
                    case 2:
                        liStart = moDst.right - aiMeasured[0];
                        break;
                    default:
                        liStart = moDst.left;
                }
                switch (aiVAlign) {
                    case 1:
                        // The baseline is placed by subtracting the descent from the chosen bottom
                        // line.
                        liYPos = moDst.bottom - (liHeight - aiMeasured[1]) / 2;
                        break;
                    case 2:
                        liYPos = moDst.bottom;
                        break;
                    default:
                        liYPos = moDst.top + aiMeasured[1];
                }
                aoCanvas.drawText(asText, liStart, liYPos - (int) mTextPaint.descent(), mTextPaint);
            } else {
                // Wrapped text is drawn from the box's top-left; the layout does horizontal
                // alignment, and aiVAlign is not used here.
                aoCanvas.translate(moDst.left, moDst.top);
                moLayout.draw(aoCanvas);
            }
            aoCanvas.restore();
        } catch (Exception e) {e.printStackTrace();}
    }

    public Bitmap copyBitmap(Bitmap aoSrc)
    {
        try
        {
            // Returns a mutable copy with the same config.
            return aoSrc.copy(aoSrc.getConfig(), true);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public Bitmap getClippedBitmap(Bitmap aoBmp, int aiLeft, int aiTop, int aiRight, int aiBottom)
    {
        try
        {
            // Bitmap.createBitmap reads the last two arguments as width and height.
            return Bitmap.createBitmap(aoBmp, aiLeft, aiTop, aiRight, aiBottom);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public void render(RFWindow aoWindow)
    {
        try {
            aoWindow.invalidate();
        }catch(Exception e) {e.printStackTrace();}
    }

    public void renderClipped(RFWindow aoWindow, int aiLeft, int aiTop, int aiRight, int aiBottom)
    {
        try {
                aoWindow.invalidate(aiLeft, aiTop, aiRight, aiBottom);
        }catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Mirrors across the canvas width, keeping the rect width. Example: canvas 300, rect 20..70
     * becomes 230..280.
     */
    private void setRTLRect(Canvas aoCanvas, Rect aoRect) {

        int     liWidth;

        try
        {
            liWidth = aoRect.right - aoRect.left;
            aoRect.right = aoCanvas.getWidth() - aoRect.left;
            aoRect.left = aoRect.right - liWidth;
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * 1 monospace, 2 serif, anything else default, each with style aiStyle.
     */
    private void setTypeFace(int aiType, int aiStyle) {

        try
        {
            switch (aiType) {
                case 1:
                    mTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, aiStyle));
                    break;
                case 2:
                    mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, aiStyle));
                    break;
                default:
                    mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, aiStyle));
                    break;
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Only for the hardware decoder; the previous set is disabled before the new one is enabled.
     */
    public void enableSymbols(int[] aiSymbols)
    {
        try
        {
            if(mbHWScan == false || RFClient.hsmDecoder == null)
                return;
            if (miSymbols != null)
                RFClient.hsmDecoder.disableSymbology(miSymbols);
            miSymbols = aiSymbols;
            RFClient.hsmDecoder.enableSymbology(miSymbols);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Returns "" once a scan has started; results arrive elsewhere. The hardware decoder is used
     * when active, otherwise an external scan activity with request code 0.
     */
    public String onScan()
    {
        try{
            if(mbCamera == false)
                return "No Camera Found";
            if(checkPermission(Manifest.permission.CAMERA) == false)
                return "Camera Permissions not Enabled";
            if(mbHWScan)
                RFClient.hsmDecoder.scanBarcode();
            else {
                final String SCAN_ACTION = "com.zxing.v520.client.android.SCAN";
                Intent intent = new Intent(SCAN_ACTION);
                mActivity.startActivityForResult(intent, 0);
            }
            return "";
        } catch (Exception e) {e.printStackTrace();}
        return "Unknown Error Occured";
    }

    /**
     * Reports msScan to RFJNI only if a scan started (even an empty one), then always clears the
     * scan state and its timer.
     */
    public static void onScanEnd(boolean abCancelled, boolean abOld) {
        try {
            if (msScan != null) {
                RFJNI.onScan(msScan, false, abCancelled, abOld);
                mbIsDirty = false;
            }

            killTimer(-1, RFJNI.TIMER_SCAN);
            mbOnScan = false;
            msScanValue = null;
            miScanStart = -1;
            miScanEnd = -1;
            msScan = null;
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Saves the pre-change text and selection as the restore point for this scan and starts msScan
     * empty.
     */
    public void onScanStart() {
        try{
            mbOnScan = true;
            if (msValue != null)
            {
                msScanValue = msValue.toString();
                miScanStart = miSelStart;
                miScanEnd = miSelEnd;
            }
            else
            {
                msScanValue = null;
                miScanStart = -1;
                miScanEnd = -1;
            }

            setEditText(msScanValue);
            setEditSelection(miScanStart, miScanEnd, true);
            RFJNI.onCommand(mEditBox.mParent.miIndex, RFJNI.EN_CHANGE);
            msScan = "";
        }catch(Exception e){e.printStackTrace();}
    }

    public void setScanAmbles(char acPreAmble, char acPostAmble) {
        try
        {
            mcPreAmble = acPreAmble;
            mcPostAmble = acPostAmble;
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Activates the hardware decoder once; failure or an exception falls back to non-hardware
     * scanning by clearing mbHWScan.
     */
    public void setScanner(boolean abHardware)
    {
    	try{
    		mbHWScan = abHardware;
    		if(mbHWScan == false || mbHWActive == true)
    			return;
    		
            ActivationResult aeResult = ActivationManager.activate(mActivity, "YOUR_LICENSE_KEY");
            if(aeResult == ActivationResult.SUCCESS)
            {
        		RFClient.hsmDecoder = HSMDecoder.getInstance(mActivity);
        		RFClient.hsmDecoder.addResultListener(mActivity);
        		RFClient.hsmDecoder.enableFlashOnDecode(false);
        		RFClient.hsmDecoder.enableSound(true);
        		RFClient.hsmDecoder.enableAimer(true);
        		RFClient.hsmDecoder.setAimerColor(0xffff0000);
        		RFClient.hsmDecoder.setOverlayText("Place barcode completely inside viewfinder!");
        		RFClient.hsmDecoder.setOverlayTextColor(0xffffffff);
                mbHWActive = true;
            }
            else
            	mbHWScan = false;
    	}catch(Exception e){e.printStackTrace(); mbHWScan = false;}
    	return;
    }

    public void setScanTimeout(int aiTimeout) {
        try
        {
            miScanTimeout = aiTimeout;
        }catch(Exception E){E.printStackTrace();}
    }

    /**
     * Invalidates the current session but keeps the engine object.
     */
    public void sslCleanup()
    {
        SSLSession      loSession;

        try{
            if(moEngine != null)
            {
                loSession = moEngine.getSession();
                if(loSession != null)
                    loSession.invalidate();
                moResult = null;
            }
            mzOut.clear();
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Unwraps TLS data into plaintext; status (overflow, underflow, close) is left in moResult for
     * sslResult.
     */
    public byte[] sslDecrypt(byte[] azData)
    {
        int         liCount;
        byte[]      azPT;

        try{
            moResult = moEngine.unwrap(ByteBuffer.wrap(azData), mzOut);
            liCount = mzOut.position();
            azPT = new byte[liCount];
            mzOut.position(0);
            mzOut.get(azPT, 0, liCount);
            mzOut.clear();
            return azPT;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Wraps plaintext into TLS records; status is left in moResult.
     */
    public byte[] sslEncrypt(byte[] azData)
    {
        int         liCount;
        byte[]      azCT;

        try{
            moResult = moEngine.wrap(ByteBuffer.wrap(azData), mzOut);
            liCount = mzOut.position();
            azCT = new byte[liCount];
            mzOut.position(0);
            mzOut.get(azCT, 0, liCount);
            mzOut.clear();
            return azCT;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Advances the handshake one step, recursing through more wraps, unwraps and delegated tasks,
     * and returns the bytes to send or null. sslInit must run first.
     */
    public byte[] sslHandshake(byte[] azData)
    {
        int         liCount;
        byte[]      azBuffer;
        
       try{
        	if(moResult != null && moResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP)
            {
                // Neither wrap nor unwrap pending: nothing to do.
                if(moResult.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                    return null;

                moResult = moEngine.unwrap(ByteBuffer.wrap(azData), mzOut);
                // Several records in one buffer: keep unwrapping the unread rest.
                if(moResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP && moResult.bytesConsumed() > 0)
                {
                    azBuffer =  Arrays.copyOfRange(azData, moResult.bytesConsumed(), azData.length);
                    return sslHandshake(azBuffer);
                }
            }
            else
            	moResult = moEngine.wrap(ByteBuffer.wrap(azData), mzOut);

            azBuffer = Arrays.copyOfRange(azData, moResult.bytesConsumed(), azData.length);
            if(moResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                return sslHandshake(azBuffer);
            else if(moResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
            {
                // Runs the engine task, then rebuilds the result because SSLEngineResult is
                // immutable and the handshake status has moved on.
                moEngine.getDelegatedTask().run();
                moResult = new SSLEngineResult(moResult.getStatus(), moEngine.getHandshakeStatus(), moResult.bytesConsumed(), moResult.bytesProduced());
                return sslHandshake(azBuffer);
            }

            if(moResult.bytesProduced() == 0)
                return null;

            // mzOut is cleared only here, so output from recursive wraps is joined into one
            // returned buffer.
            liCount = mzOut.position();
            azBuffer = new byte[liCount];
            mzOut.position(0);
            mzOut.get(azBuffer, 0, liCount);
            mzOut.clear();
            return azBuffer;
        }catch(Exception e){ e.printStackTrace(); }

        return null;
    }

    /**
     * Client-mode engine from the default context; the seeded result carries the engine's status,
     * which for a client asks to wrap first.
     */
    public boolean sslInit()
    {
        try{
            sslCleanup();
            SSLContext  loContext = SSLContext.getDefault();
            moEngine = loContext.createSSLEngine();
            moEngine.setUseClientMode(true);
            moEngine.beginHandshake();
            moResult = new SSLEngineResult(SSLEngineResult.Status.OK, moEngine.getHandshakeStatus(), 0, 0);
            mzOut.clear();
            return true;
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    public long sslResult()
    {
        // 0 for OK, one fixed code for underflow, another for every other status.
        switch(moResult.getStatus())
        {
            case OK:
                return 0;
            case BUFFER_UNDERFLOW:
                return 0x80090318L;
            default:
                return 0x80090304L;
        }
    }

    /**
     * True once the engine is not handshaking or has just finished.
     */
    public boolean sslResultHandshake()
    {
        return (moResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING || moResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED);
    }

    /**
     * Checks asDomain against the session's peer certificate with the default HTTPS hostname
     * verifier.
     */
    public boolean sslValidateCert(String asDomain)
    {
        HostnameVerifier loVerify;

        try{
            loVerify = HttpsURLConnection.getDefaultHostnameVerifier();
            return loVerify.verify(asDomain, moEngine.getSession());
        }catch(Exception e){e.printStackTrace();}
        return false;
    }


    public void messageBeep(int aiType) {
        try {
            switch (aiType) {
                case RFJNI.MB_OK:
                    mBeep.startTone(ToneGenerator.TONE_PROP_ACK);
                    break;
                case RFJNI.MB_ICONWARNING:
                    // Only the warning tone has a set length of 1000 ms.
                    mBeep.startTone(ToneGenerator.TONE_SUP_ERROR, 1000);
                    break;
                case RFJNI.MB_ICONQUESTION:
                    mBeep.startTone(ToneGenerator.TONE_PROP_PROMPT);
                    break;
                default:
                    mBeep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);
                    break;
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public void playSound(String asFileName) {
    	
        // The player releases itself when playback finishes.
        final MediaPlayer lMediaPlayer = MediaPlayer.create(mActivity, Uri.fromFile(new File(asFileName)));
        lMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            lMediaPlayer.release();
          }
        });
        lMediaPlayer.start();
    }
    
    public void vibrate(int aiTime)
    {
        // aiTime is in seconds.
        mVibrator.vibrate(aiTime * 1000);
    }

    /**
     * Width and height of asText at aiSize in typeface aiType, normal style.
     */
    public int[] getTextMetrics(int aiSize, int aiType, String asText)
    {
        int[] liSize;

        try{
            setTypeFace(aiType, 0);
            mTextPaint.setTextSize(aiSize);
            liSize = new int[2];
            liSize[0] = (int) mTextPaint.measureText(asText);
            liSize[1] = (int) (mTextPaint.descent() - mTextPaint.ascent());
            return liSize;
        }catch(Exception E){E.printStackTrace();}
        return null;
    }

    /**
     * Decodes UTF-16 bytes, e.g. 0x41 0x00 little-endian gives "A".
     */
    public String getUTF8FromWideString(byte[] azBuffer, boolean abBigEndian) {
        String      lsRet;

        try
        {
            if(abBigEndian)
                lsRet = new String(azBuffer, StandardCharsets.UTF_16BE);
            else
                lsRet = new String(azBuffer, StandardCharsets.UTF_16LE);
            return lsRet;
        }catch(Exception E){E.printStackTrace();}
        return "";
    }

    /**
     * An event of -1 matches any event of that view; the first match is returned.
     */
    private static mTimer getTimer(int aiIndex, int aiEvent)
    {
        mTimer      loTimer;
        int         i,
                    j;

        try{
            i = 0;
            j = mTimers.size();
            while(i < j)
            {
                loTimer = mTimers.get(i);
                if(loTimer.miView == aiIndex && (aiEvent == -1 || loTimer.miEvent == aiEvent))
                    return loTimer;
                i++;
            }
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public void killTimer(RFWindow aoWin, int aiEvent)
    {
        if(aoWin == null)
            return;

        try{
            killTimer(aoWin.miIndex, aiEvent);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Removes the first matching timer only, cancelling its pending run.
     */
    public static void killTimer(int aiIndex, int aiEvent)
    {
        mTimer      loTimer;

        try{
            loTimer = getTimer(aiIndex, aiEvent);
            if(loTimer != null)
            {
                RFClient.mHandler.removeCallbacks(loTimer);
                mTimers.remove(loTimer);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Handles timers with negative view indexes; a scan timeout ends the pending scan and kills
     * its timer. Always returns false.
     */
    public boolean onTimer(mTimer aoTimer)
    {
        if(aoTimer == null)
            return false;

        try{
            // scan timeout: finish the pending scan
            if(aoTimer.miEvent == RFJNI.TIMER_SCAN)
            {
                onScanEnd(false, mbIsDirty);
                mbIsDirty = true;
                killTimer(aoTimer.miView, aoTimer.miEvent);
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }

    public void setTimer(RFWindow aoWin, int aiEvent, int aiTimeout)
    {
        if(aoWin == null)
            return;

        try{
            setTimer(aoWin.miIndex, aiEvent, aiTimeout);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Reuses an existing timer for the same view and event, cancelling its pending run before
     * reposting with the new delay.
     */
    public void setTimer(int aiIndex, int aiEvent, int aiTimeout)
    {
        mTimer      loTimer;

        try {
            loTimer = getTimer(aiIndex, aiEvent);

            if (loTimer == null) {
                loTimer = new mTimer(aiIndex, aiEvent, aiTimeout);
                mTimers.add(loTimer);
            } else {
                RFClient.mHandler.removeCallbacks(loTimer);
                loTimer.miTime = aiTimeout;
            }
            RFClient.mHandler.postDelayed(loTimer, aiTimeout);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * "default" uses the default voice's locale; otherwise a case-insensitive tag match such as
     * "en-US". Errors are kept in msError.
     */
    public boolean TTSSetLanguage(String asLang) {
        Set<Locale> lzLangs;
        Locale[]    lzAllLangs;
        int         liCount;

        try{
            if(mbTTSEnabled == false)
            {
                msError = "TTS not enabled for this device";
                return false;
            }

            if(asLang.equalsIgnoreCase("default"))
            {
                mTTS.setLanguage(mTTS.getDefaultVoice().getLocale());
                return true;
            }
            else {
                lzLangs = mTTS.getAvailableLanguages();
                liCount = lzLangs.size();
                lzAllLangs = new Locale[liCount];
                lzLangs.toArray(lzAllLangs);

                for(int i = 0; i < liCount; i++)
                {
                    if(lzAllLangs[i].toLanguageTag().equalsIgnoreCase(asLang))
                    {
                        mTTS.setLanguage(lzAllLangs[i]);
                        return true;
                    }
                }
                msError = "Language " + asLang + " not found";
            }
            return false;
        }catch(Exception e){msError = e.toString();}
        return false;
    }

    public boolean TTSSetRate(int aiRate) {
        try{
            if(mbTTSEnabled == false)
            {
                msError = "TTS not enabled for this device";
                return false;
            }
            // Percent to rate: 100 is normal speed 1.0, 50 half speed.
            mTTS.setSpeechRate(aiRate / 100.0f);
            return true;
        }catch (Exception e){msError = e.toString();}
        return false;
    }

    public boolean TTSSpeak(String asText, int aiPause, int aiVolume) {
        Bundle          loParams;

        try{
            if(mbTTSEnabled == false)
            {
                msError = "TTS not enabled for this device";
                return false;
            }

            loParams = new Bundle();
            // Volume in percent maps to 0.0..1.0; aiPause ms of silence is queued after the text.
            loParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, aiVolume / 100.0f);
            mTTS.speak(asText, TextToSpeech.QUEUE_ADD, loParams, null);

            if(aiPause > 0)
                mTTS.playSilentUtterance(aiPause, TextToSpeech.QUEUE_ADD, null);

            return true;
        }catch (Exception e){msError = e.toString();}
        return false;
    }

    public boolean TTSSpell(String asText, int aiPause, int aiVolume) {
        int             liCount;
        Bundle          loParams;

        try{
            if(mbTTSEnabled == false)
            {
                msError = "TTS not enabled for this device";
                return false;
            }

            liCount = asText.length();
            loParams = new Bundle();
            loParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, aiVolume / 100.0f);

            // Each character is queued as its own utterance, optionally followed by silence.
            for(int i = 0; i < liCount; i++)
            {
                String lsTemp = asText.substring(i, i + 1);
                mTTS.speak(lsTemp, TextToSpeech.QUEUE_ADD, loParams, null);
                if(aiPause > 0)
                    mTTS.playSilentUtterance(aiPause, TextToSpeech.QUEUE_ADD, null);
            }
            return true;
        }catch (Exception e){msError = e.toString();}
        return false;
    }

    public boolean TTSStop() {
        try{
            if(mbTTSEnabled == false)
            {
                msError = "TTS not enabled for this device";
                return false;
            }
            mTTS.stop();
            return true;
        }catch (Exception e){msError = e.toString();}
        return false;
    }

	public void closeUSBDevice() {
		try{
	    	if(mUSBConn != null)
	    	{
	    		mUSBConn.releaseInterface(mUSBIntFace);
	    		mUSBConn.close();
	    		mUSBConn = null;
	    		mUSBIntFace = null;
	    		mUSBEndPt = null;
	    	}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Bulk send with a 30 s timeout; "" only when every byte is sent, otherwise a message with the
	 * count.
	 */
	public String sendUSBDevice(byte[] abaData) {
		
		try{
	    	if(mUSBConn == null)
	    		return "no USB connection available.";
	
	    	int r = mUSBConn.bulkTransfer(mUSBEndPt, abaData, abaData.length, 30000); 
	    	if(r < abaData.length)
	    		return "Failed to send data. " + r + " out of " + abaData.length + " bytes were successfully sent.";
		}catch(Exception e){e.printStackTrace(); return "Exception thrown";}

    	return "";
	}

    /**
     * Matches devices by product name and returns "" once opened; a miss lists the other names. A
     * permission prompt blocks in doEvents until the receiver answers.
     */
    public String setUSBDevice(String asDevice) {

        try{
    		Iterator<UsbDevice> loDeviceList = mUSBManager.getDeviceList().values().iterator();
    		if(loDeviceList.hasNext() == false)
    			return "No connected USB devices found";

    		String lsOutput = "";
            do {
            	UsbDevice loDevice = loDeviceList.next();
        		if(loDevice.getProductName().equals(asDevice) == false)
        		{
        			if(lsOutput.length() > 0)
        				lsOutput += ", ";
    				lsOutput += loDevice.getProductName();
        			continue;
        		}
        		if(mUSBManager.hasPermission(loDevice) == false)
        		{
        			mbUSB = false;
        			mUSBManager.requestPermission(loDevice, mUSBIntent);
        			while(mbUSB == false)
        				doEvents();
        			if(mUSBManager.hasPermission(loDevice) == false)
        				return "Permissions needed to access USB device";
        		}
            	
            	if(mUSBConn != null)
            		closeUSBDevice();
            	
            	// Opens the device, claims interface 0 forcibly and sends on its endpoint 1.
            	mUSBConn = mUSBManager.openDevice(loDevice);
            	mUSBIntFace = loDevice.getInterface(0);
            	mUSBConn.claimInterface(mUSBIntFace, true);
            	mUSBEndPt = mUSBIntFace.getEndpoint(1);
                return "";
            } while (loDeviceList.hasNext());    		

            return "No connected USB device named " + asDevice + ". Devices connected: " + lsOutput;
		}catch(Exception e){e.printStackTrace(); return "Exception thrown";}
	}

	/**
	 * Reads the whole response of the open connection, then disconnects, so each send supports one
	 * read. Returns null when nothing was opened.
	 */
	public byte[] httpReadRequest() {
		byte[] laBuffer = null;
		
		try{
			if (moConn == null)
				return null;
			
		    // Permits network work on the calling thread, which may be the main one.
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

			byte[] lBuffer = new byte[1024];
			ByteArrayOutputStream loOutBuff = new ByteArrayOutputStream();
			int liBytesRead = 0;
			try{	
				InputStream loInputStream = new BufferedInputStream(moConn.getInputStream());
			    while ((liBytesRead = loInputStream.read(lBuffer)) != -1) {
			        loOutBuff.write(lBuffer, 0, liBytesRead);
			    }
			}catch(Exception e){e.printStackTrace();} finally {
				moConn.disconnect();
				moConn = null;
			}
			laBuffer = loOutBuff.toByteArray();
		}catch(Exception e){e.printStackTrace();}

		return laBuffer;
	}

	/**
	 * Only creates the connection object; the request goes out when httpReadRequest reads it. A
	 * non-HTTPS URL fails the cast and returns false.
	 */
	public boolean httpSendRequest(String asURL) {
		boolean	bRet = false;

		try{
			URL url = new URL(asURL);
        	moConn = (HttpsURLConnection) url.openConnection();
			bRet = true;
		}catch(Exception e){e.printStackTrace();}

        return bRet;
	}

	public void openURL(String asURL) {
		try{
			Intent loIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(asURL));
			mActivity.startActivity(loIntent);
		}catch(Exception e){e.printStackTrace();}
	}

    /**
     * A null window brings the view to the front of the root view.
     */
    public void bringWindowToTop(View aoView, RFWindow aoWindow)
    {
        if(aoView == null)
            return;

        try {
            if (aoWindow != null)
                aoWindow.bringChildToFront(aoView);
            else
                RFClient.mViews.bringChildToFront(aoView);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Resizes the window to the requested size and returns whatever mBitmap it holds afterwards.
     */
    public Bitmap createCompatibleBitmap(RFWindow aoWindow, int aiWidth, int aiHeight)
    {
        try {
            aoWindow.layout(aoWindow.getLeft(), aoWindow.getTop(), aoWindow.getLeft() + aiWidth, aoWindow.getTop() + aiHeight);
            return aoWindow.mBitmap;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    /**
     * Takes the next index, adds the window to its parent or the root, and leaves it invisible
     * until showWindow.
     */
    public RFWindow createWindow(RFWindow aoParent, int aiLeft, int aiTop, int aiWidth, int aiHeight)
    {
        RFWindow loWin = null;

        try{
            loWin = new RFWindow(mActivity, miIndex);
            miIndex++;
            if(aoParent != null)
                aoParent.addView(loWin, aiWidth, aiHeight);
            else
                RFClient.mViews.addView(loWin, aiWidth, aiHeight);
            setWindowPos(loWin, aiLeft, aiTop, aiWidth, aiHeight, 0);
            showWindow(loWin, View.INVISIBLE);
        } catch (Exception e) {e.printStackTrace();}
        return loWin;
    }

    public int destroyWindow(RFWindow aoWin, RFWindow aoParent)
    {
        try{
            // The edit box is moved back to the root first, so removing the window does not take
            // it along.
            if(mEditBox.mParent != null && mEditBox.mParent.miIndex == aoWin.miIndex)
            {
                showEdit(false);
                mEditBox.mParent = null;
                aoWin.removeView(mEditBox);
                RFClient.mViews.addView(mEditBox);
            }
            if(aoParent != null)
                aoParent.removeView(aoWin);
            else
                RFClient.mViews.removeView(aoWin);
            // With event -1 this removes the first timer of that window.
            killTimer(aoWin, -1);
            return aoWin.miIndex;
        }catch(Exception e){e.printStackTrace();}
        return -1;
    }

    public Canvas getCanvas(RFWindow aoWin)
    {
        try{
            return aoWin.mCanvas;
        }catch(Exception e){e.printStackTrace();}
        return null;
    }

    public int getIndex(RFWindow aoWin)
    {
        try{
            return aoWin.miIndex;
        }catch(Exception e){e.printStackTrace();}
        return -1;
    }

    public Bitmap getWindowBitmap(RFWindow aoWindow, int aiLeft, int aiTop, int aiRight, int aiBottom)
    {
        try
        {
            if(aoWindow.mBitmap == null)
                return null;
            return Bitmap.createBitmap(aoWindow.mBitmap, aiLeft, aiTop, aiRight, aiBottom);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    public int isWindowVisible(RFWindow aoWindow)
    {
        try {
            return aoWindow.getVisibility();
        }catch(Exception e){e.printStackTrace();}
        return View.INVISIBLE;
    }

    /**
     * Moves a view from aoParent (root if null) to aoWin (root if null).
     */
    public void setParent(View aoView, RFWindow aoParent, RFWindow aoWin)
    {
        if(aoView == null)
            return;
        try{
            if(aoParent != null)
                aoParent.removeView(aoView);
            else
                RFClient.mViews.removeView(aoView);
            if(aoWin != null)
                aoWin.addView(aoView);
            else
                RFClient.mViews.addView(aoView);
        }catch(Exception e){e.printStackTrace();}
    }

    @SuppressLint("NewApi")

	public void setWindowPos(RFWindow aoWin, int aiLeft, int aiTop, int aiWidth, int aiHeight, int aiFlags)
    {
        if(aoWin == null)
            return;
        
        try{
            // Flag 1 keeps the current size, 2 keeps the current position, and anything else uses
            // all arguments.
            switch(aiFlags)
            {
                case 1: // keep current size
                    aiWidth = aoWin.getWidth();
                    aiHeight = aoWin.getHeight();
                    break;
                case 2: // keep current position
                    aiLeft = aoWin.getLeft();
                    aiTop = aoWin.getTop();
                    break;
            }
            aoWin.layout(aiLeft, aiTop, aiLeft + aiWidth, aiTop + aiHeight);
        }catch(Exception e){e.printStackTrace();}
    }

	public void setEnableScreenshots(boolean abEnable) {
		try{
			// FLAG_SECURE blocks screenshots; clearing it allows them.
			if(abEnable)
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			else
				mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}catch(Exception e){e.printStackTrace();}
	}

    public void showWindow(RFWindow aoWin, int aiVisible) {
        try
        {
            if (aoWin == null)
                return;
            if (aoWin.getVisibility() != aiVisible)
                aoWin.setVisibility(aiVisible);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Decrements the window's index by one.
     */
    public void updateIndex(RFWindow aoWin)
    {
        if(aoWin == null)
            return;
        try{
           aoWin.miIndex--;
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Releases devices, keyboard, watchers and speech before RFJNI.Clean; finish runs outside the
     * try so it runs even if cleanup throws.
     */
    public void close()
    {
        try {
        	closeBTDevice();
        	closeUSBDevice();
            showKeyboard(false);
            stopWatchingBattery();
            stopWatchingSignalStrength();
            if(mTTS != null)
                mTTS.shutdown();
            RFJNI.Clean();
        }catch(Exception e){e.printStackTrace();}
        mActivity.finish();
    }

    public String getLastError()
    {
        try{
            String lsMsg = msError;
            msError = "JNI Error";
            return lsMsg;
        }catch(Exception e){return "getLastError Call:  " + e.toString();}
    }

    /**
     * Shows every character as '*' while keeping the length.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view)
        {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence
        {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            @Override
            public int length() {
                return mSource.length(); // Return default
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }

            @Override
            public char charAt(int index) {
                return '*'; // This is the important part
            }
        }
    }

    /**
     * Repeating timer: run reposts itself first, so it fires every miTime ms until killTimer
     * removes it, even if the callback throws.
     */
    public class mTimer implements Runnable
    {
        public int     miView;
        public int     miEvent;
        public int     miTime;

        public mTimer(int aiIndex, int aiEvent, int aiTimeout)
        {
            try{
                miView = aiIndex;
                miEvent = aiEvent;
                miTime = aiTimeout;
            }catch(Exception e){e.printStackTrace();}
        }

        @Override
        public void run()
        {
            try{
                RFClient.mHandler.postDelayed(this,  miTime);

                // Non-negative views go to RFJNI; negative ones are handled by onTimer.
                if(miView >= 0)
                    RFJNI.onTimer(miView, miEvent);
                else
                    onTimer(this);
            }catch(Exception e){e.printStackTrace();}
        }
    }
}
