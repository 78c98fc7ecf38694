package com.solnolia.droid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.solnolia.droid.R;

/**
 * Base for the app's activities. It offers local broadcast helpers, centered toasts, an error
 * dialog, display metrics and ways to finish the activity.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * onReceive does nothing here, so subclasses override it. registerLocalReceiver accepts only
	 * this type.
	 */
	public static class LocalReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) { }	
	}
	
	/**
	 * Sends a local broadcast with the specified action.
	 * @param action The action of the intent
	 */
	public final void sendLocalBroadcast(String action) {
		Intent intent = new Intent(action);
		// LocalBroadcastManager delivers only inside this process, to receivers registered for the
		// same action.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Sends a local broadcast with the specified action and an extra.
	 * @param action The action of the intent
	 * @param extra The name for the extra
	 * @param string The value of the extra
	 */
	public final void sendLocalBroadcastWithExtra(String action, String extra, String string) {
		Intent intent = new Intent(action);
		intent.putExtra(extra, string);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Registers a local receiver that receives intents with the specified action.
	 * @param receiver A reference to the local receiver to be registered
	 * @param action The action the local receiver will receive 
	 */
	public final void registerLocalReceiver(LocalReceiver receiver, String action) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// The filter matches on the action alone, so extras and data do not affect delivery.
		manager.registerReceiver(receiver, new IntentFilter(action));
	}
	
	/**
	 * Unregisters the specified local receiver so that it no longer responds to local broadcasts.
	 * @param receiver A reference to a previously registered local receiver
	 */
	public final void unregisterLocalReceiver(LocalReceiver receiver) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Removes the receiver from every action it was registered for.
		manager.unregisterReceiver(receiver);
	}
	
	/**
	 * Displays a toast dialog with the specified string. 
	 * @param s The string to display
	 */
	public final void showToast(String s) {
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		// Centered instead of the default position near the bottom.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Displays a toast dialog with the string specified by the string resource ID.
	 * @param stringResId The resource ID of the string to display
	 */
	public final void showToastFromResource(int stringResId) {
		String s = getResources().getString(stringResId);
		showToast(s);
	}

	protected final void showErrorDialog(int messageId) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The dialog is put on the back stack, so Back removes it through the fragment manager.
		transaction.addToBackStack(null);

		ErrorDialogFragment dialog = new ErrorDialogFragment();
		Bundle args = new Bundle();
		// The title is always import_error, whatever the message is.
		args.putInt("title", R.string.import_error);
		args.putInt("message", messageId);
		args.putInt("button", R.string.dialog_ok);
		dialog.setArguments(args);

		// show() commits the transaction itself, so no separate commit is needed.
		dialog.show(transaction, "dialog_message");
	}

	/**
	 * Must stay public, static and have a no-argument constructor so the framework can recreate
	 * it. The arguments carry the IDs through that recreation.
	 */
	public static final class ErrorDialogFragment extends DialogFragment {
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			// All three values are string resource IDs set by showErrorDialog, not text.
			int titleId = args.getInt("title");
			int messageId = args.getInt("message");
			int buttonId = args.getInt("button");

			// The wrapper applies the YomuAlertDialog style to this dialog only.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
					getActivity(), R.style.YomuAlertDialog));
			builder.setTitle(titleId);
			builder.setMessage(messageId);
			builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			return builder.create();
		}
	}
	
	public final Point getDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// The size is in pixels and can leave out system decorations.
		display.getSize(size);
		return size;
	}
	
	public final int getStatusBarHeight() {
		// Looks up the platform dimension by name. A result of 0 means it was not found, and a
		// height of 0 is returned.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return getResources().getDimensionPixelSize(resourceId);
		} else {
			return 0;
		}
	}

	protected final void finishWithTransition() {
		finish();
		// Called right after finish() so it sets this exit's animation.
		overridePendingTransition(R.anim.library_enter, R.anim.reader_exit);
	}

	protected final void finishAfterDelay(int millis) {
		// The Handler binds to the calling thread's Looper, so call this from the UI thread.
		// millis is in milliseconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				finish();
			}
		}, millis);
	}
	
}
