/*
 * Builds the personalized-ads screen in code. It has a title bar whose back arrow finishes the
 * activity, a note naming the current choice, and two stacked buttons that each write personalize
 * and finish. The note reads the stored value once, when the screen is created.
 */
package com.elsalin.clock

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.RelativeLayout

/**
 * The Personalized Ads screen: says what each choice means and stores it in personalize, which
 * the next ad request follows.
 */
class PrivacyPolicy : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = AppSettings.holder[applicationContext]
        val root = RelativeLayout(this).apply { setBackgroundColor(Color.parseColor("#fafafa")) }
        setContentView(root)
        val bt = ButtonBuilder(this)
        // The note is anchored below this bar by its id.
        val title = TitleBarBuilder(this).build(root, "Personalized Ads") { finish() }
        val note = bt.build(
            bt.textType, root, layoutWidth = bt.matchParent, marginTop = 20f, marginStart = 15f, marginEnd = 15f,
            rules = intArrayOf(bt.below(), title.id), textSize = 16f, textGravity = Gravity.START,
            text = "Personalized ads are chosen from what our ad partner knows of your interests.\n\n" +
                "Non-personalized ads are chosen from this app and your rough location only, and are no fewer.\n\n" +
                "Now: " + if (settings.personalize.value == settings.personalizedAds) "personalized." else "non-personalized."
        )
        // Builds one centred button below the view with id anchor and returns the button's id, so
        // the next button can be placed under it. Rules come as (rule, anchor) pairs, with 0 for
        // centerHorizontal.
        fun choice(text: String, personalized: Boolean, anchor: Int) = bt.build(
            bt.textType, root, bt.buttonStyle(), width = 250f, height = 40f, marginTop = 20f,
            rules = intArrayOf(bt.below(), anchor, bt.centerHorizontal(), 0), text = text, textSize = 18f
        ) {
            // The non-personalized choice stores the negation of personalizedAds, so the note's
            // equality test reads it as non-personalized.
            settings.personalize.value = if (personalized) settings.personalizedAds else !settings.personalizedAds
            finish()
        }.id
        // The inner call runs first, so Personalized ads sits under the note and Non-personalized
        // ads under that.
        choice("Non-personalized ads", false, choice("Personalized ads", true, note.id))
    }
}
