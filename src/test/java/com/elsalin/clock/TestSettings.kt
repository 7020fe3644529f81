package com.elsalin.clock

import android.content.Context
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric gives each test a new application, while AppSettings.holder keeps its first object:
 * this puts a new one, on this test's application, in the holder, as a new process would.
 */
fun freshSettings(): AppSettings {
    val context = RuntimeEnvironment.getApplication()
    val create = AppSettings::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
    val value = SynchronizedLazy::class.java.getDeclaredField("value").apply { isAccessible = true }
    AppSettings.settingsChanged = false
    return create.newInstance(context).also { value.set(AppSettings.holder, it) }
}
