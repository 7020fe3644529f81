/*
 * Draws an HSV color picker with a saturation/value square, a vertical hue bar and a "Set" button
 * filled with the current color. onDraw rebuilds the whole layout only when the view width
 * changes, and at that point it also re-derives hue, saturation and value from finalColor.
 * onTouchEvent picks a drag target on the first touch, converts coordinates to HSV through the
 * conversion helpers (which also store the result in the fields), rebuilds finalColor and calls
 * invalidate. A press on the button calls the registered OnSetListener.
 */
package com.elsalin.clock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.sqrt

class ColorPickerView(context: Context) : View(context) {
    private var blackLinearGradient: LinearGradient? = null
    private var saturationLinearGradient: LinearGradient? = null
    private var hueLinearGradient: LinearGradient? = null
    private var hueSliderY = 0f
    private var sliderHalfHeight = 0f
    /**
     * Gradient colors from the top of the hue bar to its bottom. They run downward from red
     * through magenta to red again, so hue falls from 360 at the top to 0 at the bottom, which
     * matches hueToY and yToHue.
     */
    private val hueColors = intArrayOf(
        Color.RED,
        Color.MAGENTA,
        Color.BLUE,
        Color.CYAN,
        Color.GREEN,
        Color.YELLOW,
        Color.RED
    )
    private val hueStep = 1f / 6
    private val hueStops = floatArrayOf(
        0 * hueStep,
        1 * hueStep,
        2 * hueStep,
        3 * hueStep,
        4 * hueStep,
        5 * hueStep,
        6 * hueStep
    )
    /**
     * Light marker and text color, used when finalColor's luminance is at or below 0.35.
     */
    private val lightMarkerColor = Color.parseColor("#eaeaea")

    interface OnSetListener {
        fun onSet()
    }

    private var listener: OnSetListener? = null

    private val blackPaint = Paint()
    private val saturationPaint = Paint()
    private val huePaint = Paint()
    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val textPaint = Paint()

    /**
     * Width and height from the last layout pass. Both start at 0, so onDraw draws nothing until
     * the view has a non-zero width.
     */
    private var lastWidth = 0
    private var lastHeight = 0

    private var textX = 0f
    private var textY = 0f

    /**
     * Size unit derived from the view area. It scales the marker radius, the stroke widths and the
     * slider corners.
     */
    private var scale = 0f

    private var dragMode = 0

    private var squareRect = RectF()
    private var hueRect = RectF()
    private var hueTouchRect = RectF()
    private var sliderRect = RectF()
    private var setRect = RectF()
    private val buttonBorderColor = Color.parseColor("#cccccc")

    private val strokeColor = Color.parseColor("#333333")
    private var markerColor = 0

    /**
     * Current color in ARGB, rebuilt from hue, saturation and value on each touch update. A width
     * change copies it back into those three fields.
     */
    var finalColor = 0

    /**
     * Working HSV state. Hue is in degrees from 0 to 360, and saturation and value are fractions,
     * with 0.5 for a color in the middle of the square.
     */
    private var hue = 180f
    private var saturation = 0.5f
    private var value = 0.5f

    /**
     * Center of the ring marker in the square, in view pixels.
     */
    private var circleX = 0f
    private var circleY = 0f

    private fun updateMarkerColor() {
        // Dark marker and text on light colors, light ones on dark colors.
        if (ColorUtils.calculateLuminance(finalColor) > 0.35f) {
            textPaint.color = Color.BLACK
            markerColor = Color.BLACK
        } else {
            textPaint.color = lightMarkerColor
            markerColor = lightMarkerColor
        }
    }

    /**
     * Value 1 maps to the top of the square and 0 to its bottom. For a 900 px tall view the square
     * spans 27 to 702, so 0.5 gives 702 - 337.5 = 364.5.
     */
    private fun valueToY(value: Float): Float {
        return squareRect.bottom - value * squareRect.height()
    }

    /**
     * Inverse of hueToY, with the side effect of storing the result in hue. With the y at the
     * bar's top the hue is 360, and at its bottom it is 0.
     */
    private fun yToHue(y: Float): Float {
        hue = (1f - (y - hueRect.top) / hueRect.height()) * 360f
        return hue
    }

    /**
     * Stores the result in value as well as returning it. Callers clamp y to the square first, or
     * the result could fall outside 0 to 1.
     */
    private fun yToValue(y: Float): Float {
        value = (squareRect.bottom - y) / squareRect.height()
        return value
    }

    /**
     * Stores the result in saturation: the left edge gives 0 (white) and the right edge gives 1
     * (full hue).
     */
    private fun xToSaturation(x: Float): Float {
        saturation = (x - squareRect.left) / squareRect.width()
        return saturation
    }

    private fun hueToY(hue: Float): Float {
        return hueRect.bottom - hueRect.height() * hue / 360f
    }

