// Stand-in for the Google Mobile Ads SDK, which is not served here; ad services are not rebuilt.
// Only the members the app calls: an AdView shows a plain "Ad" box of its size instead of an ad.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLeftApplication() {}
}

/** The placeholder box; a click on it counts as an ad that sent the user out of the app. */
class AdView(context: Context) : TextView(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        lastRequest = request
        val fail = failNextLoad
        failNextLoad = false
        // The answer comes back on the main thread, a little later, as from the network.
        Handler(Looper.getMainLooper()).postDelayed({
            if (fail) {
                adListener?.onAdFailedToLoad(3)
                return@postDelayed
            }
            val density = resources.displayMetrics.density
            adSize?.let { layoutParams = layoutParams.apply { width = (it.width * density).toInt(); height = (it.height * density).toInt() } }
            text = "Ad"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#ffe082"))
            setTextColor(Color.BLACK)
            setOnClickListener { adListener?.onAdLeftApplication() }
            adListener?.onAdLoaded()
        }, 500)
    }

    fun destroy() {
        adListener = null
    }

    companion object {
        /** Set by a test: the next load reports onAdFailedToLoad. */
        @JvmStatic var failNextLoad = false
        /** The request of the last load, for a test to read. */
        @JvmStatic var lastRequest: AdRequest? = null
    }
}
