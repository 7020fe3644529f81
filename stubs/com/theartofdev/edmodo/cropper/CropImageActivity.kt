// Stand-in for the image cropper's crop screen: it crops at once, with no user interface. It takes
// the largest centred area of the requested aspect ratio, fits it inside the requested size and
// writes it as JPEG to the output URI.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import kotlin.math.min

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(SOURCE)!!
        val output = intent.getParcelableExtra<Uri>(OUTPUT)!!
        val aspect = intent.getIntArrayExtra(ASPECT) ?: intArrayOf(1, 1)
        val size = intent.getIntArrayExtra(SIZE) ?: intArrayOf(Int.MAX_VALUE, Int.MAX_VALUE)
        val picture = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }

        val unit = min(picture.width.toFloat() / aspect[0], picture.height.toFloat() / aspect[1])
        val cropWidth = (unit * aspect[0]).toInt()
        val cropHeight = (unit * aspect[1]).toInt()
        var cropped = Bitmap.createBitmap(picture, (picture.width - cropWidth) / 2, (picture.height - cropHeight) / 2, cropWidth, cropHeight)
        val fit = min(1f, min(size[0].toFloat() / cropWidth, size[1].toFloat() / cropHeight))
        if (fit < 1f) cropped = Bitmap.createScaledBitmap(cropped, (cropWidth * fit).toInt(), (cropHeight * fit).toInt(), true)

        contentResolver.openOutputStream(output)!!.use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val SOURCE = "source"
        const val OUTPUT = "output"
        const val ASPECT = "aspect"
        const val SIZE = "size"
    }
}
