package com.elsalin.clock

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

class ClockMenu : Activity() {

    private lateinit var pref: AppSettings
    private lateinit var bt: ButtonBuilder
    private var scrHeight: Float = 0f
    private var scrWidth: Float = 0f

    // Scales a size by the screen height, shrinking it on very tall screens
    private fun scalar(view_size: Float): Float {
        // At a height/width ratio of 2.056 the factor 3.056 - ratio equals 1, so both branches
        // agree there. On 1920x1080, scalar(250) = 250 * 0.001458333 * 1920 = 700; on 2400x1080
        // (ratio 2.22) it is 250 * 3.5 * 0.834, about 730.
        return if (scrHeight / scrWidth <= 2.056f) view_size * 0.001458333f * scrHeight
        else view_size * 0.001458333f * scrHeight * (3.056f - (scrHeight / scrWidth))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clockmenu)
        // Pixel sizes of the current orientation; scalar and the landscape check below need both
        // set before any use.
        scrHeight = resources.displayMetrics.heightPixels.toFloat()
        scrWidth = resources.displayMetrics.widthPixels.toFloat()
        pref = AppSettings.holder.get(applicationContext)
        bt = ButtonBuilder(this@ClockMenu)
        var layout: RelativeLayout
        layout = findViewById(R.id.clockMenu)
        var lp: ViewGroup.LayoutParams
        lp = layout.layoutParams
        lp.height = scalar(250f).toInt()
        // Landscape sizes the panel by screen height like everything else, while portrait takes
        // 87% of the width instead.
        lp.width = (if (scrWidth > scrHeight) scalar(575f) else (scrWidth * 0.87f)).toInt()
        layout.layoutParams = lp
        // The returned id is what anchors the list below the title bar.
        var titleId = TitleBarBuilder(this).build(layout, "Clock") { finish() }.id
        var list = RelativeLayout(this@ClockMenu)
        var list_lp: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        list_lp.addRule(RelativeLayout.BELOW, titleId)
        list_lp.topMargin = scalar(20f).toInt()
        list.layoutParams = list_lp
        list.id = View.generateViewId()
        layout.addView(list)

        bt.addRule(list)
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

        bt.buildButton(
            bt.textType,
            list,
            bt.dateItem,
            text = "  Date",
            setting = pref.showDate
        ) { }

        bt.buildButton(
            bt.textType,
            list,
            bt.batteryItem,
            text = "  Battery",
            setting = pref.showBattery
        ) { }

    }

}
