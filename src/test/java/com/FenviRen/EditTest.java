/*
 * Tests the edit box and the input paths into the engine. Every test starts with a 200 by 100
 * window holding the focused edit box, scan ambles '<' and '>', and a 500 ms scan timeout. Typing
 * inserts one character at a time and then idles the main looper. Checks compare calls() with the
 * exact lines the engine would receive, so the text and order of those lines are what is under
 * test. Other tests cover the box's look, echoed keys, raw keys and touches, window timers, the
 * soft keyboard, screen flags and the hardware decoder.
 */
package com.FenviRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;

/** The edit box, typing to the engine, wedge scans, timers and the decoder. */
public class EditTest extends AppTestBase
{
    private RFWindow mWin;
    /**
     * The window's index is used to build the expected lines in calls().
     */
    private int miWin;

    @Before
    public void focusEditBox()
    {
        mWin = app.createWindow(null, 0, 0, 200, 100);
        miWin = mWin.miIndex;
        app.setEditParent(mWin);
        // The first value comes out as the box's width, which typedTextReachesEngine checks.
        app.setEditPos(150, 30);
        app.showEdit(true);
        app.setFocus(mWin);
        app.setScanAmbles('<', '>');
        app.setScanTimeout(500);
        // Calls made during setup are dropped, so each test sees only its own.
        clearCalls();
    }

    /**
     * Inserting at the selection end makes each character a separate edit, as a keyboard would;
     * idle then runs whatever the edits posted.
     */
    private static void type(String asText)
    {
        for(char lcKey : asText.toCharArray())
            RFCommon.mEditBox.getText().insert(RFCommon.mEditBox.getSelectionEnd(), String.valueOf(lcKey));
        idle();
    }

    @Test
    public void typedTextReachesEngine()
    {
        assertSame(mWin, RFCommon.mEditBox.getParent());
        assertEquals(150, RFCommon.mEditBox.getWidth());
        type("ab");
        // The numbers after each character follow its position (0 0 for a, 1 1 for b); \\d+
        // accepts any last value, and each onChar is followed by onCommand 768.
        assertTrue(calls().matches("onChar " + miWin + " a 0 0 0 \\d+\nonCommand " + miWin + " 768\n"
                + "onChar " + miWin + " b 1 1 0 \\d+\nonCommand " + miWin + " 768\n"));
        assertEquals("ab", app.getEditText());
        app.setEditSelection(0, 1, false);
        assertArrayEquals(new int[] {0, 1}, app.getEditSelection());
        // getEditInfo gives the selection start and end, a 0, and the current vertical scroll.
        assertArrayEquals(new int[] {0, 1, 0, RFCommon.mEditBox.getScrollY()}, app.getEditInfo());
    }