    private fun saturationToX(sat: Float): Float {
        return squareRect.left + sat * squareRect.width()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Layout is recomputed only when the width changes; a change in height alone keeps the old
        // rectangles. For a 400 x 900 view, scale = sqrt(360000) * 0.005 = 3.
        if (lastWidth != width) {
            lastWidth = width
            lastHeight = height

            scale = sqrt(lastWidth.toFloat() * lastHeight) * 0.005f

            val hsv = floatArrayOf(0f, 0f, 0f)

            Color.colorToHSV(finalColor, hsv)
            hue = hsv[0]
            saturation = hsv[1]
            value = hsv[2]

            // The square's left edge is at 3% of the width and its right edge at 80%. Its top is
            // at 3% of the height and its bottom at 78%.
            squareRect = RectF(lastWidth * 0.03f, lastHeight * 0.03f, lastWidth * 0.8f, lastHeight * 0.78f)
            // The black gradient runs vertically from transparent to black and is drawn over the
            // saturation gradient, so darkness grows toward the bottom as value falls.
            blackLinearGradient = LinearGradient(
                squareRect.centerX(),
                squareRect.top,
                squareRect.centerX(),
                squareRect.bottom,
                Color.TRANSPARENT,
                Color.BLACK,
                Shader.TileMode.CLAMP
            )
            // The saturation gradient runs horizontally from white to the fully saturated,
            // full-value color of the current hue. It has to be rebuilt whenever hue changes.
            saturationLinearGradient = LinearGradient(
                squareRect.left,
                squareRect.centerY(),
                squareRect.right,
                squareRect.centerY(),
                Color.WHITE,
                Color.HSVToColor(floatArrayOf(hue, 1f, 1f)),
                Shader.TileMode.CLAMP
            )
            blackPaint.isDither = true
            blackPaint.shader = blackLinearGradient
            saturationPaint.isDither = true
            saturationPaint.shader = saturationLinearGradient

            hueRect = RectF(lastWidth * 0.85f, lastHeight * 0.03f, lastWidth * 0.955f, lastHeight * 0.78f)
            // The touch area shares the bar's top and bottom but reaches from 84% of the width to
            // the right edge, so presses beside the narrow bar still count.
            hueTouchRect = RectF(lastWidth * 0.84f, hueRect.top, lastWidth * 1f, hueRect.bottom)
            hueLinearGradient = LinearGradient(
                hueRect.centerX(),
                hueRect.top,
                hueRect.centerX(),
                hueRect.bottom,
                hueColors,
                hueStops,
                Shader.TileMode.CLAMP
            )
            huePaint.isDither = true
            huePaint.shader = hueLinearGradient

            strokePaint.style = Paint.Style.STROKE

            //
            // Initial Values
            //
            circleX = saturationToX(saturation)
            circleY = valueToY(value)

            hueSliderY = hueToY(hue)
            // The slider is 3% of the bar's height tall and sticks out past each side of the bar
            // by 15% of the bar's width.
            sliderHalfHeight = (hueRect.bottom - hueRect.top) * 0.015f
            sliderRect = RectF(
                hueRect.left - hueRect.width() * 0.15f,
                hueSliderY - sliderHalfHeight,
                hueRect.right + hueRect.width() * 0.15f,
                hueSliderY + sliderHalfHeight
            )

            fillPaint.style = Paint.Style.FILL
            fillPaint.strokeWidth = 1f

            setRect = RectF(lastWidth * 0.06f, lastHeight * 0.835f, lastWidth * 0.94f, lastHeight * 0.97f)
            textPaint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            textPaint.textSize = lastHeight * 0.065f
            val bounds = Rect()
            textPaint.getTextBounds("Set", 0, 3, bounds)
            // The text is centered on the view width, which is also the button's center because
            // setRect spans 6% to 94%. The baseline goes half the text height below the button's
            // center.
            textX = lastWidth * 0.5f - bounds.width() * 0.5f
            textY = setRect.centerY() + bounds.height() * 0.5f

            updateMarkerColor()
        }

        if (lastWidth == 0) {
            return
        }

        // Draw order matters: the saturation layer goes first, then the black overlay, then the
        // hue bar.
        canvas.drawRect(squareRect, saturationPaint)
        canvas.drawRect(squareRect, blackPaint)
        canvas.drawRect(hueRect, huePaint)

        strokePaint.color = markerColor
        strokePaint.strokeWidth = scale * 1f
        // The marker ring's radius is 3.8 scale units (11.4 px when scale is 3). Its color comes
        // from updateMarkerColor so it stays visible on the square.
        canvas.drawCircle(circleX, circleY, scale * 3.8f, strokePaint)

        strokePaint.color = strokeColor
        strokePaint.strokeWidth = scale * 1.5f
        canvas.drawRoundRect(sliderRect, 3f * scale, 0.3f * scale, strokePaint)

        //
        // Buttons
        //

        // Set Button
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = finalColor
        canvas.drawRect(setRect, fillPaint)
        fillPaint.color = buttonBorderColor
        fillPaint.style = Paint.Style.STROKE
        // The stroke style and border color left on fillPaint here also apply to the square's
        // outline drawn next.
        canvas.drawRect(setRect, fillPaint)

        // Border Rects
        canvas.drawRect(squareRect, fillPaint)

        // Set Text
        canvas.drawText("Set", textX, textY, textPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event only triggers a redraw and is still reported as consumed.
        if (event == null) {
            invalidate()
            return true
        }
        // Masking removes the pointer index bits. Only DOWN, MOVE and UP change state, and any
        // other action just redraws.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                var x = event.x
                var y = event.y
                // dragMode 0 means no drag, 1 means the square and 2 means the hue bar. The target
                // is chosen from the first point that lands in a region and kept until ACTION_UP,
                // even when the finger leaves it. 3 means the Set button, which sets once per press.
                when (dragMode) {
                    0 -> {
                        if (squareRect.contains(x, y)) {
                            circleX = x
                            circleY = y
                            finalColor = Color.HSVToColor(
                                floatArrayOf(
                                    hue,
                                    xToSaturation(x),
                                    yToValue(y)
                                )
                            )
                            updateMarkerColor()
                            dragMode = 1
                        } else if (hueTouchRect.contains(x, y)) {
                            // No clamping is needed here because hueTouchRect has the same
                            // vertical range as hueRect. Saturation and value stay as they are,
                            // and only hue and the square's gradient change.
                            sliderRect.top = y - sliderHalfHeight
                            sliderRect.bottom = y + sliderHalfHeight
                            hueSliderY = y
                            saturationLinearGradient = LinearGradient(
                                squareRect.left,
                                squareRect.centerY(),
                                squareRect.right,
                                squareRect.centerY(),
                                Color.WHITE,
                                Color.HSVToColor(floatArrayOf(yToHue(y), 1f, 1f)),
                                Shader.TileMode.CLAMP
                            )
                            saturationPaint.shader = saturationLinearGradient
                            finalColor = Color.HSVToColor(
                                floatArrayOf(
                                    yToHue(y),
                                    saturation,
                                    value
                                )
                            )
                            updateMarkerColor()
                            dragMode = 2
                        } else if (setRect.contains(x, y)) {
                            listener?.onSet()
                            dragMode = 3
                        }
                    }

                    1 -> {
                        // Clamping keeps the marker inside the square and keeps saturation and
                        // value within 0 to 1 while the drag continues outside it.
                        if (x < squareRect.left) {
                            x = squareRect.left
                        }
                        if (x > squareRect.right) {
                            x = squareRect.right
                        }
                        if (y < squareRect.top) {
                            y = squareRect.top
                        }
                        if (y > squareRect.bottom) {
                            y = squareRect.bottom
                        }
                        circleX = x
                        circleY = y
                        finalColor = Color.HSVToColor(
                            floatArrayOf(
                                hue,
                                xToSaturation(x),
                                yToValue(y)
                            )
                        )
                        updateMarkerColor()
                    }

                    2 -> {
                        // y is clamped to the bar, so the hue stays between 0 and 360 and the
                        // slider does not leave the bar.
                        if (y < hueRect.top) {
                            y = hueRect.top
                        }
                        if (y > hueRect.bottom) {
                            y = hueRect.bottom
                        }
                        sliderRect.top = y - sliderHalfHeight
                        sliderRect.bottom = y + sliderHalfHeight
                        hueSliderY = y
                        saturationLinearGradient = LinearGradient(
                            squareRect.left,
                            squareRect.centerY(),
                            squareRect.right,
                            squareRect.centerY(),
                            Color.WHITE,
                            Color.HSVToColor(floatArrayOf(yToHue(y), 1f, 1f)),
                            Shader.TileMode.CLAMP
                        )
                        saturationPaint.shader = saturationLinearGradient
                        // yToHue runs again here and stores the same hue as in the gradient call
                        // above. Saturation and value keep their last values from the square.
                        finalColor = Color.HSVToColor(
                            floatArrayOf(
                                yToHue(y),
                                saturation,
                                value
                            )
                        )
                        updateMarkerColor()
                        saturationPaint.shader = saturationLinearGradient
                    }
                }
            }

            // Releasing ends any drag, so the next ACTION_DOWN chooses a target again and can
            // trigger the Set button again.
            MotionEvent.ACTION_UP -> dragMode = 0
        }
        invalidate()
        return true
    }

    /**
     * Pass null to stop callbacks. The listener is called only when a press starts inside the
     * button.
     */
    fun setListener(onSetListener: OnSetListener?) {
        listener = onSetListener
    }

}
