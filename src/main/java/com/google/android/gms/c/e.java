/*
 * Holds the outcome of a task, guarded by the lock object a. a(Exception) records a failure at
 * most once by setting c under the lock, and a() asserts that c is still unset.
 */
package com.google.android.gms.c;

import com.google.android.gms.common.internal.w;

public final class e<TResult> extends a<TResult>
{

	public final Object a = new Object();
	public final d<TResult> b = new d<>();
	public boolean c;
	public TResult d;
	public Exception e;

	e()
	{
	}

	public final void a()
	{
		w.a(!c, "Task is already complete");
	}

	public final boolean a(Exception exception)
	{
		w.a(exception, "Exception must not be null");
		synchronized (a)
		{
			if (c)
			{
				return false;
			}
			c = true;
			e = exception;
		}
		// b.a() runs only after the lock is released, and only for the call that actually
		// completed the task.
		b.a();
		return true;
	}
}
