package com.elsalin.clock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import java.nio.ByteOrder

/**
 * Loads a pre-installed picture by its key, such as "p/3" in portrait or "l/3" in landscape, and
 * turns a bitmap into a libGDX texture.
 */
class BitmapLoader {
    fun loadBitmap(context: Context, key: String): Bitmap =
        context.assets.open("$key.png").use { BitmapFactory.decodeStream(it) }

    fun toTexture(bitmap: Bitmap): Texture {
        // getPixels gives ARGB ints whatever the platform's byte order; RGBA8888 wants R, G, B, A.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) pixels[i] = pixels[i] shl 8 or (pixels[i] ushr 24)
        val pixmap = Pixmap(bitmap.width, bitmap.height, Pixmap.Format.RGBA8888)
        pixmap.pixels.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(pixels)
        return Texture(pixmap).also { pixmap.dispose() }
    }
}
