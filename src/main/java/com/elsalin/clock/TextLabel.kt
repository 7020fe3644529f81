package com.elsalin.clock

import com.badlogic.gdx.graphics.g2d.b_2
import com.badlogic.gdx.graphics.g2d.d_2
import com.badlogic.gdx.graphics.g2d.k
import com.badlogic.gdx.graphics.g2d.m
import com.badlogic.gdx.math.c_2

/**
 * Draws one line of text at a position fixed beforehand, either centred or top-left.
 */
internal class TextLabel(fntText: b.b.a.q.k, fontPng: String, scale: Float) {
    private val font = b_2(b.b.a.g.e.b(fontPng + ".fnt"), m(fntText), false)
    private val glyphLayout = d_2()
    private val topLeftPoint = c_2()
    private val centerPoint = c_2()
    private val tempPoint = c_2()
    private var labelWidth = 0f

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
     * Coordinates are truncated before the shift, unlike placeTopLeft. With x 10.7 and width 3,
     * this gives 8, while placeTopLeft gives 9.
     */
    fun placeCentered(x: Float, y: Float, textWidth: Float) {
        tempPoint.a(x.toInt(), y.toInt())
        labelWidth = textWidth

        centerPoint.b = (tempPoint.b - textWidth * 0.5f).toInt()
        glyphLayout.a(font, "0")
        centerPoint.c = (tempPoint.c + glyphLayout.c * 0.5f).toInt()
    }

    /**
     * Uses the same horizontal shift of half the width as placeCentered, despite the name.
     */
    fun placeTopLeft(x: Float, y: Float, textWidth: Float) {
        labelWidth = textWidth
        topLeftPoint.b = (x - textWidth * 0.5f).toInt()
        glyphLayout.a(font, "0")
        topLeftPoint.c = (y + glyphLayout.c * 0.5f).toInt()
    }

    fun drawTopLeft(batch: k, text: String) {
        font.a(batch, text, topLeftPoint.b.toFloat(), topLeftPoint.c.toFloat(), labelWidth, 1, false)
    }

    fun drawCentered(batch: k, text: String) {
        font.a(batch, text, centerPoint.b.toFloat(), centerPoint.c.toFloat(), labelWidth, 1, false)
    }


    fun dispose() = font.a()
}
