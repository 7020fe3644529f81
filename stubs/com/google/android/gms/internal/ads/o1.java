// Stand-in for the ads SDK's proxy to a remote native-ad image: each call is a transaction code, 1 to 5.
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Function;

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

    /** Calls the remote by its code and reads the reply. */
    private <T> T call(int code, Function<Parcel, T> read) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return read.apply(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public com.google.android.gms.dynamic.IObjectWrapper R0() {
        IBinder binder = call(1, Parcel::readStrongBinder);
        return binder == null ? null : () -> binder;
    }

    @Override
    public Uri j() {
        return call(2, reply -> reply.readInt() != 0 ? Uri.CREATOR.createFromParcel(reply) : null);
    }

    @Override
    public double K() {
        return call(3, Parcel::readDouble);
    }

    @Override
    public int getWidth() {
        return call(4, Parcel::readInt);
    }

    @Override
    public int getHeight() {
        return call(5, Parcel::readInt);
    }
}
