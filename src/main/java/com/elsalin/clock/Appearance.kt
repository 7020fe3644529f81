/*
 * Shows a full-screen editor where the user moves and sizes the clock over the current background
 * and sets its opacity, plus the numbers layer's opacity when nrDots is below 5. onCreate reads
 * AppSettings, draws the background as a preset picture, a gallery file or a plain color, then
 * builds the clock layer and an optional numbers layer at either a saved position or a per-picture
 * default. Landscape and portrait keep separate position, size and clicked settings. The Reset and
 * Set buttons write settings, raise AppSettings.settingsChanged and finish, while the back press
 * leaves without writing anything.
 */
package com.elsalin.clock

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File

class Appearance : Activity() {
    private lateinit var relativeLayout: RelativeLayout
    private lateinit var clock: ClockLayer
    private lateinit var numbers: ClockLayer
    private var screenHeight = 0.0f
    /**
     * Chooses which of each landscape/portrait pair of settings is read here and written by the
     * buttons.
     */
    private var landscape = false
    private lateinit var prefs: AppSettings
    /**
     * Leaves without saving: it releases the clock layer and drops the background drawable, and no
     * setting or settingsChanged flag is touched.
     */
    public override fun onBackPressed() {
        clock.release()
        relativeLayout.background = null
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pos_size)
        relativeLayout = findViewById(R.id.positionSizeLayout)
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()
        // A square screen, where width equals height, counts as landscape.
        landscape = screenWidth >= screenHeight
        prefs = AppSettings.holder.get(applicationContext)
        // Default picture index from a string resource; replaced below when a background index is
        // stored.
        var picIndex = getString(R.string.picNr).toInt()
        val picType: Int = prefs.picType.value
        // If picType matches none of the three kinds, no background is set and the layout keeps
        // its layout-file background.
        if (picType == prefs.presetPicture) {
            // The preset path is the orientation folder "l/" or "p/" followed by the background
            // index. Glide scales the bitmap to the screen size, and glideListener puts it on the
            // layout.
            Glide.with(this)
                .asBitmap()
                .load(
                    BitmapLoader().loadBitmap(
                        this, (if (landscape) "l/" else "p/") + prefs.backgroundIndex.value
                    )
                )
                .override(screenWidth.toInt(), screenHeight.toInt())
                .listener(glideListener)
                .submit()
        } else if (picType == prefs.galleryPicture) {
            // Both Glide caches are turned off, so pic.jpg in filesDir is read fresh each time
            // instead of from an earlier cached copy of the same file name.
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
                .override(screenWidth.toInt(), screenHeight.toInt())
                .listener(glideListener)
                .submit()
        } else if (picType == prefs.singleColor) {
            relativeLayout.setBackgroundColor(prefs.backgroundColor.value)
        }
        // Default clock position (x, y) per background picture in portrait
        val portPivots = arrayOf<FloatArray>(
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
        val landPivots = arrayOf<FloatArray>(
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
        // Any stored index other than -1 picks the row of the pivot table used below.
        if (prefs.backgroundIndex.value != -1) {
            picIndex = prefs.backgroundIndex.value
        }
        val clockX: Float
        val clockY: Float
        // A saved position is used only after Set has been pressed in this orientation, which sets
        // the clicked flag. Y is stored measured from the opposite edge, so it is flipped here:
        // portrait row 0 stores 0.65, which gives clockY 0.35.
        if (landscape) {
            if (!prefs.landClicked.value) {
                clockX = landPivots[picIndex][0]
                clockY = 1.0f - landPivots[picIndex][1]
            } else {
                clockX = prefs.clockLandX.value
                clockY = 1.0f - prefs.clockLandY.value
            }
        } else if (!prefs.portClicked.value) {
            clockX = portPivots[picIndex][0]
            clockY = 1.0f - portPivots[picIndex][1]
        } else {
            clockX = prefs.clockPortX.value
            clockY = 1.0f - prefs.clockPortY.value
        }
        val builder: ClockLayer.Builder = ClockLayer.Builder(this, relativeLayout, screenWidth, screenHeight)
        builder.setImage("ora.png")
        builder.setPosition(clockX, clockY)
        // Both axes get the same stored size for the current orientation, so the clock stays
        // square.
        builder.setSize(
            if (landscape) prefs.clockSizeLand.value else prefs.clockSizePort.value,
            if (landscape) prefs.clockSizeLand.value else prefs.clockSizePort.value
        )
        // The size slider runs from 0.15 up to 0.8 in landscape or 0.5 in portrait.
        builder.setSizeSlider("left up", "Size", 0.15f, if (landscape) 0.8f else 0.5f)
        builder.setSlider("center", "Opacity", prefs.clockOpacity.value, 0.0f, 1.0f)
        // The date shows under the same condition that creates the numbers layer below.
        builder.setShowDate(prefs.nrDots.value < 5)
        clock = builder.build()
        // numbers is lateinit and set only here. Every later read sits behind the same nrDots
        // check, or it would throw.
        if (prefs.nrDots.value < 5) {
            // The numbers layer copies the clock's position and size and is attached to the clock
            // with addLayer.
            val numbersBuilder: ClockLayer.Builder = ClockLayer.Builder(this, relativeLayout, screenWidth, screenHeight)
            numbersBuilder.setImage("fusha/" + prefs.nrDots.value + ".png")
            numbersBuilder.setPosition(clockX, clockY)
            numbersBuilder.setSize(
                if (landscape) prefs.clockSizeLand.value else prefs.clockSizePort.value,
                if (landscape) prefs.clockSizeLand.value else prefs.clockSizePort.value
            )
            numbersBuilder.setSlider("right up", "Nr opac.", prefs.nrOpacity.value, 0.0f, 1.0f)
            numbersBuilder.setInitialPosition(clockX, clockY)
            numbers = numbersBuilder.build()
            clock.addLayer(numbers)
        }
        // Both buttons use the same dimensions, which are larger in landscape.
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
            // Clearing both clicked flags makes the next opening fall back to the pivot-table
            // defaults in either orientation. Only the current orientation's size is reset; the
            // other orientation's stored size is kept.
            prefs.landClicked.value = false
            prefs.portClicked.value = false
            prefs.clockOpacity.value = 0.53f
            prefs.nrOpacity.value = 1.0f
            if (landscape) prefs.clockSizeLand.value = 0.555f else prefs.clockSizePort.value = 0.37f
            AppSettings.settingsChanged = true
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
            // Y is flipped back before storing, so the value round-trips. For example,
            // getPositionY 0.35 is stored as 0.65, and onCreate turns that into 0.35 again.
            if (landscape) {
                prefs.clockLandX.value = clock.getPositionX()
                prefs.clockLandY.value = 1.0f - clock.getPositionY()
                prefs.landClicked.value = true
                prefs.clockSizeLand.value = clock.getSize()
            } else {
                prefs.clockPortX.value = clock.getPositionX()
                prefs.clockPortY.value = 1.0f - clock.getPositionY()
                prefs.portClicked.value = true
                prefs.clockSizePort.value = clock.getSize()
            }
            // Opacity is written only when it differs from the stored value.
            if (clock.getOpacity() != prefs.clockOpacity.value) {
                prefs.clockOpacity.value = clock.getOpacity()
            }
            // Same guard that decides whether the numbers layer exists.
            if (prefs.nrDots.value < 5) {
                prefs.nrOpacity.value = numbers.getOpacity()
            }
            // Raises the shared settingsChanged flag so that code elsewhere can react to the new
            // settings.
            AppSettings.settingsChanged = true
            finish()
        }
    }

    /**
     * Shared by both Glide requests; it only handles bitmaps that finish loading.
     */
    private val glideListener: RequestListener<Bitmap> = object : RequestListener<Bitmap> {
        override fun onResourceReady(
            bitmap: Bitmap,
            model: Any,
            target: Target<Bitmap>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Wrapped in runOnUiThread because only the UI thread may change the view.
            runOnUiThread {
                relativeLayout.background = BitmapDrawable(resources, bitmap)
            }
            // Returning true tells Glide the result has been handled, so Glide does not pass it on
            // to the target itself.
            return true
        }

        override fun onLoadFailed(
            glideException: GlideException?,
            model: Any,
            target: Target<Bitmap>,
            isFirstResource: Boolean
        ): Boolean {
            // When loading fails, the layout keeps whatever background it already had.
            return true
        }
    }
}
