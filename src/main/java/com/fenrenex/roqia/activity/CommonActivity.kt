/*
 * Base for the app's activities, giving each a settings service, a track service, a toolbar lookup
 * and a banner loader. mInterstitialAd must be assigned before startActivity with a class is
 * called, because reading an unset lateinit field throws.
 */
package com.fenrenex.roqia.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenrenex.roqia.R
import com.fenrenex.roqia.service.SettingsService
import com.fenrenex.roqia.service.TrackService
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

abstract class CommonActivity : AppCompatActivity() {
    val settingsService = SettingsService()
    /**
     * Lazy because resources and preferences cannot be reached while the activity is still being
     * constructed; the first use must come in or after onCreate.
     */
    val trackService by lazy { TrackService(this) }
    val mToolbar by lazy { findViewById<Toolbar>(R.id.toolbar_actionbar) }
    lateinit var mInterstitialAd: InterstitialAd

    fun initBannerAd() {
        findViewById<AdView>(R.id.ad_view).loadAd(AdRequest.Builder().build())
    }

    /** Starts the activity with the bundle as extras, showing the loaded interstitial on the way. */
    fun startActivity(activityClass: Class<*>, bundle: Bundle) {
        if (mInterstitialAd.isLoaded) mInterstitialAd.show()
        startActivity(Intent(this, activityClass).putExtras(bundle))
    }
}
