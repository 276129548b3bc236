/*
 * build always returns an empty request.
 */
package com.google.android.gms.ads;

/**
 * STAND-IN for the ad library's request and its builder, which are not served; it carries nothing.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
