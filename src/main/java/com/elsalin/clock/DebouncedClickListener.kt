package com.elsalin.clock

import android.os.SystemClock
import android.view.View

/**
 * A click listener that runs onDebouncedClick once for a quick double press: clicks within
 * 500 ms of the last handled one are dropped.
 */
abstract class DebouncedClickListener : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onDebouncedClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        if (lastClick != 0L && now - lastClick < 500) return
        lastClick = now
        onDebouncedClick(v)
    }
}
