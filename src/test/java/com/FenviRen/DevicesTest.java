/*
 * Tests RFCommon's device-facing calls, with Robolectric's shadows acting as hardware and as other
 * apps. The calls covered are camera scanning through a scanner activity, a web login waiting for
 * a redirect, bluetooth and USB output, GPS, battery and signal levels, speech, tones, sounds and
 * vibration. Each test puts a shadow into a state, calls the app method, and checks the returned
 * message or what the shadow recorded: bytes written, tones played, or lines in calls(). Actions
 * that must happen while a call is in progress are posted to RFClient.mHandler beforehand, so they
 * run while the call waits.
 */
package com.FenviRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.FenviRen.Batch.v523.R;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/** Devices and other apps, played by Robolectric's shadows. */
public class DevicesTest extends AppTestBase
{
    @Test
    public void cameraScanAsksScannerApp() throws Exception
    {
        // mbCamera is static and outlives earlier tests, so it is reset here to make onScan check
        // for a camera again.
        setStatic(RFCommon.class, "mbCamera", false);
        // Points RFCommon at this test's activity, since every test builds a new one.
        app.setActivity(activity);
        assertEquals("No Camera Found", app.onScan());
        // addCamera also restarts the activity, so the next onScan gets past the camera check.
        addCamera();
        // The denial is posted ahead of time, so it answers the permission request that onScan
        // makes, and onScan reports the refusal.
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals("Camera Permissions not Enabled", app.onScan());
        // Once the permission is granted, onScan returns an empty string and starts the scanner
        // activity for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("", app.onScan());
        Intent loScan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Earlier calls are dropped, so the check below sees only what the two results produce.
        clearCalls();
        assertEquals("com.zxing.v520.client.android.SCAN", loScan.getAction());
        // A cancelled result with no data is ignored; only the RESULT_OK result with SCAN_RESULT
        // reaches RFJNI.onScan, with all flags false.
        shadowOf(activity).receiveResult(loScan, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(loScan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
        assertEquals("onScan 4711 false false false\n", calls());
    }

    @Test
    public void webLoginCapturesRedirect()
    {
        // Runs while webLogin waits. The preview has loaded the start URL, a URL outside the
        // redirect prefix loads normally, and one under the prefix is captured.
        RFClient.mHandler.post(() -> {
            WebView loView = activity.findViewById(R.id.webview_preview);
            assertEquals("https://login.test/", shadowOf(loView).getLastLoadedUrl());
            assertFalse(RFClient.mWebView.webViewClient.shouldOverrideUrlLoading(loView, "https://login.test/next"));
            RFClient.mWebView.webViewClient.shouldOverrideUrlLoading(loView, "https://back.test/?code=7");
        });
        // The whole redirect URL, query included, is returned and also kept as the token bytes.
        assertEquals("https://back.test/?code=7", app.webLogin("https://login.test/", "https://back.test/", 5000));
        assertArrayEquals("https://back.test/?code=7".getBytes(), RFClient.mWebView.getTokenByteArray());
        ViewGroup loContent = activity.findViewById(android.R.id.content);
        // Once the login view is gone, mViews is again the first child of the content view.
        assertSame(RFClient.mViews, loContent.getChildAt(0));
        // Letting ten seconds pass after a finished login records no error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", app.getWebClientError());

        // Pressing close ends the wait with an empty result.
        RFClient.mHandler.post(() -> activity.findViewById(R.id.button_close).performClick());
        assertEquals("", app.webLogin("https://login.test/", "https://back.test/", 5000));
        // Moving the clock past the 5000 ms limit during the wait makes webLogin return empty and
        // record a time-out error, readable as text and as bytes.
        RFClient.mHandler.post(() -> ShadowSystemClock.advanceBy(Duration.ofSeconds(6)));
        assertEquals("", app.webLogin("https://login.test/", "https://back.test/", 5000));
        assertEquals("Session timed out", app.getWebClientError());
        assertArrayEquals("Session timed out".getBytes(), RFClient.mWebView.getErrorByteArray());
    }

    @Test
    public void bluetoothPrinterGetsBytes() throws Exception
    {
        BluetoothAdapter loAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's enabled flag and bonded set are changed step by step, so each of
        // setBTDevice's failure messages appears in turn.
        shadowOf(loAdapter).setEnabled(false);
        assertEquals("Bluetooth not enabled", app.setBTDevice("Printer"));
        shadowOf(loAdapter).setEnabled(true);
        assertEquals("No paired bluetooth devices available", app.setBTDevice("Printer"));
        BluetoothDevice loDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(loDevice).setName("Printer");
        shadowOf(loAdapter).setBondedDevices(Collections.singleton(loDevice));
        // Devices are matched by name, and a name with no match is quoted in the message.
        assertEquals("No paired bluetooth device named Other", app.setBTDevice("Other"));
        assertEquals("", app.setBTDevice("Printer"));
        // The connected socket is read from RFCommon's private static, since only the shadow's
        // sink shows what was written.
        BluetoothSocket loSocket = (BluetoothSocket) getStatic(RFCommon.class, "mBTSocket");
        app.sendBTDevice("hi".getBytes());
        byte[] loSent = new byte[2];
        shadowOf(loSocket).getOutputStreamSink().read(loSent);
        assertArrayEquals("hi".getBytes(), loSent);
        app.closeBTDevice();
        assertNull(getStatic(RFCommon.class, "mBTSocket"));
        // getDeviceName reports the bluetooth adapter's name.
        loAdapter.setName("Handheld");
        assertEquals("Handheld", app.getDeviceName());
    }

    @Test
    public void usbDeviceGetsBytes() throws Exception
    {
        assertEquals("No connected USB devices found", app.setUSBDevice("Label"));
        UsbInterface loInterface = new UsbInterface(0, 0, "bulk", 0, 0, 0);
        // By the USB standard, endpoint 0x81 has the IN direction bit (device to host) and 0x01 is
        // OUT; type 2 is bulk, with 64-byte packets.
        loInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration loConfig = new UsbConfiguration(1, "config", 0, 0);
        loConfig.setInterfaces(new UsbInterface[] {loInterface});
        // UsbDevice is built through its non-public constructor by reflection; the serial reader
        // it takes is a proxy that returns null for every call.
        Class<?> loReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Constructor<?> loNew = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class, int.class, int.class,
                String.class, String.class, String.class, UsbConfiguration[].class, loReader, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        loNew.setAccessible(true);
        // The product name "Label" is what setUSBDevice matches and lists.
        UsbDevice loDevice = (UsbDevice) loNew.newInstance("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "Maker", "Label", "1.0",
                new UsbConfiguration[] {loConfig},
                java.lang.reflect.Proxy.newProxyInstance(loReader.getClassLoader(), new Class<?>[] {loReader}, (p, m, a) -> null), false, false, false, false, false);
        UsbManager loManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The device is added without permission first; the wrong name fails anyway and lists the
        // connected devices.
        shadowOf(loManager).addOrUpdateUsbDevice(loDevice, false);
        assertEquals("No connected USB device named Other. Devices connected: Label", app.setUSBDevice("Other"));
        // While setUSBDevice waits, permission is granted and the app's permission broadcast is
        // sent, letting the connection go ahead.
        RFClient.mHandler.post(() -> {
            shadowOf(loManager).addOrUpdateUsbDevice(loDevice, true);
            app.sendBroadcast(new Intent("com.FenviRen.USB_PERMISSION"));
        });
        assertEquals("", app.setUSBDevice("Label"));
        UsbDeviceConnection loConn = (UsbDeviceConnection) getStatic(RFCommon.class, "mUSBConn");
        // An empty string means the write succeeded; the shadow connection keeps the outgoing
        // bytes for reading back.
        assertEquals("", app.sendUSBDevice("hi".getBytes()));
        byte[] loSent = new byte[2];
        shadowOf(loConn).readOutgoingData(loSent);
        assertArrayEquals("hi".getBytes(), loSent);
        app.closeUSBDevice();
        assertEquals("no USB connection available.", app.sendUSBDevice("hi".getBytes()));
    }

    @Test
    public void gpsGivesLatestFixWithPermissionOnly()
    {
        // With location permission denied, getGPSInfo returns null rather than a fix.
        answerPermission(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertNull(app.getGPSInfo());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        app.enableGPS(true);
        Location loFix = new Location(LocationManager.GPS_PROVIDER);
        loFix.setLongitude(8.5);
        loFix.setLatitude(47.25);
        loFix.setBearing(90);
        loFix.setAltitude(400);
        loFix.setSpeed(3);
        loFix.setTime(System.currentTimeMillis());
        loFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loFix);
        // Runs the main looper so the simulated location reaches the app.
        idle();
        // Fix values come back in the order longitude, latitude, bearing, altitude, speed.
        assertArrayEquals(new float[] {8.5f, 47.25f, 90, 400, 3}, app.getGPSInfo(), 0.001f);
    }

    @Test
    public void batteryAndSignalFollowTheirWatchers()
    {
        // Level 40 on scale 80 must be reported as 50 percent, that is 40 * 100 / 80.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80));
        idle();
        assertEquals(50, app.getBatteryPct());
        assertTrue(app.isBatteryCharging());
        // Level 2 out of the platform's 0 to 4 signal levels is expected as 50 percent.
        SignalStrength loSignal = new SignalStrength() {
            @Override
            public int getLevel() {
                return 2;
            }
        };
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(loSignal);
        idle();
        assertEquals(50, app.getSignalPct());
    }

    @Test
    public void speechSpeaksAndSpells() throws Exception
    {
        // mbTTSEnabled is static and outlives earlier tests; until speech initialises, TTSSpeak
        // fails and sets an error message.
        setStatic(RFCommon.class, "mbTTSEnabled", false);
        assertFalse(app.TTSSpeak("hello", 0, 100));
        assertEquals("TTS not enabled for this device", app.getLastError());
        ShadowTextToSpeech loTTS = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Firing the shadow's init listener by hand makes the speech service ready.
        loTTS.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(app.TTSSpeak("hello", 0, 100));
        assertTrue(app.TTSSpell("ab", 10, 100));
        // TTSSpell speaks each character as its own utterance.
        assertEquals(java.util.Arrays.asList("hello", "a", "b"), loTTS.getSpokenTextList());
        assertTrue(app.TTSSetRate(150));
        assertTrue(app.TTSStop());
        assertTrue(loTTS.isStopped());
    }

    @Test
    public void soundAndVibration() throws Exception
    {
        app.messageBeep(48);
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(0).type());
        File loFile = new File(app.getFilesDir(), "beep.wav");
        // Registers a 100 ms media entry for the file, so the shadow player can prepare and start
        // it without a real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.fromFile(loFile)), new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer[] loPlayer = new MediaPlayer[1];
        // Captures the player the app creates, so the test can check that it plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> loPlayer[0] = player);
        app.playSound(loFile.getPath());
        assertTrue(loPlayer[0].isPlaying());
        // vibrate takes seconds: 2 is expected as 2000 ms.
        app.vibrate(2);
        Vibrator loVibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(loVibrator).isVibrating());
        assertEquals(2000, shadowOf(loVibrator).getMilliseconds());
    }
}
