/*
 * Main activity of the ad-supported build. It reuses the library activity with TAService as its
 * service and adds a banner ad after the base layout is set.
 */
package com.alvevik.tuneannouncer;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.alvevik.tuneannouncerlib.AbstractTuneAnnouncerApp;

public class TuneAnnouncerApp
        extends AbstractTuneAnnouncerApp
{
    @Override
    protected Class<? extends Object> getServiceClass() {
        return TAService.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first because the base onCreate calls setContentView, without which adLayout
        // would not be found.
        super.onCreate(savedInstanceState);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");

        LinearLayout adLayout = findViewById(R.id.adLayout);
        adLayout.addView(adView);
        // A default request with no targeting; loading starts right after the view is attached.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

}
