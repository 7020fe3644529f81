// Stand-in for the ads SDK's proxy to a remote native-ad image: each call is a transaction code, 1 to 5.
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class o1 implements m1 {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.internal.formats.client.INativeAdImage";
    private final IBinder remote;

    o1(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private Parcel call(int code) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            reply.recycle();
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }

    @Override
    public b.c.a.a.b.a_2 R0() {
        Parcel reply = call(1);
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        return binder == null ? null : () -> binder;
    }

    @Override
    public Uri j() {
        Parcel reply = call(2);
        Uri uri = reply.readInt() != 0 ? Uri.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return uri;
    }

    @Override
    public double K() {
        Parcel reply = call(3);
        double value = reply.readDouble();
        reply.recycle();
        return value;
    }

    @Override
    public int getWidth() {
        Parcel reply = call(4);
        int value = reply.readInt();
        reply.recycle();
        return value;
    }

    @Override
    public int getHeight() {
        Parcel reply = call(5);
        int value = reply.readInt();
        reply.recycle();
        return value;
    }
}
