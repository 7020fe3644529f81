/*
 * Shows a medium-rectangle banner ad under an anchor view and tells the host how to go on, through
 * proceedNoAds, proceedAds or addAdsLater. With forBegin, a worker thread posts loadAd to the UI
 * thread and gives the ad three seconds to load. Otherwise the constructor calls loadAd at once.
 * The phase field is moved to its end only through the synchronized endPhase, so the timeout and
 * the ad callbacks race for one outcome. The layout is built only once an ad loads, and the host
 * then sets an anchor and calls showLayout.
 */
package com.elsalin.clock

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * proceedNoAds and proceedAds each run only for a caller that won endPhase, so at most one of them
 * runs. addAdsLater runs when an ad loads after the phase has already ended. proceedNoAds may run
 * on the worker thread as well as the UI thread.
 */
internal class AdBanner(
    private val activity: Activity,
    private val forBegin: Boolean,
    private val proceedNoAds: () ->       Unit,
    private val proceedAds: () ->         Unit,
    private val addAdsLater: () ->        Unit
) {
    private lateinit var adView: AdView
    private lateinit var adFragment: RelativeLayout
    private lateinit var adLabel: TextView

    lateinit var totalAdFragment: RelativeLayout
    /**
     * When true, loadAd uses the fixed unit id written in the code instead of the one from
     * resources.
     */
    private var testMode: Boolean = false

    /**
     * Counts onAdLeftApplication calls; at two, the ad and its layout are torn down.
     */
    private var leaveCount = 0
    /**
     * The view id that showLayout places the layout below; set it with setAnchorId before
     * showLayout.
     */
    private var anchorId = 0

    /**
     * Read once at construction, so dpToPx and the landscape choice keep the size the screen had
     * then.
     */
    private val screenHeight: Float
    private val screenWidth : Float
    private val landscape   : Boolean

    /**
     * 14 dp in pixels at the platform density, used as the label's text size and subtracted from
     * showLayout's top margin.
     */
    private val labelTextSize: Float

    private var phaseCounter = 0

    private val phaseStart: Int
    private val phaseShow : Int
    private val phaseEnd  : Int

    // Read by the start phase's worker thread, and ended only through endPhase.
    @Volatile private var phase: Int

    init {
        screenHeight = activity.resources.displayMetrics.heightPixels.toFloat()
        screenWidth  = activity.resources.displayMetrics.widthPixels.toFloat()
        landscape    = screenWidth >= screenHeight

        labelTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            14f,
            activity.resources.displayMetrics
        )

        // The counter gives 0, 1 and 2 in this order, so phase++ from phaseStart lands on
        // phaseShow.
        phaseStart = phaseCounter++
        phaseShow  = phaseCounter++
        phaseEnd   = phaseCounter++

        phase = phaseStart

        // Without forBegin no worker runs, and phase stays at phaseStart until a load callback
        // ends it.
        if (forBegin) startPhaseThread() else loadAd()
    }

    /**
     * Every callback checks this, so nothing reaches the host once the activity is finishing or
     * destroyed.
     */
    private fun isActivityGone() = activity.isDestroyed || activity.isFinishing

    /** Moves to phaseEnd; true only for the one caller, on either thread, that ended the phase. */
    @Synchronized
    private fun endPhase(): Boolean = (phase != phaseEnd).also { phase = phaseEnd }

    /**
     * Needs adView, so it runs only after loadAd. The container holds the label at its top start
     * and, below the label, a frame that wraps the ad. It starts invisible until showLayout fades
     * it in.
     */
    private fun buildLayout() {
        totalAdFragment = RelativeLayout(activity).apply {
            val padding = dpToPx(0.8f).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.INVISIBLE
        }

        adLabel = TextView(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_START)
            }
            styleLabel(this)
            id = View.generateViewId()
            setBackgroundColor(Color.parseColor("#f4f4f4"))
            totalAdFragment.addView(this)
        }

        adFragment = RelativeLayout(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // BELOW refers to the label's generated id, which the label's own block set above.
                addRule(RelativeLayout.BELOW, adLabel.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            // The padding leaves the frame's background showing as a thin border around the ad.
            val padding = dpToPx(0.8f).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.parseColor("#d5d5d5"))
            totalAdFragment.addView(this)
            addView(adView)
        }
    }

    private fun loadAd() {
        val appSettings          = AppSettings.holder.get(activity.applicationContext)
        // Personalized ads are requested only when these two stored values are equal; otherwise
        // the request carries the non-personalized extra.
        val hasPersonalizedAdsCommitted = appSettings.personalize.value == appSettings.personalizedAds

        // The begin screen and the prefs screen use separate ad unit id resources.
        val adId = if (forBegin) {
            activity.getString(R.string.ADMOB_BEGIN_RECT)
        } else {
            activity.getString(R.string.ADMOB_PREFS_RECT)
        }

        adView = AdView(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            adSize = AdSize.MEDIUM_RECTANGLE
            adUnitId = if (testMode) "ca-app-pub-3940256099942544/6300978111" else adId
            id = View.generateViewId()
        }

        val adRequest = if (hasPersonalizedAdsCommitted) {
            AdRequest.Builder().build() // Personalized Ads
        } else {
            val extras = Bundle().apply { putString("npa", "1") } // Non Personalized Ads
            AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        }

        adView.loadAd(adRequest)
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // With forBegin, ending the phase here also stops the worker loop, so its timeout
                // can't call proceedNoAds a second time.
                if (!isActivityGone()
                    && endPhase() /* prevents proceedNoAds from running multiple times */
                ) {
                    proceedNoAds()
                }
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                leaveCount++

                // Remove the ad once it has sent the user out of the app twice
                if (leaveCount >= 2) {
                    with(getLayout()) {
                        removeAllViews()
                        (parent as ViewGroup).removeView(this)
                    }
                    adView.destroy()
                }
            }

            // Trace with forBegin: an ad that loads at 1.2 s finds phase at phaseShow, wins
            // endPhase and calls proceedAds. An ad that loads at 3.4 s, after the worker's timeout
            // has ended the phase and run proceedNoAds, gets addAdsLater instead.
            override fun onAdLoaded() {
                super.onAdLoaded()
                if (!isActivityGone()) {
                    if (!endPhase() /* start phase already over, add the ad later */) {
                        buildLayout()
                        addAdsLater()
                    } else {
                        buildLayout()
                        proceedAds()
                    }
                }
            }
        }
    }

    /**
     * The three-second limit is counted from when this thread starts, not from when the ad request
     * is sent.
     */
    private fun startPhaseThread() {
        Thread(object : Runnable {
            override fun run() {
                val noAdsLength = 3000L //if not loaded in 3 seconds, begin with out ad

                val noAdsTime = SystemClock.uptimeMillis()
                val exitTime = noAdsTime + noAdsLength

                // Polls every 100 ms and stops once any endPhase call has set phaseEnd or the
                // activity is gone.
                while (phase != phaseEnd) {
                    if (isActivityGone()) break

                    when (phase) {
                        phaseStart -> {
                            // Moves to phaseShow so loadAd is posted only once, and before it is
                            // posted, so that an ad's phaseEnd is never stepped past.
                            phase++
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    loadAd()
                                }
                            })
                        }
                        phaseShow -> {
                            // A timeout that wins endPhase calls proceedNoAds on this worker
                            // thread, not on the UI thread.
                            if (SystemClock.uptimeMillis() > exitTime && endPhase()) {
                                proceedNoAds()
                            }
                        }
                    }
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }).start()
    }

    /**
     * The layout exists only after an ad has loaded, so this and destroy check for it first.
     */
    fun hideLayout() {
        if (::totalAdFragment.isInitialized) totalAdFragment.visibility = View.INVISIBLE
    }

    /**
     * Needs totalAdFragment, which exists only after an ad has loaded, and an anchorId set
     * beforehand.
     */
    fun showLayout() {
        RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.BELOW, anchorId)
            addRule(RelativeLayout.CENTER_HORIZONTAL)

            // For a portrait begin screen 2000 px tall and 1000 px wide, dpToPx(70) gives 204.
            // With a 42 px label size the top margin is 162, which lifts the container by the
            // label's size.
            topMargin = dpToPx(when {
                forBegin -> if (landscape) 30f else 70f
                else     -> 50f
            }).toInt()  - labelTextSize.toInt()

            bottomMargin = dpToPx(15f).toInt()
        }.also {
            totalAdFragment.layoutParams = it
            // Starts fully transparent and fades to opaque over 500 ms.
            totalAdFragment.alpha = 0f
            totalAdFragment.visibility = View.VISIBLE
            totalAdFragment.animate().alpha(1f).setDuration(500).start()
        }
    }
    fun setAnchorId(id: Int) {
        anchorId = id
    }

    /**
     * Throws, as lateinit does, if called before an ad has loaded.
     */
    fun getLayout(): RelativeLayout = totalAdFragment

    fun destroy() {
        if (::totalAdFragment.isInitialized) totalAdFragment.removeAllViews()
        if (::adView.isInitialized) adView.destroy()
    }

    /**
     * Scales with screen height rather than density. On a screen 2000 px tall and 1000 px wide
     * (ratio 2.0), dpToPx(10) is about 29.2 px.
     */
    private fun dpToPx(dp: Float): Float {
        val screenRatio = screenHeight / screenWidth

        return if (screenRatio <= 2.056f) {
            0.001458333f * dp * screenHeight
        } else {
            0.001458333f * dp * screenHeight * (3.056f - screenRatio)
        }
    }

    private fun styleLabel(label: TextView) = label.apply {
        // The size is already in pixels, so it is set with the pixel unit.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize)
        text = " Ad "
        isAllCaps = false
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
