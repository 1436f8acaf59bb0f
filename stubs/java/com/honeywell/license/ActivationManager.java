/*
 * Stand-in for the barcode decoder SDK's licence check, which no registry serves.
 * It always refuses: no key activates the decoder here.
 */
package com.honeywell.license;

import android.content.Context;

public class ActivationManager
{
    public static ActivationResult activate(Context aoContext, String asKey)
    {
        return ActivationResult.REFUSED;
    }
}
