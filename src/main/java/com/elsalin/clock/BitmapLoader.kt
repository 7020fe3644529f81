package com.elsalin.clock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

/**
 * Loads a pre-installed picture by its key, such as "p/3" in portrait or "l/3" in landscape, and
 * turns a bitmap into a libGDX texture.
 */
class BitmapLoader {
    fun loadBitmap(context: Context, key: String): Bitmap =
        context.assets.open("$key.png").use { BitmapFactory.decodeStream(it) }

    fun toTexture(bitmap: Bitmap): Texture {
        // An ARGB_8888 bitmap holds its pixels as R, G, B, A bytes, as RGBA8888 does.
        val pixmap = Pixmap(bitmap.width, bitmap.height, Pixmap.Format.RGBA8888)
        bitmap.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(pixmap.pixels)
        pixmap.pixels.rewind()
        return Texture(pixmap).also { pixmap.dispose() }
    }
}
