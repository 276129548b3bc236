package com.google.android.gms.ads;

/**
 * STAND-IN for the ad library's request, which is not served; it carries nothing.
 */
public class AdRequest {
}
