/*
 * Stand-in for the ad SDK's request, which is not rebuilt here: its builder makes an empty request.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
