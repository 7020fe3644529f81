/*
 * Animates snow as four layers of flakes, each layer drawing one shared Sprite of snow.png once
 * per flake position. The init block loads the texture synchronously, sizes each layer from the
 * screen, sets flake counts from the snow intensity setting and builds per-layer velocities from
 * the direction and speed settings. Each draw call advances every flake by its layer velocity plus
 * a per-flake drift. Flakes that leave the padded screen bounds wrap to a random spot with a new
 * drift, and the three smaller layers fade with height before drawing.
 */
package com.elsalin.clock

import android.content.Context
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import java.util.Random
import kotlin.math.sqrt

/**
 * Represents one or more snow particles.
 *
 *
 * Direction value (left, right, etc) is taken from the direction table and multiplied by the
 * per-layer velocities. These values describe each direction:
 * left, slight left,  normal(bottom), slight right, right
 */
internal class SnowEffect(context: Context, assets: AssetManager) {

    /**
     * Per-layer x and y step in pixels per frame; y is subtracted each frame, so a positive value
     * moves flakes down.
     */
    private val velocity: Array<FloatArray>

    // one particle may contain n flakes

    private val flakes: Array<Sprite>
    /**
     * positions[layer][flake] is an [x, y] pair; y grows upward, since falling flakes lose y and
     * are reset by adding maxY.
     */
    private val positions: Array<Array<FloatArray>> // n-flakes, 2d-position
    private val random: Random



    // rotation angle per flake
    private val angles: Array<FloatArray>
    /**
     * Extra x step per flake, added to the layer's x velocity; it starts at 0 and is re-rolled
     * each time the flake wraps.
     */
    private val drift: Array<FloatArray>
    private val screenWidth: Int = Gdx.graphics.width
    private val screenHeight: Int = Gdx.graphics.height
    private val flakeCounts: IntArray // number of flakes in each particle
    private val sizes: FloatArray
    /**
     * Per-layer factor applied to drift, so the larger layers drift further sideways.
     */
    private val speeds = floatArrayOf(0.012f, 0.018f, 0.025f, 0.04f)
    /**
     * minX, minY, maxX and maxY are the screen edges padded by flake size, so a flake is fully off
     * screen before it wraps.
     */
    private val minX: FloatArray
    private val minY: FloatArray
    private val maxX: FloatArray
    private val maxY: FloatArray
    private val scale: Float
    /**
     * At height 1080, driftRange is 151 and driftOffset is 75, so random.nextInt(151) - 75 spans
     * -75 to 75 before scaling; driftRange must be positive or nextInt throws.
     */
    private val driftRange: Int
    private val driftOffset: Int

    /**
     * Moves every flake by one fixed step per call, so the animation speed depends on the frame
     * rate.
     */
    private fun drawFlakes(batch: SpriteBatch) {
        var layer = 0
        val len = flakeCounts.size
        while (layer < len) {
            val flakeCount = flakeCounts[layer]
            var flake = 0 // iterate through every snow flake
            while (flake < flakeCount) {
                positions[layer][flake][0] += velocity[layer][0] + drift[layer][flake]
                positions[layer][flake][1] -= velocity[layer][1]

                // angle change
                angles[layer][flake] += 0.5f
                // Keeps the angle within 0 to 360 so it does not grow without bound.
                angles[layer][flake] = angles[layer][flake] % 360

                // if right side
                if (positions[layer][flake][0] > maxX[layer]) {
                    // A flake leaving on the right restarts just left of the screen at a random
                    // height.
                    positions[layer][flake][0] = -sizes[layer]
                    positions[layer][flake][1] = random.nextInt(screenHeight).toFloat()
                    drift[layer][flake] = (random.nextInt(driftRange) - driftOffset) * scale * speeds[layer]
                    // 0.0016f meaning 0.16 per cent of screen
                }
                // if left side
                if (positions[layer][flake][0] < minX[layer]) {
                    // A flake leaving on the left is shifted right by maxX, which puts it near the
                    // right edge.
                    positions[layer][flake][0] += maxX[layer]
                    positions[layer][flake][1] = random.nextInt(screenHeight).toFloat()
                    drift[layer][flake] = (random.nextInt(driftRange) - driftOffset) * scale * speeds[layer]
                }
                // if downside
                if (positions[layer][flake][1] < minY[layer]) {
                    // A flake falling below the bottom moves up by maxY and takes a random x.
                    positions[layer][flake][1] += maxY[layer] // reset to top
                    positions[layer][flake][0] = random.nextInt(screenWidth).toFloat() // random x
                    // position
                    drift[layer][flake] = (random.nextInt(driftRange) - driftOffset) * scale * speeds[layer]
                }
                // Only layers 0 to 2 pass sqrt(y / screenHeight), which is 1 at the top edge.
                // Layer 3 keeps the setAlpha(0.7f) value from init.
                if (layer < 3) {
                    // Alpha is set on the shared sprite just before each draw, so each flake gets
                    // its own value; y 270 on a 1080-high screen gives sqrt(0.25) = 0.5, and
                    // negative y is clamped to 0 so sqrt stays defined.
                    flakes[layer].setAlpha(sqrt((positions[layer][flake][1] / screenHeight).coerceAtLeast(0f).toDouble()).toFloat())
                }
                // update
                flakes[layer].setPosition(positions[layer][flake][0], positions[layer][flake][1])
                // The same Sprite is drawn many times per layer, so its position has to be set
                // right before each draw.
                flakes[layer].draw(batch)
                flake++
            }
            layer++
        }
    }

