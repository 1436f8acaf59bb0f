/*
 * Tests system services of the app object: close and the event pump, reachability and HTTPS, a TLS
 * session driven through byte buffers, ciphers against known outputs, date parsing and locale
 * strings, device figures, paths and assets. The TLS tests share testContext, which makes the
 * default context trust the server's own certificate, and startServer, which serves one connection
 * on a loopback port; readBurst gathers the server's replies.
 */
package com.FenviRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;

/** Close, event waits, network, TLS, crypto, dates and locale, device info and assets. */
public class SystemTest extends AppTestBase
{
    @Test
    public void closeReleasesAndFinishes()
    {
        app.close();
        assertTrue(calls().endsWith("Clean\n"));
        assertTrue(activity.isFinishing());
        // Level 1 of scale 1 is a full charge; the figure must not read 100 afterwards, so after
        // close this broadcast must not reach it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 1));
        idle();
        assertNotEquals(100, app.getBatteryPct());
    }

    @Test
    public void doEventsDispatchesOneMessage()
    {
        int[] liRan = new int[1];
        // Two messages are queued; each doEvents call runs exactly one.
        RFClient.mHandler.post(() -> liRan[0]++);
        RFClient.mHandler.post(() -> liRan[0]++);
        app.doEvents();
        assertEquals(1, liRan[0]);
        app.doEvents();
        assertEquals(2, liRan[0]);
    }

    /** A TLS context that holds the test server's key and trusts its certificate, as the device's store would. */
    private static SSLContext testContext() throws Exception
    {
        // One PKCS12 store supplies both the server key and the trusted certificate, so clients
        // using this context accept the server.
        KeyStore loStore = KeyStore.getInstance("PKCS12");
        try (InputStream loIn = SystemTest.class.getResourceAsStream("/test.p12")) {
            loStore.load(loIn, "secret".toCharArray());
        }
        KeyManagerFactory loKeys = KeyManagerFactory.getInstance("PKIX");
        loKeys.init(loStore, "secret".toCharArray());
        TrustManagerFactory loTrust = TrustManagerFactory.getInstance("PKIX");
        loTrust.init(loStore);
        SSLContext loContext = SSLContext.getInstance("TLS");
        loContext.init(loKeys.getKeyManagers(), loTrust.getTrustManagers(), null);
        // Installed as both defaults so connections made with default factories trust the test
        // server.
        SSLContext.setDefault(loContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(loContext.getSocketFactory());
        return loContext;
    }

    /** A TLS 1.2 server on this machine: it answers each line with the line and "!", or an HTTP GET with "hello". */
    private static SSLServerSocket startServer(SSLContext aoContext) throws Exception
    {
        // Port 0 lets the system choose a free port, read back with getLocalPort; binding to
        // loopback keeps it off the network.
        SSLServerSocket loServer = (SSLServerSocket) aoContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        loServer.setEnabledProtocols(new String[] {"TLSv1.2"});
        Thread loThread = new Thread(() -> {
            // Serves a single connection: it answers the first line and closes.
            try (Socket loClient = loServer.accept()) {
                java.io.BufferedReader loIn = new java.io.BufferedReader(new java.io.InputStreamReader(loClient.getInputStream()));
                String lsLine = loIn.readLine();
                OutputStream loOut = loClient.getOutputStream();
                // A GET gets a fixed 5-byte body with Connection: close; any other line is echoed
                // with "!" added, so "ping" becomes "ping!".
                if (lsLine.startsWith("GET "))
                    loOut.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes());
                else
                    loOut.write((lsLine + "!\n").getBytes());
                loOut.flush();
            } catch (Exception e) {e.printStackTrace();}
        });
        loThread.setDaemon(true);
        loThread.start();
        return loServer;
    }

