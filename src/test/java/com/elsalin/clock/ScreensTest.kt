package com.elsalin.clock

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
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

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a new AppSettings on
     * its own application, with AppSettings.settingsChanged reset to false; an assertTrue on that
     * flag therefore shows that the screen under test set it.
     */
    private val settings = freshSettings()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity and runs it through create, start and resume until visible, returning
     * the controller so a test can later pause, stop and destroy it.
     */
    private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type).setup()
    /**
     * Clicks the first TextView under the window whose whole text equals the string; if there is
     * no such view, first() throws and the test fails.
     */
    private fun Activity.click(text: String) = window.decorView.withText(text).performClick()
    /**
     * Takes the next started intent off the application's queue; with nothing started, the
     * non-null return type makes the call fail instead of giving null.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun hubOpensItsScreensAndBindsTheSnowSliders() {
        // Set beforehand, so that the check after destroy shows the hub's own teardown clearing
        // it.
        settings.isSettingsOpen = true
        val hub = open(SettingsMain::class.java)
        assertNull(hub.get().actionBar)
        // Each click must start exactly its screen; started() consumes the intent, so the next row
        // is checked against its own intent.
        for ((row, screen) in listOf("Clock" to ClockMenu::class.java, "Background" to Background::class.java, "Info" to InfoGeneral::class.java)) {
            hub.get().click(row)
            assertEquals(screen.name, started().component!!.className)
        }
        // The sliders are found by type anywhere in the hub; the count ensures that the loop below
        // touches all three.
        val sliders = hub.get().window.decorView.all().filterIsInstance<SliderView>()
        assertEquals(3, sliders.size)
        for (slider in sliders) {
            // A down and an up at half the slider's width, 5 px from its top, make one tap at its
            // middle.
            val middle = slider.width / 2f
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, middle, 5f, 0))
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, middle, 5f, 0))
        }
        // A tap at the middle is expected to give these values, so a change to a slider's range or
        // steps changes what is asserted here.
        assertEquals(500, settings.snowIntensity.value)
        assertEquals(0.0022f, settings.snowSpeed.value, 0.0001f)
        assertEquals(2, settings.snowDirection.value)
        assertTrue(AppSettings.settingsChanged)

        hub.pause().stop().destroy()
        assertFalse(settings.isSettingsOpen)
    }

    @Test
    fun clockMenuOpensItsScreensAndTogglesDateAndBattery() {
        val menu = open(ClockMenu::class.java).get()
        menu.click("Appearance/Position")
        assertEquals(Appearance::class.java.name, started().component!!.className)
        menu.click("Clock design")
        assertEquals(ClockDesign::class.java.name, started().component!!.className)
        // The label's parent row takes the click, not the label, and the two leading spaces are
        // part of the label's text, so they must match.
        menu.window.decorView.withText("  Date").parent.let { (it as LinearLayout).performClick() }
        menu.window.decorView.withText("  Battery").parent.let { (it as LinearLayout).performClick() }
        // One click each is expected to turn both off, so a fresh AppSettings is taken to show the
        // date and the battery.
        assertFalse(settings.showDate.value)
        assertFalse(settings.showBattery.value)
        assertTrue(AppSettings.settingsChanged)
    }

    @Test
    fun clockDesignArrowsWrapAndSetStoresTheDesign() {
        settings.nrDots.value = 6
        val design = open(ClockDesign::class.java).get()
        // The first LinearLayout with exactly three children is taken as the arrow row: child 0
        // steps left, child 2 steps right.
        val row = design.findViewById<RelativeLayout>(R.id.clockDesign).all().filterIsInstance<LinearLayout>().first { it.childCount == 3 }
        row.getChildAt(2).performClick()
        // Back leaves without storing, so the step made above is dropped.
        design.onBackPressed()
        assertEquals("back keeps the old design", 6, settings.nrDots.value)

        val again = open(ClockDesign::class.java).get()
        val arrows = again.findViewById<RelativeLayout>(R.id.clockDesign).all().filterIsInstance<LinearLayout>().first { it.childCount == 3 }
        // From design 6, a right step gives 0 once Set stores it, so 6 wraps forward to 0.
        arrows.getChildAt(2).performClick()
        again.click("Set")
        assertEquals(0, settings.nrDots.value)
        assertTrue(AppSettings.settingsChanged)
        assertTrue(again.isFinishing)

        // This screen starts from the stored 0, and a left step wraps back to 6.
        val left = open(ClockDesign::class.java).get()
        left.findViewById<RelativeLayout>(R.id.clockDesign).all().filterIsInstance<LinearLayout>().first { it.childCount == 3 }
            .getChildAt(0).performClick()
        left.click("Set")
        assertEquals(6, settings.nrDots.value)
    }

    @Test
    fun infoLinksRateAndShare() {
        // Robolectric's package manager knows no browser, so each page URL gets a resolver entry
        // that an ACTION_VIEW intent for it can match.
        for (page in listOf("https://example.com/privacy-policy", "https://example.com/terms")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        }
        val info = open(InfoGeneral::class.java).get()
        val text = info.window.decorView.all().filterIsInstance<TextView>().first { it.text is Spanned }
        val links = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        assertEquals(3, links.size)
        // Each span is clicked against its TextView: the first two open their page URLs, and the
        // third starts the PrivacyPolicy screen inside the app.
        links[0].onClick(text)
        assertEquals("https://example.com/privacy-policy", started().data.toString())
        links[1].onClick(text)
        assertEquals("https://example.com/terms", started().data.toString())
        links[2].onClick(text)
        assertEquals(PrivacyPolicy::class.java.name, started().component!!.className)

        // Rate opens the store's market URI for this package and records that it was clicked.
        info.click("⭐ Rate ⭐")
        assertEquals("market://details?id=com.elsalin.clock", started().data.toString())
        assertTrue(settings.rateUsClicked.value)
        info.click("Share")
        // Share starts a chooser, which carries the real share intent in EXTRA_INTENT; that
        // intent's text is the store's web link for this package.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.elsalin.clock", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun personalizedAdsChoiceReachesTheAdRequest() {
        for (personalized in listOf(true, false)) {
            open(PrivacyPolicy::class.java).get().click(if (personalized) "Personalized ads" else "Non-personalized ads")
            // Each choice sets personalize to personalizedAds exactly when personalized ads were
            // picked.
            assertEquals(personalized, settings.personalize.value == settings.personalizedAds)
            // Cleared in each round, so the wait below sees the request from this round's Begin
            // and not the previous one.
            AdView.lastRequest = null
            open(Begin::class.java)
            // Begin's ad load may come after setup, so the main looper runs in 100 ms steps, for
            // up to 5 s, until the request appears.
            waitFor { AdView.lastRequest != null }
            val extras = AdView.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java)
            // A personalized request carries no AdMob extras; a non-personalized one carries npa
            // set to "1".
            if (personalized) assertNull(extras) else assertEquals("1", extras!!.getString("npa"))
        }
    }
}
