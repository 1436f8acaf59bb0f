/*
 * A bridge to the native RFClient library, which is loaded when the class is first initialised.
 * Its static native methods carry lifecycle calls, app events, scans and per-window input into
 * native code, and an int id picks the target window. The constants name message box button sets
 * and icons, the dialog result ids, the EN_CHANGE notify code and the scan timer id.
 */
package com.FenviRen;

public class RFJNI {
	
	public final static int MB_OK = 0x00000000;
	public final static int MB_OKCANCEL = 0x00000001;
	public final static int MB_ABORTRETRYIGNORE = 0x00000002;
	public final static int MB_YESNOCANCEL = 0x00000003;
	public final static int MB_YESNO = 0x00000004;
	public final static int MB_RETRYCANCEL = 0x00000005;
	public final static int MB_CANCELTRYCONTINUE = 0x00000006;
	
	/**
	 * Icon values use the second hex digit and button sets use the first, so one of each can be
	 * ORed into a single int, for example MB_YESNO | MB_ICONQUESTION gives 0x24.
	 */
	public final static int MB_ICONERROR = 0x00000010;
	public final static int MB_ICONWARNING = 0x00000030;
	public final static int MB_ICONQUESTION = 0x00000020;
	public final static int MB_ICONINFORMATION = 0x00000040;
	
	public final static int IDERROR = 0;
	public final static int IDOK = 1;
	public final static int IDCANCEL = 2;
	public final static int IDABORT = 3;
	public final static int IDRETRY = 4;
	public final static int IDIGNORE = 5;
	public final static int IDYES = 6;
	public final static int IDNO = 7;
	public final static int IDCLOSE = 8;
	public final static int IDHELP = 9;
	public final static int IDTRYAGAIN = 10;
	public final static int IDCONTINUE = 11;

	public final static int EN_CHANGE = 0x0300;

	public final static int TIMER_SCAN = 1;

	public static native void Init();
	public static native void Clean();
	public static native void MessageLoop();
	public static native int onMessage(String message, String title, int icon, int buttons);
	public static native void onCommand(int id, int notify);
	public static native void onTimer(int id, int event);
	public static native void onAppActivate(boolean active);
	public static native void onSignalStrength(int level);
	public static native void onKeyboard(int state);
	public static native void onResize();
	public static native void onBackPressed();
	public static native void onScan(String barcode, boolean recon, boolean resume, boolean interim);

	/**
	 * onChar sends the typed char together with the selection bounds and scroll offsets. For these
	 * input calls, Java callers treat the boolean result as whether native code consumed the
	 * event.
	 */
	public static native boolean onChar(int wid, char c, int selStart, int selEnd, int scrollX, int scrollY);
	public static native boolean onKeyDown(int id, int code);
	public static native boolean onKeyUp(int id, int code);
	public static native boolean onTouch(int id, float x, float y, int action);

	static {
		// If loading fails, the class cannot be initialised and none of its methods can be called.
		System.loadLibrary("RFClient");
	}
	
}
