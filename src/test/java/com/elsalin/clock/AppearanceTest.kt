/*
 * Robolectric tests of the Appearance screen on a 320 by 470 mdpi screen, where dp equal px. The
 * first test drags the clock with touch events and moves the three seek bars. It checks that the
 * date field and ring follow the dial, then presses Set and checks the stored portrait values. The
 * second checks that Reset restores the defaults.
 */
package com.elsalin.clock

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
class AppearanceTest {
    private val settings = freshSettings()

    private fun open() = Robolectric.buildActivity(Appearance::class.java).setup().get()
    private fun Appearance.layout() = findViewById<RelativeLayout>(R.id.positionSizeLayout)

    @Test
    fun dragSizeAndFadeThenSetStoresThemForThisOrientation() {
        settings.nrDots.value = 1
        val appearance = open()
        // There is no action bar, so the whole 320 by 470 window is the area the position
        // fractions below are measured against.
        assertNull(appearance.actionBar)
        // Through the window, as a finger: the number ring on top of the dial gets the touch
        fun touch(action: Int, x: Float, y: Float) =
            appearance.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // The drag goes from (160,165) to (192,212): 32 px right and 47 px down.
        touch(MotionEvent.ACTION_DOWN, 160f, 165f)
        touch(MotionEvent.ACTION_MOVE, 192f, 212f)
        touch(MotionEvent.ACTION_UP, 192f, 212f)
        // Destructuring relies on the seek bars' layout order: size, clock opacity, number
        // opacity.
        val (size, opacity, numbers) = appearance.layout().all().filterIsInstance<SeekBar>()
        size.progress = 500
        // The date field keeps 0.24 of the dial's size, 0.22 of it beside the dial's centre
        val (dial, date, ring) = appearance.layout().all().filterIsInstance<ImageView>().map { it.layoutParams as RelativeLayout.LayoutParams }
        // The 1 px tolerance allows for rounding to whole pixels.
        assertEquals(0.24f * dial.width, date.width.toFloat(), 1f)
        assertEquals(0.22f * dial.width, date.leftMargin + date.width / 2f - dial.leftMargin - dial.width / 2f, 1f)
        assertEquals(dial.topMargin + dial.height / 2f, date.topMargin + date.height / 2f, 1f)
        // The ring copies the dial's left, top and width exactly.
        assertEquals(listOf(dial.leftMargin, dial.topMargin, dial.width), listOf(ring.leftMargin, ring.topMargin, ring.width))
        opacity.progress = 800
        numbers.progress = 250
        appearance.window.decorView.withText("Set").performClick()

        // The table's (0.5, 0.65) moved by (32, 47) px of 320x470
        assertEquals(0.6f, settings.clockPortX.value, 0.001f)
        // x is 0.5 + 32/320 = 0.6, and y is 0.65 − 47/470 = 0.55, so moving down lowers
        // clockPortY.
        assertEquals(0.55f, settings.clockPortY.value, 0.001f)
        assertEquals(0.325f, settings.clockSizePort.value, 0.001f)
        assertEquals(0.8f, settings.clockOpacity.value, 0.001f)
        // Opacity progress 800 is stored as 0.8 and number progress 250 as 0.25.
        assertEquals(0.25f, settings.nrOpacity.value, 0.001f)
        assertTrue(settings.portClicked.value)
        // Only the portrait values change: landClicked stays false and clockSizeLand keeps 0.555.
        assertFalse(settings.landClicked.value)
        assertEquals(0.555f, settings.clockSizeLand.value)
        assertTrue(AppSettings.settingsChanged)
        assertTrue(appearance.isFinishing)

        // Loaded and stored again unmoved, the position comes back the same
        open().window.decorView.withText("Set").performClick()
        // A new screen loaded from 0.6 and 0.55 and set without a drag stores the same values, so
        // loading and storing undo each other.
        assertEquals(0.6f, settings.clockPortX.value, 0.001f)
        assertEquals(0.55f, settings.clockPortY.value, 0.001f)
    }

    @Test
    fun resetGoesBackToTheTableDefaults() {
        // Every value is moved off its default and both clicked flags are set, so Reset has to
        // restore each one.
        settings.portClicked.value = true
        settings.landClicked.value = true
        settings.clockSizePort.value = 0.2f
        settings.clockOpacity.value = 0.1f
        settings.nrOpacity.value = 0.1f
        val appearance = open()
        appearance.window.decorView.withText("Reset").performClick()
        assertFalse(settings.portClicked.value)
        assertFalse(settings.landClicked.value)
        // Reset writes portrait size 0.37, opacity 0.53 and number opacity 1, and clears both
        // clicked flags.
        assertEquals(0.37f, settings.clockSizePort.value)
        assertEquals(0.53f, settings.clockOpacity.value)
        assertEquals(1f, settings.nrOpacity.value)
        assertTrue(AppSettings.settingsChanged)
    }
}
