/*
 * Draws a line of bitmap-font text centred in a box of given width at one of two stored positions.
 * Each place call sets its own position, and both draw calls share the width from the most recent
 * place call. Any string can then be drawn there into a batch that is between begin and end.
 */
package com.elsalin.clock

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.math.GridPoint2

internal class TextLabel(fontTexture: Texture, fontName: String, scale: Float) {
    private val font = BitmapFont(Gdx.files.internal(fontName + ".fnt"), TextureRegion(fontTexture), false)
    private val glyphLayout = GlyphLayout()
    private val topLeftPoint = GridPoint2()
    private val centerPoint = GridPoint2()
    private val tempPoint = GridPoint2()
    private var labelWidth = 0f

    init {
        fontTexture.setFilter(
            Texture.TextureFilter.MipMapLinearNearest,
            Texture.TextureFilter.Linear
        )
        font.data.setScale(scale)
        glyphLayout.setText(font, "0")
    }

    fun setColor(red: Float, green: Float, blue: Float, alpha: Float) {
        font.setColor(red, green, blue, alpha)
    }

    /**
     * Truncates x and y to ints before offsetting and again after. With x = 10.7 and width 5, this
     * gives 10 − 2.5 = 7.5, stored as 7.
     */
    fun placeCentered(x: Float, y: Float, textWidth: Float) {
        tempPoint.set(x.toInt(), y.toInt())
        labelWidth = textWidth

        centerPoint.x = (tempPoint.x - textWidth * 0.5f).toInt()
        glyphLayout.setText(font, "0")
        // Raised by half the height of "0" because the font draws downward from its y.
        centerPoint.y = (tempPoint.y + glyphLayout.height * 0.5f).toInt()
    }

    /**
     * Same placement as placeCentered but truncates only the result. With x = 10.7 and width 5,
     * this gives 8.2, stored as 8, so the two positions can differ by a pixel.
     */
    fun placeTopLeft(x: Float, y: Float, textWidth: Float) {
        labelWidth = textWidth
        topLeftPoint.x = (x - textWidth * 0.5f).toInt()
        glyphLayout.setText(font, "0")
        topLeftPoint.y = (y + glyphLayout.height * 0.5f).toInt()
    }

    fun drawTopLeft(batch: SpriteBatch, text: String) {
        // Uses labelWidth from whichever place call ran last, not necessarily placeTopLeft.
        font.draw(batch, text, topLeftPoint.x.toFloat(), topLeftPoint.y.toFloat(), labelWidth, Align.center, false)
    }

    fun drawCentered(batch: SpriteBatch, text: String) {
        font.draw(batch, text, centerPoint.x.toFloat(), centerPoint.y.toFloat(), labelWidth, Align.center, false)
    }


    fun dispose() = font.dispose()
}
