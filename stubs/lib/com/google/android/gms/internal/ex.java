// Stand-in for Play services' binder proxy base class (obfuscated name), which the first commit's
// com.google.android.gms.b.b extends.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class ex implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    public ex(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
