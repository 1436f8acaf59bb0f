/*
 * Stand-in for the barcode decoder SDK's decoder (a device's scan engine), which no registry serves.
 * Only the members that the app calls; they do nothing. The licence stand-in never activates it.
 */
package com.honeywell.barcode;

import android.content.Context;

public class HSMDecoder
{
    public static HSMDecoder getInstance(Context aoContext)
    {
        return new HSMDecoder();
    }

    public void addResultListener(ResultListener aoListener) {}
    public void enableFlashOnDecode(boolean abEnable) {}
    public void enableSound(boolean abEnable) {}
    public void enableAimer(boolean abEnable) {}
    public void setAimerColor(int aiColor) {}
    public void setOverlayText(String asText) {}
    public void setOverlayTextColor(int aiColor) {}
    public void scanBarcode() {}
    public void enableSymbology(int[] aiSymbols) {}
    public void disableSymbology(int[] aiSymbols) {}
}