    /** What the peer sent until it pauses. */
    private static byte[] readBurst(Socket aoSocket) throws Exception
    {
        ByteArrayOutputStream loOut = new ByteArrayOutputStream();
        byte[] loBuffer = new byte[16384];
        // The first read may wait 5 seconds for the peer; the loop's update step then lowers the
        // timeout to 300 ms, so that much silence ends the burst.
        aoSocket.setSoTimeout(loOut.size() == 0 ? 5000 : 300);
        try {
            for (int n; (n = aoSocket.getInputStream().read(loBuffer)) > 0; aoSocket.setSoTimeout(300))
                loOut.write(loBuffer, 0, n);
        } catch (SocketTimeoutException e) {}
        return loOut.toByteArray();
    }

    @Test
    public void httpsGetReturnsBody() throws Exception
    {
        assertTrue(app.isInRange());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(app.isInRange());
        assertTrue(app.getLocalIPAddress().matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !app.getLocalIPAddress().startsWith("127."));

        // Because testContext trusts the server's certificate, the HTTPS request succeeds and
        // returns the "hello" body.
        try (SSLServerSocket loServer = startServer(testContext())) {
            assertTrue(app.httpSendRequest("https://127.0.0.1:" + loServer.getLocalPort() + "/"));
            assertEquals("hello", new String(app.httpReadRequest()));
        }
        assertFalse(app.httpSendRequest("http://127.0.0.1/"));
        assertNull(app.httpReadRequest());
        app.openURL("https://example.test/");
        Intent loView = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, loView.getAction());
        assertEquals("https://example.test/", loView.getDataString());
    }

    @Test
    public void tlsThroughEngineBuffers() throws Exception
    {
        try (SSLServerSocket loServer = startServer(testContext());
             Socket loSocket = new Socket(InetAddress.getLoopbackAddress(), loServer.getLocalPort())) {
            assertTrue(app.sslInit());
            assertFalse(app.sslResultHandshake());
            byte[] loIn = new byte[0];
            // Each round feeds the last server burst to sslHandshake, sends any bytes it returns
            // and reads the next burst until done; ten rounds bound a stalled handshake.
            for (int i = 0; i < 10 && !app.sslResultHandshake(); i++) {
                // In round 1 only the first 3 bytes are fed, giving null and a fixed status; the
                // full burst is fed again below, so the short input must leave nothing consumed.
                if (i == 1) {
                    assertNull(app.sslHandshake(Arrays.copyOf(loIn, 3)));
                    assertEquals(0x80090318L, app.sslResult());
                }
                byte[] loOut = app.sslHandshake(loIn);
                if (loOut != null)
                    loSocket.getOutputStream().write(loOut);
                if (!app.sslResultHandshake())
                    loIn = readBurst(loSocket);
            }
            assertTrue(app.sslResultHandshake());
            // "ping\n" goes out encrypted and the server echoes "ping!\n"; sslResult reads 0 after
            // each call succeeds.
            loSocket.getOutputStream().write(app.sslEncrypt("ping\n".getBytes()));
            assertEquals(0, app.sslResult());
            assertEquals("ping!\n", new String(app.sslDecrypt(readBurst(loSocket))));
            assertEquals(0, app.sslResult());
            app.sslValidateCert("127.0.0.1");
            app.sslCleanup();
        }
    }

    @Test
    public void ciphersRoundTripAndMatchKnownOutput()
    {
        // The fixed hex outputs pin the exact algorithms, not just that decryption undoes
        // encryption.
        byte[] loKey = new byte[16];
        byte[] loAES = app.encryptAES("hello".getBytes(), loKey);
        assertEquals("9834ed518cbc8fbe9af3c6ecb75eb8c0", hex(loAES));
        assertEquals("hello", new String(app.decryptAES(loAES, loKey)));
        byte[] loRC4 = app.encryptRC4("Plaintext".getBytes(), "Key".getBytes());
        assertEquals("bbf316e8d940af0ad3", hex(loRC4));
        assertEquals("Plaintext", new String(app.decryptRC4(loRC4, "Key".getBytes())));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(app.getMD5Hash("abc".getBytes())));
        // Five bytes cannot be a whole AES block, so decryption gives null instead of throwing.
        assertNull(app.decryptAES(new byte[5], loKey));
    }

    private static String hex(byte[] azData)
    {
        StringBuilder loOut = new StringBuilder();
        for (byte b : azData)
            loOut.append(String.format("%02x", b));
        return loOut.toString();
    }

    @Test
    public void datesAndLocale()
    {
        Calendar loCal = Calendar.getInstance();
        loCal.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        String lsDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(loCal.getTime());
        // The month comes back 1-based, March as 3, followed by hour 14, minute 30, and zero
        // seconds and milliseconds.
        assertArrayEquals(new int[] {2024, 3, 5, 2, 14, 30, 0, 0}, app.parseDate(lsDateTime));
        int[] liDate = app.parseDate(DateFormat.getDateInstance(DateFormat.LONG).format(loCal.getTime()));
        // A date without a time leaves index 4 at 0; the time-only string fills indexes 4 and 5.
        assertArrayEquals(new int[] {2024, 3, 5, 0}, new int[] {liDate[0], liDate[1], liDate[2], liDate[4]});
        int[] liTime = app.parseDate(DateFormat.getTimeInstance(DateFormat.SHORT).format(loCal.getTime()));
        assertArrayEquals(new int[] {14, 30}, new int[] {liTime[4], liTime[5]});
        assertNull(app.parseDate("not a date"));
        // Takes Calendar's 0-based month constant, not the 1-based month parseDate returns.
        assertEquals(Calendar.MONDAY, app.getDayOfWeek(2024, Calendar.JANUARY, 1));

        assertEquals(Locale.US, Locale.getDefault());
        assertEquals("English", app.getLocaleInfo(3));
        assertEquals("/", app.getLocaleInfo(29));
        assertEquals(":", app.getLocaleInfo(30));
        assertEquals(".", app.getLocaleInfo(14));
        assertEquals(",", app.getLocaleInfo(15));
        assertEquals("PM", app.getLocaleInfo(41));
        assertEquals("February", app.getLocaleInfo(57));
        assertEquals("Dec", app.getLocaleInfo(79));
        assertEquals("Tuesday", app.getLocaleInfo(43));
        assertEquals("Sunday", app.getLocaleInfo(48));
        assertEquals("Sat", app.getLocaleInfo(54));
        assertTrue(app.getLocaleInfo(4099).endsWith("tt"));

        // Set after the date checks so those run in the original zone; +02:30 gives 2 × 60 + 30 =
        // 150 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:30"));
        assertEquals(150, app.getUtcOffset());
        // The flag selects byte order: true for big-endian input, false for little-endian.
        assertEquals("hé", app.getUTF8FromWideString("hé".getBytes(StandardCharsets.UTF_16BE), true));
        assertEquals("hé", app.getUTF8FromWideString("hé".getBytes(StandardCharsets.UTF_16LE), false));
    }

    @Test
    public void deviceFiguresAndPaths()
    {
        assertEquals(RFCommon.mMetrics.heightPixels - RFClient.mRcView.top, app.getDeviceHeight());
        assertEquals(RFCommon.mMetrics.widthPixels - RFClient.mRcView.left, app.getClientWidth());
        assertEquals(activity.getResources().getConfiguration().densityDpi, app.getDPI());
        assertEquals((int) RFCommon.mMetrics.ydpi, app.getDPIY());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", app.getDeviceId_2());
        assertEquals(Build.VERSION.RELEASE + " (" + Build.VERSION.SECURITY_PATCH + ")", app.getOSVersion());
        assertEquals(app.getFilesDir().getAbsolutePath(), app.getIntDir());

        assertFalse(app.hasPermission_Storage());
        // With the read permission answered as denied, getExtDir gives null; once storage is
        // granted it gives the external files directory.
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertNull(app.getExtDir());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(app.hasPermission_Storage());
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), app.getExtDir());
    }

    @Test
    public void assetsByName()
    {
        assertEquals("hello\n", new String(app.getAsset("hello.txt")));
        assertNull(app.getAsset("missing.txt"));
    }
}
