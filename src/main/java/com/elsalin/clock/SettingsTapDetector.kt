/*
 * Detects a double tap near the same spot and launches the settings activity, guarded by the
 * shared isSettingsOpen flag and by lastTapTime, which both opens a tap window and blocks taps
 * after a launch.
 */
package com.elsalin.clock

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.badlogic.gdx.Gdx
import kotlin.math.abs

class SettingsTapDetector(private val context: Context) {

    private val settings: AppSettings = AppSettings.holder[context]
    /**
     * Captured once at construction, so the distance thresholds keep the size from that moment.
     */
    private val screenHeight: Int = Gdx.graphics.height
    private val screenWidth: Int = Gdx.graphics.width
    private var lastTapTime: Long = 0
    private var pointerId: Int = 0
    /**
     * Never written in this class; writers must go through the array returned by
     * getLastTouchPosition.
     */
    private val lastTouchPosition: IntArray = IntArray(2)
    fun setLastTapTime(time: Long) {lastTapTime = time  }
    fun getLastTouchPosition(): IntArray = lastTouchPosition

    fun handleTap(x: Int, y: Int, pointer: Int) {
        // Only reacts when the same pointer value is reported twice in a row.
        if (pointer != pointerId) {
            pointerId = pointer
            return
        }

        // A second tap within 250 ms close to the last touch position opens the settings.
        val now = SystemClock.uptimeMillis()
        if (now > lastTapTime) {
            // A tap at 1000 ms and the next at 1200 fall in the window; on a 1080-wide screen, 40
            // px apart gives dx 0.037, under the 0.05 limit.
            if (now < lastTapTime + 250) {
                var dx = 1f
                var dy = 1f
                // With an unknown screen size dx and dy stay 1, so the tap never qualifies.
                if (screenHeight != 0 && screenWidth != 0) {
                    dx = abs(x - lastTouchPosition[0]).toFloat() / screenWidth
                    dy = abs(y - lastTouchPosition[1]).toFloat() / screenHeight
                }
                // Success sets isSettingsOpen true, which keeps this branch closed until it is false
                // again.
                if (!settings.isSettingsOpen &&
                        dx < 0.05f && dy < 0.05f
                ) {
                    val intent = Intent(context, SettingsMain::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    try {
                        context.startActivity(intent)
                        settings.isSettingsOpen = true
                    } catch (exc: IllegalArgumentException) {
                        settings.isSettingsOpen = false
                    } catch (exc: NullPointerException) {
                        settings.isSettingsOpen = false
                    }
                    // Pushing lastTapTime a second ahead makes the now > lastTapTime check fail,
                    // ignoring taps for that second.
                    lastTapTime = now + 1_000
                }
            } else {
                // A tap outside the window starts a new one; a near-miss inside it leaves the
                // window unchanged.
                lastTapTime = now
            }
        }
        pointerId = pointer
    }
}
