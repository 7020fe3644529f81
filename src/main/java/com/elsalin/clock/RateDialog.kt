/*
 * Builds and shows a promotional dialog that displays a stored picture and links to another app's
 * store page, then hands control back through a callback. showRateDialog wraps a RelativeLayout in
 * a transparent, title-less Dialog, fills it through ButtonBuilder with a title, the picture and a
 * row of three text buttons, and gives each its own handler. Every handled exit (a button, the
 * picture, a failed image load, or a cancel) dismisses the dialog and then calls totalFinish. The
 * screen size read at construction feeds scaleDp, which sizes the padding, and rippleEnabled
 * decides between ripple foregrounds and a short fade as press feedback.
 */
package com.elsalin.clock

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File

class RateDialog(base: Context) : ContextWrapper(base) {
    /**
     * The sizes are Float, so screenHeight/screenWidth in scaleDp is a fractional ratio rather
     * than integer division.
     */
    private val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()
    private val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
    /**
     * View.setForeground only exists from API 23, so this flag guards the ripple foregrounds and
     * also decides whether fadeOut animates, which gives older devices an alpha flash instead of a
     * ripple.
     */
    private val rippleEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * NewApi is suppressed because the setForeground calls below are guarded by rippleEnabled
     * rather than by an inline SDK check.
     */
    @SuppressLint("NewApi")
    fun showRateDialog(totalFinish: () -> Unit) {
        // lateinit because laterListener below captures mainDialog before the Dialog is
        // constructed; no click can arrive before the dialog is shown, and by then it is assigned.
        lateinit var mainDialog: Dialog

        val laterListener = object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                mainDialog.dismiss()
                // Unlike No thanks, Check store and the picture, Later leaves homeAdsClicked
                // unchanged.
                totalFinish()
            }
        }

        val button: ButtonBuilder = ButtonBuilder(this@RateDialog)
        val appSettings = AppSettings.holder.get(applicationContext)
        val mainRelative = RelativeLayout(this@RateDialog)

        mainRelative.layoutParams =
                RelativeLayout.LayoutParams(button.wrapContent, button.wrapContent)
        mainRelative.setBackgroundResource(R.drawable.rateback)
        // Example: on a 1080x1920 screen the ratio of about 1.78 is at most 2.056, so scaleDp(10f)
        // is 10 × 0.001458333 × 1920, about 28 px; toInt truncates rather than rounds.
        mainRelative.setPadding(scaleDp(10f).toInt(), scaleDp(15f).toInt(), scaleDp(10f).toInt(), scaleDp(10f).toInt())
        // The transparent window background set below means only mainRelative's rateback
        // background is seen, not the theme's frame.
        mainDialog = Dialog(this@RateDialog, android.R.style.Theme_Dialog)
        mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mainDialog.setContentView(mainRelative)
        // Outside touches are ignored, but a back press still cancels the dialog, and that cancel
        // is routed to CancelListener at the end.
        mainDialog.setCanceledOnTouchOutside(false)
        mainDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is shown before its children are built, so the views are added into a layout
        // that is already on screen.
        mainDialog.show()
        button.attach(mainRelative)
        // The rules arrays come in rule/anchor pairs: the title is pinned to the parent's top, and
        // later views pass title.id or picImage.id with below to stack under it.
        val title = button.view(button.textType, mainRelative,
                width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.WRAP_CONTENT,
                marginLeft = 8f, marginTop = 20f, marginRight = 8f,
                rules = intArrayOf(button.alignParentTop, 0, button.centerHorizontal, 0), src = "transp",
                text = "Have a look at our last effort", textSize = 22f, textColor = "#117b96",
                textGravity = Gravity.CENTER, isMultiLine = true, onClick = {})
        // Picture size comes from storeInfo's width and height ratios; the cast to ImageView lets
        // Glide load into it.
        val picImage = button.view(button.imageType, mainRelative,
                widthDp = appSettings.storeInfo.widthRatio(), heightDp = appSettings.storeInfo.heightRatio(),
                marginTop = 20f, rules = intArrayOf(button.below, title.id, button.centerHorizontal, 0),
                src = "", onClick = {}) as ImageView
        try {
            // Skipping both the memory and the disk cache makes each showing read picAds.jpg from
            // filesDir again, so a replaced file under the same name is picked up.
            Glide.with(applicationContext).load(File(filesDir.path, "picAds.jpg")).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(picImage)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure while starting the load closes the dialog and returns control to the
            // caller; the code below still runs.
            mainDialog.dismiss()
            totalFinish()
        }
        // This row sits under the picture and holds the three 93-wide buttons side by side, the
        // last two offset by 10 of left margin.
        val holder = button.linearLayout(mainRelative, width = ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp = 46f, marginTop = 20f,
                rules = intArrayOf(button.below, picImage.id, button.centerHorizontal, 0))
        val noThanks = button.rowView(button.textType, holder, widthDp = 93f, heightDp = 44f,
                text = "No, thanks", textSize = 15f, textColor = "#99117b96", isMultiLine = true, onClick = {})
        val later = button.rowView(button.textType, holder, widthDp = 93f, heightDp = 44f, marginLeft = 10f,
                text = "Later", textSize = 15f, textColor = "#99117b96", isMultiLine = true, onClick = {})
        val checkStore = button.rowView(button.textType, holder, widthDp = 93f, heightDp = 44f, marginLeft = 10f,
                src = "", text = "Check store", textSize = 15f, textColor = "#ffffff", isMultiLine = true, onClick = {})
        checkStore.setBackgroundResource(R.drawable.checkstorebutt)
        later.setOnClickListener(laterListener)
        if (rippleEnabled) {
            later.setForeground(resources.getDrawable(R.drawable.ripple_gray, theme))
        }
        noThanks.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                // No thanks stores homeAdsClicked as true, just as Check store and the picture do,
                // so declining and visiting end in the same stored state.
                appSettings.homeAdsClicked.value = true
                mainDialog.dismiss()
                totalFinish()
            }
        })
        if (rippleEnabled) {
            noThanks.setForeground(resources.getDrawable(R.drawable.ripple_gray, theme))
        }
        checkStore.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                appSettings.homeAdsClicked.value = true
                try {
                    // The market scheme targets an installed store app; if none handles it,
                    // startActivity throws ActivityNotFoundException and the web URL is tried
                    // instead. Assigning flags replaces any existing flags with CLEAR_TOP alone.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appSettings.storeInfo.packageName))
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    openUrl(this@RateDialog, "https://play.google.com/store/apps/details?id=" + appSettings.storeInfo.packageName)
                }
                mainDialog.dismiss()
                totalFinish()
            }
        })
        if (rippleEnabled) {
            checkStore.setForeground(resources.getDrawable(R.drawable.ripple_gray, theme))
        }
        // Tapping the picture does the same as Check store.
        picImage.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                appSettings.homeAdsClicked.value = true
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appSettings.storeInfo.packageName))
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    openUrl(this@RateDialog, "https://play.google.com/store/apps/details?id=" + appSettings.storeInfo.packageName)
                }
                mainDialog.dismiss()
                totalFinish()
            }
        })
        if (rippleEnabled) {
            picImage.setForeground(resources.getDrawable(R.drawable.ripple_gray, theme))
        }
        // A back-press cancel reaches CancelListener, which dismisses and calls totalFinish; the
        // dismiss() calls in the handlers above do not fire an OnCancelListener, so those paths do
        // not call totalFinish a second time.
        mainDialog.setOnCancelListener(CancelListener(mainDialog, totalFinish))
    }

    /**
     * Holds the dialog and callback as fields; onCancel ignores its dialog argument and dismisses
     * mainDialog.
     */
    private class CancelListener(val mainDialog: Dialog, val totalFinish: () -> Unit): DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            mainDialog.dismiss()
            totalFinish()
        }

    }

    /**
     * Starts the VIEW intent only when some activity resolves it; otherwise nothing happens and
     * the user gets no feedback.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
    // Animate button fade out
    private fun fadeOut(bt: View) {
        // When ripples are available they are the press feedback, so this 40 ms fade from opaque
        // to transparent runs only on older devices; without fillAfter the view snaps back to full
        // opacity when it ends.
        if (!rippleEnabled) {
            val fadeOut = AlphaAnimation(1f, 0f)
            fadeOut.duration = 40
            bt.startAnimation(fadeOut)
        }
    }

    // Scales a design size by the screen height, shrinking it on screens taller than the given ratio
    private fun scaleDp(dp: Float, ratio: Float = 2.056f): Float  {
        // Example: on 1080x2400 the ratio is about 2.222, above 2.056, so the result is multiplied
        // by 1 + 2.056 − 2.222 ≈ 0.834; scaleDp(10f) then gives about 35 × 0.834 ≈ 29 px instead
        // of 35.
        return if (screenHeight/screenWidth <= ratio)
                dp * 0.001458333f * screenHeight else
                    dp * 0.001458333f * screenHeight * (1 + ratio - screenHeight/screenWidth)
    }

}
