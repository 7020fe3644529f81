/*
 * Runs the wallpaper renderer inside WallpaperHost and checks what it loads and draws from
 * AppSettings and the battery broadcast, reading the renderer's private fields by reflection.
 * Other tests feed taps to the renderer as an InputProcessor, moving Robolectric's clock between
 * them, and draw SnowEffect and RingSweep directly, building the host only so that the Gdx globals
 * exist.
 */
package com.elsalin.clock

import android.content.Intent
import android.os.BatteryManager
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun drawsEachBackgroundWithTheClockAndReloadsOnChange() {
        val settings = freshSettings()
        settings.backgroundIndex.value = 3
        settings.nrDots.value = 2
        settings.snow("3", true)
        // A level of 45 on a scale of 50 is 45 * 100 / 50 = 90 percent, the value batteryPercent
        // is checked against.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        val host = WallpaperHost(360, 640)
        // Local time at half past the hour, for the next half minute
        val zone = TimeZone.getDefault()
        // With s the seconds past the UTC hour, an offset of 1800 - s seconds puts local time at s
        // + 1800 - s = 1800 seconds past the hour, which is half past. For s = 600 the offset is
        // +20 min; for s = 3000 it is -20 min.
        TimeZone.setDefault(SimpleTimeZone(((1800 - System.currentTimeMillis() / 1000 % 3600) * 1000).toInt(), "half past"))

        // The first frame waits for the renderer's post from its loading thread; the second draws
        // with what was loaded.
        host.frame(waitForPost = true)
        host.frame()
        // HOUR runs from 0 to 11; the zone is restored before any assert, so a failure cannot
        // leave it set.
        val hour = Calendar.getInstance().get(Calendar.HOUR)
        TimeZone.setDefault(zone)
        // 30 degrees per hour, negative because libGDX turns positive angles counterclockwise: at
        // 3:30 the hand sits at -105.
        assertEquals(-(hour + 0.5f) * 30, host.field<Sprite>("hourHand").rotation, 0.01f)
        assertEquals(135, host.field<Sprite>("back").texture.width)
        // p/3.png's colour, (188, 216, 119), as the picture has it
        assertEquals(listOf(188, 216, 119, 255), host.firstTexels[135])
        // dotMode follows nrDots 2, and showSnow follows the snow("3", true) call above.
        assertEquals(2, host.field<Int>("dotMode"))
        assertTrue(host.field<Boolean>("showSnow"))
        assertTrue(host.field<Boolean>("showDate"))
        assertEquals(90, host.field<Int>("batteryPercent"))

        // The gallery picture, landscape on a portrait screen, is turned
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", File(app.filesDir, "pic.jpg"))
        settings.picType.value = settings.galleryPicture
        settings.nrDots.value = 6
        // Setting the flag makes the next frame reload from settings, and that frame clears it
        // again.
        AppSettings.settingsChanged = true
        host.frame()
        assertFalse(AppSettings.settingsChanged)
        assertEquals(300, host.field<Sprite>("back").texture.width)
        assertEquals(90f, host.field<Sprite>("back").rotation)
        // With design 6 stored at the same time, the clock is expected not to be shown.
        assertFalse(host.field<Boolean>("showClock"))

        settings.picType.value = settings.singleColor
        settings.backgroundColor.value = 0xff336699.toInt()
        AppSettings.settingsChanged = true
        host.frame()
        // 0xff336699 is alpha ff, red 33, green 66 and blue 99; divided by 255 these give 0.2,
        // 0.4, 0.6 and 1, passed to glClearColor as red, green, blue and alpha.
        assertArrayEquals(floatArrayOf(0.2f, 0.4f, 0.6f, 1f), host.clearColors.last().toFloatArray(), 0.001f)
    }

    @Test
    fun doubleTapOpensTheSettingsAgainOnlyAfterTheyClose() {
        freshSettings()
        val host = WallpaperHost(1000, 2000)
        val input = host.renderer as InputProcessor
        fun tap(x: Int, y: Int, gapMillis: Long) {
            // The renderer times taps by the clock that Robolectric moves here.
            ShadowSystemClock.advanceBy(Duration.ofMillis(gapMillis))
            input.touchDown(x, y, 0, 0)
            input.touchUp(x, y, 0, 0)
        }
        fun opened() = shadowOf(app).nextStartedActivity?.component?.className

        // A 1.1 s gap keeps a first tap from pairing with an earlier one. The pairs then run: 60
        // px apart after 100 ms gives nothing, the same spot after 300 ms gives nothing, and 5 and
        // 10 px off after 200 ms opens the hub.
        tap(100, 100, 1100)
        tap(160, 100, 100)
        assertNull("a far second tap", opened())
        tap(160, 100, 300)
        assertNull("a late second tap", opened())
        tap(165, 110, 200)
        assertEquals(SettingsMain::class.java.name, opened())

        // Once the hub is opened, a further double tap starts nothing until a SettingsMain has
        // been created and destroyed.
        tap(100, 100, 1100)
        tap(100, 100, 100)
        assertNull("the hub is still open", opened())
        Robolectric.buildActivity(SettingsMain::class.java).setup().destroy()
        tap(100, 100, 1100)
        tap(100, 100, 100)
        assertEquals(SettingsMain::class.java.name, opened())
    }

    @Test
    fun snowWrapsAroundTheScreenEdges() {
        val settings = freshSettings()
        settings.snowDirection.value = 4
        settings.snowSpeed.value = 0.004f
        settings.snowIntensity.value = 200
        // Built only for the Gdx globals, with a 400 by 800 screen whose 800 px the flake sizes
        // are measured against.
        WallpaperHost(400, 800)
        val snow = SnowEffect(app, com.badlogic.gdx.assets.AssetManager())
        val batch = SpriteBatch()
        batch.begin()
        // 600 steps move the flakes far enough to cross the edges, so the bounds below test the
        // wrap.
        repeat(600) { snow.draw(batch) }
        batch.end()
        @Suppress("UNCHECKED_CAST")
        val positions = SnowEffect::class.java.getDeclaredField("positions").apply { isAccessible = true }.get(snow) as Array<Array<FloatArray>>
        val points = positions.flatten()
        // At intensity 200 the test expects 199 flakes in all.
        assertEquals(86 + 86 + 25 + 2, points.size)
        // The largest flake, 0.019 of 800 px, wraps at twice its size past the left edge
        assertTrue(points.all { it[0] in -30.5f..816f && it[1] in -16f..816f })
    }

    @Test
    fun ringSweepCoversTheArcOfThePercent() {
        val drawn = ArrayList<FloatArray>()
        // Records each draw(texture, vertices, offset, count), copying the first count floats;
        // each vertex is 5 floats: x, y, colour, u and v.
        val batch = Proxy.newProxyInstance(Batch::class.java.classLoader, arrayOf(Batch::class.java)) { _, method, args ->
            if (method.name == "draw" && args.size == 4) drawn.add((args[1] as FloatArray).copyOf(args[3] as Int))
            null
        } as Batch
        WallpaperHost(400, 800)
        val ring = RingSweep(TextureRegion(Texture(Pixmap(4, 4, Pixmap.Format.RGBA8888))), 0f, 0f, 100f, 100f, true)
        ring.setSweep(360f)
        ring.draw(batch, 0f)
        assertTrue(drawn.isEmpty())
        // A quarter ends on the right middle of the square, half on the bottom middle.
        ring.draw(batch, 25f)
        ring.draw(batch, 50f)
        // At 5 floats per vertex and 4 vertices per quad, 20 floats make one quad and 40 make two.
        assertEquals(listOf(20, 40), drawn.map { it.size })
        // Floats 15 to 19 are the fourth vertex: position (50, 0) and texture coordinate (1, 0.5),
        // the middle of the right edge. Floats 35 and 36 are the position of the second quad's
        // last vertex.
        assertArrayEquals(floatArrayOf(50f, 0f), drawn[0].copyOfRange(15, 17), 0.01f)
        assertArrayEquals(floatArrayOf(1f, 0.5f), drawn[0].copyOfRange(18, 20), 0.01f)
        assertArrayEquals(floatArrayOf(0f, -50f), drawn[1].copyOfRange(35, 37), 0.01f)
        // A full ring walks all four sides and ends just short of the top middle
        ring.draw(batch, 100f)
        // Four quads, one per side; the last vertex lies within 0.5 of the top middle.
        assertEquals(80, drawn[2].size)
        assertArrayEquals(floatArrayOf(0f, 50f), drawn[2].copyOfRange(75, 77), 0.5f)
    }
}
