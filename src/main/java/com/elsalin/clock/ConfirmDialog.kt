/*
 * Shows a colour picker in a title-less dialog, starting at the given colour. On Set it stores the
 * chosen colour as backgroundColor, switches picType to singleColor, closes the dialog and only
 * then runs the caller's callback. The dialog is returned.
 */
package com.elsalin.clock

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.view.Window

/** The single-colour picker: Set stores the colour as the background and runs the callback. */
class ConfirmDialog(private val activity: Activity) {
    fun show(color: Int, onSet: () -> Unit): Dialog {
        val settings = AppSettings.holder[activity.applicationContext]
        val size = ButtonBuilder(activity).scale(330f).toInt()
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val picker = ColorPickerView(activity).apply { finalColor = color }
        picker.setListener(object : ColorPickerView.OnSetListener {
            override fun onSet() {
                // This is written before onSet runs, so the callback already sees the new colour
                // and picture type.
                settings.backgroundColor.value = picker.finalColor
                settings.picType.value = settings.singleColor
                dialog.dismiss()
                onSet()
            }
        })
        // The height is 1.15 times the width: a scaled size of 330 px gives 330 by 379.
        dialog.setContentView(picker, ViewGroup.LayoutParams(size, (size * 1.15f).toInt()))
        dialog.show()
        return dialog
    }
}
