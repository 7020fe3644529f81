/*
 * Shows the app's info panel. onCreate records the display size, and buildLayout uses it through
 * scale to size infoGeneralLayout, add a title bar and place a body container below it. The body
 * holds a notice text with clickable ranges at fixed character offsets, plus Rate and Share
 * buttons placed either side of an invisible centred view. On API 23 and up, both buttons get a
 * ripple foreground; below that, fadeOut plays a short alpha animation on click instead.
 */
package com.elsalin.clock

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.app.Activity

class InfoGeneral : Activity() {
    private var screenHeight = 0f
    private var screenWidth = 0f
    /**
     * Picks between the ripple foreground and the fadeOut animation, because a foreground on a
     * plain View needs API 23.
     */
    private val hasRippleSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.infogeneral)
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        buildLayout()
    }

    /**
     * Lint's API check is suppressed for the foreground assignments at the end, which only run
     * behind the hasRippleSupport guard.
     */
    @SuppressLint("NewApi")
    private fun buildLayout() {

        val layout = findViewById<RelativeLayout>(R.id.infoGeneralLayout)
        // Height is scaled from 320; width is a scaled 600 in landscape or 90% of the screen width
        // in portrait.
        layout.layoutParams = layout.layoutParams.also {
            it.height  = scale(320f).toInt()
            it.width   = if (screenWidth > screenHeight) scale(600f).toInt() else (screenWidth * 0.9f).toInt()
        }

        val titleBar = TitleBarBuilder(this).build(layout, "Info", onBack = { finish() })
        val body = RelativeLayout(this@InfoGeneral).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).also { it.addRule(RelativeLayout.BELOW, titleBar.id) }
                id = View.generateViewId()
            }
            layout.addView(body)

        // The eeaCitizen check is made twice, once for the sentence and once for its span, and
        // both must agree.
        val settings    = AppSettings.holder.get(applicationContext)
        // span offsets below depend on the exact length of this text
        val mainInfo    = "Copyright 2020 © Qelvix.\n" +
                "Thank you for using our products.\n\n" +
                "By using this app you agree to our Privacy Policy and Terms and Conditions. " +
                (if (settings.eeaCitizen.value != settings.notInEea) "Check also your Personalized Ads settings." else "") +
                "\n\nIf you enjoy this app please consider " +
                "rating it with 5⭐ and sharing it with your friends."

        // The first two sentences are 25 and 35 characters long, so the fixed sentence starts at
        // 60. The spans then cover "Privacy Policy" (95 to 109), "Terms and Conditions" (114 to
        // 134) and "Personalized Ads" (152 to 168). The third range begins right after the ". "
        // that ends the fixed sentence.
        val spanned     = SpannableString(mainInfo).apply {
                    setSpan(object : ClickableSpan() {
                        override fun onClick(v: View) {
                            val location = getString(R.string.PrivacyPolicy)
                            openUrl(this@InfoGeneral, location)
                        }
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // The superclass call sets the default link colour and underline; only
                            // the colour is replaced here.
                            ds.color = Color.parseColor("#474cae")
                        }
                    }, 95, 109, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    setSpan(object : ClickableSpan() {
                        override fun onClick(v: View) {
                            val location = getString(R.string.Terms)
                            openUrl(this@InfoGeneral, location)
                        }
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color = Color.parseColor("#474cae")
                        }
                    }, 114, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Uses the same condition as the optional sentence in mainInfo. Without that
                    // sentence, offsets 152 to 168 would land on other words of the closing text.
                    if (settings.eeaCitizen.value != settings.notInEea)
                        setSpan(object : ClickableSpan() {
                            override fun onClick(v: View) {
                                // With CLEAR_TOP, any activities above an existing PrivacyPolicy
                                // in the task are closed rather than stacked on top.
                                startActivity(Intent(baseContext, PrivacyPolicy::class.java)
                                    .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
                            }
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.color = Color.parseColor("#474cae")
                            }
                        }, 152, 168, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

        val textView = TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).also {
                    it.marginStart = scale(9f).toInt()
                    it.marginEnd = scale(9f).toInt()
                    it.topMargin = scale(25f).toInt()
                    it.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    it.addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            id = View.generateViewId()
            // styleText sets an empty text, which the next line replaces with the spanned string.
            styleText(this, scale(15f), Color.parseColor("#7d7d7d"), "")
            text = spanned
            // Without a LinkMovementMethod, touches on the ClickableSpans never reach their
            // onClick.
            movementMethod = LinkMovementMethod.getInstance()
            body.addView(this)
        }

        // This 1x1 centred view is the anchor for both buttons. Rate ends at its start and Share
        // begins at its end, each with a 5-unit margin, so the pair straddles the centre line.
        val dummy = TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(1, 1).also {
                it.addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            id = View.generateViewId()
            body.addView(this)
        }

        val rateButton = Button(this).apply {
            layoutParams = RelativeLayout.LayoutParams(scale(135f).toInt(), scale(43f).toInt()).also {
                it.addRule(RelativeLayout.BELOW, textView.id)
                it.addRule(RelativeLayout.START_OF, dummy.id)
                it.topMargin = scale(20f).toInt()
                it.marginEnd = scale(5f).toInt()
            }
            styleText(this, scale(18f), Color.parseColor("#7d7d7d"), "⭐ Rate ⭐")
            isAllCaps = false
            setBackgroundResource(R.drawable.buttons_back)
            setPadding(0,0,0,0)
            id = View.generateViewId()
            body.addView(this)

            setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    fadeOut(v)
                    // The market: URI goes to an installed store app. If none handles it,
                    // startActivity throws ActivityNotFoundException and the web page is tried
                    // through openUrl instead.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")))
                    } catch (e: ActivityNotFoundException) {
                        openUrl(this@InfoGeneral,
                            "https://play.google.com/store/apps/details?id=$packageName")
                    }
                    // The rateUsClicked setting is set whichever route opened, including when
                    // openUrl finds no handler.
                    AppSettings.holder.get(applicationContext).rateUsClicked.value = true
                }
            })
        }

        val shareButton = Button(this).apply {
            layoutParams = RelativeLayout.LayoutParams(scale(135f).toInt(), scale(43f).toInt()).also {
                it.addRule(RelativeLayout.BELOW, textView.id)
                it.addRule(RelativeLayout.END_OF, dummy.id)
                it.topMargin = scale(20f).toInt()
                it.marginStart = scale(5f).toInt()
            }
            styleText(this, scale(18f), Color.parseColor("#7d7d7d"), "Share")
            isAllCaps = false
            setBackgroundResource(R.drawable.buttons_back)
            setPadding(0,0,0,0)
            id = View.generateViewId()
            body.addView(this)

            setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    fadeOut(v)
                    // The chooser lets the user pick the sharing app; the shared text is the store
                    // link built from the package name.
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT,
                                    "https://play.google.com/store/apps/details?id=${applicationContext.packageName}")
                            },
                            "Share this app with your friends..."))
                }
            })
        }
        // Both foregrounds are set only here, so fadeOut's animation and the ripple never run
        // together.
        if (hasRippleSupport) {
            rateButton.foreground =
                resources.getDrawable(R.drawable.ripple_gray, theme)
            shareButton.foreground =
                resources.getDrawable(R.drawable.ripple_gray, theme)
        }
    }

    /**
     * Starts the intent only if some activity resolves it, so a URL with no handler does nothing
     * instead of throwing.
     */
    private fun openUrl(ctx: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (intent.resolveActivity(ctx.packageManager) != null)
            ctx.startActivity(intent)
    }

    private fun fadeOut(view: View) {
        if (!hasRippleSupport) {
            (AlphaAnimation(1f, 0f)).apply {
                duration = 40
                view.startAnimation(this)
            }
        }
    }

    private fun styleText(view: TextView, size: Float, color: Int, text: String) {
        view.apply {
            // The size is already in pixels from scale, so it must be applied as PX rather than
            // SP.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            setText(text)
            setTextColor(color)
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
    }

    // Scales a size by the screen height, shrinking it on very tall screens
    private fun scale(size: Float): Float {
        // Example: on a 1080x2400 screen the ratio is 2.22, so scale(15f) gives 15 * 0.001458333 *
        // 2400 * (3.056 - 2.222) = 15 * 3.5 * 0.834, about 43.8 px.
        return if (screenHeight / screenWidth <= 2.056f)
            size * 0.001458333f * screenHeight
        else
            size * 0.001458333f * screenHeight * (3.056f - (screenHeight / screenWidth))
    }
}
