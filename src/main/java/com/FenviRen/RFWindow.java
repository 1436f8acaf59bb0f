/*
 * A view group that shows an off-screen bitmap, drawn into through mCanvas, and forwards input to
 * native code under its index miIndex. onLayout sizes the bitmap to the view, and onDraw copies it
 * to the screen or fills black while mbOverride is set. Touches go to RFJNI.onTouch, and key
 * events are handed to the shared edit box in RFCommon.mEditBox. No input connection is offered,
 * so the window itself takes no soft keyboard text.
 */
package com.FenviRen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class RFWindow extends ViewGroup
{

	public int miIndex;
	public Bitmap mBitmap;
	public Canvas mCanvas;
	
	public boolean mbOverride;

	public RFWindow(Context context, int index)
	{
		super(context);
	    try {
	    	miIndex = index;
	    	mbOverride = false;
		    setWillNotDraw(false);
	    	// The canvas has no bitmap until onLayout sets one.
	    	mCanvas = new Canvas();
	    } catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
	    try {
	    	if (mbOverride) {
	        	canvas.drawRGB(0, 0, 0);
	        	return;
	    	}
	        // Before the first layout there is no bitmap, so nothing is drawn.
	        if (canvas == null || mBitmap == null) return;
	        canvas.drawBitmap(mBitmap, 0, 0, RFCommon.mPaint);
	    } catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	    int h = b - t;
	    int w = r - l;
	    // Zero or negative sizes are skipped, and a bitmap of the same size is kept so its
	    // contents survive a relayout. Any size change replaces it with a blank ARGB_8888 bitmap,
	    // which mCanvas then draws into.
	    if (h <= 0 || w <= 0) return;
	    try {
	        if (mBitmap != null && mBitmap.getHeight() == h && mBitmap.getWidth() == w) return;
	        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        mCanvas.setBitmap(mBitmap);
	    } catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    try {
	        // While a message is showing, touches are swallowed: true is returned without telling
	        // native code.
	        if (!RFCommon.mbInMessage) return RFJNI.onTouch(miIndex, event.getX(), event.getY(), event.getAction());
	    } catch(Exception e) {
			e.printStackTrace();
		}
	    return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try {
			// The key is reported as handled even when there is no edit box, so it goes no
			// further.
			if (RFCommon.mEditBox != null) RFCommon.mEditBox.onKeyDown(keyCode, event);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		try {
			// Pre-IME keys return the edit box's answer, which consumes Back there.
			if (RFCommon.mEditBox != null) return RFCommon.mEditBox.onKeyPreIme(keyCode, event);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		try {
			if (RFCommon.mEditBox != null) RFCommon.mEditBox.onKeyUp(keyCode, event);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		return null;
	}
	
}
