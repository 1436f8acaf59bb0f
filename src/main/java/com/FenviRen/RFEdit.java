/*
 * An EditText that passes its key and touch input to native code through RFJNI, using the index of
 * the RFWindow in mFocus for keys and the one in mParent for touches. Tab or Enter pressed while
 * RFCommon.mbOnScan is set ends the scan and never reaches native code. Android key codes are
 * turned into native numbers by convertKey, and keys it does not map fall through to normal
 * EditText handling. Selections are clamped to the text length, and move() lays the box out at
 * mLayout, brings it to the front and re-inserts its text while RFCommon.mbIgnore is set.
 */
package com.FenviRen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class RFEdit extends EditText 
{
	public boolean mbPassword = false;
	public boolean mbSingleLine = false;
	public boolean mbVisible = false;
	public Rect mLayout = null;
    public RFWindow mFocus = null;
    public RFWindow mParent = null;

	public RFEdit(Context context)
	{
		super(context);
	    try {
			setPadding(0, 0, 0, 0);
			setTextIsSelectable(false);
			mLayout = new Rect(-1, -1, 0, 0);
			setBackgroundColor(Color.TRANSPARENT);
	    } catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// An input connection is only offered while RFCommon.mbRotated is set. Returning null
		// means no soft keyboard can type into this box. IME_FLAG_NO_FULLSCREEN stops the keyboard
		// from covering the whole screen in landscape.
		if (RFCommon.mbRotated) {
			InputConnection conn = super.onCreateInputConnection(outAttrs);
			outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
			return conn;
		}
		else {
			return null;
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect prev)
	{
		try {
			super.onFocusChanged(focused, direction, prev);
			// Losing focus asks for it straight back, so this box keeps focus and keeps receiving
			// key events.
			if (!focused) requestFocus();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try {
			// During a scan, Tab or Enter finishes it and the key is consumed. onScanEnd gets the
			// dirty flag as it was, and the flag is then set to true.
			if (RFCommon.mbOnScan && (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
				RFCommon.onScanEnd(true, RFCommon.mbIsDirty);
				RFCommon.mbIsDirty = true;
				return true;
			}
			int code = convertKey(keyCode);
			if (code > 0) {
				// Native code decides whether the key is handled; false lets EditText process it
				// as well.
				if (RFJNI.onKeyDown(mFocus.miIndex, code)) return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) 
	{
		// Back is consumed here before the input method sees it. Only the down action notifies
		// native code, so one press calls onBackPressed once, not on both down and up.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			try {
			    if (event.getAction() == KeyEvent.ACTION_DOWN) {
					RFJNI.onBackPressed();
			    }
			    return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		try {
			int code = convertKey(keyCode);
			// The range 36 to 40 takes in the arrow codes 37 to 40 from convertKey, so releasing
			// an arrow key updates the edit scroll.
			if (code >= 36 && code <= 40) {
				RFCommon.updateEditScroll();
			}
			if (code > 0) {
				if (RFJNI.onKeyUp(mFocus.miIndex, code)) return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
		try {
            // The event still reaches EditText whatever native code returns.
            if (!RFCommon.mbInMessage) RFJNI.onTouch(mParent.miIndex, event.getX(), event.getY(), event.getAction());
		} catch(Exception e) {
			e.printStackTrace();
		}
        return super.onTouchEvent(event);
    }

	@Override
	public void setSelection(int start, int stop)
	{
		// Both ends are clamped into 0..length(), so positions outside the text cannot make
		// EditText throw.
		super.setSelection(inSelBounds(start), inSelBounds(stop));
	}

	@Override
	public void setSelection(int index)
	{
	    super.setSelection(inSelBounds(index));
	}

	@Override
	public void setSingleLine(boolean singleLine)
	{
		try {
			// mbSingleLine mirrors the last requested mode, and the super call is skipped when the
			// mode would not change.
			if (mbSingleLine == singleLine) return;
			mbSingleLine = singleLine;
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.setSingleLine(singleLine);
	}

	@Override
	public void setSingleLine()
	{
		try {
			if (mbSingleLine) return;
			mbSingleLine = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.setSingleLine();
	}

	public int inSelBounds(int index)
	{
	    // Example with a text length of 5: -3 becomes 0, 8 becomes 5 and 3 stays 3. If length()
	    // throws, 0 is returned.
	    if (index < 0) index = 0;
	    try {
	        if (index > length()) index = length();
	    } catch(Exception e) {
	        e.printStackTrace();
	        index = 0;
	    }
	    return index;
	}

	public void move()
	{
	    try {
	        if (mLayout == null) return;
			// The selection is saved first because clearing and re-appending the text moves the
			// cursor. It is restored afterwards, clamped to the new length.
			int start = getSelectionStart();
			int stop = getSelectionEnd();
			layout(mLayout.left, mLayout.top, mLayout.right, mLayout.bottom);
			RFClient.mViews.bringChildToFront(this);
			// mbIgnore is raised around the clear and append, and it is reset after the try so it
			// is cleared even if a step fails.
			RFCommon.mbIgnore = true;
			String txt = getText().toString();
		    getText().clear();
		    append(txt);
		    setSelection(start, stop);
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
		RFCommon.mbIgnore = false;
	}

	/**
	 * Maps Android key codes to the numbers native code expects, with -1 meaning the key is not
	 * forwarded. For example, DPAD_LEFT gives 37 and TAB gives 9.
	 */
	public int convertKey(int code)
	{
		switch (code)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				return 38;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 40;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 37;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 39;
			case KeyEvent.KEYCODE_TAB:
				return 9;
			case KeyEvent.KEYCODE_ENTER:
				return 13;
			case KeyEvent.KEYCODE_ESCAPE:
				return 27;
			case KeyEvent.KEYCODE_MENU:
				return 65554;
		}
		if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) {
			// F1–F12 (Android 131–142) become 112–123. For example, 131 maps to 112.
			return code - 19;
		}
		return -1;
	}

}
