/*
 * Draws an analog clock as a libGDX live wallpaper: the service starts an inner renderer that
 * draws a background, optional snow, a dial with markers, a battery gauge, a date and three hands.
 * Each render() call first asks PowerManager whether the screen is interactive; if not, it only
 * sleeps 150 ms, otherwise drawFrame() draws. drawFrame() first calls reload() when AppSettings
 * reports a change or the surface size differs from the stored one. reload() releases the old
 * assets, reads AppSettings, places every sprite relative to a center point and a unit taken from
 * screen height, and prepares the background from a worker thread, a local file or a plain color.
 * assetsLoaded gates drawing, so until it is true only the loading sprite appears.
 */
package com.elsalin.clock

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import java.io.File
import java.util.Calendar

/**
 * The renderer is an inner class, so it reads this service's context and filesDir directly.
 */
class LwLauncher : AndroidLiveWallpaperService() {
	private lateinit var context: Context

	override fun onCreateApplication() {
		super.onCreateApplication()
		val config = AndroidApplicationConfiguration()
		config.useCompass = false
		config.useAccelerometer = false
		// Touches reach the renderer only when asked for: the double tap needs them.
		config.getTouchEventsForLiveWallpaper = true
		// The renderer reads context in create() and reload(), so it is set before the renderer is
		// created.
		context = applicationContext
		initialize(ClockRenderer(), config)
	}

