/*
 * Shows a five-star rating prompt and routes the user by the star tapped, reporting completion
 * through a callback. showRatingDialog builds a transparent dialog with a star picture, a message,
 * a row of five empty star images and two hidden text buttons, Comment and Exit. A tap on the
 * fifth star sends the user to this app's store page and closes the dialog. A tap on stars one to
 * four fills the stars up to it and fades the two buttons in. Every tap passes through
 * choiceOfStars, which uses selectedRating as a two-state switch to decide whether a position
 * means a star or a button choice.
 */
package com.elsalin.clock

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide

class StarRatingDialog(base: Context) : ContextWrapper(base) {
    /**
     * The button codes 10 and 11 lie outside the star indices 0..4, so choiceOfStars can tell them
     * apart from star taps through the same Int parameter.
     */
    private val exitChoice = 11
    private val commentChoice = 10
    /**
     * Read once at construction and used only by scaleDp, so a later change in screen size does
     * not alter this dialog's padding.
     */
    private val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()
    private val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
    // 0 while no star was chosen, 1 afterwards
    private var selectedRating = 0

    /**
     * Gates setForeground, which exists only from API 23, and decides whether fadeOut runs.
     */
    private val rippleEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @SuppressLint("NewApi")
    fun showRatingDialog(totalFinish: () -> Unit) {
        val button: ButtonBuilder = ButtonBuilder(this@StarRatingDialog)
        val appSettings = AppSettings.holder.get(applicationContext)

        val mainRelative = RelativeLayout(this@StarRatingDialog)

        mainRelative.layoutParams =
            RelativeLayout.LayoutParams(button.wrapContent, button.wrapContent)
        mainRelative.setBackgroundResource(R.drawable.rateback)
        mainRelative.setPadding(scaleDp(15f).toInt(), scaleDp(15f).toInt(), scaleDp(15f).toInt(), scaleDp(10f).toInt())
        val mainDialog = Dialog(this@StarRatingDialog, android.R.style.Theme_Dialog)
        mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mainDialog.setContentView(mainRelative)
        mainDialog.setCanceledOnTouchOutside(false)
        mainDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mainDialog.show()
        button.attach(mainRelative)
        // The source is an asset path, and the rows below are chained with below rules: message
        // under starImage, holder under message, lastHolder under holder.
        val starImage = button.view(button.imageType, mainRelative, sizeDp = 140f, marginTop = 15f, aspectRatio = 1.7f,
            rules = intArrayOf(button.alignParentTop, 0, button.centerHorizontal, 0), src = "drawables/star.png", onClick = {})
        val message = button.view(button.textType, mainRelative, width = button.matchParent, height = button.wrapContent,
            marginTop = 16f, aspectRatio = 1.7f, rules = intArrayOf(button.below, starImage.id, button.centerHorizontal, 0),
            src = "transp", text = "How was your experience with us?\n\nPlease support us by giving 5 star rating!",
            textSize = 18.5f, textColor = "#117b96", textGravity = Gravity.CENTER, onClick = {}) as TextView
        val holder = button.linearLayout(mainRelative, width = ViewGroup.LayoutParams.MATCH_PARENT, heightDp = 70f,
            marginTop = 15f, aspectRatio = 1.7f, rules = intArrayOf(button.below, message.id, button.centerHorizontal, 0))

        // All five start as the empty star; their array positions are the indices 0..4 that the
        // click handlers pass on.
        val images = Array(5) { index ->
            button.rowView(button.imageType, holder, sizeDp = 60f, src = "drawables/star_empty.png",
                aspectRatio = 1.7f, onClick = {}) as ImageView
        }
        // Loads the full or the empty star PNG from the app's assets through Glide, casting the
        // View back to ImageView for into().
        val starSetter : ( View, Boolean ) -> Unit = { image, isFull ->
            Glide.with(applicationContext)
                .load("file:///android_asset/drawables/${if (isFull) "star_full" else "star_empty"}.png")
                .into(image as ImageView)
        }
        val lastHolder = button.linearLayout(mainRelative, width = ViewGroup.LayoutParams.WRAP_CONTENT,
            height = ViewGroup.LayoutParams.WRAP_CONTENT, marginTop = 15f, aspectRatio = 1.7f,
            rules = intArrayOf(button.below, holder.id, button.centerHorizontal, 0))
        val comment = button.rowView(button.textType, lastHolder, widthDp = 145f, heightDp = 43f, aspectRatio = 1.7f,
            text = "Comment", textSize = 19f, textColor = "#117b96", onClick = {})
        // INVISIBLE rather than GONE keeps the buttons' space in lastHolder, so nothing shifts
        // when fadeIn reveals them. Invisible views also take no clicks, so choiceAfterRating cannot
        // run before a low rating.
        comment.visibility = View.INVISIBLE
        val exit = button.rowView(button.textType, lastHolder, widthDp = 145f, heightDp = 43f, marginLeft = 15f,
            aspectRatio = 1.7f, text = "Exit", textSize = 19f, textColor = "#117b96", onClick = {})
        exit.visibility = View.INVISIBLE
        // Reached only once selectedRating is 1. Comment opens a CommentDialog and keeps this
        // dialog open, so it can be tapped again; Exit records rateUsClicked, dismisses and hands
        // control to the caller.
        val choiceAfterRating : (Int) -> Unit = { position ->
            if ( position == commentChoice ) {
                CommentDialog(this@StarRatingDialog).show()
            }
            else if ( position == exitChoice ) {
                appSettings.rateUsClicked.value = true
                mainDialog.dismiss()
                totalFinish()
            }
        }

        // Example: with selectedRating 0, position 2 reveals the buttons and sets selectedRating
        // to 1, while position 10 or 11 matches neither branch and is ignored; once selectedRating
        // is 1, every position goes to choiceAfterRating, which acts only on 10 and 11.
        val choiceOfStars: (Int) -> Unit = { position ->
            if (selectedRating == 0) {
                if (position == 4){
                    appSettings.rateUsClicked.value = true
                    try {
                        // Uses this context's own packageName, so the store page is for the
                        // running app; the web URL is the fallback when no store app handles the
                        // market scheme.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    } catch (anfe: ActivityNotFoundException) {
                        openUrl(this@StarRatingDialog, "https://play.google.com/store/apps/details?id=${packageName}")
                    }
                    // selectedRating stays 0 on this path.
                    mainDialog.dismiss()
                }
                else if ( 0 <= position && position <= 3) {
                    appSettings.rateUsClicked.value = true
                    fadeIn(exit)
                    fadeIn(comment)
                    // From here on, star taps show a toast and the now visible buttons take
                    // clicks.
                    selectedRating = 1
                }
            }
            else if ( selectedRating == 1 ) {
                choiceAfterRating(position)
            }
        }

        images.forEachIndexed { index, image ->
            image.setOnClickListener(object: DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    if (selectedRating == 0) {
                        fadeOut(v)
                        // Example: tapping the third star (index 2) sets images 0, 1 and 2 to
                        // star_full and 3 and 4 to star_empty; the fifth star skips the refill and
                        // goes straight to the store path.
                        if (index != 4) images.forEachIndexed{ idx, imageView -> starSetter(imageView, idx <= index) }
                        choiceOfStars(index)
                    }
                    else {
                        // Any star tap after a rating of one to four lands here, so the rating
                        // cannot be changed.
                        Toast.makeText(this@StarRatingDialog, "You have already chosen!", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        comment.setOnClickListener(object: DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                // Routed through choiceOfStars rather than choiceAfterRating directly, so the
                // selectedRating check still applies.
                choiceOfStars(commentChoice)
            }
        })
        exit.setOnClickListener(object: DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                choiceOfStars(exitChoice)
            }
        })
        // Only the two text buttons get ripple foregrounds; the star images never do.
        if (rippleEnabled) {
            comment.setForeground(resources.getDrawable(R.drawable.ripple_gray, theme))
            exit.setForeground(resources.getDrawable(R.drawable.ripple_gray, theme))
        }
    }

