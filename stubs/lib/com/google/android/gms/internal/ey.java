// Stand-in for Play services' binder base class (obfuscated name), which the first commit's
// com.google.android.gms.b.a extends.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class ey extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
