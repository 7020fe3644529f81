package com.elsalin.clock

import com.badlogic.gdx.graphics.g2d.b_2
import com.badlogic.gdx.graphics.g2d.d_2
import com.badlogic.gdx.graphics.g2d.k
import com.badlogic.gdx.graphics.g2d.m

/**
 * Draws the twelve clock-face numbers from a bitmap font at fixed positions.
 */
internal class ClockNumbers(fntText: b.b.a.q.k, fontpng: String, scale: Float) {

    private val font = b_2(b.b.a.g.e.b("$fontpng.fnt"), m(fntText), false)

    private val glyphLayout = d_2()

    private val numberCount = 12

    private val xPositions = FloatArray(numberCount)
    private val yPositions = FloatArray(numberCount)

    /**
     * Index 0 holds "12", so each index matches its hour position modulo 12.
     */
    private val labels = arrayOf("12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")

    private var numberSize = 0f

    init {
        fntText.a(
            b.b.a.q.k.b_2.MipMapLinearNearest,
            b.b.a.q.k.b_2.Linear
        )
        font.m().a(scale)
        glyphLayout.a(font, "0")
    }

    fun setColor(red: Float, green: Float, blue: Float, alpha: Float) {
        font.a(red, green, blue, alpha)
    }

    /**
     * x and y need at least twelve entries. Every number uses the metric of "0", so all of them
     * share one vertical offset.
     */
    fun layoutNumbers(x: FloatArray, y: FloatArray, numberSize: Float) {
        this.numberSize = numberSize
        glyphLayout.a(font, "0")
        for (i in 0 until numberCount) {
            xPositions[i] = x[i] - numberSize * 0.5f
            yPositions[i] = y[i] + glyphLayout.c * 0.5f
        }
    }

    fun drawNumber(batch: k, index: Int) {
        font.a(batch, labels[index], xPositions[index], yPositions[index], numberSize, 1, false)
    }


    fun dispose() = font.a()
}
