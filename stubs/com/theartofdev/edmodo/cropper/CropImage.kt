// Stand-in for the image cropper library, which is not served here. Only the members the app
// calls: the picker intents, and a builder whose start() opens CropImageActivity, a plain crop.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Builds picker and crop intents; only the size, output and aspect settings reach the crop screen.
 */
object CropImage {
    const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 200
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /**
     * Both flags are ignored here, unlike the library, whose chooser can also offer the camera.
     */
    fun getPickImageChooserIntent(context: Context, title: CharSequence, includeDocuments: Boolean, includeCamera: Boolean): Intent =
        Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), title)

    fun getPickImageResultUri(context: Context, data: Intent?): Uri? = data?.data

    class ActivityBuilder(private val source: Uri?) {
        private val intent = Intent().putExtra(CropImageActivity.SOURCE, source)

        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setRequestedSize(width: Int, height: Int, options: CropImageView.RequestSizeOptions) =
            apply { intent.putExtra(CropImageActivity.SIZE, intArrayOf(width, height)) }

        fun setOutputUri(output: Uri) = apply { intent.putExtra(CropImageActivity.OUTPUT, output) }

        fun setAspectRatio(x: Int, y: Int) = apply { intent.putExtra(CropImageActivity.ASPECT, intArrayOf(x, y)) }

        fun setCropMenuCropButtonTitle(title: CharSequence) = this

        fun start(activity: Activity) {
            intent.setClass(activity, CropImageActivity::class.java)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}

class CropImageView {
    enum class Guidelines { OFF }
    enum class RequestSizeOptions { RESIZE_INSIDE }
}
