/*
 * Once the page's unload script returns a value, this callback clears the view's cache, history
 * and drawing cache, zeroes its page size, and then reports the result to the wrapped
 * ScriptCallback.
 */
package com.solnolia.droid.view;

import android.webkit.ValueCallback;

public final class ClearingScriptCallback implements ValueCallback {
	final ReaderWebView view;
	final ReaderWebView.ScriptCallback callback;

	public ClearingScriptCallback(ReaderWebView view, ReaderWebView.ScriptCallback callback) {
		this.view = view;
		this.callback = callback;
	}

	@Override
	public final void onReceiveValue(Object obj) {
		String result = (String) obj;

		view.clearCache(true);
		view.clearHistory();
		view.destroyDrawingCache();
		view.resetPageSize();

		// The result is a JSON string, so an undefined or null script value arrives as the text
		// "null". That text, a Java null, or the error marker all count as failure.
		boolean success = (result != null
				&& !result.contains("ooopsi")
				&& !result.equalsIgnoreCase("null"));
		callback.onScriptResult(result, success);
	}
}
