package com.elsalin.clock

import android.content.Intent
import android.os.BatteryManager
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.DefaultAndroidFiles
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The README's wallpaper start, not a test: Android runs under Robolectric, and a real LWJGL3
 * window does the host's part (surface, frames, mouse touches) for the renderer that the
 * service's own onCreateApplication() makes. After a few seconds it saves what the window shows
 * as target/wallpaper.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperStart {
    @Test
    fun start() {
        // The system's battery state, as a device has it
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val service = Robolectric.buildService(LwLauncher::class.java).get()
        val renderer = WallpaperHost.rendererOf(service)
        val until = System.currentTimeMillis() + (System.getProperty("seconds") ?: "4").toLong() * 1000
        Lwjgl3Application(object : ApplicationAdapter() {
            override fun create() {
                Gdx.files = DefaultAndroidFiles(service.assets, service, false)
                renderer.create()
            }

            override fun render() {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100))
                renderer.render()
                if (System.currentTimeMillis() < until) return
                val shown = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
                PixmapIO.writePNG(Gdx.files.absolute(File("target/wallpaper.png").absolutePath), shown, java.util.zip.Deflater.DEFAULT_COMPRESSION, true)
                Gdx.app.exit()
            }

            override fun resize(width: Int, height: Int) = renderer.resize(width, height)
            override fun dispose() = renderer.dispose()
        }, Lwjgl3ApplicationConfiguration().apply {
            setTitle("Clock wallpaper")
            setWindowedMode(360, 640)
        })
    }
}
