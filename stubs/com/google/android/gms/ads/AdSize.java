/*
 * Stand-in for the ad SDK's banner size, which is not rebuilt here: the one size that
 * TuneAnnouncerApp asks for, a banner of 320 by 50 dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
