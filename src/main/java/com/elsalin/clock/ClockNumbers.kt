/*
 * Draws the twelve clock numerals from a bitmap font, each centred on a point the caller gives.
 * layoutNumbers must run first: it stores every numeral's drawing origin and the width of the box
 * it is centred in. drawNumber then draws one numeral per call into a SpriteBatch that is between
 * begin and end.
 */
package com.elsalin.clock

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Align

internal class ClockNumbers(fontTexture: Texture, fontName: String, scale: Float) {

    private val font = BitmapFont(Gdx.files.internal("$fontName.fnt"), TextureRegion(fontTexture), false)

    private val glyphLayout = GlyphLayout()

    private val numberCount = 12

    private val xPositions = FloatArray(numberCount)
    private val yPositions = FloatArray(numberCount)

    /**
     * Index i holds hour i, and index 0 holds 12, so the x and y arrays must follow the same
     * order.
     */
    private val labels = arrayOf("12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")

    private var numberSize = 0f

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
     * x and y need at least twelve entries. With x[3] = 300 and numberSize 40, the box starts at
     * 280 and is 40 wide, so Align.center puts "3" on 300. y is raised by half the height of "0"
     * because the font draws downward from its y.
     */
    fun layoutNumbers(x: FloatArray, y: FloatArray, numberSize: Float) {
        this.numberSize = numberSize
        glyphLayout.setText(font, "0")
        for (i in 0 until numberCount) {
            xPositions[i] = x[i] - numberSize * 0.5f
            yPositions[i] = y[i] + glyphLayout.height * 0.5f
        }
    }

    fun drawNumber(batch: SpriteBatch, index: Int) {
        font.draw(batch, labels[index], xPositions[index], yPositions[index], numberSize, Align.center, false)
    }


    fun dispose() = font.dispose()
}
