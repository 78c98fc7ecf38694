/*
 * Runnable that, from any thread, shows a fixed message as a centred short toast on the given
 * activity's UI thread.
 */
package com.solnolia.droid.activity;

final class ToastRunnable implements Runnable {

	final BaseActivity activity;
	final String message;

	ToastRunnable(BaseActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				activity.showToast(message);
			}
		});
	}

}
