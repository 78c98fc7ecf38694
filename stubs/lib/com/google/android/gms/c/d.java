// Stand-in for Play services' task listener queue (obfuscated name): a() notifies the listeners,
// of which the stand-in has none.
package com.google.android.gms.c;

public final class d<TResult> {
    public void a() {
    }
}
