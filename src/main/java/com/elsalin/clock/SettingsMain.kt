/*
 * Builds the settings hub in code: a title bar, three rows that each start another activity, and
 * three sliders bound to snow preferences. After attach, rows built without rules stack below the
 * previous row. The sliders chain through a local anchor id instead. Destroying the activity
 * clears isSettingsOpen.
 */
package com.elsalin.clock

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

/**
 * The settings hub, opened by the double tap and by the system's wallpaper picker: rows to the
 * other screens, and sliders for the snowfall.
 */
class SettingsMain : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = AppSettings.holder[applicationContext]
        val root = RelativeLayout(this).apply { setBackgroundColor(Color.parseColor("#fafafa")) }
        setContentView(root)
        val bt = ButtonBuilder(this)
        val title = TitleBarBuilder(this).build(root, "Settings") { finish() }

        // Once attached, a row given no rules goes below the previous one, which is how Background
        // and Info stack under Clock.
        bt.attach(root)
        bt.build(bt.textType, root, bt.menuItem, marginTop = 10f, rules = intArrayOf(bt.below(), title.id), text = "Clock") {
            startActivity(Intent(this, ClockMenu::class.java))
        }
        bt.build(bt.textType, root, bt.menuItem, text = "Background") { startActivity(Intent(this, Background::class.java)) }
        // Info's id seeds the anchor that the first slider's label goes below.
        var anchor = bt.build(bt.textType, root, bt.menuItem, text = "Info") {
            startActivity(Intent(this, InfoGeneral::class.java))
        }.id

        // Adds a label below anchor and a full-width slider below the label, then moves anchor to
        // the slider so the next call stacks under it. Calls therefore have to run in display
        // order.
        fun slider(label: String, min: Float, max: Float, bind: SliderView.() -> Unit) {
            val text = bt.build(bt.textType, root, bt.menuItem, marginTop = 15f, rules = intArrayOf(bt.below(), anchor), text = label)
            val slider = SliderView(this).apply {
                copyRange(floatArrayOf(min, max))
                // bind runs after the range is copied and before the id and layout are set. It
                // ties the slider to one stored int or float preference.
                bind()
                // A generated id is needed because the next label uses it as its BELOW anchor.
                id = View.generateViewId()
                layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bt.scale(40f).toInt())
                    .apply { addRule(RelativeLayout.BELOW, text.id) }
            }
            root.addView(slider)
            anchor = slider.id
        }
        slider("Snow intensity", 0f, 1000f) { intPref = settings.snowIntensity }
        // This is a float preference, unlike the two int sliders, because its range is below 1.
        slider("Snow speed", 0.0004f, 0.004f) { floatPref = settings.snowSpeed }
        slider("Snow direction", 0f, 4f) { intPref = settings.snowDirection }
    }

    override fun onDestroy() {
        // The double tap may open the settings again.
        AppSettings.holder[applicationContext].isSettingsOpen = false
        super.onDestroy()
    }
}