	/**
	 * Acts as both the libGDX listener and its own input processor. Most lateinit fields are
	 * assigned only in reload(), and dateSprite, batteryGauge, label and snow only when their
	 * feature is on, so each draw sits behind the same flag that guarded the assignment.
	 */
	inner class ClockRenderer : ApplicationAdapter(), InputProcessor {
		private lateinit var back: Sprite
		private lateinit var dial: Sprite
		private lateinit var minuteHand: Sprite
		private lateinit var hourHand: Sprite
		private lateinit var secondHand: Sprite
		private lateinit var dotSprite: Sprite
		private lateinit var capSprite: Sprite
		private lateinit var dateSprite: Sprite
		private lateinit var batteryGauge: BatteryGauge
		private lateinit var label: TextLabel
		private lateinit var clockNumbers: ClockNumbers
		private lateinit var loadingSprite: Sprite
		private lateinit var batch: SpriteBatch
		private lateinit var assets: AssetManager
		private lateinit var settings: AppSettings
		private lateinit var snow: SnowEffect
		/**
		 * Set once the background for the current reload is ready; releaseAssets disposes only
		 * while it is true and then clears it.
		 */
		private var assetsLoaded: Boolean = false
		private var useSolidColor: Boolean = false
		private var screenHeight: Int = 0
		private var screenWidth: Int = 0
		/**
		 * RGBA in the 0..1 range, used as the clear color when useSolidColor is set.
		 */
		private val solidColor = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
		private val center = FloatArray(2)
		/**
		 * Hour, minute and second angles in degrees, clockwise from twelve.
		 */
		private val angles = FloatArray(3)
		/**
		 * Row 0 holds x and row 1 holds y for 12 positions: first the number centers, then
		 * overwritten with dot corners.
		 */
		private lateinit var dotCoords: Array<FloatArray>
		/**
		 * Clock size in pixels (size setting times screen height); every piece of dial geometry
		 * scales from it.
		 */
		private var unit: Float = 0f
		private var batteryPercent: Int = 0
		private var lastHandTime: Long = 0
		/**
		 * Taken from the nrDots setting: values 0 to 4 pick a layout in drawMarkers, and 6 hides
		 * the clock.
		 */
		private var dotMode: Int = 0
		private var lastBatteryCheck: Long = 0
		private var showClock: Boolean = false
		private var showDate: Boolean = false
		private var showBattery: Boolean = true
		private var lastFrameTime: Long = 0
		private var isPaused: Boolean = false
		private var showSnow: Boolean = false
		private var tapOpensSettings: Boolean = false
		private lateinit var tapDetector: SettingsTapDetector
		private var powerManager: PowerManager? = null
		private var isInteractiveApi: Boolean = false
		/**
		 * Raised on every reload; a background worker compares its captured value with it, so only
		 * the latest load installs a texture.
		 */
		private var backLoads = 0


		/**
		 * The isInitialized checks are needed because label exists only when the date or battery
		 * is shown, and clockNumbers and back may never be set. back's texture is made outside the
		 * AssetManager, so it is disposed by hand; textures from loadSprite go with
		 * assets.dispose().
		 */
		private fun releaseAssets() {
			if (assetsLoaded) {
				batch.dispose()
				if (this::back.isInitialized) back.texture.dispose()
				assets.dispose()
				if (this::label.isInitialized) label.dispose()
				if (this::clockNumbers.isInitialized) clockNumbers.dispose()
				System.gc()
				assetsLoaded = false
			}
		}

		/**
		 * Index 0 lies at twelve o'clock. In mode 0, indices 0, 3, 6 and 9 draw numbers and the
		 * rest draw dots; mode 3 draws only those four numbers and mode 4 only those four dots.
		 * Any other value draws nothing.
		 */
		private fun drawMarkers() {
			when (dotMode) {
				0 -> {
					for (i in 0..11) {
						if (i % 3 != 0) {
							dotSprite.setPosition(dotCoords[0][i], dotCoords[1][i])
							dotSprite.draw(batch)
						} else {
							clockNumbers.drawNumber(batch, i)
						}
					}
				}
				1 -> for (i in 0..11) clockNumbers.drawNumber(batch, i)
				2 -> for (i in 0..11) {
					dotSprite.setPosition(dotCoords[0][i], dotCoords[1][i])
					dotSprite.draw(batch)
				}
				3 -> for (i in 0..3) clockNumbers.drawNumber(batch, i * 3)
				4 -> for (i in 0..3) {
					dotSprite.setPosition(dotCoords[0][i * 3], dotCoords[1][i * 3])
					dotSprite.draw(batch)
				}
			}
		}

		private fun drawFrame() {
			isPaused = false
			// The flag lives on AppSettings and is cleared after the rebuild, so one change causes
			// one reload.
			if (AppSettings.settingsChanged) {
				reload()
				AppSettings.settingsChanged = false
			}

			// resize() does nothing, so a size change is caught here. reload stores the new size,
			// so this fires once per change, unless reload returned early on zero height, in which
			// case it retries every frame.
			if (screenHeight != Gdx.graphics.height || screenWidth != Gdx.graphics.width) {
				reload()
			}

			Gdx.gl.glViewport(0, 0, screenWidth, screenHeight)
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

			if (!useSolidColor) {
				Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f) // Transparent
			} else {
				Gdx.gl.glClearColor(solidColor[0], solidColor[1], solidColor[2], solidColor[3])
			}

			if (assetsLoaded) {
				batch.begin()
				// In solid color mode back is not drawn. With blending off, the background
				// overwrites the cleared buffer without mixing alpha.
				if (!useSolidColor) {
					batch.disableBlending()
					back.draw(batch)
					batch.enableBlending()
				}
				if (showSnow) {
					snow.draw(batch)
				}
				if (showClock) {
					dial.draw(batch)
					drawMarkers()
					if (showBattery) {
						updateBattery()
						batteryGauge.draw(batch, batteryPercent.toFloat())
						label.drawTopLeft(batch, "$batteryPercent%")
					}
					if (showDate) {
						dateSprite.draw(batch)
						label.drawCentered(batch, dayName(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) + " " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
					}
					drawHands(batch)
					capSprite.draw(batch)
				}
				batch.end()
				// Without snow, frames are capped near ten per second; snow frames run at full
				// rate.
				if (!showSnow) {
					throttleFrame()
				}
			} else {
				// Shown while a preset background is still being decoded on its worker thread.
				batch.begin()
				loadingSprite.draw(batch)
				batch.end()
			}
		}

		private fun reload() {
			// On a zero-height surface nothing changes, and the stale size makes drawFrame try
			// again.
			if (Gdx.graphics.height == 0) return

			releaseAssets()

			screenHeight = Gdx.graphics.height
			screenWidth = Gdx.graphics.width
			batch = SpriteBatch()
			val landscape = screenWidth >= screenHeight
			assets = AssetManager()
			isInteractiveApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
			powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
			settings = AppSettings.holder[context]

			var bgIndex = settings.backgroundIndex.value

			// -1 maps to index 13, the last entry of the 14-entry pivot tables.
			if (bgIndex == -1) {
				bgIndex = 13
			}

			tapOpensSettings = settings.tapOpensSettings.value
			dotMode = settings.nrDots.value
			showClock = dotMode != 6
			// Example: a screen 2000 high gives a 300×120 loading sprite centered on the screen.
			loadingSprite = loadSprite("drawables/loading.png", (screenWidth * 0.5f), screenHeight * 0.5f, screenHeight * 0.15f, screenHeight * 0.15f * 0.4f)

			// Main sprites
			if (showClock) {
				showBattery = settings.showBattery.value
				showDate = settings.showDate.value

				// Fractions of screen width and height per background index. They are used until
				// the user has placed the clock (landClicked or portClicked); after that the
				// stored fractions apply.
				val landPivots = arrayOf(
					floatArrayOf(0.51f, 0.51f), floatArrayOf(0.765f, 0.45f), floatArrayOf(0.3f, 0.55f), floatArrayOf(0.73f, 0.53f), floatArrayOf(0.33f, 0.5f),
					floatArrayOf(0.38f, 0.5f), floatArrayOf(0.45f, 0.5f), floatArrayOf(0.3f, 0.47f), floatArrayOf(0.75f, 0.64f), floatArrayOf(0.3f, 0.5f),
					floatArrayOf(0.75f, 0.5f), floatArrayOf(0.27f, 0.62f), floatArrayOf(0.35f, 0.5f), floatArrayOf(0.755f, 0.5f)
				)

				val portPivots = arrayOf(
					floatArrayOf(0.5f, 0.65f), floatArrayOf(0.62f, 0.6f), floatArrayOf(0.42f, 0.7f), floatArrayOf(0.62f, 0.7f), floatArrayOf(0.415f, 0.71f),
					floatArrayOf(0.47f, 0.56f), floatArrayOf(0.385f, 0.72f), floatArrayOf(0.5f, 0.67f), floatArrayOf(0.5f, 0.71f), floatArrayOf(0.5f, 0.7f),
					floatArrayOf(0.5f, 0.7f), floatArrayOf(0.5f, 0.7f), floatArrayOf(0.4f, 0.65f), floatArrayOf(0.62f, 0.65f)
				)

				if (landscape) {
					if (!settings.landClicked.value) {
						center[0] = landPivots[bgIndex][0] * screenWidth
						center[1] = landPivots[bgIndex][1] * screenHeight
					} else {
						center[0] = settings.clockLandX.value * screenWidth
						center[1] = settings.clockLandY.value * screenHeight
					}
				} else {
					if (!settings.portClicked.value) {
						center[0] = portPivots[bgIndex][0] * screenWidth
						center[1] = portPivots[bgIndex][1] * screenHeight
					} else {
						center[0] = settings.clockPortX.value * screenWidth
						center[1] = settings.clockPortY.value * screenHeight
					}
				}

				// Example: size 0.5 on a screen 1080 high gives unit 540, so the dial is 540×540.
				val size = if (landscape) settings.clockSizeLand.value else settings.clockSizePort.value
				unit = size * screenHeight.toFloat()

				dial = loadSprite("ora.png", center[0], center[1], unit, unit)
				dial.setAlpha(settings.clockOpacity.value)

				// Each hand's box is raised so that the origin set next lands on the dial center.
				// For the hour hand, the bottom is at center.y + 0.1395u − 0.155u = center.y −
				// 0.0155u, and the origin sits 0.0155u above that, at half the width. The minute
				// and second hands use 0.0225u and 0.11u the same way.
				hourHand = loadSprite("akrepi_zi.png", center[0], center[1] + unit * 0.13949999f, unit * 0.0341f, unit * 0.31f)
				hourHand.setOrigin(unit * 0.01705f, unit * 0.015500001f)

				minuteHand = loadSprite("akrepi_zi.png", center[0], center[1] + unit * 0.20249999f, unit * 0.0315f, unit * 0.45f)
				minuteHand.setOrigin(unit * 0.01575f, unit * 0.022499999f)

				secondHand = loadSprite("akrepi_kuq.png", center[0], center[1] + unit * 0.165f, unit * 0.058025f, unit * 0.55f)
				secondHand.setOrigin(unit * 0.0290125f, unit * 0.11000001f)

				capSprite = loadSprite("pulla.png", center[0], center[1], unit * 0.05f, unit * 0.05f)

				// Placed at the origin here; drawMarkers moves it to each marker before drawing.
				dotSprite = loadSprite("dot.png", 0f, 0f, unit * 0.07f, unit * 0.07f)
				dotSprite.setAlpha(settings.nrOpacity.value)

				if (showDate) {
					dateSprite = loadSprite("fush_data.png", center[0] + unit * 0.22f, center[1], unit * 0.24f, (unit * 0.384f) * 0.22f)
				}

				if (showBattery) {
					batteryGauge = BatteryGauge(assets, unit * 0.0811f, center[0] - unit * 0.25f, center[1])
				}

				// Loaded with mipmaps and shared by the label and the clock numbers.
				val texture = Texture(Gdx.files.internal("font.png"), true)
				val textSize = unit * 0.00038f

				if (showDate || showBattery) {
					// Both anchors are set: drawCentered serves the date and drawTopLeft serves
					// the battery text.
					label = TextLabel(texture, "font", textSize).apply {
						placeCentered(center[0] + unit * 0.22f, center[1], unit * 0.5f)
						placeTopLeft(center[0] - unit * 0.25f, center[1], unit * 0.5f)
						setColor(0f, 0f, 0f, 1f)
					}
				}

				val dis = unit * 0.39f
				val dotDis = unit * 0.40f

				// Clock number positions on the dial
				dotCoords = Array(2) { FloatArray(12) }
				// The angle 30°·i runs clockwise from twelve. For i = 3, sin 90° = 1 and cos 90° =
				// 0, so x = center + dis and y = center, the three o'clock spot, with y pointing
				// up.
				for (i in 0..11) {
					dotCoords[0][i] = center[0] + Math.sin(Math.toRadians(30.0) * i).toFloat() * dis
					dotCoords[1][i] = center[1] + Math.cos(Math.toRadians(30.0) * i).toFloat() * dis
				}

				val clockNumberSize = unit * 0.0008f
				clockNumbers = ClockNumbers(texture, "font", clockNumberSize).apply {
					layoutNumbers(dotCoords[0], dotCoords[1], unit * 0.20f)
					setColor(0f, 0f, 0f, settings.nrOpacity.value)
				}

				// Dot positions, shifted by half the dot size
				for (i in 0..11) {
					// setPosition places the lower-left corner, so half the dot size is subtracted
					// to center each dot on its point.
					dotCoords[0][i] = (center[0] + Math.sin(Math.toRadians(30.0) * i).toFloat() * dotDis) - dotSprite.width * 0.5f
					dotCoords[1][i] = (center[1] + Math.cos(Math.toRadians(30.0) * i).toFloat() * dotDis) - dotSprite.height * 0.5f
				}
			}

			// Snow depends on the current background
			val bgKey = BackgroundKeySupplier().invoke()
			showSnow = settings.isSnowEnabled(bgKey)
			if (showSnow) {
				snow = SnowEffect(context, assets)
			}

			useSolidColor = false
			val picMode = settings.picType.value
			val backLoad = ++backLoads
			if (picMode == settings.presetPicture) {
				// The bitmap is decoded off the render thread. The texture is created in the
				// posted Runnable because GL objects must be made on the GL thread.
				Thread {
					val loader = BitmapLoader()
					val key = (if (landscape) "l/" else "p/") + settings.backgroundIndex.value
					val bitmap = loader.loadBitmap(context, key)

					// The background texture, back and assetsLoaded are set only inside this
					// posted Runnable. Until it runs, drawFrame shows the loading sprite.
					// A load that a later reload has overtaken sets nothing.
					Gdx.app.postRunnable(Runnable {
						if (backLoad != backLoads) return@Runnable
						back = Sprite(loader.toTexture(bitmap))
						back.setBounds(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
						assetsLoaded = true
					})
				}.start()
			} else if (picMode == settings.galleryPicture) {
				// If the image's orientation differs from the screen's, it gets swapped bounds, is
				// centered and is turned 90° about its center. Example: on a 1920×1080 landscape
				// screen, a portrait image gets 1080×1920 at (420, −420) and, once rotated, covers
				// the screen.
				try {
					val texture = Texture(Gdx.files.local("pic.jpg"))
					back = Sprite(texture)
					val isPortraitImage = back.width < back.height

					if (landscape && isPortraitImage || !landscape && !isPortraitImage) {
						back.setBounds(0f, 0f, screenHeight.toFloat(), screenWidth.toFloat())
						back.setPosition(screenWidth * 0.5f - back.width * 0.5f, screenHeight * 0.5f - back.height * 0.5f)
						back.setOriginCenter()
						back.setRotation(90f)
					} else {
						back.setBounds(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
					}

					assetsLoaded = true
				} catch (e: Exception) {
					// Falls back to the preset picture and deletes the file; the nested reload
					// then takes the preset branch, so it runs only once.
					settings.picType.value = settings.presetPicture
					File(filesDir, "pic.jpg").delete()
					reload()
				}
			} else if (picMode == settings.singleColor) {
				// Android color channels 0..255 are scaled to GL's 0..1; 0xFF336699 gives (0.2,
				// 0.4, 0.6, 1.0).
				useSolidColor = true
				solidColor[0] = Color.red(settings.backgroundColor.value) / 255f
				solidColor[1] = Color.green(settings.backgroundColor.value) / 255f
				solidColor[2] = Color.blue(settings.backgroundColor.value) / 255f
				solidColor[3] = Color.alpha(settings.backgroundColor.value) / 255f
				assetsLoaded = true
			}

			tapDetector.setLastTapTime(SystemClock.uptimeMillis() + 1000)
			settings.timestamp = SystemClock.uptimeMillis()

			System.gc()
		}

		/**
		 * With the screen off, each render call just sleeps 150 ms and draws nothing.
		 */
		private fun pauseFrame() {
			isPaused = true
			try {
				Thread.sleep(150)
			} catch (e: InterruptedException) {
				e.printStackTrace()
			}

		}

		/**
		 * Example: if the last frame ended 30 ms ago, it sleeps 70 ms. At 100 ms or more, or on
		 * the first call when lastFrameTime is 0, the wait is not positive and it does not sleep.
		 */
		private fun throttleFrame() {
			val wait = (100 - (SystemClock.uptimeMillis() - lastFrameTime))
			try {
				if (wait in 1..99) {
					Thread.sleep(wait)
				}
			} catch (e: InterruptedException) {
				e.printStackTrace()
			}

			lastFrameTime = SystemClock.uptimeMillis()
		}

		/**
		 * A null receiver returns the sticky battery intent without registering anything. The
		 * percent is 100·level/scale: level 90 with scale 200 gives 45. Exceptions are ignored,
		 * but the check time still advances, so the next try waits 3 s.
		 */
		private fun updateBattery() {
			// Polled every 3 seconds
			if (showBattery && (SystemClock.uptimeMillis() - lastBatteryCheck) > 3_000) {
				try {
					val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
					var level = 0
					var divider = 100.0f
					if (batteryStatus != null) {
						level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
						divider = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1).toFloat()
					}
					batteryPercent = ((100 * level) / divider).toInt()
				} catch (e: Exception) {
				}
				lastBatteryCheck = SystemClock.uptimeMillis()
			}
		}

		/**
		 * The tap detector must exist before reload(), which calls setLastTapTime on it.
		 */
		override fun create() {
			super.create()
			Gdx.input.inputProcessor = this
			// Tap detector
			tapDetector = SettingsTapDetector(context)
			reload()
		}

		/**
		 * powerManager stays null until reload() gets past its zero-height check; until then,
		 * frames are drawn.
		 */
		override fun render() {
			val manager = powerManager
			isPaused = manager != null && if (isInteractiveApi) !manager.isInteractive else !manager.isScreenOn
			if (isPaused) {
				pauseFrame()
			} else {
				drawFrame()
			}
		}

		/**
		 * Blocks in finishLoading until the texture is loaded, with linear filtering; x and y name
		 * the sprite's center. Loading one path twice yields the same managed texture, which the
		 * hour and minute hands share.
		 */
		private fun loadSprite(path: String, x: Float, y: Float, width: Float, height: Float): Sprite {
			val params = TextureLoader.TextureParameter()
			params.magFilter = Texture.TextureFilter.Linear
			params.minFilter = params.magFilter
			assets.load(path, Texture::class.java, params)
			assets.finishLoading()

			val texture = assets.get(path, Texture::class.java)

			val sprite = Sprite(texture)
			sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)

			return sprite
		}

		/**
		 * Stores the release point in the detector's array and leaves the event unconsumed.
		 */
		override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
			tapDetector.getLastTouchPosition()[0] = x
			tapDetector.getLastTouchPosition()[1] = y
			return false
		}

