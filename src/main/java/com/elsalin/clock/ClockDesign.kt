/*
 * Shows a clock-design picker in a sized panel, with a title bar, left and right arrows around a
 * preview image, and a Set button. The seven asset paths are built once, and index starts from the
 * saved settings.nrDots value. The arrow handlers step index with wrap-around, and each step loads
 * that asset into the preview through Glide. Set writes index back, raises
 * AppSettings.settingsChanged and finishes; leaving any other way keeps the old value.
 */
package com.elsalin.clock

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide

/**
 * Lets the user step through seven bundled clock designs and store the chosen index in
 * settings.nrDots.
 */
class ClockDesign : Activity() {

    private lateinit var buttons: ButtonBuilder
    private val backgrounds = arrayListOf<String>()
    /**
     * Currently previewed design; the click handlers keep it within 0 until backgrounds.size.
     */
    private var index = 0
    private lateinit var scene: ImageView
    private lateinit var settings: AppSettings
    private var screenHeight = 0f
    private var screenWidth = 0f

    private fun loadBackground(url: String) {
        Glide.with(this@ClockDesign)
            .asBitmap()
            .load(url)
            .into(scene)
    }

    override fun onBackPressed() {
        // Clears the preview image before leaving.
        scene.setImageDrawable(null)
        super.onBackPressed()
    }

    // Scales a size by the screen height, shrinking it on screens taller than 2.056:1
    private fun toScreenSize(size: Float): Float {
        // Example, 1080x2400: ratio 2.222, so factor is 0.834, and a size of 365 gives
        // 0.5323*2400*0.834, about 1065 px; on 1080x1920 the ratio 1.778 keeps factor 1, which
        // gives about 1022 px.
        val ratio = screenHeight / screenWidth
        val factor = if (ratio > 2.056f) 3.056f - ratio else 1f
        return (0.001458333f * size) * screenHeight * factor
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clockdesign)

        settings = AppSettings.holder[applicationContext]
        buttons = ButtonBuilder(this@ClockDesign)
        // settings.nrDots.value must lie in 0..6, because it indexes backgrounds directly.
        index = settings.nrDots.value

        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()

        // Builds asset URLs 0.png through 6.png, so backgrounds.size is 7 and the wrap-around
        // below uses that count.
        for (i in 0..6) {
            backgrounds.add("file:///android_asset/nrdesign/$i.png")
        }

        val clockDesign = findViewById<RelativeLayout>(R.id.clockDesign)
        clockDesign.layoutParams = clockDesign.layoutParams.apply {
            height = toScreenSize(365f).toInt()
            // In landscape the width is scaled like the height; in portrait it takes 87% of the
            // screen width, for example 939 px on a 1080 px wide screen.
            width = (if (screenWidth > screenHeight) toScreenSize(600f) else screenWidth * 0.87f).toInt()
        }

        val topLayout = TitleBarBuilder(this@ClockDesign).build(
            clockDesign,
            "Clock design"
        ) { finish() }

        val designLayout = buttons.linearLayout(
            layout = clockDesign,
            width = ViewGroup.LayoutParams.MATCH_PARENT,
            height = ViewGroup.LayoutParams.WRAP_CONTENT,
            marginTop = 25f,
            below = intArrayOf(buttons.belowRule(), topLayout.id, buttons.centerHorizontalRule(), 0)
        )

        val designButtonLeft = buttons.imageView(
            layoutType = buttons.imageViewType(),
            layout = designLayout,
            width = 38f,
            height = 60.8f,
            src = "drawables/arrow.png"
        ) {}.apply {
            // Reuses the same arrow image as the right button, turned to point left.
            rotation = 180f
        }

        scene = buttons.imageView(
            layoutType = buttons.imageViewType(),
            layout = designLayout,
            width = 200f,
            height = 200f,
            padding = 5f,
            bgColor = "#ffffff"
        ) {} as ImageView

        val designButtonRight = buttons.imageView(
            layoutType = buttons.imageViewType(),
            layout = designLayout,
            width = 38f,
            height = 60.8f,
            padding = 5f,
            src = "drawables/arrow.png"
        ) {}

        // Shows the saved design at start, matching the initial index.
        loadBackground(backgrounds[settings.nrDots.value])

        designButtonLeft.setOnClickListener {
            // Wraps from the first design to the last: 0 becomes 7, then the decrement gives 6.
            if (index == 0) {
                index = backgrounds.size
            }
            index--
            loadBackground(backgrounds[index])
        }

        designButtonRight.setOnClickListener {
            // Wraps from the last design to the first: 6 becomes 7, which resets to 0.
            index++
            if (index == backgrounds.size) {
                index = 0
            }
            loadBackground(backgrounds[index])
        }

        val setButton = buttons.textButton(
            layoutType = buttons.textViewType(),
            layout = clockDesign,
            gravity = buttons.centerGravity(),
            width = 160f,
            marginTop = 25f,
            text = "Set",
            textSize = 20f,
            rippleEnabled = true,
            below = intArrayOf(buttons.belowRule(), designLayout.id, buttons.centerHorizontalRule(), 0)
        ) {
            // Saves only when Set is pressed, so browsing alone never changes the stored design.
            settings.nrDots.value = index
            AppSettings.settingsChanged = true
            finish()
        }

        // View.setForeground exists only from API 23, so older devices get no ripple overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            designButtonLeft.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
            designButtonRight.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
            setButton.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
        }
    }
}
