/*
 * Shows the settings screen and fills its adView2 banner with an ad each time the activity is
 * created, after starting the Google Mobile Ads SDK.
 */
package com.drabebex.peekabootraining

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class settings : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The empty callback ignores the startup status, so the ad request below goes out without
        // waiting for it.
        MobileAds.initialize(this) {}

        var mAdView: AdView
        val adRequest = AdRequest.Builder().build()
        mAdView = findViewById(R.id.adView2)
        mAdView.loadAd(adRequest)


    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
