/*
 * Checks the binder side of the native-ad image. An l1 object with fixed answers is driven through
 * transact() with codes 1 to 5, and each reply is read back in the layout that o1 reads. A lookup
 * on l1 is expected to return the local object, null, or an o1 around a foreign binder.
 */
package com.google.android.gms.internal.ads

import android.net.Uri
import android.os.Binder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdImageBinderTest {
    private val wrapper = object : com.google.android.gms.dynamic.IObjectWrapper {
        val binder = Binder()
        override fun asBinder() = binder
    }

    private val image = object : l1() {
        override fun R0() = wrapper
        override fun j(): Uri = Uri.parse("https://example.com/ad.png")
        override fun K() = 1.5
        override fun getWidth() = 320
        override fun getHeight() = 200
    }

    /**
     * The request is empty; the reply is rewound, and its exception header is read before the
     * value.
     */
    private fun call(code: Int, read: (Parcel) -> Any?): Any? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        assertTrue(image.transact(code, data, reply, 0))
        reply.setDataPosition(0)
        reply.readException()
        return read(reply)
    }

    @Test
    fun answersEachCodeWithItsValue() {
        assertSame(wrapper.binder, call(1) { it.readStrongBinder() })
        // The Uri follows a non-zero int; a 0 there would mean null.
        assertEquals(Uri.parse("https://example.com/ad.png"), call(2) { if (it.readInt() != 0) Uri.CREATOR.createFromParcel(it) else null })
        assertEquals(1.5, call(3) { it.readDouble() })
        assertEquals(320, call(4) { it.readInt() })
        assertEquals(200, call(5) { it.readInt() })
        assertFalse(image.transact(6, Parcel.obtain(), Parcel.obtain(), 0))
    }

    @Test
    fun lookupReturnsTheLocalObjectAProxyOrNull() {
        assertSame(image, l1.a(image))
        assertNull(l1.a(null))
        // A plain Binder has no local interface attached, so it is expected to come back wrapped
        // in an o1 proxy.
        val remote = Binder()
        val proxy = l1.a(remote)
        assertTrue(proxy is o1)
        assertSame(remote, proxy.asBinder())
    }
}