		/**
		 * The angles are recomputed at most once a second. The hour angle includes the minute
		 * fraction: at 3:30 it is (3 + 0.5)·30 = 105° and the minute angle is 180°. They are
		 * negated because libGDX rotation runs counterclockwise.
		 */
		private fun drawHands(batch: SpriteBatch) {
			if (SystemClock.uptimeMillis() > lastHandTime + 1_000) {
				val cal = Calendar.getInstance()
				val mins = cal.get(Calendar.MINUTE)
				angles[0] = (cal.get(Calendar.HOUR) + mins / 60.0f) * 30
				angles[1] = (mins * 6).toFloat()
				angles[2] = cal.get(Calendar.SECOND) * 6.0f

				hourHand.rotation = -angles[0]
				minuteHand.rotation = -angles[1]
				secondHand.rotation = -angles[2]

				lastHandTime = SystemClock.uptimeMillis()
			}
			hourHand.draw(batch)
			minuteHand.draw(batch)
			secondHand.draw(batch)
		}

		override fun keyTyped(character: Char): Boolean {
			return false
		}

		override fun dispose() {
			releaseAssets()
		}

		/**
		 * Taps reach the detector only when the tapOpensSettings setting is on; the event is not
		 * consumed.
		 */
		override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
			if (tapOpensSettings) tapDetector.handleTap(x, y, pointer)
			return false
		}

		override fun keyDown(keycode: Int): Boolean {
			return false
		}

		override fun keyUp(keycode: Int): Boolean {
			return false
		}

		override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
			return false
		}

		override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean {
			return false
		}

		override fun resize(width: Int, height: Int) {
		}

		/**
		 * Maps Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
		 */
		private fun dayName(weekDay: Int): String {
			return when (weekDay) {
				1 -> "SUN"
				2 -> "MON"
				3 -> "TUE"
				4 -> "WED"
				5 -> "THU"
				6 -> "FRI"
				7 -> "SAT"
				else -> "null"
			}
		}

		/**
		 * Scrolls are reported as handled, while the other input callbacks return false.
		 */
		override fun scrolled(amountX: Float, amountY: Float): Boolean {
			return true
		}

		override fun pause() {

		}

		override fun resume() {

		}

		/**
		 * Reads picType when invoked, so it reflects the settings loaded by the current reload.
		 */
		inner class BackgroundKeySupplier : () -> String {
			override fun invoke(): String {
				return when (settings.picType.value) {
					settings.presetPicture -> settings.backgroundIndex.value.toString()
					settings.galleryPicture -> "gallery"
					else -> "singleColor"
				}
			}
		}

	}
}
