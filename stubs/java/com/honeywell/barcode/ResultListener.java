/*
 * Stand-in for the barcode decoder SDK's result listener, named from its callers:
 * HSMDecoder.addResultListener takes it, and it receives each decoded text.
 */
package com.honeywell.barcode;

public interface ResultListener
{
    void onResult(String asText);
}
