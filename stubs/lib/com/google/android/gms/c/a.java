// Stand-in for Play services' task type (obfuscated name), which the first commit's
// com.google.android.gms.c.e extends.
package com.google.android.gms.c;

public abstract class a<TResult> {
}
