/*
 * Draws a horizontal slider as a translucent track, a filled part up to the thumb and a two-circle
 * thumb, and maps the thumb position to and from a float or int setting. Assigning floatPref or
 * intPref turns the stored value into a 0-to-1 ratio against range. onDraw turns that ratio into
 * pixel geometry the first time it sees a new width. Touches move the thumb within the track, and
 * releasing it writes the denormalized value back to the setting and sets
 * AppSettings.settingsChanged, while updateThumb re-reads the setting after it changed elsewhere.
 */
package com.elsalin.clock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * Customized view for usages that involves slide and returns event value.
 */
class SliderView(c: Context) : View(c) {

    /**
     * Last released position as a 0-to-1 fraction of the track; it is only written on ACTION_UP.
     */
    private var progress: Float = 0.0f
    private var circleRadius: Float = 0.0f
    private var innerRadius: Float = 0.0f
    /**
     * Thumb center in pixels, kept between centerY and width - centerY so the whole thumb circle
     * stays inside the view.
     */
    private var thumbX: Float = 0.0f
    private var centerY: Float = 0.0f
    /**
     * Width the current geometry was built for; 0 means no geometry yet, which blocks both drawing
     * and updateThumb.
     */
    private var lastWidth: Int = 0
    private var ratio: Float = 0.0f


    private val bgPaint: Paint = Paint()
    private val trackPaint: Paint = Paint()
    private val thumbPaint : Paint = Paint()
    private val thumbOuterPaint: Paint = Paint()
    private var trackBounds: RectF = RectF()
    private var fillBounds: RectF = RectF()
    /**
     * [min, max]. It must be filled by copyRange before floatPref or intPref is assigned, because
     * their setters normalize against it. Equal ends make normalize divide by zero.
     */
    private val range = floatArrayOf(0.0f, 0.0f)

    /**
     * Returns range itself rather than minMax, so the caller holds the view's live array; minMax
     * may hold at most two values, because copyInto copies all of it into the two slots.
     */
    fun copyRange(minMax: FloatArray): FloatArray{
        minMax.copyInto(range)
         return range
    }


    var floatPref: AppSettings.FloatPref? = null
        set(value) {
            field = value
            value?.let {
                // Only ratio changes here; the thumb on screen moves at the next width change or
                // when updateThumb is called.
                ratio = normalize(it.value, range[0],range[1])
            }
        }

    var intPref: AppSettings.IntPref? = null
        set(value) {
            field = value
            value?.let {
                ratio = normalize(it.value.toFloat(), range[0],range[1])
            }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Recompute geometry whenever the width changes
        if (lastWidth != width){
            lastWidth = width
            centerY = height * 0.5f
            // With width 500 and height 100, centerY is 50, the track runs from x 50 to 450, and
            // ratio 0.25 gives thumbX 50 + 400 * 0.25 = 150.
            thumbX = centerY + (width - 2 * centerY) * ratio
            circleRadius = centerY
            innerRadius = circleRadius * 0.38f
            // The track is 10% of the view height tall and vertically centered, starting and
            // ending one thumb radius in from each side.
            trackBounds = RectF(centerY,centerY - height * 0.05f,width - centerY, centerY + height * 0.05f)
            fillBounds = RectF(centerY, centerY - height * 0.05f, thumbX, centerY + height * 0.05f)
        }

        // A zero width never passes the width check above, so lastWidth stays 0 and nothing is
        // drawn.
        if (lastWidth != 0){
            // Background
            canvas.drawRect(trackBounds, bgPaint)
            // filled track
            canvas.drawRect(fillBounds, trackPaint)
            // X, Y, Radius
            canvas.drawCircle(thumbX,centerY, innerRadius,thumbPaint)
            // The outer circle uses the full half-height radius and a faint color, drawn over the
            // inner circle as a halo.
            canvas.drawCircle(thumbX,centerY, circleRadius,thumbOuterPaint)
        }
    }

    /**
     * All four paints fill and anti-alias; the last three share one RGB part and differ only in
     * alpha.
     */
    init {
        bgPaint.style = Paint.Style.FILL
        bgPaint.isAntiAlias = true
        bgPaint.color = Color.parseColor("#aa84889a")


        trackPaint.style = Paint.Style.FILL
        trackPaint.isAntiAlias = true
        trackPaint.color = Color.parseColor("#77117b96")



        thumbPaint.style = Paint.Style.FILL
        thumbPaint.isAntiAlias = true
        thumbPaint.color = Color.parseColor("#bb117b96")


        thumbOuterPaint.style = Paint.Style.FILL
        thumbOuterPaint.isAntiAlias = true
        thumbOuterPaint.color = Color.parseColor("#33117b96")
    }



    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let{

                // Masking with ACTION_MASK strips the pointer index, so multi-touch forms of these
                // actions still match.
                when(it.action and MotionEvent.ACTION_MASK){
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE ->{

                        // Clamps the thumb to the track ends and moves fillBounds.right with it;
                        // with width 500 and height 100, a touch at x 30 puts the thumb at 50.
                        if (it.x >= centerY && it.x <= width - centerY){
                            thumbX = it.x
                            fillBounds.right = thumbX
                        }
                        else if (it.x < centerY){
                            thumbX = centerY
                            fillBounds.right = centerY
                        }else if (it.x > width - centerY) {
                            thumbX = width - centerY
                            fillBounds.right = width - centerY
                        }

                    }
                    MotionEvent.ACTION_UP ->{
                        // The release reuses the last thumbX, not the release x. With width 500,
                        // height 100 and thumbX 250, progress is 200 / 400 = 0.5, and a range of
                        // [0, 10] stores 5.
                        progress = (thumbX - centerY) / (width - 2 * centerY)

                        // floatPref wins. intPref is written only when floatPref is null, and toInt
                        // truncates toward zero.
                        floatPref?.let {
                            it.value = denormalize(progress, range[0], range[1])
                        } ?: intPref?.let {
                            it.value = denormalize(progress, range[0], range[1]).toInt()
                        }

                            // indicated after slider was touched!
                            AppSettings.settingsChanged = true

                        invalidate()
                        return true
                    }

                }

        }

        // Any other action, and a null event, still redraws and returns true, so the view keeps
        // receiving the rest of the gesture.
        invalidate()
        return true
    }


    // set new thumbs position
    fun updateThumb(){
        // Before the first draw there is no centerY or track geometry to place the thumb in.
        if (lastWidth == 0) return

        // Same precedence as on release: floatPref first, intPref only when floatPref is null;
        // with neither set the previous ratio is kept.
        floatPref?.let {
            ratio = normalize(it.value, range[0], range[1])
        }
         ?: intPref?.let {
            ratio = normalize(it.value.toFloat(), range[0], range[1])
        }


        thumbX =  centerY + (width - 2 * centerY) * ratio

        fillBounds.right = thumbX
        invalidate()
    }


    // normalize value where min = 0 max = 1
    private fun normalize(value: Float, min: Float, max: Float): Float{
        // Maps min to 0 and max to 1; value 3 in [0, 10] gives 0.3.
        return (value - min) / (max - min)
    }

    // denormalize where min = minValue, max = maxValue
    private fun denormalize(value: Float, min: Float, max: Float): Float{
        // Inverse of normalize: 0.3 in [0, 10] gives 3.
        return min + value * (max - min)
    }
}
