/*
 * Exposes a native ad image across a binder boundary. The static a() turns an IBinder into an m1,
 * and the instance a() serves incoming calls by transaction code. Each code reads one value from
 * the abstract getters (an object wrapper, a Uri, a double, a width or a height) and writes it to
 * the reply parcel.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class l1 extends ry1 implements m1 {
    public l1() {
        super("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
    }

    public static m1 a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A match means the implementation lives in this process and is returned directly; any
        // other result is wrapped in a new o1.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
        return queryLocalInterface instanceof m1 ? (m1) queryLocalInterface : new o1(iBinder);
    }

    // Dispatches an incoming binder call by its transaction code and writes the result to the reply.
    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        // Codes map 1→R0, 2→j, 3→K, 4→getWidth, 5→getHeight; any other code returns false, marking
        // the call unhandled.
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    if (code != 4) {
                        if (code != 5) {
                            return false;
                        }
                        int height = getHeight();
                        // The no-exception status must precede the payload, because the caller
                        // reads the status before the value.
                        reply.writeNoException();
                        reply.writeInt(height);
                    } else {
                        int width = getWidth();
                        reply.writeNoException();
                        reply.writeInt(width);
                    }
                } else {
                    double value = K();
                    reply.writeNoException();
                    reply.writeDouble(value);
                }
            } else {
                Uri uri = j();
                reply.writeNoException();
                ty1.b(reply, uri);
            }
        } else {
            com.google.android.gms.dynamic.IObjectWrapper wrapper = R0();
            reply.writeNoException();
            ty1.a(reply, wrapper);
        }
        // Only reached after one of the five codes has filled the reply.
        return true;
    }
}
