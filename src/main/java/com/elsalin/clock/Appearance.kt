package com.elsalin.clock

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File

/**
 * Lets the user place and size the clock over the chosen background. Set stores the result for the
 * current orientation, and Reset restores the defaults.
 */
class Appearance : Activity() {
    private lateinit var relativeLayout: RelativeLayout
    private lateinit var clock: ClockLayer
    private lateinit var fusha: ClockLayer
    private var screenHeight = 0.0f
    private var landscape = false
    private lateinit var prefs: AppSettings
    /**
     * Clearing the background drops the view's reference to the loaded bitmap.
     */
    public override fun onBackPressed() {
        clock.release()
        relativeLayout.background = null
        super.onBackPressed()
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.pos_size)
        relativeLayout = findViewById<View>(R.id.positionSizeLayout) as RelativeLayout
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        val f: Float = resources.displayMetrics.widthPixels.toFloat()
        // A square screen counts as landscape.
        landscape = f >= screenHeight
        prefs = AppSettings.holder.get(applicationContext)
        val string = getString(R.string.picNr)
        // This is the fallback picture index. The resource must parse as an integer, or toInt
        // throws.
        var parseInt = string.toInt()
        val picType: Int = prefs.getPicType().getValue()
        // The background comes from one of three sources by picture type: a remote picture chosen
        // by orientation prefix ("l/" or "p/") and index, the local pic.jpg in filesDir, or a
        // plain colour.
        if (picType == prefs.getPresetPicture()) {
            Glide.with(this)
                .asBitmap()
                .load(
                    BitmapLoader().loadBitmap(
                        this, (if (landscape) "l/" else "p/") + prefs.getBackgroundIndex().getValue()
                    )
                )
                .override(f.toInt(), screenHeight.toInt())
                .listener(glideListener)
                .submit()
        } else if (picType == prefs.getGalleryPicture()) {
            Glide.with(this)
                .asBitmap().load(
                    Uri.fromFile(
                        File(
                            filesDir,
                            "pic.jpg"
                        )
                    )
                )
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(f.toInt(), screenHeight.toInt())
                .listener(glideListener)
                .submit()
        } else if (picType == prefs.getSingleColor()) {
            relativeLayout.setBackgroundColor(prefs.getBackgroundColor().getValue())
        }
        // Default clock position (x, y) per background picture in portrait
        val fArr = arrayOf<FloatArray>(
            floatArrayOf(0.5f, 0.65f),
            floatArrayOf(0.62f, 0.6f),
            floatArrayOf(0.42f, 0.7f),
            floatArrayOf(0.62f, 0.7f),
            floatArrayOf(0.415f, 0.71f),
            floatArrayOf(0.47f, 0.56f),
            floatArrayOf(0.385f, 0.72f),
            floatArrayOf(0.5f, 0.67f),
            floatArrayOf(0.5f, 0.71f),
            floatArrayOf(0.5f, 0.7f),
            floatArrayOf(0.5f, 0.7f),
            floatArrayOf(0.5f, 0.7f),
            floatArrayOf(0.4f, 0.65f),
            floatArrayOf(0.62f, 0.65f)
        )
        // Default clock position (x, y) per background picture in landscape
        val fArr2 = arrayOf<FloatArray>(
            floatArrayOf(0.51f, 0.51f),
            floatArrayOf(0.765f, 0.45f),
            floatArrayOf(0.3f, 0.55f),
            floatArrayOf(0.73f, 0.53f),
            floatArrayOf(0.33f, 0.5f),
            floatArrayOf(0.38f, 0.5f),
            floatArrayOf(0.45f, 0.5f),
            floatArrayOf(0.3f, 0.47f),
            floatArrayOf(0.75f, 0.64f),
            floatArrayOf(0.3f, 0.5f),
            floatArrayOf(0.75f, 0.5f),
            floatArrayOf(0.27f, 0.62f),
            floatArrayOf(0.35f, 0.5f),
            floatArrayOf(0.755f, 0.5f)
        )
        // A stored index of -1 keeps the resource fallback. The final index must lie in 0..13 to
        // fit both default tables.
        if (prefs.getBackgroundIndex().getValue() != -1) {
            parseInt = prefs.getBackgroundIndex().getValue()
        }
        val f2: Float
        val f4: Float
        // The table defaults apply until Set has been pressed in this orientation. Each
        // orientation keeps its own flag.
        if (landscape) {
            if (!prefs.getLandClicked().getValue()) {
                f2 = fArr2[parseInt][0]
                // Stored Y is flipped before use, so a stored 0.65 reaches the builder as 0.35.
                f4 = 1.0f - fArr2[parseInt][1]
            } else {
                f2 = prefs.getClockLandX().getValue()
                f4 = 1.0f - prefs.getClockLandY().getValue()
            }
        } else if (!prefs.getPortClicked().getValue()) {
            f2 = fArr[parseInt][0]
            f4 = 1.0f - fArr[parseInt][1]
        } else {
            f2 = prefs.getClockPortX().getValue()
            f4 = 1.0f - prefs.getClockPortY().getValue()
        }
        val builder: ClockLayer.Builder = ClockLayer.Builder(this, relativeLayout, f, screenHeight)
        builder.setImage("ora.png")
        builder.setPosition(f2, f4)
        builder.setSize(
            if (landscape) prefs.getClockSizeLand().getValue() else prefs.getClockSizePort()
                .getValue(),
            if (landscape) prefs.getClockSizeLand().getValue() else prefs.getClockSizePort()
                .getValue()
        )
        // The size slider range depends on orientation: 0.15 to 0.8 in landscape, 0.15 to 0.5 in
        // portrait.
        builder.setSizeSlider("left up", "Size", 0.15f, if (landscape) 0.8f else 0.5f)
        builder.setSlider("center", "Opacity", prefs.getClockOpacity().getValue(), 0.0f, 1.0f)
        builder.setShowDate(prefs.getNrDots().getValue() < 5)
        clock = builder.build()
        // fusha is lateinit and set only here. Every later read sits behind the same nrDots check,
        // or it would throw.
        if (prefs.getNrDots().getValue() < 5) {
            val builder2: ClockLayer.Builder = ClockLayer.Builder(this, relativeLayout, f, screenHeight)
            // For example, nrDots 3 loads "fusha/3.png".
            builder2.setImage("fusha/" + prefs.getNrDots().getValue() + ".png")
            builder2.setPosition(f2, f4)
            builder2.setSize(
                if (landscape) prefs.getClockSizeLand().getValue() else prefs.getClockSizePort()
                    .getValue(),
                if (landscape) prefs.getClockSizeLand().getValue() else prefs.getClockSizePort()
                    .getValue()
            )
            builder2.setSlider("right up", "Nr opac.", prefs.getNrOpacity().getValue(), 0.0f, 1.0f)
            // The number layer starts at the same point as the clock.
            builder2.setInitialPosition(f2, f4)
            fusha = builder2.build()
            clock.addLayer(fusha)
        }
        val buttonBuilder: ButtonBuilder = ButtonBuilder(this)
        buttonBuilder.attachTo(relativeLayout)
        buttonBuilder.build(
            buttonBuilder.buttonStyle(), relativeLayout, buttonBuilder.resetPlacement(),
            width = if (landscape) 200.0f else 137.0f,
            height = if (landscape) 50.0f else 35.0f,
            cornerRadius = if (landscape) 13.0f else 12.0f,
            colors = intArrayOf(
                buttonBuilder.primaryColor(),
                0,
                buttonBuilder.resetColor(),
                buttonBuilder.secondaryColor()
            ),
            text = "Reset",
            textSize = if (landscape) 25.0f else 18.0f,
            bold = true
        ) {
            // Clearing both flags sends both orientations back to the table defaults. Only the
            // current orientation's size is reset.
            prefs.getLandClicked().setValue(false)
            prefs.getPortClicked().setValue(false)
            prefs.getClockOpacity().setValue(0.53f)
            prefs.getNrOpacity().setValue(1.0f)
            if (landscape) prefs.getClockSizeLand().setValue(0.555f) else prefs.getClockSizePort()
                .setValue(0.37f)
            AppSettings.setSettingsChanged(true)
            finish()
        }
        buttonBuilder.build(
            buttonBuilder.buttonStyle(), relativeLayout, buttonBuilder.confirmPlacement(),
            width = if (landscape) 200.0f else 137.0f,
            height = if (landscape) 50.0f else 35.0f,
            cornerRadius = if (landscape) 13.0f else 12.0f,
            colors = intArrayOf(
                buttonBuilder.primaryColor(),
                0,
                buttonBuilder.confirmColor(),
                buttonBuilder.secondaryColor()
            ),
            text = "Set",
            textSize = if (landscape) 25.0f else 18.0f,
            bold = true
        ) {
            if (landscape) {
                prefs.getClockLandX().setValue(clock.getPositionX())
                // Storing 1 minus the position matches the flip applied on load, so the round trip
                // is stable.
                prefs.getClockLandY().setValue(1.0f - clock.getPositionY())
                prefs.getLandClicked().setValue(true)
                prefs.getClockSizeLand().setValue(clock.getSize())
            } else {
                prefs.getClockPortX().setValue(clock.getPositionX())
                prefs.getClockPortY().setValue(1.0f - clock.getPositionY())
                prefs.getPortClicked().setValue(true)
                prefs.getClockSizePort().setValue(clock.getSize())
            }
            // Opacity is written only when it has changed.
            if (clock.getOpacity() != prefs.getClockOpacity().getValue()) {
                prefs.getClockOpacity().setValue(clock.getOpacity())
            }
            if (prefs.getNrDots().getValue() < 5) {
                prefs.getNrOpacity().setValue(fusha.getOpacity())
            }
            AppSettings.setSettingsChanged(true)
            finish()
        }
    }

    private val glideListener: RequestListener<Bitmap> = object : RequestListener<Bitmap> {
        override fun onResourceReady(
            bitmap: Bitmap,
            obj: Any,
            target: Target<Bitmap>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // The Glide callback can arrive off the main thread, and views may only be changed on
            // the UI thread.
            runOnUiThread {
                relativeLayout.background = BitmapDrawable(resources, bitmap)
            }
            // Returning true marks the result as handled, so Glide does not pass it on to the
            // target.
            return true
        }

        override fun onLoadFailed(
            glideException: GlideException?,
            obj: Any,
            target: Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            // A failed load is consumed here, so the layout simply keeps no background.
            return true
        }
    }
}
