/*
 * Builds the splash screen as a full-screen RelativeLayout: a glow oval and a white circle
 * centered on screen, a RingProgressView spinner placed against the circle, a logo aligned to the
 * circle and a text label below the glow. Views refer to each other by id through layout rules, so
 * each view must exist before the ones positioned against it. Pixel sizes come from
 * scaleForScreen, which depends on the display metrics read when the wrapper is constructed.
 */
package com.elsalin.clock

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

class SplashContext(context: Context) : ContextWrapper(context) {
    private val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()
    private val layoutSpec = ButtonBuilder(this)

    fun buildLayout(): RelativeLayout {
        val fl = RelativeLayout(this)
        with(fl) {
            layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            val glowSplash = layoutSpec.build(
                    layoutSpec.imageViewType(),
                    fl,
                    size_percent = 300f,
                    rules = intArrayOf(layoutSpec.centerVertical(), 0, layoutSpec.centerHorizontal(), 0),
                    image_src = "",
                    on_click = {}
            ).apply {
                // Radial gradient from the first color at the center to white at gradientRadius.
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setGradientCenter(0.5f, 0.5f)
                    gradientRadius = scaleForScreen(150f)
                    gradientType = GradientDrawable.RADIAL_GRADIENT
                    setColors(intArrayOf(0xaabbbbbb.toInt(), Color.WHITE))
                }
            }
            val circle = layoutSpec.build(
                    layoutSpec.imageViewType(),
                    fl,
                    size_percent = 190f,
                    rules = intArrayOf(layoutSpec.centerVertical(), 0, layoutSpec.centerHorizontal(), 0),
                    image_src = "",
                    on_click = {}
            ).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setGradientCenter(0.5f, 0.5f)
                    gradientRadius = scaleForScreen(150f)
                    gradientType = GradientDrawable.RADIAL_GRADIENT
                    setColor(Color.WHITE)
                }
            }
            val ringProgress = RingProgressView(this@SplashContext).apply {
                // The ring uses its own params, aligned to the circle's start and bottom edges, at
                // the scaled size for 190.
                with(RelativeLayout.LayoutParams(scaleForScreen(190f).toInt(), scaleForScreen(190f).toInt())) {
                    addRule(RelativeLayout.ALIGN_START, circle.id)
                    addRule(RelativeLayout.ALIGN_BOTTOM, circle.id)
                    layoutParams = this
                }
                color = "#f05564"
                barWidth = scaleForScreen(1.8f)
                id = View.generateViewId()
                // Runs after color is set so the arc paint uses #f05564 rather than the default
                // white.
                initPaints()
                // Inside apply this resolves to the RelativeLayout's addView, since the view
                // itself has no such method.
                addView(this)
            }
            val logo = layoutSpec.build(
                    layoutSpec.imageViewType(),
                    fl,
                    width_percent = 72.24f,
                    height_percent = 140f,
                    offset_bottom_percent = 65f,
                    offset_right_percent = 27f,
                    rules = intArrayOf(layoutSpec.alignLeft(), circle.id, layoutSpec.alignTop(), circle.id),
                    image_src = "drawables/logo.png",
                    on_click = {}
            )
            val labelSplash = layoutSpec.build(
                    layoutSpec.textViewType(),
                    fl,
                    width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    height = ViewGroup.LayoutParams.WRAP_CONTENT,
                    offset_bottom_percent = 65f,
                    offset_right_percent = 27f,
                    text = getString(R.string.Logo),
                    rules = intArrayOf(layoutSpec.below(), glowSplash.id, layoutSpec.centerHorizontal(), 0),
                    image_src = "",
                    font_size = 23f,
                    text_color = "#C7C7C6",
                    on_click = {}
            )
            return fl
        }
    }

    // Scales a size by the screen height; screens taller than the reference ratio get a smaller factor.
    private fun scaleForScreen(value: Float): Float {
        // A 1080x1920 screen has ratio 1.778, so scaleForScreen(150f) gives 0.001458333 × 150 ×
        // 1920 = 420.
        if (screenHeight / screenWidth <= 2.056f) {
            return 0.001458333f * value * screenHeight
        } else {
            // At 1080x2400 the ratio is 2.222, so 525 is cut by 3.056 - 2.222 = 0.834 to about
            // 438; at ratio 2.056 the factor is exactly 1, so both branches meet.
            return 0.001458333f * value * screenHeight * (3.056f - (screenHeight / screenWidth))
        }
    }
}