    @Test
    public void wedgeScanBecomesOneBarcode()
    {
        // Text between '<' and '>' goes out as one scan and is removed from the box; the x typed
        // before it stays.
        type("x<12345>");
        assertTrue(calls().contains("onScan 12345 false false "));
        assertEquals("x", app.getEditText());
        clearCalls();
        // Without the closing '>', the scan is sent only after the 500 ms timeout, which 600 ms of
        // looper time passes.
        type("<999");
        assertFalse(calls().contains("onScan"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(calls().contains("onScan 999 false false "));
        type("<77");
        // TAB also ends an open scan, and it sets the second flag to true.
        RFCommon.mEditBox.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        assertTrue(calls().contains("onScan 77 false true "));
    }

    @Test
    public void editBoxLookAndPassword()
    {
        app.setEditText("secret");
        // Password mode masks only what is shown; getEditText still returns the real text.
        app.setEditType(true);
        CharSequence loShown = RFCommon.mEditBox.getTransformationMethod().getTransformation(RFCommon.mEditBox.getText(), RFCommon.mEditBox);
        assertEquals('*', loShown.charAt(0));
        assertEquals("secret", app.getEditText());
        app.setEditType(false);
        assertEquals("secret", RFCommon.mEditBox.getTransformationMethod().getTransformation(RFCommon.mEditBox.getText(), RFCommon.mEditBox).toString());

        app.setEditColor(255, 0, 0);
        app.setEditSize(20);
        app.setEditWaterMarkText("hint");
        // The watermark colour takes red, green, blue and alpha, giving 0xFF0000FF, while
        // setEditColor's three values give opaque 0xFFFF0000.
        app.setEditWaterMarkColor(0, 0, 255, 255);
        app.setEditMultiline(true);
        app.setEditAlignment(android.view.Gravity.RIGHT);
        // True as the second argument adds an underline to the bold style.
        app.setEditStyle(android.graphics.Typeface.BOLD, true);
        assertEquals(android.view.Gravity.RIGHT, RFCommon.mEditBox.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(RFCommon.mEditBox.getTypeface().isBold() && RFCommon.mEditBox.getPaint().isUnderlineText());
        assertEquals(0xFFFF0000, RFCommon.mEditBox.getCurrentTextColor());
        assertEquals(20f, RFCommon.mEditBox.getTextSize(), 0.01);
        assertEquals("hint", RFCommon.mEditBox.getHint().toString());
        assertEquals(0xFF0000FF, RFCommon.mEditBox.getCurrentHintTextColor());
        assertFalse(RFCommon.mEditBox.mbSingleLine);
        app.setEditScroll(12);
        assertEquals(12, RFCommon.mEditBox.getScrollY());
    }

    @Test
    public void echoKeyPressEditsAndMovesCaret()
    {
        app.setEditText("abc");
        // With the caret range 3..3, x is inserted at position 3, the end of "abc".
        app.echoKeyPress(258, 'x', 3, 3);
        idle();
        assertEquals("abcx", app.getEditText());
        // Character 8 (backspace) with -1 positions deletes the character before the caret.
        app.echoKeyPress(0, (char) 8, -1, -1);
        idle();
        assertEquals("abc", app.getEditText());
        // '.' at 0..0 is expected to delete forward, turning "abc" into "bc".
        app.echoKeyPress(0, '.', 0, 0);
        idle();
        assertEquals("bc", app.getEditText());
        app.setEditSelection(2, 2, false);
        // '%' has character value 37; it moves the caret from 2 to 1, and that value is also sent
        // as a key-down.
        app.echoKeyPress(0, '%', -1, -1);
        assertEquals(1, RFCommon.mEditBox.getSelectionStart());
        assertTrue(calls().contains("onKeyDown " + miWin + " 37\n"));
    }

    @Test
    public void keysAndTouchesReachEngine()
    {
        mWin.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        mWin.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        // Only BACK is consumed before the input method; F1 passes through.
        assertFalse(mWin.onKeyPreIme(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        assertTrue(mWin.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The BACK press and release together produce a single onBackPressed line.
        mWin.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mWin.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0));
        // While mbInMessage is set, the touch-up is not reported, so only the touch-down (action
        // 0) appears.
        RFCommon.mbInMessage = true;
        mWin.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 3, 4, 0));
        RFCommon.mbInMessage = false;
        assertEquals("onKeyDown " + miWin + " 112\nonKeyUp " + miWin + " 38\nonBackPressed\nonTouch " + miWin + " 3 4 0\n", calls());
    }

    @Test
    public void windowTimerRepeatsUntilKilled()
    {
        app.setTimer(mWin, 7, 100);
        // 250 ms at a 100 ms interval fires twice, at 100 and 200; after killTimer, 300 more ms
        // add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        app.killTimer(mWin, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("onTimer " + miWin + " 7\nonTimer " + miWin + " 7\n", calls());
    }

    @Test
    public void keyboardAndScreen()
    {
        app.showKeyboard(true);
        idle();
        InputMethodManager loInput = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(loInput).isSoftInputVisible());
        app.showKeyboard(false);
        idle();
        assertFalse(shadowOf(loInput).isSoftInputVisible());
        // 1 is Configuration.KEYBOARD_NOKEYS, so a device without a hardware keyboard reports 0.
        assertEquals(activity.getResources().getConfiguration().keyboard == 1 ? 0 : 1, app.getKeyboardStatus());

        View loDecor = activity.getWindow().getDecorView();
        app.showFullScreen(true);
        // Full screen sets exactly immersive-sticky and hide-navigation; hiding the status bar
        // then adds the fullscreen flag.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, loDecor.getSystemUiVisibility());
        app.showStatusBar(false);
        assertTrue((loDecor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        app.setEnableScreenshots(false);
        // Disabling screenshots sets FLAG_SECURE on the window, and enabling them clears it again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        app.setEnableScreenshots(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void unlicensedDecoderLeavesHardwareScanOff() throws Exception
    {
        // Even after the scanner is turned on and a symbology enabled, no decoder exists here and
        // hardware scanning stays off.
        app.setScanner(true);
        app.enableSymbols(new int[] {1});
        assertNull(RFClient.hsmDecoder);
        assertEquals(false, getStatic(RFCommon.class, "mbHWScan"));
    }
}
