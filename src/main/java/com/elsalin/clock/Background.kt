/*
 * Lets the user pick the clock's background from three sources: bundled pictures browsed with
 * arrows, a cropped gallery image saved as pic.jpg in internal storage, or a single color chosen
 * in a dialog. buildLayout creates every view from scratch on start and on each configuration
 * change, and restores the preview from the stored picture type. Every choice writes the shared
 * AppSettings values and raises AppSettings.settingsChanged. A gallery pick runs in order:
 * permission check or request, image chooser, crop activity, then the saved file is shown in
 * onActivityResult. The snowfall checkbox is stored per picture through the key from
 * computeSelectedKey.
 */
package com.elsalin.clock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File

class Background : Activity() {
    private lateinit var settings: AppSettings
    private lateinit var buttons: ButtonBuilder
    /**
     * Nullable so onDestroy can drop the reference; the lateinit views below are reassigned each
     * time buildLayout runs.
     */
    private var rootLayout: RelativeLayout? = null

    private lateinit var sceneView: ImageView

    private lateinit var leftArrow: View
    private lateinit var rightArrow: View

    private lateinit var checkBox : ImageView

    /**
     * The order matters: onRequestPermissionsResult reads exactly two grant results by index.
     */
    private val storagePermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Refreshed in buildLayout and read later by onActivityResult to give the crop the screen's
     * aspect ratio.
     */
    private var screenHeight = 0f
    private var screenWidth = 0f

