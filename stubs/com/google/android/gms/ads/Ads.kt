// Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app
// calls. No ad is fetched; an ad counts as loaded once loadAd is called, a loaded banner shows as
// a grey strip, and showing an interstitial closes it at once.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Empty here, while the real SDK starts its initialization from this call.
     */
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener = AdListener()
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        adListener.onAdClosed()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.LTGRAY)
    }
}
