package com.elsalin.clock

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * Joins Begin to AdBanner: starts the ad with its start phase, puts the loaded ad under the splash
 * and releases it.
 */
class AdContainer(private val activity: Activity) {
    private var banner: AdBanner? = null
    private var loaded = false
    private var released = false

    /** onLoaded runs when the ad loads within the start phase, onLate when it loads after it. */
    fun start(parent: RelativeLayout?, startPhase: Long, onLoaded: () -> Unit, onLate: () -> Unit) {
        banner = AdBanner(activity, true, {}, { loaded = true; onLoaded() }, { loaded = true; onLate() })
    }

    /** Shows the ad over the splash in root, from the top with AdBanner's margin. */
    fun attach(root: RelativeLayout) {
        val ad = banner?.takeIf { loaded && !released } ?: return
        (ad.getLayout().parent as? ViewGroup)?.removeView(ad.getLayout())
        root.addView(ad.getLayout())
        ad.showLayout()
    }

    fun getAdLayout(): RelativeLayout? = banner?.takeIf { loaded }?.getLayout()

    fun hide() {
        banner?.hideLayout()
    }

    fun destroy() {
        banner?.destroy()
    }

    fun setReleased(released: Boolean) {
        this.released = released
    }
}
