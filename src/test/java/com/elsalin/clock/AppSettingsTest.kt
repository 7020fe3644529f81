/*
 * Robolectric tests of AppSettings. They cover how resolveMode picks the back-press mode from
 * evenLaunch and two recorded clicks, snow flags kept per background key, defaults and their
 * persistence into another settings object, and SynchronizedLazy keeping one value and retrying
 * after a failed creation.
 */
package com.elsalin.clock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val settings = freshSettings()

    @Test
    fun backPressModesTakeTurnsUntilRecorded() {
        // With neither click recorded, the mode alternates: evenLaunch true gives starRatingMode
        // and false gives rateMode.
        settings.evenLaunch.value = true
        assertEquals(settings.starRatingMode, settings.resolveMode())
        settings.evenLaunch.value = false
        assertEquals(settings.rateMode, settings.resolveMode())

        // Once rateUsClicked is set, rateMode wins whatever the parity. homeAdsClicked alone gives
        // starRatingMode, and both clicks together give exitMode.
        settings.rateUsClicked.value = true
        settings.evenLaunch.value = true
        assertEquals(settings.rateMode, settings.resolveMode())
        settings.rateUsClicked.value = false
        settings.homeAdsClicked.value = true
        settings.evenLaunch.value = false
        assertEquals(settings.starRatingMode, settings.resolveMode())
        settings.rateUsClicked.value = true
        assertEquals(settings.exitMode, settings.resolveMode())
    }

    @Test
    fun snowIsKeptPerBackground() {
        settings.snow("3", true)
        settings.snow("gallery", true)
        // The later false for gallery overrides the earlier true. Keys never set, singleColor
        // included, read as false.
        settings.snow("gallery", false)
        assertTrue(settings.isSnowEnabled("3"))
        assertFalse(settings.isSnowEnabled("4"))
        assertFalse(settings.isSnowEnabled("gallery"))
        assertFalse(settings.isSnowEnabled("singleColor"))
    }

    @Test
    fun defaultsGiveWayToStoredValues() {
        assertEquals(0.53f, settings.clockOpacity.value)
        assertEquals(0.0016f, settings.snowSpeed.value)
        assertEquals(2, settings.snowDirection.value)
        assertEquals(settings.presetPicture, settings.picType.value)
        assertTrue(settings.tapOpensSettings.value)
        // By default ads are not personalized, and the user is not marked as outside the EEA.
        assertTrue(settings.personalize.value != settings.personalizedAds)
        assertTrue(settings.eeaCitizen.value != settings.notInEea)
        assertEquals(250f, settings.storeInfo.heightRatio())

        settings.clockOpacity.value = 0.8f
        settings.nrDots.value = 4
        settings.tapOpensSettings.value = false
        // A second object from freshSettings reads the values written through the first, so the
        // writes reach storage.
        val reread = freshSettings()
        assertEquals(0.8f, reread.clockOpacity.value)
        assertEquals(4, reread.nrDots.value)
        assertFalse(reread.tapOpensSettings.value)
    }

    @Test
    fun oneObjectPerHolderAndAFailedCreationIsRetried() {
        // The holder returns, for the application, the same object freshSettings gave.
        assertSame(AppSettings.holder[settings.let { org.robolectric.RuntimeEnvironment.getApplication() }], settings)
        var calls = 0
        // calls counts factory runs, and a negative key makes the factory throw.
        val lazy = SynchronizedLazy<String, Int> { calls++; if (it < 0) throw IllegalStateException() else "v$it" }
        try {
            lazy[-1]
            fail()
        } catch (expected: IllegalStateException) {
        }
        // The throw stored nothing, so key 1 runs the factory again. Key 2 then gets "v1" with no
        // further run, so one value is kept regardless of key, and calls ends at 2.
        assertEquals("v1", lazy[1])
        assertEquals("v1", lazy[2])
        assertEquals(2, calls)
    }
}
