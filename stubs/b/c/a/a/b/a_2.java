// Stand-in for the ads SDK's object-wrapper interface, which R0() of the native-ad image returns.
package b.c.a.a.b;

import android.os.IInterface;

public interface a_2 extends IInterface {
}