    /**
     * Starts the VIEW intent only when some activity resolves it; otherwise it silently does
     * nothing.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    // Animate button fade out
    private fun fadeOut(bt: View) {
        // Runs only below API 23, where no ripple was set: a 40 ms fade that snaps back to full
        // opacity when it ends.
        if (!rippleEnabled) {
            val fadeOut = AlphaAnimation(1f, 0f)
            fadeOut.duration = 40
            bt.startAnimation(fadeOut)
        }
    }

    private fun fadeIn(bt: View) {
        // Setting alpha to 0 before making the view visible keeps it from showing at full opacity
        // for a frame; it then animates to opaque over 500 ms.
        bt.alpha = 0f
        bt.visibility = View.VISIBLE
        bt.animate().alpha(1f).setDuration(500).start()
    }

    // Scales a design size by the screen height, shrinking it on screens taller than the given ratio
    private fun scaleDp(dp: Float, ratio: Float = 2.056f): Float  {
        // Example: on 1080x1920 the ratio of about 1.78 is at most 2.056, so scaleDp(15f) is 15 ×
        // 0.001458333 × 1920, about 42 px; on 1440x3200 the ratio of about 2.222 scales the
        // unreduced 70 px by 1 + 2.056 − 2.222 ≈ 0.834, giving about 58 px.
        return if (screenHeight/screenWidth <= ratio)
            dp * 0.001458333f * screenHeight else
            dp * 0.001458333f * screenHeight * (1 + ratio - screenHeight/screenWidth)
    }
}
