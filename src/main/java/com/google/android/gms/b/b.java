/*
 * Wraps a remote IBinder as an a by passing the IObjectWrapper descriptor to the ex base.
 */
package com.google.android.gms.b;

import android.os.IBinder;

import com.google.android.gms.internal.ex;

public final class b extends ex
	implements a
{

	public b(IBinder ibinder)
	{
		super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
	}
}
