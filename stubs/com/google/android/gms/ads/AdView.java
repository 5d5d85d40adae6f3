/*
 * Stand-in for the ad SDK's banner view, which is not rebuilt here: a plain View that takes the
 * settings TuneAnnouncerApp gives it, keeps the banner's size and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.widthDp * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.heightDp * density), heightMeasureSpec));
    }
}
