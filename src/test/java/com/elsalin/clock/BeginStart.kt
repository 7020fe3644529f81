package com.elsalin.clock

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.android.gms.ads.AdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start of Begin, not a test: Android starts the launcher activity under
 * Robolectric, and once the ad is there what its window shows is saved as target/begin.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeginStart {
    @Test
    fun start() {
        val begin = Robolectric.buildActivity(Begin::class.java).setup().get()
        waitFor { begin.window.decorView.all().any { it is AdView } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val window = begin.window.decorView
        val shown = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shown))
        File("target/begin.png").outputStream().use { shown.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
