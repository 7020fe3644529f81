/*
 * Builds the clock menu panel. onCreate first reads the display size, because every later size
 * goes through scalar. It then sizes the clockMenu layout, adds a title bar whose back action
 * finishes the activity, and stacks four ButtonBuilder entries in a container placed below that
 * title. Two entries open the Appearance and ClockDesign activities. The Date and Battery entries
 * are given the showDate and showBattery settings.
 */
package com.elsalin.clock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

class ClockMenu : Activity() {

    private lateinit var settings: AppSettings
    private lateinit var bt: ButtonBuilder
    /**
     * Set from displayMetrics in onCreate; scalar divides by screenWidth, so both fields must be
     * filled before any scaling.
     */
    private var screenHeight: Float = 0f
    private var screenWidth: Float = 0f

    // Scales a size by the screen height, shrinking it on very tall screens
    private fun scalar(size: Float): Float {
        // Example: a 1080x1920 screen has a ratio of 1.78, so scalar(250f) gives 250 * 0.001458333
        // * 1920 = 700. At a ratio of exactly 2.056 the extra factor is 3.056 - 2.056 = 1, so the
        // two branches meet without a jump.
        return if (screenHeight / screenWidth <= 2.056f) size * 0.001458333f * screenHeight
        else size * 0.001458333f * screenHeight * (3.056f - (screenHeight / screenWidth))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clockmenu)
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        settings = AppSettings.holder.get(applicationContext)
        bt = ButtonBuilder(this@ClockMenu)
        val layout: RelativeLayout = findViewById(R.id.clockMenu)
        val params: ViewGroup.LayoutParams = layout.layoutParams
        params.height = scalar(250f).toInt()
        // Landscape uses a scaled fixed width, while portrait takes 87% of the screen width; for
        // example, 1080 px gives 939 after toInt truncation.
        params.width = (if (screenWidth > screenHeight) scalar(575f) else (screenWidth * 0.87f)).toInt()
        layout.layoutParams = params
        // Only the title bar's id is kept, as the anchor that places the button container below
        // it.
        val titleId = TitleBarBuilder(this).build(layout, "Clock") { finish() }.id
        val list = RelativeLayout(this@ClockMenu)
        val listParams: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        listParams.addRule(RelativeLayout.BELOW, titleId)
        listParams.topMargin = scalar(20f).toInt()
        list.layoutParams = listParams
        list.id = View.generateViewId()
        layout.addView(list)

        bt.addRule(list)
        // Only this first entry passes explicit alignment rules and a top margin; the later
        // entries pass neither.
        bt.buildButton(
            bt.textType,
            list,
            bt.menuItem,
            marginTop = 10f,
            rules = intArrayOf(bt.alignParentTop, 0, bt.centerHorizontal, 0),
            text = "Appearance/Position"
        ) { startActivity(Intent(this@ClockMenu, Appearance::class.java)) }

        bt.buildButton(
            bt.textType,
            list,
            bt.menuItem,
            text = "Clock design"
        ) {
            startActivity(
                Intent(
                    this@ClockMenu,
                    ClockDesign::class.java
                )
            )
        }

        // The leading spaces in the label are part of the shown text, and the click handler is
        // empty.
        bt.buildButton(
            bt.textType,
            list,
            bt.dateItem,
            text = "  Date",
            setting = settings.showDate
        ) { }

        bt.buildButton(
            bt.textType,
            list,
            bt.batteryItem,
            text = "  Battery",
            setting = settings.showBattery
        ) { }

    }

}
