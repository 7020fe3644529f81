/*
 * Robolectric tests of the Begin launcher activity. They cover the splash with its ring progress
 * view, and the banner ad arriving in time, late or not at all. They also cover the start-phase
 * thread ending with the activity, an ad removed after two clicks, and each back-press dialog and
 * its outcome. AdView's class-level lastRequest and failNextLoad are reset and set to tell when a
 * load was asked for and to make one fail.
 */
package com.elsalin.clock

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeginTest {
    private val settings = freshSettings()
    private val controller = Robolectric.buildActivity(Begin::class.java)

    /**
     * This is set by start(), so close only tears down a controller that was set up.
     */
    private var started = false

    @After
    fun close() {
        // Tests also call close themselves, and clearing started stops the @After run from tearing
        // down twice.
        if (started) controller.pause().stop().destroy()
        started = false
    }

    private fun start(): Begin = controller.setup().get().also { started = true }
    private fun Begin.splash() = (findViewById<RelativeLayout>(R.id.totalLayout)).getChildAt(0) as RelativeLayout
    private fun Begin.ad() = window.decorView.all().filterIsInstance<AdView>().firstOrNull()
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun splashThenTheAdInTimeLateOrNotAtAll() {
        val begin = start()
        assertTrue(begin.splash().all().any { it is RingProgressView })
        // waitFor polls, because the ad is added some time after setup returns.
        waitFor { begin.ad() != null }
        assertEquals("Ad", begin.ad()!!.text)
        // The ad sits three parents below totalLayout.
        assertSame(begin.findViewById(R.id.totalLayout), begin.ad()!!.parent.parent.parent)
        close()

        // Loaded after the start phase: the ad joins the splash that is already there
        AdView.lastRequest = null
        val late = Robolectric.buildActivity(Begin::class.java).setup().get()
        val splash = late.splash()
        // The test waits until the ad is requested, then moves the clock 4 s on, past the start
        // phase.
        waitFor { AdView.lastRequest != null }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        // The start phase's thread looks at the clock every 100 ms
        Thread.sleep(1000)
        // The splash is the same object, so the late ad was added to it rather than replacing it.
        waitFor { late.ad() != null }
        assertSame(splash, late.splash())
        late.finish()

        AdView.lastRequest = null
        // The next load fails, and after 4 s the splash is unchanged and no ad was added.
        AdView.failNextLoad = true
        val failed = Robolectric.buildActivity(Begin::class.java).setup().get()
        val first = failed.splash()
        waitFor { AdView.lastRequest != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertSame(first, failed.splash())
        assertEquals(null, failed.ad())
        failed.finish()
    }

    @Test
    fun theStartPhaseThreadEndsWithTheActivity() {
        // Threads with a stack frame from an AdBanner class count as start-phase threads.
        fun phaseThreads() = Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.startsWith(AdBanner::class.java.name) } }
        val before = phaseThreads()
        start()
        // Subtracting the threads that existed before leaves only this activity's.
        val ours = phaseThreads() - before
        assertTrue(ours.isNotEmpty())
        close()
        // close destroys the activity, and the thread then has to stop by itself, so the test
        // polls.
        waitFor { ours.none { it.isAlive } }
    }

    @Test
    fun anAdThatSentTheUserAwayTwiceIsRemoved() {
        val begin = start()
        waitFor { begin.ad() != null }
        val ad = begin.ad()!!
        // The first click keeps the ad, and the second removes it.
        ad.performClick()
        assertTrue(begin.ad() != null)
        ad.performClick()
        assertEquals(null, begin.ad())
    }

    @Test
    fun starRatingDialog() {
        settings.evenLaunch.value = false
        start().onBackPressed()
        // The star row is the first LinearLayout with exactly five children.
        val stars = dialog().all().filterIsInstance<LinearLayout>().first { it.childCount == 5 }
        val comment = dialog().withText("Comment")
        assertEquals(View.INVISIBLE, comment.visibility)
        // Three stars records rateUsClicked and reveals Comment. A second choice only shows a
        // toast.
        stars.getChildAt(2).performClick()
        assertTrue(settings.rateUsClicked.value)
        assertEquals(View.VISIBLE, comment.visibility)
        stars.getChildAt(4).performClick()
        assertEquals("You have already chosen!", ShadowToast.getTextOfLatestToast())

        comment.performClick()
        val commentDialog = dialog()
        commentDialog.all().filterIsInstance<android.widget.EditText>().first().setText("Nice clock")
        // Send starts an ACTION_SENDTO mail intent carrying the typed text.
        commentDialog.withText("Send").performClick()
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@example.com", mail.data.toString())
        assertEquals("Nice clock", mail.getStringExtra(Intent.EXTRA_TEXT))

        // The star dialog is found as the shown dialog holding image views, and its Exit finishes
        // Begin.
        ShadowDialog.getShownDialogs().first { it.window!!.decorView.all().any { v -> v is ImageView } }
            .window!!.decorView.withText("Exit").performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun fiveStarsOpenTheStorePage() {
        settings.evenLaunch.value = false
        start().onBackPressed()
        val stars = dialog().all().filterIsInstance<LinearLayout>().first { it.childCount == 5 }
        // Five stars open the store page at once, close the dialog and record rateUsClicked.
        stars.getChildAt(4).performClick()
        assertEquals("market://details?id=com.elsalin.clock", started().data.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(settings.rateUsClicked.value)
    }

    @Test
    fun rateDialogRecordsItsChoices() {
        // Each pass builds a new Begin showing the rate dialog, and every way out finishes it and
        // closes the dialog.
        for (choice in listOf("No, thanks", "Later", "Check store", "picture", "back")) {
            settings.homeAdsClicked.value = false
            settings.evenLaunch.value = true
            val begin = Robolectric.buildActivity(Begin::class.java).setup().get()
            begin.onBackPressed()
            when (choice) {
                "picture" -> dialog().all().filterIsInstance<ImageView>().first().performClick()
                "back" -> ShadowDialog.getLatestDialog().cancel()
                else -> dialog().withText(choice).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
            // Later and cancelling leave homeAdsClicked false, while the picture, No thanks and
            // Check store set it.
            val recorded = choice != "Later" && choice != "back"
            assertEquals(choice, recorded, settings.homeAdsClicked.value)
            assertTrue(choice, begin.isFinishing)
            assertFalse(choice, ShadowDialog.getLatestDialog().isShowing)
            // Check store opens the store page of another package.
            if (choice == "Check store") assertEquals("market://details?id=com.example.promo", started().data.toString())
        }
    }

    @Test
    fun backExitsOnceBothAreRecorded() {
        // With both clicks recorded, back finishes at once and no dialog is ever shown.
        settings.rateUsClicked.value = true
        settings.homeAdsClicked.value = true
        val begin = start()
        begin.onBackPressed()
        assertTrue(begin.isFinishing)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
