/*
 * Declares a binder interface a, with a local stub a_2 that registers itself under the
 * IObjectWrapper descriptor when constructed.
 */
package com.google.android.gms.b;

import android.os.IInterface;

import com.google.android.gms.internal.ey;

public interface a
	extends IInterface
{
	
	public static class a_2 extends ey
		implements a
	{

		public a_2()
		{
			attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
		}
	}

}
