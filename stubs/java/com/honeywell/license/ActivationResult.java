/*
 * Stand-in for the barcode decoder SDK's licence result, which no registry serves.
 */
package com.honeywell.license;

public enum ActivationResult
{
    SUCCESS,
    REFUSED
}
