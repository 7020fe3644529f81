// Stand-in for the ads SDK's native-ad image interface.
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

public interface m1 extends IInterface {
    com.google.android.gms.dynamic.IObjectWrapper R0();

    Uri j();

    double K();

    int getWidth();

    int getHeight();
}
