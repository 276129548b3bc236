package com.google.android.gms.ads;

/**
 * STAND-IN for the ad library's request builder, which is not served.
 */
public class AdRequest$Builder {
    public AdRequest build() {
        return new AdRequest();
    }
}
