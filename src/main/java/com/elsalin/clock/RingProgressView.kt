/*
 * Draws an endlessly animated ring: each frame advances the arc angles, paints the arc as a filled
 * wedge, covers its middle with a white circle, then invalidates itself to request the next frame.
 * Setting color only stores the hex string, so initPaints must run after it for the arc paint to
 * use it.
 */
package com.elsalin.clock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class RingProgressView(cont: Context) : View(cont) {
    private var radius = 0f
    private var innerRadius = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var startAngle = 0
    private var sweepAngle = 0
    private var phase = 0
    private val arcPaint = Paint()
    private val centerPaint = Paint()
    private var arcBounds = RectF()
    private var lastWidth = 0
    private var lastHeight = 0
    private var colorHex: String = "#ffffff"
    var barWidth = 5f
    var color: String
        get() = colorHex
        set(value) {
            colorHex = value
        }

    fun initPaints() {
        with(arcPaint) {
            style = Paint.Style.FILL
            isAntiAlias = true
            // parseColor throws IllegalArgumentException for a string it cannot parse.
            color = Color.parseColor(colorHex)
        }
        with(centerPaint) {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.WHITE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Geometry is recomputed whenever the width or the height changes.
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width
            lastHeight = height
            centerX = width * 0.5f
            centerY = height * 0.5f
            radius = min(centerX, centerY)
            // A 190 by 190 view with barWidth 5 gives radius 95 and innerRadius 90, leaving a ring
            // 5 pixels thick.
            innerRadius = radius - barWidth
            arcBounds = RectF(
                    centerX - radius,
                    centerY - radius,
                    centerX + radius,
                    centerY + radius
            )
        }
        // Before layout the width is 0, so nothing is drawn and the redraw loop has not started.
        if (lastWidth != 0) {
            when (phase) {
                // Growing phase: after 120 frames the sweep reaches 360 and the shrinking phase
                // takes over, turning the start faster and taking another 120 frames back to 0.
                0 -> {
                    startAngle = (startAngle + 2) % 360
                    sweepAngle += 3
                    if (sweepAngle % 360F == 0F) {
                        phase++
                    }
                }
                1 -> {
                    startAngle = (startAngle + 4) % 360
                    sweepAngle -= 3
                    if (sweepAngle % 360F == 0F) {
                        phase--
                    }
                }
            }
            canvas.drawArc(
                    arcBounds,
                    startAngle.toFloat(),
                    sweepAngle.toFloat(),
                    true,
                    arcPaint
            )
            // Drawn after the wedge so it hides all but the outer barWidth band.
            canvas.drawCircle(
                    centerX,
                    centerY,
                    innerRadius,
                    centerPaint
            )
            invalidate()
        }
    }

}
