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

    /** Places the ad below the last view of the splash in mother. */
    fun attach(mother: RelativeLayout) {
        val ad = banner?.takeIf { loaded && !released } ?: return
        val splash = mother.getChildAt(0) as? RelativeLayout ?: return
        ad.setAnchorId(splash.getChildAt(splash.childCount - 1).id)
        (ad.getLayout().parent as? ViewGroup)?.removeView(ad.getLayout())
        splash.addView(ad.getLayout())
        ad.showLayout()
    }

    fun getAdLayout(): RelativeLayout? = banner?.takeIf { loaded }?.getLayout()

    fun hide() {
        banner?.hideLayout()
    }

    fun destroy() {
        banner?.destroy2()
    }

    fun setReleased(released: Boolean) {
        this.released = released
    }
}