    /**
     * The batch must already be begun, as libGDX SpriteBatch requires before any draw.
     */
    fun draw(batch: SpriteBatch) {

        // draw flake
        drawFlakes(batch)
    }

    init {
        random = Random()

        // Create flakes (Flake Factory)
        val param = TextureLoader.TextureParameter()
        // Set texture filter for minification and magnification
        param.magFilter = Texture.TextureFilter.Linear
        param.minFilter = Texture.TextureFilter.Linear
        // finishLoading blocks until snow.png is loaded, so the assets.get below can return the
        // texture at once.
        assets.load("snow.png", Texture::class.java, param)
        assets.finishLoading()
        val n = 4
        // One Sprite per layer; each is sized and tinted once, then drawn once per flake.
        flakes = Array(n) { Sprite(assets.get("snow.png", Texture::class.java)) }
        val prefs = AppSettings.holder[context]

        val intensity = prefs.snowIntensity.value
        // With intensity 100 the counts are 43, 43, 12 and 1, because toInt truncates.
        flakeCounts = intArrayOf(
            (0.43f * intensity.toFloat()).toInt(),
            (0.43f * intensity.toFloat()).toInt(),
            (0.129f * intensity.toFloat()).toInt(),
            (0.013f * intensity.toFloat()).toInt()
        )

        // Expresses the speed setting in units of 0.0016, so a speed of 0.0016 gives a scale of 1.
        scale = prefs.snowSpeed.value / 0.0016f

        positions = Array(flakeCounts.size){layer -> Array(flakeCounts[layer]) {
            floatArrayOf(
                screenWidth * random.nextFloat(),
                screenHeight * random.nextFloat()
            )
        } }


        // Sizes follow the longer side; at 1920 pixels wide the landscape sizes are 4.8, 9.6,
        // 21.12 and 32.64 pixels.
        sizes = if (screenWidth >= screenHeight)
             floatArrayOf(
                 screenWidth * 0.0025f,
                 screenWidth * 0.005f,
                 screenWidth * 0.011f,
                 screenWidth * 0.017f
            )
         else
             floatArrayOf(
                 screenHeight * 0.0025f,
                 screenHeight * 0.005f,
                 screenHeight * 0.013f,
                 screenHeight * 0.019f
             )

        for (layer in 0 until flakeCounts.size) {
            flakes[layer].setBounds(0f, 0f, sizes[layer], sizes[layer])
            flakes[layer].setAlpha(0.7f)
            flakes[layer].setOriginCenter()
        }
        driftRange = (screenHeight * 0.14f).toInt()
        driftOffset = (screenHeight * 0.07f).toInt()

        // min max bounds
        minX = FloatArray(flakeCounts.size){ -2 * sizes[it]}
        maxX = FloatArray(flakeCounts.size) { screenWidth + 2 * sizes[it] }

        minY = FloatArray(flakeCounts.size) { -sizes[it]}
        maxY = FloatArray(flakeCounts.size) { screenHeight + sizes[it] }

        drift = Array(flakeCounts.size){ layer -> FloatArray(flakeCounts[layer])}
        // velocity
        velocity = Array( flakeCounts.size){FloatArray(2)}
        // Starting angles are random in 0 to 360 so the flakes do not all share one phase.
        angles = Array(flakeCounts.size) { layer -> FloatArray(flakeCounts[layer]) { random.nextFloat() * 360f  } }

        //                               x, y
        val directions = arrayOf(
            floatArrayOf(-2.3f, 1f),
            floatArrayOf(-1f, 1f),
            floatArrayOf(0.1f, 1f),
            floatArrayOf(1f, 1f),
            floatArrayOf(2.3f, 1f)
        )


        // Per-layer multipliers on the chosen direction row: column 0 scales x and column 1 scales
        // y, and the y factor grows from layer 0 to layer 3, so larger flakes fall faster.
        val velocities = arrayOf(
            floatArrayOf(1f, 1.416f),
            floatArrayOf(0.8333f, 1.533f),
            floatArrayOf(0.416f, 1.9f),
            floatArrayOf(0.33f, 2.6f)
        )
        // scale to screen size
        val speed = if (screenWidth >= screenHeight) prefs.snowSpeed.value * screenWidth * 0.7f else prefs.snowSpeed.value * screenHeight
        for (layer in velocities.indices){
            for (axis in 0..1)
                // The direction pref indexes directions rows 0 to 4. Any other value throws.
                velocity[layer][axis] = directions[prefs.snowDirection.value][axis] * speed * velocities[layer][axis]
        }
    }
}
