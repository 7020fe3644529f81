/*
 * Loads a battery texture and a ring texture, then draws the battery sprite with a RingSweep over
 * it, both centered on one point in the same square; the ring is drawn with the battery level and
 * skipped when that level is zero.
 */
package com.elsalin.clock

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion

class BatteryGauge(
        assets: AssetManager,
        size: Float,
        centerX: Float, centerY: Float
) {
    private val batteryImage: Sprite
    private val ring: RingSweep

    init {
        val params = TextureLoader.TextureParameter().apply {
            magFilter = Texture.TextureFilter.Linear
            minFilter = Texture.TextureFilter.Linear
        }
        assets.load("fush_batt.png", Texture::class.java, params)
        // finishLoading blocks until the queued texture is ready, so the get on the next line can
        // find it.
        assets.finishLoading()
        batteryImage = Sprite(assets.get("fush_batt.png", Texture::class.java))
        // Twice the size, cut to 96.5%: a size of 100 gives 193, so the square spans centerX -
        // 96.5 to centerX + 96.5.
        val sz: Float = size * 2f * 0.965f
        batteryImage.setBounds(
                centerX - sz * 0.5f,
                centerY - sz * 0.5f,
                sz,
                sz
        )

        assets.load("toroid.png", Texture::class.java, params)
        assets.finishLoading()


        ring = RingSweep(
                TextureRegion(assets.get("toroid.png", Texture::class.java)),
                centerX,
                centerY,
                sz,
                sz,
                true
        ).apply {
            setRotation(0f)
            setSweep(360f)
        }

    }

    fun draw(batch: Batch, batteryLevel: Float) {
        batteryImage.draw(batch)
        if (batteryLevel != 0f) {
            ring.draw(batch, batteryLevel)
        }
    }
}
