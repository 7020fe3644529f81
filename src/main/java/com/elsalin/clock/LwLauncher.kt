package com.elsalin.clock

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.util.Calendar

class LwLauncher : b.b.a.o.a.p() {
	private lateinit var context: Context

	override fun c() {
		super.c()
		val config = b.b.a.o.a.b_2()
		config.j = false
		config.h = false
		// The renderer reads context in b() and reload(), so it is set before the renderer is
		// created.
		context = applicationContext
		a(ClockRenderer(), config)
	}

	inner class ClockRenderer : b.b.a.b_2(), b.b.a.j {
		private lateinit var back: com.badlogic.gdx.graphics.g2d.j
		private lateinit var ora: com.badlogic.gdx.graphics.g2d.j
		private lateinit var minuteHand: com.badlogic.gdx.graphics.g2d.j
		private lateinit var hourHand: com.badlogic.gdx.graphics.g2d.j
		private lateinit var secondHand: com.badlogic.gdx.graphics.g2d.j
		private lateinit var dotSprite: com.badlogic.gdx.graphics.g2d.j
		private lateinit var pullaSprite: com.badlogic.gdx.graphics.g2d.j
		private lateinit var fushSprite: com.badlogic.gdx.graphics.g2d.j
		private lateinit var batteryGauge: BatteryGauge
		private lateinit var label: TextLabel
		private lateinit var clockNumbers: ClockNumbers
		private lateinit var loadingSprite: com.badlogic.gdx.graphics.g2d.j
		private lateinit var batch: com.badlogic.gdx.graphics.g2d.k
		private lateinit var assets: b.b.a.m.e
		private lateinit var settings: AppSettings
		private lateinit var snow: SnowEffect
		private var assetsLoaded: Boolean = false
		private var useSolidColor: Boolean = false
		private var screenHeight: Int = 0
		private var screenWidth: Int = 0
		private val solidColor = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
		private val center = FloatArray(2)
		private val angles = FloatArray(3)
		private lateinit var dotCoords: Array<FloatArray>
		private var unit: Float = 0.toFloat()
		private var batteryPercent: Int = 0
		private var lastHandTime: Long = 0
		private var dotMode: Int = 0
		private var lastBatteryCheck: Long = 0
		private var showClock: Boolean = false
		private var showDate: Boolean = false
		private var showBattery: Boolean = true
		private var lastFrameTime: Long = 0
		private var isPaused: Boolean = false
		private var showSnow: Boolean = false
		private var showThis: Boolean = false
		private lateinit var tapDetector: SettingsTapDetector
		private var powerManager: PowerManager? = null
		private var isInteractiveApi: Boolean = false


		private fun releaseAssets() {
			if (assetsLoaded) {
				batch.a()
				if (this::back.isInitialized) back.e().a()
				assets.k()
				if (this::label.isInitialized) label.dispose()
				if (this::clockNumbers.isInitialized) clockNumbers.dispose()
				System.gc()
				assetsLoaded = false
			}
		}

		private fun drawMarkers() {
			// Mode 0 draws numbers at positions 0, 3, 6 and 9 and dots elsewhere. Mode 1 draws all
			// numbers, 2 all dots, 3 four numbers and 4 four dots.
			when (dotMode) {
				0 -> {
					for (i in 0..11) {
						if (i % 3 != 0) {
							dotSprite.b(dotCoords[0][i], dotCoords[1][i])
							dotSprite.a(batch)
						} else {
							clockNumbers.draw(batch, i)
						}
					}
				}
				1 -> for (i in 0..11) clockNumbers.draw(batch, i)
				2 -> for (i in 0..11) {
					dotSprite.b(dotCoords[0][i], dotCoords[1][i])
					dotSprite.a(batch)
				}
				3 -> for (i in 0..3) clockNumbers.draw(batch, i * 3)
				4 -> for (i in 0..3) {
					dotSprite.b(dotCoords[0][i * 3], dotCoords[1][i * 3])
					dotSprite.a(batch)
				}
			}
		}

		private fun drawFrame() {
			isPaused = false
			// The flag is cleared only after the reload it requested.
			if (AppSettings.sReady) {
				reload()
				AppSettings.sReady = false
			}

			// Any surface size change rebuilds everything, because all positions derive from width
			// and height.
			if (screenHeight != b.b.a.g.b.height || screenWidth != b.b.a.g.b.width) {
				reload()
			}

			b.b.a.g.f.e(0, 0, screenWidth, screenHeight)
			b.b.a.g.f.s(16640)

			if (!useSolidColor) {
				b.b.a.g.f.a(0.0f, 0.0f, 0.0f, 0.0f) // Transparent
			} else {
				b.b.a.g.f.a(solidColor[0], solidColor[1], solidColor[2], solidColor[3])
			}

			if (assetsLoaded) {
				batch.b()
				if (!useSolidColor) {
					batch.c()
					back.a(batch)
					batch.d()
				}
				if (showSnow) {
					snow.draw(batch)
				}
				if (showClock) {
					ora.a(batch)
					drawMarkers()
					if (showBattery) {
						updateBattery()
						batteryGauge.draw(batch, batteryPercent)
						label.drawBattery(batch, "$batteryPercent%")
					}
					if (showDate) {
						fushSprite.a(batch)
						label.drawDate(batch, dayName(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) + " " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
					}
					drawHands(batch)
					pullaSprite.a(batch)
				}
				batch.e()
				// Throttling is skipped while snow is shown.
				if (!showSnow) {
					throttleFrame()
				}
			} else {
				batch.b()
				loadingSprite.a(batch)
				batch.e()
			}
		}

		private fun reload() {
			// A zero height means no surface yet. The current assets are kept until a real size
			// arrives.
			if (b.b.a.g.b.height == 0) return

			releaseAssets()

			screenHeight = b.b.a.g.b.height
			screenWidth = b.b.a.g.b.width
			batch = com.badlogic.gdx.graphics.g2d.k()
			val landscape = screenWidth >= screenHeight
			assets = b.b.a.m.e()
			isInteractiveApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
			powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
			settings = AppSettings.getInstance(context)

			var bgIndex = settings.backgroundIndex.value

			// -1 maps to 13, the last entry of the 14-entry pivot tables.
			if (bgIndex == -1) {
				bgIndex = 13
			}

			showThis = settings.showThis.value
			dotMode = settings.nrDots.value
			// Mode 6 hides the whole clock. drawMarkers handles 0 to 4, so mode 5 shows the dial
			// without markers.
			showClock = dotMode != 6
			loadingSprite = loadSprite("drawables/loading.png", (screenWidth * 0.5f), screenHeight * 0.5f, screenHeight * 0.15f, screenHeight * 0.15f * 0.4f)

			// Main sprites
			if (showClock) {
				showBattery = settings.showBattery.value
				showDate = settings.showDate.value

				val LAND_DEFAULT_PIVOTS = arrayOf(
					floatArrayOf(0.51f, 0.51f), floatArrayOf(0.765f, 0.45f), floatArrayOf(0.3f, 0.55f), floatArrayOf(0.73f, 0.53f), floatArrayOf(0.33f, 0.5f),
					floatArrayOf(0.38f, 0.5f), floatArrayOf(0.45f, 0.5f), floatArrayOf(0.3f, 0.47f), floatArrayOf(0.75f, 0.64f), floatArrayOf(0.3f, 0.5f),
					floatArrayOf(0.75f, 0.5f), floatArrayOf(0.27f, 0.62f), floatArrayOf(0.35f, 0.5f), floatArrayOf(0.755f, 0.5f)
				)

				val PORT_DEFAULT_PIVOTS = arrayOf(
					floatArrayOf(0.5f, 0.65f), floatArrayOf(0.62f, 0.6f), floatArrayOf(0.42f, 0.7f), floatArrayOf(0.62f, 0.7f), floatArrayOf(0.415f, 0.71f),
					floatArrayOf(0.47f, 0.56f), floatArrayOf(0.385f, 0.72f), floatArrayOf(0.5f, 0.67f), floatArrayOf(0.5f, 0.71f), floatArrayOf(0.5f, 0.7f),
					floatArrayOf(0.5f, 0.7f), floatArrayOf(0.5f, 0.7f), floatArrayOf(0.4f, 0.65f), floatArrayOf(0.62f, 0.65f)
				)

				if (landscape) {
					if (!settings.personalize.value) {
						// Pivots are fractions of the screen. Index 0 in landscape on 1920x1080
						// gives (979.2, 550.8).
						center[0] = LAND_DEFAULT_PIVOTS[bgIndex][0] * screenWidth
						center[1] = LAND_DEFAULT_PIVOTS[bgIndex][1] * screenHeight
					} else {
						center[0] = settings.clockLandX.value * screenWidth
						center[1] = settings.clockLandY.value * screenHeight
					}
				} else {
					if (!settings.landClicked.value) {
						center[0] = PORT_DEFAULT_PIVOTS[bgIndex][0] * screenWidth
						center[1] = PORT_DEFAULT_PIVOTS[bgIndex][1] * screenHeight
					} else {
						center[0] = settings.clockPortX.value * screenWidth
						center[1] = settings.clockPortY.value * screenHeight
					}
				}

				val size = if (landscape) settings.clockSizeLand.value else settings.clockSizePort.value
				// All dial parts are fractions of unit. Size 0.5 on a 1920 px high screen gives
				// 960.
				unit = size * screenHeight.toFloat()

				ora = loadSprite("ora.png", center[0], center[1], unit, unit)
				ora.a(settings.clockOpacity.value)

				hourHand = loadSprite("akrepi_zi.png", center[0], center[1] + unit * 0.13949999f, unit * 0.0341f, unit * 0.31f)
				hourHand.a(unit * 0.01705f, unit * 0.015500001f)

				minuteHand = loadSprite("akrepi_zi.png", center[0], center[1] + unit * 0.20249999f, unit * 0.0315f, unit * 0.45f)
				minuteHand.a(unit * 0.01575f, unit * 0.022499999f)

				secondHand = loadSprite("akrepi_kuq.png", center[0], center[1] + unit * 0.165f, unit * 0.058025f, unit * 0.55f)
				secondHand.a(unit * 0.0290125f, unit * 0.11000001f)

				pullaSprite = loadSprite("pulla.png", center[0], center[1], unit * 0.05f, unit * 0.05f)

				dotSprite = loadSprite("dot.png", 0f, 0f, unit * 0.07f, unit * 0.07f)
				dotSprite.a(settings.nrOpacity.value)

				if (showDate) {
					fushSprite = loadSprite("fush_data.png", center[0] + unit * 0.22f, center[1], unit * 0.24f, (unit * 0.384f) * 0.22f)
				}

				if (showBattery) {
					batteryGauge = BatteryGauge(assets, unit * 0.0811f, center[0] - unit * 0.25f, center[1])
				}

				val texture = b.b.a.q.k(b.b.a.g.e.b("font.png"), true)
				val textSize = unit * 0.00038f

				// label exists only when date or battery is shown. drawFrame uses it only under
				// those same flags.
				if (showDate || showBattery) {
					label = TextLabel(texture, "font", textSize).apply {
						setDateArea(center[0] + unit * 0.22f, center[1], unit * 0.5f)
						setBatteryArea(center[0] - unit * 0.25f, center[1], unit * 0.5f)
						setColor(0f, 0f, 0f, 1f)
					}
				}

				val dis = unit * 0.39f
				val dotDis = unit * 0.40f

				// Clock number positions on the dial
				dotCoords = Array(2) { FloatArray(12) }
				for (i in 0..11) {
					// Position i sits 30*i degrees from the +y axis. Index 0 lies straight along
					// +y from the centre and index 3 along +x.
					dotCoords[0][i] = center[0] + Math.sin(Math.toRadians(30.0) * i).toFloat() * dis
					dotCoords[1][i] = center[1] + Math.cos(Math.toRadians(30.0) * i).toFloat() * dis
				}

				val clockNumberSize = unit * 0.0008f
				clockNumbers = ClockNumbers(texture, "font", clockNumberSize).apply {
					setPositions(dotCoords[0], dotCoords[1], unit * 0.20f)
					setColor(0f, 0f, 0f, settings.nrOpacity.value)
				}

				// Dot positions, shifted by half the dot size
				for (i in 0..11) {
					// Dots sit at 0.40 unit and are shifted by half the sprite size, because
					// sprite positions are corner-based.
					dotCoords[0][i] = (center[0] + Math.sin(Math.toRadians(30.0) * i).toFloat() * dotDis) - dotSprite.n() * 0.5f
					dotCoords[1][i] = (center[1] + Math.cos(Math.toRadians(30.0) * i).toFloat() * dotDis) - dotSprite.j() * 0.5f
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
			if (picMode == settings.currentMode) {
				val isLandscape = landscape
				Thread {
					val loader = BitmapLoader()
					// The key is the orientation prefix plus the background index, e.g. "p/3" in
					// portrait.
					val key = (if (isLandscape) "l/" else "p/") + settings.backgroundIndex.value
					val bitmap = loader.loadBitmap(context, key)

					// The background texture, back and assetsLoaded are set only inside this
					// posted Runnable. Until it runs, drawFrame shows the loading sprite.
					b.b.a.g.a.a(Runnable {
						back = com.badlogic.gdx.graphics.g2d.j(loader.toTexture(bitmap))
						back.b(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
						assetsLoaded = true
					})
				}.start()
			} else if (picMode == settings.sizeA) {
				try {
					val texture = b.b.a.q.k(b.b.a.g.e.c("pic.jpg"))
					back = com.badlogic.gdx.graphics.g2d.j(texture)
					val isPortraitImage = back.n() < back.j()

					// When the image and screen orientations differ, the sprite gets swapped width
					// and height, is centred, and is rotated 90 degrees to fill the screen.
					if (landscape && isPortraitImage || !landscape && !isPortraitImage) {
						back.b(0f, 0f, screenHeight.toFloat(), screenWidth.toFloat())
						back.b(screenWidth * 0.5f - back.n() * 0.5f, screenHeight * 0.5f - back.j() * 0.5f)
						back.q()
						back.b(90f)
					} else {
						back.b(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
					}

					assetsLoaded = true
				} catch (e: Exception) {
					settings.picType.value = settings.currentMode
					File(filesDir, "pic.jpg").delete()
					reload()
				}
			} else if (picMode == settings.usesSolid()) {
				useSolidColor = true
				// Channels are scaled to 0..1. Alpha 128 becomes about 0.502.
				solidColor[0] = Color.red(settings.backgroundColor.value) / 255f
				solidColor[1] = Color.green(settings.backgroundColor.value) / 255f
				solidColor[2] = Color.blue(settings.backgroundColor.value) / 255f
				solidColor[3] = Color.alpha(settings.backgroundColor.value) / 255f
				assetsLoaded = true
			}

			// Taps are ignored for one second after each reload, so a touch during the rebuild
			// does not reach the tap detector.
			tapDetector.ignoreUntil(SystemClock.uptimeMillis() + 1000)
			settings.timestamp = SystemClock.uptimeMillis()

			System.gc()
		}

		/**
		 * Drawing is replaced by a 150 ms sleep while the screen is off.
		 */
		private fun pauseFrame() {
			isPaused = true
			try {
				Thread.sleep(150)
			} catch (e: InterruptedException) {
				e.printStackTrace()
			}

		}

		private fun throttleFrame() {
			// Without snow, frames are spaced about 100 ms apart. If the last frame was 30 ms ago,
			// this sleeps 70 ms. It never sleeps when the gap is already 100 ms or more, or on the
			// first frame (lastFrameTime 0).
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
					// Level 45 with scale 50 gives 90%. A null status leaves 0/100, which gives
					// 0%.
					batteryPercent = ((100 * level) / divider).toInt()
				} catch (e: Exception) {
				}
				lastBatteryCheck = SystemClock.uptimeMillis()
			}
		}

		override fun b() {
			super.b()
			b.b.a.g.d.a(this)
			// Tap detector
			tapDetector = SettingsTapDetector(context)
			reload()
		}

		override fun c() {
			val manager = powerManager
			// While the screen is not interactive, this sleeps instead of drawing. Before
			// KITKAT_WATCH it falls back to isScreenOn. It never pauses before the first reload
			// sets powerManager.
			isPaused = manager != null && if (isInteractiveApi) !manager.isInteractive else !manager.isScreenOn
			if (isPaused) {
				pauseFrame()
			} else {
				drawFrame()
			}
		}

		/**
		 * The sprite is centred on (x, y). Its corner is set to x - width/2, y - height/2.
		 */
		private fun loadSprite(path: String, x: Float, y: Float, width: Float, height: Float): com.badlogic.gdx.graphics.g2d.j {
			val params = b.b.a.m.g.p.b_2()
			params.g = b.b.a.q.k.b_2.Linear
			params.f = params.g
			assets.a(path, b.b.a.q.k::class.java, params)
			assets.l()

			val text = assets.a(path, b.b.a.q.k::class.java)

			val sprite = com.badlogic.gdx.graphics.g2d.j(text)
			sprite.b(x - width * 0.5f, y - height * 0.5f, width, height)

			return sprite
		}

		override fun b(x: Int, y: Int, pointer: Int, button: Int): Boolean {
			tapDetector.lastTouch[0] = x
			tapDetector.lastTouch[1] = y
			return false
		}

		private fun drawHands(batch: com.badlogic.gdx.graphics.g2d.k) {
			val mins: Int
			val secs: Int
			// Hand rotations are recomputed at most once a second. Between updates the previous
			// rotations are drawn. Each minute or second adds 6 degrees, so 15 minutes gives 90.
			if (SystemClock.uptimeMillis() > lastHandTime + 1_000) {
				val cal = Calendar.getInstance()
				mins = cal.get(Calendar.MINUTE)
				angles[0] = (cal.get(Calendar.HOUR) + Math.pow(10.0, (mins / 60.0f - 1).toDouble()).toFloat()) * 30
				angles[1] = (mins * 6).toFloat()
				secs = cal.get(Calendar.SECOND)
				angles[2] = secs * 6.0f

				hourHand.b(-angles[0])
				minuteHand.b(-angles[1])
				secondHand.b(-angles[2])

				lastHandTime = SystemClock.uptimeMillis()
			}
			hourHand.a(batch)
			minuteHand.a(batch)
			secondHand.a(batch)
		}

		override fun a(c: Char): Boolean {
			return false
		}

		override fun a() {
			releaseAssets()
		}

		override fun a(x: Int, y: Int, pointer: Int, button: Int): Boolean {
			if (showThis) tapDetector.onTouch(x, y, pointer)
			return false
		}

		override fun a(i: Int): Boolean {
			return false
		}

		override fun b(i: Int): Boolean {
			return false
		}

		override fun a(i: Int, i1: Int): Boolean {
			return false
		}

		override fun a(x: Int, y: Int, pointer: Int): Boolean {
			return false
		}

		override fun b(width: Int, height: Int) {
		}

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

		override fun c(i: Int): Boolean {
			return true
		}

		override fun pause() {

		}

		override fun resume() {

		}

		/**
		 * This supplies the snow-setting key: the background index, "gallery" or "singleColor".
		 */
		inner class BackgroundKeySupplier : () -> String {
			override fun invoke(): String {
				val key: String
				val picMode = settings.picType.value
				key = when (picMode) {
					settings.currentMode -> settings.backgroundIndex.value.toString()
					settings.sizeA -> "gallery"
					else -> "singleColor"
				}
				return key
			}
		}

	}
}
