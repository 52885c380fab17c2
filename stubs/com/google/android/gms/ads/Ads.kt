// Stand-in for Google Mobile Ads, which no registry here serves: it fetches and shows no ad.
// A loaded interstitial counts as loaded at once; show() marks it not loaded and closes it.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Does nothing; the real call starts the ads SDK.
     */
    fun initialize(context: Context, appId: String) {
    }
}

class AdRequest private constructor(private val networkExtras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder {
            networkExtras[adapterClass] = extras
            return this
        }

        fun build() = AdRequest(networkExtras)
    }
}

abstract class AdListener {
    open fun onAdClosed() {
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Ignores the request; the real loadAd fetches asynchronously and reports through
     * AdListener.onAdLoaded.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}

/** An empty banner that keeps the last request it was given. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    fun pause() {
    }

    fun resume() {
    }
}
