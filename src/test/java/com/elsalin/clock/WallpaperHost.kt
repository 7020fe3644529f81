/*
 * Fakes the libGDX globals a renderer needs (GL, graphics, files, input and application) with
 * recording proxies, then lets the wallpaper service build its renderer and creates it. The GL
 * proxy hands out growing object ids, reports shader compile and link as successful, and records
 * clear colours and the first texel of byte-buffer texture uploads, which tests read from
 * clearColors and firstTexels. Runnables the renderer posts wait in posted and run only in
 * frame(), after render().
 */
package com.elsalin.clock

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaper
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.backends.android.DefaultAndroidFiles
import com.badlogic.gdx.backends.headless.HeadlessNativesLoader
import com.badlogic.gdx.graphics.GL20
import org.robolectric.Robolectric
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.IntBuffer

/**
 * Does the wallpaper host's part with no GL: the service makes its renderer through its own
 * onCreateApplication(), and frames run on this thread against a GL20 stand-in. What the renderer
 * posts runs after each frame, as on the GL thread.
 */
class WallpaperHost(var width: Int, var height: Int) {
    /**
     * buildService(...).get() gives the service without calling its onCreate().
     */
    val service: LwLauncher = Robolectric.buildService(LwLauncher::class.java).get()
    val renderer: ApplicationListener
    val clearColors = ArrayList<List<Float>>()
    /** The first texel, R, G, B, A, of each texture uploaded, by its width. */
    val firstTexels = HashMap<Int, List<Int>>()
    /**
     * Filled by postRunnable from any thread and drained by frame(), so both take its lock.
     */
    private val posted = ArrayList<Runnable>()

    init {
        // Loads libGDX's native code, which its buffer and pixmap classes call.
        HeadlessNativesLoader.load()
        var ids = 0
        Gdx.gl = proxy(GL20::class.java) { name, args ->
            when {
                name == "glClearColor" -> clearColors.add(args.map { it as Float })
                // glTexImage2D's arguments are target, level, internal format, width, height,
                // border, format, type and pixels. Index 3, the width, is the key, and index 8
                // holds the pixels, whose first four bytes are read as unsigned values from 0 to
                // 255. Uploads with no buffer are skipped.
                name == "glTexImage2D" && args[8] is ByteBuffer ->
                    firstTexels[args[3] as Int] = (0..3).map { (args[8] as ByteBuffer).get(it).toInt() and 0xff }
                // A two-argument glGen* call gets the next id in its IntBuffer; with the return
                // below, ids only grow, so no two objects share one and none is 0.
                name.startsWith("glGen") && args.size == 2 -> (args[1] as IntBuffer).put(++ids)
                // Integer queries into an IntBuffer get 0, except compile and link status, which
                // get 1 so that shaders pass their checks; for shader and program queries, args[1]
                // is the pname.
                name.startsWith("glGet") && args.lastOrNull() is IntBuffer -> {
                    val status = args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS
                    (args.last() as IntBuffer).put(0, if (status) 1 else 0)
                }
            }
            // Calls that make an object get a fresh id; every other call answers null, which
            // proxy() turns into a default.
            if (name.startsWith("glGen") || name.startsWith("glCreate")) ++ids else null
        }
        Gdx.gl20 = Gdx.gl
        Gdx.input = com.badlogic.gdx.backends.headless.mock.input.MockInput()
        // Sizes are read from width and height at each call, so changing them changes what the
        // renderer sees next.
        Gdx.graphics = proxy(Graphics::class.java) { name, _ ->
            when (name) {
                "getWidth", "getBackBufferWidth" -> width
                "getHeight", "getBackBufferHeight" -> height
                "getGL20" -> Gdx.gl20
                else -> null
            }
        }
        Gdx.files = DefaultAndroidFiles(service.assets, service, false)
        // postRunnable is queued for frame() instead of being run at once.
        Gdx.app = proxy(Application::class.java) { name, args ->
            when (name) {
                "postRunnable" -> synchronized(posted) { posted.add(args[0] as Runnable) }
                "getType" -> Application.ApplicationType.HeadlessDesktop
            }
            null
        }
        // All Gdx globals are set before the renderer is made and created, because its setup uses
        // them.
        renderer = rendererOf(service)
        renderer.create()
    }

    /** One frame, then what the renderer posted; a background thread's post is waited for. */
    fun frame(waitForPost: Boolean = false) {
        renderer.render()
        val deadline = System.currentTimeMillis() + 5000
        // With waitForPost, waits up to 5 s for a post from another thread. It then runs a copy of
        // the queue outside the lock, so a runnable that posts again is run after the next frame.
        while (waitForPost && synchronized(posted) { posted.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(5)
        synchronized(posted) { posted.toList().also { posted.clear() } }.forEach { it.run() }
    }

    /** A private field of the renderer: what it has loaded and will draw. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T =
        renderer.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(renderer) as T

    companion object {
        /** The renderer that the service's own onCreateApplication() hands to its host. */
        fun rendererOf(service: LwLauncher): ApplicationListener {
            // initialize only keeps the listener, so no GL view or thread is started.
            val app = object : AndroidLiveWallpaper(service) {
                override fun initialize(listener: ApplicationListener, config: AndroidApplicationConfiguration) {
                    this.listener = listener
                }
            }
            // Fills the service's private app and linkedEngine fields by reflection, so that
            // onCreateApplication() runs against this recording app and an engine of the service's
            // own making.
            AndroidLiveWallpaperService::class.java.getDeclaredField("app").apply { isAccessible = true }.set(service, app)
            AndroidLiveWallpaperService::class.java.getDeclaredField("linkedEngine").apply { isAccessible = true }
                .set(service, service.onCreateEngine())
            service.onCreateApplication()
            return app.applicationListener
        }
    }

    /**
     * A dynamic proxy must not return null for a primitive return type, because unboxing it
     * throws. Int returns pass the answer through or give 0, while Boolean, Float and Long returns
     * give false or zero whatever the answer; glGetError, for example, gives 0.
     */
    private fun <T> proxy(type: Class<T>, answer: (String, List<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val result = answer(method.name, args?.toList() ?: emptyList())
            when (method.returnType) {
                Int::class.javaPrimitiveType -> result as? Int ?: 0
                Boolean::class.javaPrimitiveType -> false
                Float::class.javaPrimitiveType -> 0f
                Long::class.javaPrimitiveType -> 0L
                Void.TYPE -> null
                else -> result
            }
        })
}
