package com.elsalin.clock

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

/** A comment field whose Send hands the comment to a mail app, and whose Cancel closes it. */
class CommentDialog(private val context: Context) {
    fun show(): Dialog {
        val bt = ButtonBuilder(context)
        val root = RelativeLayout(context).apply { setBackgroundResource(R.drawable.rateback) }
        val dialog = Dialog(context, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        val field = EditText(context).apply {
            id = View.generateViewId()
            hint = "Your comment"
            minLines = 4
            setTextColor(Color.BLACK)
            layoutParams = RelativeLayout.LayoutParams(bt.scale(300f).toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        }
        root.addView(field)
        val row = bt.linearLayout(root, width = bt.matchParent, heightDp = 50f, marginTop = 10f, rules = intArrayOf(bt.below(), field.id))
        bt.rowView(bt.textType, row, widthDp = 120f, heightDp = 44f, text = "Cancel", textColor = "#117b96") { dialog.dismiss() }
        bt.rowView(bt.textType, row, widthDp = 120f, heightDp = 44f, marginLeft = 15f, text = "Send", textColor = "#117b96") {
            val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.commentMail)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Logo) + " comment")
                .putExtra(Intent.EXTRA_TEXT, field.text.toString())
            try {
                context.startActivity(mail)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No mail app found", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        dialog.show()
        return dialog
    }
}
