/*
 * Builds a full-width strip pinned to the top of a RelativeLayout parent, with a height from
 * bt.scale(45f), adds it to the parent and returns it. The strip holds an image back button that
 * calls onBack and, to its end, a text label with the title. The strip gets a generated view id,
 * which RelativeLayout rules need before other views can be placed relative to it.
 */
package com.elsalin.clock

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout

/**
 * The title bar of the settings screens: a back arrow and the title on a coloured strip, added at
 * the top of the parent.
 */
class TitleBarBuilder(private val activity: Activity) {
    private val bt = ButtonBuilder(activity)

    fun build(parent: RelativeLayout, title: String, onBack: () -> Unit): RelativeLayout {
        val titleBar = RelativeLayout(activity)
        val titleBarParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            bt.scale(45f).toInt()
        )
        titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        titleBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        titleBar.setBackgroundColor(Color.parseColor("#2d9cb4"))
        titleBar.layoutParams = titleBarParams
        titleBar.id = View.generateViewId()

        // rules are given as (rule, anchor id) pairs
        val back = bt.buildButton(
            bt.imageType,
            titleBar,
            width = 46.25f,
            height = 37f,
            marginStart = 3f,
            rules = intArrayOf(bt.alignParentStart, 0, bt.centerVertical, 0),
            resource = "drawables/backarrow.png",
            fromAssets = true
        ) { onBack() }

        // The label's endOf rule takes back.id as its anchor, so the back button has to be built
        // first. Its click handler is empty, so tapping the title does nothing.
        bt.buildButton(
            bt.textType,
            titleBar,
            layoutWidth = bt.wrapContent,
            layoutHeight = bt.wrapContent,
            marginStart = 15f,
            rules = intArrayOf(bt.endOf, back.id, bt.centerVertical, 0),
            resource = "transp",
            text = title,
            textSize = 22f,
            textColor = "#ffffff"
        ) { }

        // The strip is attached to the parent only after both children have been built for it.
        parent.addView(titleBar)

        return titleBar
    }
}
