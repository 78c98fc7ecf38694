/*
 * A WebView for a paged reader that takes its size from the host, reports scroll movement and edge
 * hits to a NavigationListener, and runs calls on a page-side RDR object. setPageSize fixes the
 * measured size, and resetPageSize zeroes it and asks for a new layout. Scripts are wrapped so
 * that a thrown error evaluates to the 'ooopsi' marker, which the result callbacks treat as
 * failure. Text selection opens the reader_cab menu, and its clicks and closing go to the same
 * listener, so setListener must run before scrolling or selection starts.
 */
package com.solnolia.droid.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.solnolia.droid.R;

public class ReaderWebView extends WebView {
	/**
	 * Used without a null check by the scroll and selection code.
	 */
	private NavigationListener listener;
	/**
	 * Scroll events are reported only while this is true.
	 */
	private boolean scrollable;
	/**
	 * True after a scroll step of more than 1 pixel; a later small step turns it into a stop
	 * event.
	 */
	private boolean scrolling;

	/**
	 * Zero until setPageSize runs, and again after resetPageSize, so the view then measures as 0
	 * by 0.
	 */
	private int pageWidth;
	private int pageHeight;

	public ReaderWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReaderWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReaderWebView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's specs are thrown away. After setPageSize(1080, 1920) the view measures
		// exactly 1080 by 1920 under any layout.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				pageWidth,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(
				pageHeight,
				MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(pageWidth, pageHeight);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (!scrollable) {
			return;
		}

		// Example: scrolling is true, oldt is 290 and t is 300, so delta is 10 and onScrolled(300,
		// 290) fires. A later step from 300 to 301 has delta 1, so onScrollStopped fires.
		int delta = Math.abs(t - oldt);

		if (scrolling) {
			if (delta > 1) {
				listener.onScrolled(t, oldt);
			} else {
				scrolling = false;
				listener.onScrollStopped();
			}
		}

		// The first large step only arms this flag, so onScrolled starts on the second step.
		scrolling = (delta > 1);

		// Fires once, when the scroll crosses from below the top to 0 or above it.
		if (t <= 0 && oldt > 0) {
			scrolling = false;
			listener.onReachedTop();
		}

		// Example: content height 5000 and view height 1000 give a bottom of 4000, so a step from
		// 3990 to 4005 fires onReachedBottom once.
		int bottom = getContentHeight() - getHeight();