    /**
     * Handles two stages in turn: the chooser result starts the crop, and the crop result shows
     * the saved file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)

            // For a 1080x1920 screen the GCD is 120, so the crop ratio becomes 9:16.
            val scaled = scaledSize(screenWidth.toInt(), screenHeight.toInt())
            // The crop always writes to the same pic.jpg, replacing any earlier gallery picture.
            CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setRequestedSize(1600, 1600, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setOutputUri(Uri.fromFile(File(filesDir, "pic.jpg")))
                .setAspectRatio(scaled[0], scaled[1]).setCropMenuCropButtonTitle(" Done! ").start(this)
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Caches are skipped because the URI never changes between crops, so a cached copy
            // would show the previous image.
            Glide.with(this).load(Uri.fromFile(File(filesDir, "pic.jpg")))
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(sceneView)

            // The arrows only browse bundled pictures, so they are hidden for a gallery image.
            settings.picType.value = settings.galleryPicture
            leftArrow.visibility = View.GONE
            rightArrow.visibility = View.GONE

            // The key is now "gallery", so the checkbox shows that picture's own snowfall flag.
            setCheckIcon(settings.isSnowEnabled(computeSelectedKey()))

            AppSettings.settingsChanged = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // All views are removed first so the rebuild for the new screen size does not stack a
        // second set on top.
        rootLayout?.removeAllViews()
        buildLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings.holder.get(applicationContext)
        buttons = ButtonBuilder(this)

        rootLayout = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#fafafa"))
        }
        setContentView(rootLayout)

        buildLayout()
    }

    override fun onDestroy() {
        rootLayout?.removeAllViews()
        rootLayout = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request can return an empty array, which falls to the denial toast below.
        if (grantResults.size == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                launchGalleryPicker()
            } else {
                Toast.makeText(this, "Access to gallery denied", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "Access to gallery denied", Toast.LENGTH_LONG).show()
        }
    }

    private fun launchGalleryPicker() {
        // The chosen image comes back in onActivityResult under PICK_IMAGE_CHOOSER_REQUEST_CODE.
        startActivityForResult(
            CropImage.getPickImageChooserIntent(this, "Select Picture", false, false),
            CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
        )
    }

    private fun buildLayout() {
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val landscape = screenWidth >= screenHeight

        buttons.reset()
        val navBarLayout = TitleBarBuilder(this).build(
            parent = rootLayout!!, title = "Background"
        ) { finish() }

        // Keeps the preview at the screen's aspect ratio with a height of 300; for 1080x1920 the
        // width is 1080*300/1920 = 168.75.
        val picWidth = screenWidth * 300 / screenHeight

        // The count of bundled pictures comes from a string resource, so a non-numeric value would
        // throw here.
        val numberOfPics = Integer.parseInt(getString(R.string.picNr))

        val snowCheck = buttons.make(
            buttons.textViewType(), rootLayout!!, buttons.checkStyle(), width = 230.0f, marginTop = 15.0f,
            rules = intArrayOf(buttons.below(), navBarLayout.id, buttons.centerHorizontal(), 0),
            picture = "transp", text = "  Snowfall on this pic",
            isSelected = settings.isSnowEnabled(computeSelectedKey()), clickListener = {}
        )
        // The view is looked up by id and given its own listener, because the listener passed to
        // make is empty.
        checkBox = buttons.findView(snowCheck.id)!! as ImageView
        checkBox.setOnClickListener {
            // Toggles the flag only for the current key, so each bundled picture, the gallery
            // image and the single color keep separate settings.
            settings.snow(computeSelectedKey(), !settings.isSnowEnabled(computeSelectedKey()))
            setCheckIcon(settings.isSnowEnabled(computeSelectedKey()))
            AppSettings.settingsChanged = true
        }

        // Asset path of the selected pre-installed picture for the current orientation
        val backPng = { (if (landscape) "l/" else "p/") + settings.backgroundIndex.value.toString() }

        sceneView = buttons.make(
            buttons.imageViewType(), rootLayout!!, width = picWidth, height = 300.0f, marginTop = 15.0f,
            rules = intArrayOf(buttons.centerHorizontal(), 0, buttons.below(), snowCheck.id),
            background = "#ffffff", clickListener = {}
        ) as ImageView

        // Both arrows are the same image; the left one is rotated 180 degrees to point the other
        // way.
        leftArrow = buttons.make(
            buttons.imageViewType(), rootLayout!!, width = 42.0f, height = 67.200005f,
            marginStart = 10.0f, marginBottom = 116.399994f,
            rules = intArrayOf(buttons.alignStart(), sceneView.id, buttons.alignBottom(), sceneView.id),
            picture = "drawables/arrow.png", clickListener = {}
        ).also { it.rotation = 180.0f }
        rightArrow = buttons.make(
            buttons.imageViewType(), rootLayout!!, width = 42.0f, height = 67.200005f,
            marginEnd = 10.0f, marginTop = 0.0f, marginBottom = 116.399994f,
            rules = intArrayOf(buttons.alignEnd(), sceneView.id, buttons.alignBottom(), sceneView.id),
            picture = "drawables/arrow.png", clickListener = {}
        )
        leftArrow.setOnClickListener {
            // Wraps around: with 5 pictures, index 0 goes to 4; a negative index is left
            // unchanged.
            if (settings.backgroundIndex.value > 0) {
                settings.backgroundIndex.value = settings.backgroundIndex.value - 1
            } else if (settings.backgroundIndex.value == 0) {
                settings.backgroundIndex.value = numberOfPics - 1
            }
            Glide.with(this).asBitmap().load(BitmapLoader().loadBitmap(this, backPng())).into(sceneView)
            setCheckIcon(settings.isSnowEnabled(computeSelectedKey()))
            AppSettings.settingsChanged = true
        }
        rightArrow.setOnClickListener {
            // Wraps around: with 5 pictures, index 4 goes to 0; an index above the last is left
            // unchanged.
            if (settings.backgroundIndex.value < numberOfPics - 1) {
                settings.backgroundIndex.value = settings.backgroundIndex.value + 1
            } else if (settings.backgroundIndex.value == numberOfPics - 1) {
                settings.backgroundIndex.value = 0
            }
            Glide.with(this).asBitmap().load(BitmapLoader().loadBitmap(this, backPng())).into(sceneView)
            setCheckIcon(settings.isSnowEnabled(computeSelectedKey()))
            AppSettings.settingsChanged = true
        }

        // Restores the preview from the stored type; any other value leaves the preview empty with
        // the arrows visible.
        if (settings.picType.value == settings.presetPicture) {
            Glide.with(this).asBitmap().load(BitmapLoader().loadBitmap(this, backPng())).into(sceneView)
        } else if (settings.picType.value == settings.galleryPicture) {
            Glide.with(this).load(Uri.fromFile(File(filesDir, "pic.jpg")))
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(sceneView)
            leftArrow.visibility = View.GONE
            rightArrow.visibility = View.GONE
        } else if (settings.picType.value == settings.singleColor) {
            // Clearing first stops an earlier Glide load from drawing over the plain color.
            Glide.with(this).clear(sceneView)
            sceneView.setBackgroundColor(settings.backgroundColor.value)
            leftArrow.visibility = View.GONE
            rightArrow.visibility = View.GONE
        }

        // Switching back to bundled pictures resets the white background left by a single color
        // and deletes the saved gallery file.
        val fromPreinstalled = buttons.make(
            buttons.textViewType(), rootLayout!!, buttons.buttonStyle(),
            width = 250.0f, height = 40.0f, marginTop = 40.0f,
            rules = intArrayOf(buttons.below(), sceneView.id, buttons.centerHorizontal(), 0),
            text = "From pre-installed", fontSize = 20.0f, isSelectable = true,
            clickListener = {
                sceneView.setBackgroundColor(Color.WHITE)
                Glide.with(this).asBitmap().load(BitmapLoader().loadBitmap(this, backPng())).into(sceneView)
                settings.picType.value = settings.presetPicture
                rightArrow.visibility = View.VISIBLE
                leftArrow.visibility = View.VISIBLE
                setCheckIcon(settings.isSnowEnabled(computeSelectedKey()))
                File(filesDir, "pic.jpg").delete()
                AppSettings.settingsChanged = true
            }
        )
        // Goes through the permission check, so on a first request the picker opens from
        // onRequestPermissionsResult instead.
        val fromPic = buttons.make(
            buttons.textViewType(), rootLayout!!, buttons.buttonStyle(),
            width = 250.0f, height = 40.0f,
            rules = intArrayOf(buttons.centerHorizontal(), 0, buttons.below(), fromPreinstalled.id),
            text = "From Gallery", fontSize = 20.0f, isSelectable = true,
            clickListener = {
                pickImageIfPermitted()
            }
        )
        // The lambda passed to ConfirmDialog.show hides the arrows, drops the gallery file and
        // paints the preview with the stored color.
        buttons.make(
            buttons.textViewType(), rootLayout!!, buttons.buttonStyle(),
            width = 250.0f, height = 40.0f,
            rules = intArrayOf(buttons.centerHorizontal(), 0, buttons.below(), fromPic.id),
            text = "From Colors", fontSize = 20.0f, isSelectable = true,
            clickListener = {
                ConfirmDialog(this).show(settings.backgroundColor.value) {
                    File(filesDir, "pic.jpg").delete()
                    leftArrow.visibility = View.GONE
                    rightArrow.visibility = View.GONE

                    setCheckIcon(settings.isSnowEnabled(computeSelectedKey()))

                    Glide.with(this).clear(sceneView)

                    sceneView.setBackgroundColor(settings.backgroundColor.value)
                    AppSettings.settingsChanged = true
                }
            }
        )
    }

    /**
     * Gives the key under which the snowfall flag is stored: the index as text for a bundled
     * picture, for example "3", "gallery" for the cropped image, and "singleColor" for every other
     * type.
     */
    private fun computeSelectedKey(): String {
        val type = settings.picType.value
        return when {
            (type == settings.presetPicture) -> settings.backgroundIndex.value.toString()
            (type == settings.galleryPicture) -> "gallery"
            else -> "singleColor"
        }
    }

