/*
 * Shows the in-app products a user can buy or restore and drives the billing flow by working on
 * the IabHelper's fields directly. onCreate binds the Play Store billing service, and the setup
 * listener then starts a background inventory query. The inventory listener turns the results into
 * ProductItems in the shared products list, which ProductAdapter renders. A tap either replays the
 * success path for an owned item or asks the service for a buy intent and launches it; that result
 * returns through onActivityResult to the helper and then to purchaseListener. Every callback
 * returns early once onDestroy has cleared iabHelper.
 */
package com.solnolia.droid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.lib.billing.BillingServiceConnection;
import com.solnolia.droid.lib.billing.IabHelper;
import com.solnolia.droid.lib.billing.IabResult;
import com.solnolia.droid.lib.billing.Inventory;
import com.solnolia.droid.lib.billing.Purchase;
import com.solnolia.droid.lib.billing.QueryInventoryTask;
import com.solnolia.droid.lib.billing.SkuDetails;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchaseActivity extends OverlayActivity
	implements AdapterView.OnItemClickListener {
	private ListView productList;
	private TextView infoText;
	private TextView warningText;
	private ProgressBar loader;
	private ProductAdapter adapter;
	private List<ProductItem> products;

	/**
	 * One list row; payload holds the value sent as developer payload when buying, and owned is
	 * true only when the inventory holds a purchase for the sku that also passes verifyPurchase.
	 */
	private final class ProductItem {
		String sku;
		String payload;
		String title;
		String description;
		String price;
		boolean owned;

		public ProductItem(String sku, String payload, String title,
			String description, String price, boolean owned) {
			this.sku = sku;
			this.payload = payload;
			this.title = title;
			this.description = description;
			this.price = price;
			this.owned = owned;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_purchase);

		productList = (ListView) findViewById(R.id.purchase_list);
		infoText = (TextView) findViewById(R.id.purchase_info);
		warningText = (TextView) findViewById(R.id.purchase_warning);
		loader = (ProgressBar) findViewById(R.id.purchase_loader);

		// The list starts empty so the adapter reports zero rows until the inventory listener
		// replaces it; offline or on setup failure it stays empty.
		products = new ArrayList<>();
		productList.setOnItemClickListener(this);

		adapter = new ProductAdapter(this);
		productList.setAdapter(adapter);

		// When offline, billing setup is skipped entirely and iabHelper stays null, so only the
		// offline warning is shown.
		if (!NetworkUtils.isNetworkAvailable()) {
			showWarning(getResources().getString(R.string.message_offline));
			return;
		}

		try {
			// The helper is created only when null, so setup runs at most once per activity
			// instance; onDestroy sets it back to null.
			if (iabHelper == null) {
				String app_key = new StringBuilder("BNAjIBIIM").reverse()
					+ "YOUR_PLAY_LICENSE_KEY"
					+ new StringBuilder("BAQADIwP").reverse();

				iabHelper = new IabHelper(this, app_key);
				IabHelper helper = iabHelper;
				// Called once the service connection reports a result, or directly below when no
				// billing service exists; the null check drops calls that arrive after onDestroy
				// has torn the helper down.
				IabHelper.SetupFinishedListener setupListener = new IabHelper.SetupFinishedListener() {
					@Override
					public void onSetupFinished(IabResult result) {
						if (iabHelper == null)
							return;

						if (result.isFailure()) {
							Logger.AppLog.logWarning("IAB", "setup", "failure: " + result.message);

							String warning_format = getResources().getString(R.string.purchase_warning_loading);
							String warning = String.format(Locale.US, warning_format, result.message);
							showWarning(warning);

							return;
						}

						// Both product ids are queried, and the inventory listener looks up the
						// same two strings, so a new product must be added in both places.
						List<String> skuIds = new ArrayList<>();
						skuIds.add("com.solnolia.droid.pro");
						skuIds.add("com.solnolia.droid.pro.karma");

						// Query the inventory on a background thread
						IabHelper queryHelper = iabHelper;
						// A Handler created here is tied to the looper of the thread running this
						// callback; it is handed to QueryInventoryTask together with
						// inventoryListener.
						Handler handler = new Handler();
						queryHelper.checkNotDisposed();
						queryHelper.checkSetupDone("queryInventory");
						queryHelper.flagStartAsync("refresh inventory");
						new Thread(new QueryInventoryTask(queryHelper, skuIds, inventoryListener, handler)).start();
					}
				};

				// Bind to the Play Store billing service
				helper.checkNotDisposed();
				// A helper may only be set up once; a second attempt throws, and the catch below
				// only logs it.
				if (helper.setupDone)
					throw new IllegalStateException("IAB helper is already set up.");

				helper.serviceConnection = new BillingServiceConnection(helper, setupListener);
				// The bind intent is limited to the Play Store package, and bindService is called
				// only when a matching service is installed; otherwise the setup listener is
				// called at once with a result whose code is 3.
				Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				intent.setPackage("com.android.vending");
				if (!helper.context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
					helper.context.bindService(intent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
				}
			}
		} catch (Exception ex) {
			// Any exception during setup is only logged; no warning is shown and the screen is
			// left as it is.
			Logger.AppLog.logError("IAB", "setup", ex);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.Analytics.trackScreenView("Purchase");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the first chance at every result; the default handling runs only when
		// there is no helper or it does not claim the request, such as one without request code 4.
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Unbinds only when both a connection and a context exist, marks the helper disposed and
		// drops its context, connection, service and listener. Clearing iabHelper last makes any
		// late billing callback hit its null check and return.
		if (iabHelper != null) {
			// Release the billing service
			IabHelper helper = iabHelper;
			helper.setupDone = false;
			if (helper.serviceConnection != null && helper.context != null)
				helper.context.unbindService(helper.serviceConnection);
			helper.disposed = true;
			helper.context = null;
			helper.serviceConnection = null;
			helper.service = null;
			helper.purchaseListener = null;
			iabHelper = null;
		}

		super.onDestroy();
	}

	/**
	 * Shared by a verified new purchase and by restoring an owned item: the sku is stored as true
	 * in PurchasePreferences and broadcast under "BROADCAST_PURCHASE", then the confirmation
	 * dialog is shown.
	 */
	private void onPurchaseSucceeded(String product) {
		// Enable pro
		PurchasePreferences preferences = new PurchasePreferences();
		preferences.putBoolean(product, true);

		// Notify host activity
		sendLocalBroadcastWithExtra("BROADCAST_PURCHASE", "EXTRA_PURCHASE", product);

		// Show dialog
		final FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack(null);

		DialogFragment dialog = new ProUpgradeDialog();
		dialog.show(transaction, "dialog_purchased");

	}

	/**
	 * Public and static so the framework can recreate the fragment; OK dismisses it and finishes
	 * the host 750 ms later, and the cast of getActivity() ties it to PurchaseActivity.
	 */
	public static final class ProUpgradeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.YomuAlertDialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(R.string.purchase_pro_title);
			builder.setMessage(R.string.purchase_pro_info);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Finish activity
					final PurchaseActivity activity = (PurchaseActivity) getActivity();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							activity.finish();
						}
					}, 750);
				}
			});
			return builder.create();
		}
	}

	///////////////////////////////
	// Utils
	///////////////////////////////

	IabHelper iabHelper;

	/**
	 * Hides the loader and shows the message; the product list and info text keep their
	 * visibility.
	 */
	final void showWarning(String warning) {
		loader.setVisibility(View.GONE);
		warningText.setText(warning);
		warningText.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the warning as well as the loader, so an earlier error disappears when the user taps
	 * another row.
	 */
	private void hideLoading() {
		loader.setVisibility(View.GONE);
		warningText.setVisibility(View.GONE);
	}

	/**
	 * Returns null when the inventory has no details for the sku, so that product is simply left
	 * out of the list. The sku is also used as the payload; for example, a purchase of
	 * "com.solnolia.droid.pro" whose developer payload is that same string gives owned true, while
	 * any other payload gives false and the row offers to buy.
	 */
	private ProductItem createProductItem(Inventory inventory, String sku) {
		if (!inventory.skuDetails.containsKey(sku))
			return null;

		Purchase purchase = inventory.purchases.get(sku);
		boolean owned = purchase != null && verifyPurchase(purchase);

		SkuDetails details = inventory.skuDetails.get(sku);
		if (details != null) {
			return new ProductItem(
				details.sku, details.sku,
				details.title, details.description,
				details.price, owned);
		} else {
			return null;
		}
	}

	private static boolean verifyPurchase(Purchase purchase) {
		// Simple verification: the payload must match the sku
		boolean result = purchase != null &&
			purchase.developerPayload.equalsIgnoreCase(purchase.sku);

		return result;
	}

	///////////////////////////////
	// Billing
	///////////////////////////////

	IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (iabHelper == null)
				return;

			if (result.isFailure()) {
				Logger.AppLog.logWarning("IAB", "inventory", "failure: " + result.message);

				// Show error
				String warning_format = getResources().getString(R.string.purchase_warning_loading);
				String warning = String.format(Locale.US, warning_format, result.message);
				showWarning(warning);
			} else {
				// Each successful query replaces products with a new list and then notifies the
				// adapter; row titles come from string resources rather than the store title.
				products = new ArrayList<>();
				Resources resources = getResources();

				ProductItem item = createProductItem(inventory, "com.solnolia.droid.pro");
				if (item != null) {
					item.title = resources.getString(R.string.purchase_yomu_pro);
					products.add(item);
				}

				item = createProductItem(inventory, "com.solnolia.droid.pro.karma");
				if (item != null) {
					item.title = resources.getString(R.string.purchase_yomu_pro_karma);
					products.add(item);
				}

				hideLoading();
				adapter.notifyDataSetChanged();

				// With no products the loading warning format is filled with "no products" instead
				// of a billing message, and the list and info text stay hidden.
				if (products.size() > 0) {
					productList.setVisibility(View.VISIBLE);
					infoText.setVisibility(View.VISIBLE);
				} else {
					String warning_format = getResources().getString(R.string.purchase_warning_loading);
					String warning = String.format(Locale.US, warning_format, "no products");
					showWarning(warning);
				}
			}
		}
	};

	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			if (iabHelper == null)
				return;

			if (result.isFailure()) {
				Logger.AppLog.logWarning("IAB", "purchase", "failure: " + result.message);

				// Show error
				String warning_format = getResources().getString(R.string.purchase_warning_purchase);
				String warning = String.format(Locale.US, warning_format, result.message);
				showWarning(warning);
			} else {
				new StringBuilder("purchased ").append(purchase.sku);

				// A purchase that fails verifyPurchase only shows the verification warning, so
				// nothing is stored or broadcast.
				if (!verifyPurchase(purchase)) {
					Logger.AppLog.logWarning("PurchaseActivity", "purchased", "verification failed");

					// Show warning
					String warning = getResources().getString(R.string.purchase_warning_verification);
					showWarning(warning);
				} else {
					// Track action
					Logger.Analytics.trackEvent("Purchase", "Buy", purchase.sku);
					// Every verified purchase sends the event; only the two known skus also send a
					// purchase record, each with its own fixed amount.
					if (purchase.sku.equalsIgnoreCase("com.solnolia.droid.pro"))
						Logger.Analytics.trackPurchase("Yomu Pro", purchase.orderId, purchase.sku, 3.0);
					if (purchase.sku.equalsIgnoreCase("com.solnolia.droid.pro.karma"))
						Logger.Analytics.trackPurchase("Yomu Pro Karma", purchase.orderId, purchase.sku, 5.0);

					onPurchaseSucceeded(purchase.sku);
				}
			}
		}
	};

	///////////////////////////////
	// Adapter
	///////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes products directly, which matches getItemId returning the position.
		ProductItem item = products.get(position);
		// Owned items are restored locally with no billing call, through the same success path as
		// a new purchase.
		if (item.owned) {
			new StringBuilder("restore ").append(item.sku);
			hideLoading();

			if (item.owned) {
				Logger.Analytics.trackEvent("Purchase", "Restore", item.sku);
				onPurchaseSucceeded(item.sku);
			}
		} else {
			new StringBuilder("buy ").append(item.sku);
			hideLoading();

			// Buying needs a live helper; without one the tap only hides the loader and warning.
			if (iabHelper != null && !item.owned) {
				// Launch the Play Store purchase flow
				IabHelper helper = iabHelper;
				String sku = item.sku;
				IabHelper.PurchaseFinishedListener listener = purchaseListener;
				String payload = item.payload;
				helper.checkNotDisposed();
				helper.checkSetupDone("launchPurchaseFlow");
				// Every failure branch below calls flagEndAsync before reporting, so each start
				// flag is paired with an end on the error paths.
				helper.flagStartAsync("launchPurchaseFlow");
				if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
					IabResult result = new IabResult(-1009, "Subscriptions are not available.");
					helper.flagEndAsync();
					if (listener != null)
						listener.onPurchaseFinished(result, null);
				} else {
					try {
						new StringBuilder("Constructing buy intent for ").append(sku).append(", item type: ")
							.append("inapp");
						// Requests a buy intent at billing API version 3 for type "inapp", passing
						// the item's payload, which is its sku; a response other than 0 is
						// reported through the listener with no purchase.
						Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(),
							sku, "inapp", payload);
						int response = helper.getResponseCodeFromBundle(buyIntentBundle);
						if (response != 0) {
							helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
							helper.flagEndAsync();
							IabResult result = new IabResult(response, "Unable to buy item");
							if (listener != null)
								listener.onPurchaseFinished(result, null);
						} else {
							PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
							new StringBuilder("Launching buy intent for ").append(sku).append(". Request code: 4");
							// The request code, listener and item type are stored on the helper
							// before launching, and the same code 4 goes to
							// startIntentSenderForResult so onActivityResult can hand the result
							// to the helper.
							helper.requestCode = 4;
							helper.purchaseListener = listener;
							helper.purchasingItemType = "inapp";
							startIntentSenderForResult(pendingIntent.getIntentSender(), 4, new Intent(), 0, 0, 0);
						}
					} catch (IntentSender.SendIntentException e) {
						// Both launch failures end the async flag and report a negative result
						// code with a null purchase to the listener.
						helper.logError("SendIntentException while launching purchase flow for sku " + sku);
						e.printStackTrace();
						helper.flagEndAsync();
						IabResult result = new IabResult(-1004, "Failed to send intent.");
						if (listener != null)
							listener.onPurchaseFinished(result, null);
					} catch (RemoteException e) {
						helper.logError("RemoteException while launching purchase flow for sku " + sku);
						e.printStackTrace();
						helper.flagEndAsync();
						IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
						if (listener != null)
							listener.onPurchaseFinished(result, null);
					}
				}
			}
		}
	}

	/**
	 * Caches a row's subviews; it is stored as the row's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	private final class ViewHolder {
		public ImageView icon;
		public TextView titleView;
		public TextView subtitleView;
		public LinearLayout actionsView;
		public Button button;
	}

	/**
	 * Reads the activity's products field on every call instead of keeping a copy, so replacing
	 * products and calling notifyDataSetChanged is enough to refresh the rows.
	 */
	private final class ProductAdapter extends BaseAdapter {
		private Context context;

		public ProductAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.list_item_image);
				holder.titleView = (TextView) convertView.findViewById(R.id.list_item_title);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.list_item_subtitle);
				holder.actionsView = (LinearLayout) convertView.findViewById(R.id.list_item_actions);
				holder.button = (Button) convertView.findViewById(R.id.list_item_button_primary);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ProductItem item = products.get(position);

			holder.icon.setVisibility(View.GONE);
			// Title and price share one line, so a title "Pro" with price "1.00" shows "Pro 1.00".
			holder.titleView.setText(String.format(Locale.US, "%s %s", item.title, item.price));
			holder.subtitleView.setText(item.description);
			// The button label follows owned, matching the restore or buy branch that onItemClick
			// takes for the same row.
			holder.button.setText(item.owned
				? R.string.purchase_restore
				: R.string.purchase_buy);

			holder.button.setVisibility(View.VISIBLE);
			holder.actionsView.setVisibility(View.VISIBLE);

			return convertView;
		}
	}
}