		if (t >= bottom && oldt < bottom) {
			scrolling = false;
			listener.onReachedBottom();
		}
	}

	/**
	 * Both overloads pass the framework this view's own menu callback rather than the one passed
	 * in. Floating modes get the Callback2 variant, and other types get the plain one.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		ActionMode mode;

		switch (type) {
			case ActionMode.TYPE_FLOATING: {
				mode = super.startActionMode(new ActionModeCallback2(), type);
				break;
			}

			default: {
				mode = super.startActionMode(new ActionModeCallback(), type);
				break;
			}
		}

		return mode;
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return super.startActionMode(new ActionModeCallback());
	}

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	/**
	 * The horizontal scroll bar is turned off in both cases.
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
		setVerticalScrollBarEnabled(scrollable);
		setHorizontalScrollBarEnabled(false);
	}

	public final void setPageSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}

	public final void resetPageSize() {
		// Skips the layout request when the size is already zero.
		if (pageWidth != 0 || pageHeight != 0) {
			pageWidth = 0;
			pageHeight = 0;
			requestLayout();
		}
	}

	public final void runScript(String js) {
		// a failing script evaluates to the 'ooopsi' marker instead of throwing
		String wrapped = "try { " + js + " } catch(err) { (function() { return 'ooopsi'; })(); }";
		evaluateJavascript(wrapped, null);
	}

	/**
	 * Example: "goToPage(3)" becomes "RDR.goToPage(3);", run with no result delivered.
	 */
	public final void runRdrCall(String call) {
		String script = "RDR." + call + ";";
		runScript(script);
	}

	/**
	 * js must be a member expression on RDR, because it gets the same prefix as in runRdrCall.
	 */
	public final void runScriptWithCallback(String js, final ScriptCallback callback) {
		String script = "RDR." + js + ";";
		String wrapped = "try { " + script + " } catch(err) { (function() { return 'ooopsi'; })(); }";
		evaluateJavascript(wrapped, new ValueCallback() {
			@Override
			public void onReceiveValue(Object obj) {
				String result = (String) obj;
				boolean success = (result != null
						&& !result.contains("ooopsi")
						&& !result.equalsIgnoreCase("null"));
				callback.onScriptResult(result, success);
			}
		});
	}

	/**
	 * The delay is in milliseconds and is run through this view's message queue, so it fires only
	 * while the view is attached.
	 */
	public final void runScriptDelayed(final String js, final ScriptCallback callback, int delay) {
		postDelayed(new Runnable() {
			@Override public void run() {
				runScriptWithCallback(js, callback);
			}
		}, delay);
	}

	/**
	 * Unloads the page's reader script, then clears the view and reports, whatever the result.
	 */
	public final void afterUnload(ScriptCallback callback) {
		// The callback always gets a result, and the view is cleared before success is judged.
		String wrapped = "try { RDR.unload(); } catch(err) { (function() { return 'ooopsi'; })(); }";
		evaluateJavascript(wrapped, new ClearingScriptCallback(this, callback));
	}

	/**
	 * Host code subclasses this to receive script results; the helpers parse the returned text.
	 */
	public static abstract class ScriptCallback {
		public abstract void onScriptResult(String result, boolean success);

		/**
		 * Any parse error, including a null input, returns def. For example, "42" gives 42 and
		 * "abc" gives def.
		 */
		protected static int parseIntOrDefault(String str, int def) {
			int result = def;

			try {
				result = Integer.parseInt(str);
			} catch (Exception e) {}

			return result;
		}

		/**
		 * Returns 0f for null or unparseable text.
		 */
		protected static float parseFloatOrDefault(String str) {
			float result = 0f;

			try {
				result = Float.parseFloat(str);
			} catch (Exception e) {}

			return result;
		}
	}

	/**
	 * The menu for non-floating selection modes. Each handled item notifies the listener and then
	 * closes the mode.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.reader_cab, menu);

			Resources res = getResources();
			boolean mobile = res.getBoolean(R.bool.device_mobile);
			boolean landscape = res.getBoolean(R.bool.device_landscape);

			if (mobile && landscape) { // notes are unavailable on phones in landscape
				MenuItem item = menu.findItem(R.id.context_note);
				item.setEnabled(false);
			}

			return true;
		}

		/**
		 * Returning false tells the framework the menu was not changed.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.context_highlight: {
					listener.onHighlight();
					mode.finish();
					return true;
				}

				case R.id.context_note: {
					listener.onNote();
					mode.finish();
					return true;
				}

				case R.id.context_copy: {
					listener.onCopy();
					mode.finish();
					return true;
				}

				case R.id.context_share: {
					listener.onShare();
					mode.finish();
					return true;
				}

				case R.id.context_search: {
					listener.onSearch();
					mode.finish();
					return true;
				}

				default: {
					// Unknown items are left to the framework.
					return false;
				}
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs on every close, including after a handled item click.
			listener.onActionModeFinished();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private final class ActionModeCallback2 extends ActionMode.Callback2 {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.reader_cab, menu);

			Resources res = getResources();
			boolean mobile = res.getBoolean(R.bool.device_mobile);
			boolean landscape = res.getBoolean(R.bool.device_landscape);

			if (mobile && landscape) { // notes are unavailable on phones in landscape
				MenuItem item = menu.findItem(R.id.context_note);
				item.setEnabled(false);
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.context_highlight: {
					listener.onHighlight();
					mode.finish();
					return true;
				}

				case R.id.context_note: {
					listener.onNote();
					mode.finish();
					return true;
				}

				case R.id.context_copy: {
					listener.onCopy();
					mode.finish();
					return true;
				}

				case R.id.context_share: {
					listener.onShare();
					mode.finish();
					return true;
				}

				case R.id.context_search: {
					listener.onSearch();
					mode.finish();
					return true;
				}

				default: {
					return false;
				}
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			listener.onActionModeFinished();
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
			// Keeps the default toolbar placement.
			super.onGetContentRect(mode, view, outRect);
		}
	}
}
