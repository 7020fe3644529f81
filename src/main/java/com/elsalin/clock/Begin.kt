/*
 * Runs the launch screen: it starts ads, flips a stored launch flag, and builds a splash layout
 * with an ad container inside the root view. setLayout builds that layout on creation and again on
 * each configuration change. dispose tears everything down, and it runs before each rebuild, on
 * destruction and just before exiting. A back press asks settings.resolveMode which exit path to
 * take: a star-rating dialog, a rate dialog, or an immediate exit. The two dialog paths hide the
 * ad first and dispose only from the dialog's callback, on the UI thread.
 */
package com.elsalin.clock

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout
import com.google.android.gms.ads.MobileAds

class Begin : Activity() {

    /**
     * Set in onCreate, so it can still be uninitialized if back is pressed earlier.
     */
    private lateinit var settings: AppSettings
    private var rootLayout: RelativeLayout? = null
    private var adContainer: AdContainer? = null
    private var screenHeight = 0f
    private var screenWidth = 0f

    /**
     * Destroys and marks the ad container as released, then empties its ad layout and the root,
     * and nulls both references so later callbacks that use ?. do nothing.
     */
    private fun dispose() {
        adContainer?.let { container ->
            container.destroy()
            container.setReleased(true)
            container.getAdLayout()?.removeAllViews()
        }
        adContainer = null
        rootLayout?.removeAllViews()
        rootLayout = null
    }

    override fun onBackPressed() {
        // Falls back to the default back behaviour while settings has not been loaded yet.
        if (!::settings.isInitialized) {
            super.onBackPressed()
            return
        }
        // The `when` has no else branch, so a mode matching none of the three cases swallows the
        // back press.
        when (settings.resolveMode()) {
            settings.getStarRatingMode() -> {
                adContainer?.hide()
                val dialog = StarRatingDialog(this)
                dialog.showRatingDialog {
                    // The callback is skipped only when the activity is both destroyed and
                    // finishing; otherwise it is posted to the UI thread before views are cleared.
                    if (isDestroyed && isFinishing) return@showRatingDialog
                    runOnUiThread {
                        dispose()
                        super.onBackPressed()
                    }
                }
            }

            settings.getRateMode() -> {
                adContainer?.hide()
                val dialog = RateDialog(this)
                dialog.showRateDialog {
                    if (isDestroyed && isFinishing) return@showRateDialog
                    runOnUiThread {
                        dispose()
                        super.onBackPressed()
                    }
                }
            }

            settings.getExitMode() -> {
                if (isDestroyed && isFinishing) return
                dispose()
                super.onBackPressed()
            }
        }
    }

    private fun setLayout() {
        // Clears the previous layout first, so rootLayout is looked up again and a fresh
        // AdContainer replaces the old one.
        dispose()
        rootLayout = findViewById<RelativeLayout>(R.id.totalLayout)?.also {
            it.setBackgroundColor(Color.WHITE)
        }
        adContainer?.let { container ->
            container.setReleased(true)
            container.getAdLayout()?.removeAllViews()
        }
        adContainer = AdContainer(this@Begin)

        rootLayout?.addView(SplashContext(this@Begin).buildLayout())
        // Both callbacks hop to the UI thread; the first rebuilds the splash view before attaching
        // the ad container, and the second only attaches it to the existing root.
        adContainer?.start(rootLayout, 3000L, {
            runOnUiThread {
                rootLayout?.let { root ->
                    root.removeAllViews()
                    root.addView(SplashContext(this@Begin).buildLayout())
                    adContainer?.attach(root)
                }
            }
        }, {
            runOnUiThread {
                rootLayout?.let { adContainer?.attach(it) }
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the whole splash and ad container so the layout matches the new configuration.
        setLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.begin)
        // Must be set before any back press can use the mode branches.
        settings = AppSettings.holder[applicationContext]

        MobileAds.initialize(applicationContext, getString(R.string.ADMOB_APP_ID))

        // Flips the stored evenLaunch flag on every launch.
        settings.evenLaunch.value = !settings.evenLaunch.value

        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()

        rootLayout = findViewById(R.id.totalLayout)
        rootLayout?.setBackgroundColor(Color.parseColor("#cccccc"))

        setLayout()
    }

    override fun onDestroy() {
        dispose()
        super.onDestroy()
    }
}