    private fun setCheckIcon(isYes: Boolean) {
        val path = "file:///android_asset/drawables/" + if (isYes) "checkyes.png" else "checkno.png"
        Glide.with(this).load(path).into(checkBox)
    }

    private fun pickImageIfPermitted() {
        if (ensureStoragePermission(this)) launchGalleryPicker()
    }

    // Reduces the given size to its smallest whole-number aspect ratio
    private fun scaledSize(width: Int, height: Int): IntArray {
        // For 1920x1080 the GCD is 120, giving [16, 9]; a zero width gives [0, 1].
        val gcd = greatestCommonDivisor(width, height)
        return intArrayOf(width / gcd, height / gcd)
    }

    /**
     * Euclid's algorithm; tailrec lets the compiler run the recursion as a loop, so no stack
     * grows.
     */
    private tailrec fun greatestCommonDivisor(a: Int, b: Int): Int =
        if (b == 0) a else greatestCommonDivisor(b, a.rem(b))

    private fun ensureStoragePermission(activity: Activity): Boolean {
        // Below Android M, permissions are granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val writePerms = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val readPerms = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (writePerms != PackageManager.PERMISSION_GRANTED || readPerms != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is not checked in onRequestPermissionsResult, which handles any
                // result the same way.
                ActivityCompat.requestPermissions(activity, storagePermissions, 1)
                // Returning false holds off the picker until the user answers the permission
                // prompt.
                return false
            }
        }
        return true
    }
}
