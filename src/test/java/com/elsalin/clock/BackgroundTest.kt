/*
 * Robolectric tests of the Background screen with native graphics on a 320 by 470 mdpi screen.
 * They cover the arrows stepping through the preset pictures with wrap-around, and the gallery
 * path through the storage permission, the chooser and the cropper into pic.jpg. They also cover
 * the denied-permission toast and the colour dialog with snow kept per background. The fields are
 * rebuilt for each test, so each test gets a new screen.
 */
package com.elsalin.clock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h470dp-mdpi")
class BackgroundTest {
    private val settings = freshSettings()
    private val screen = Robolectric.buildActivity(Background::class.java).setup().get()
    /**
     * pic.jpg in the app's files receives the cropped gallery picture. The screen deletes it when
     * a preset or a colour becomes the background.
     */
    private val picture = File(screen.filesDir, "pic.jpg")

    /**
     * The arrows are the image views as tall as the one rotated 180 degrees, which finds both
     * without ids.
     */
    private fun arrows() = screen.window.decorView.all().filterIsInstance<ImageView>()
        .filter { it.layoutParams.height == screen.window.decorView.all().first { v -> v.rotation == 180f }.layoutParams.height }
    private fun click(text: String) = screen.window.decorView.withText(text).performClick()
    /**
     * The snow check is the first square image view whose parent is a LinearLayout.
     */
    private fun check() = screen.window.decorView.all().filterIsInstance<ImageView>().first { it.layoutParams.width == it.layoutParams.height && it.parent is android.widget.LinearLayout }

    @Test
    fun arrowsStepThroughThePicturesAndWrap() {
        // The sort puts the rotated arrow first, so left comes before right whatever their layout
        // order.
        val (left, right) = arrows().sortedBy { if (it.rotation == 180f) 0 else 1 }
        left.performClick()
        // From index 0, left wraps to 13, the last of 14 presets. Right then goes back to 0 and on
        // to 1.
        assertEquals(13, settings.backgroundIndex.value)
        right.performClick()
        assertEquals(0, settings.backgroundIndex.value)
        right.performClick()
        assertEquals(1, settings.backgroundIndex.value)
        assertTrue(AppSettings.settingsChanged)

        picture.writeText("old")
        settings.picType.value = settings.singleColor
        // Switching back to presets resets picType and deletes the old gallery file.
        click("From pre-installed")
        assertEquals(settings.presetPicture, settings.picType.value)
        assertFalse(picture.exists())
    }

    @Test
    fun galleryPictureIsPickedCroppedAndShown() {
        click("From Gallery")
        val asked = shadowOf(screen).lastRequestedPermission
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        // The test answers the request directly with both granted, after which the screen starts
        // the image chooser.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, picker.requestCode)

        val source = File(screen.cacheDir, "picked.png")
        // A 400 by 300 PNG written to the cache is returned as the chooser's result, which sends
        // the screen on to the cropper.
        source.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        // Running the cropper on the crop intent writes its output, and the cropper reports
        // RESULT_OK.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)

        // The largest centred area of the screen's 32:47 that fits 400x300
        val cropped = BitmapFactory.decodeFile(picture.path)
        // 300 × 320 / 470 = 204.3, so the crop is 204 wide by the full 300 high.
        assertEquals(204, cropped.width)
        assertEquals(300, cropped.height)
        // Only after the crop result does picType become galleryPicture and the arrows hide.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null)
        assertEquals(settings.galleryPicture, settings.picType.value)
        assertTrue(arrows().all { it.visibility == View.GONE })
    }

    @Test
    fun aDeniedPermissionShowsItsMessage() {
        click("From Gallery")
        val asked = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("Access to gallery denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun colourSetStoresTheColourAndSnowIsKeptPerPicture() {
        // With preset 0 shown, the check enables snow under the key "0".
        check().performClick()
        assertTrue(settings.isSnowEnabled("0"))

        // A cancelled colour keeps the gallery picture that is still the background
        picture.writeText("gallery")
        settings.picType.value = settings.galleryPicture
        click("From Colors")
        // Cancelling the colour dialog leaves pic.jpg in place, because only Set changes the
        // background.
        ShadowDialog.getLatestDialog().cancel()
        assertTrue(picture.exists())

        click("From Colors")
        val dialog = ShadowDialog.getLatestDialog()
        val picker = dialog.window!!.decorView.all().filterIsInstance<ColorPickerView>().first()
        // If the dialog has not laid out the picker, it is given 300 by 345, the 1.15 ratio
        // ConfirmDialog uses.
        if (picker.width == 0) picker.layout(0, 0, 300, 345)
        picker.draw(Canvas(Bitmap.createBitmap(300, 345, Bitmap.Config.ARGB_8888)))
        fun touch(action: Int, x: Float, y: Float) =
            picker.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // A tap at (200,60) picks a colour, which has to differ from 0xff2d9cb4.
        touch(MotionEvent.ACTION_DOWN, 200f, 60f)
        touch(MotionEvent.ACTION_UP, 200f, 60f)
        val chosen = picker.finalColor
        assertNotEquals(0xff2d9cb4.toInt(), chosen)
        // A press at (150,310), near the bottom of the 345 px picker, acts as Set. The main looper
        // is then idled before the checks.
        touch(MotionEvent.ACTION_DOWN, 150f, 310f)
        shadowOf(Looper.getMainLooper()).idle()

        // Set stored the colour, switched picType, deleted pic.jpg, closed the dialog and hid the
        // arrows.
        assertEquals(chosen, settings.backgroundColor.value)
        assertEquals(settings.singleColor, settings.picType.value)
        assertFalse(picture.exists())
        assertFalse(dialog.isShowing)
        assertTrue(arrows().all { it.visibility == View.GONE })
        // Snow for singleColor starts off. The check turns it on and leaves key "0" as it was.
        assertFalse(settings.isSnowEnabled("singleColor"))
        check().performClick()
        assertTrue(settings.isSnowEnabled("singleColor"))
        assertTrue(settings.isSnowEnabled("0"))
    }
}
