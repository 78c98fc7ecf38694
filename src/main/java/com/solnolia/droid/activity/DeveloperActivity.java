/*
 * Hosts a developer preference screen inside the overlay window. onCreate swaps a
 * DeveloperFragment into develop_content, and that fragment loads the develop preference XML and
 * attaches a click listener to each entry by key. Some listeners wipe stored state: caches,
 * covers, library and document preferences, database tables, settings or purchases. Others launch
 * the install, update, purchase or configuration screens, set launch flags, or reset the install
 * tracker. Most wipes then send a local broadcast through the hosting BaseActivity, which reaches
 * any LocalReceiver registered for that action. Each listener except the launchers shows a short
 * centred toast and returns true to mark the click handled.
 */
package com.solnolia.droid.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.ExternalStorage;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.image.ImageCache;
import com.solnolia.droid.util.location.GeocodeCache;
import com.solnolia.droid.util.Logger;

public class DeveloperActivity extends OverlayActivity {

	public static final class DeveloperFragment extends PreferenceFragment {
		
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.develop);
			
			// Each key looked up in this method must exist in the develop XML, because
			// findPreference's result is used without a null check.
			findPreference("reset_data").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// Caches and stored preferences are cleared before the database is touched, so
					// the wipe covers both files and tables.
					Book.clearCache();
					CoverCache.clearCovers();
					GeocodeCache.clearCache();
					LibraryPreferences.clearLibrary();
					DocumentPreferences.clearAll();
					YomuDataManager dataManager = YomuApp.getDataCache();
					Logger.AppLog.logInfo("Reset database...");
					// Recreate the database tables from scratch
					SQLiteDatabase db = dataManager.databaseHelper.getWritableDatabase();
					// Dropping and then recreating the tables on the same writable handle leaves
					// an empty schema rather than no tables at all.
					YomuDataManager.DatabaseHelper.dropTables(db);
					YomuDataManager.DatabaseHelper.createTables(db);
					((BaseActivity) getActivity()).sendLocalBroadcast("BROADCAST_SETTINGS");
					// Same centred short toast as BaseActivity.showToast, but built here from a
					// literal string through the fragment's activity.
					Toast toast = Toast.makeText(getActivity(), "Data reset", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});
			
			findPreference("reset_cache").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// Unlike reset_data, this clears only files and caches, including the import
					// directory and external storage, and leaves the database and preferences as
					// they are.
					ImportCache.clearImportDir();
					Book.clearCache();
					CoverCache.clearCovers();
					GeocodeCache.clearCache();
					ApiManager.clearCache();
					ImageCache.clearCache();
					ExternalStorage.clearExternalStorage();
					((BaseActivity) getActivity()).sendLocalBroadcast("BROADCAST_SETTINGS");
					Toast toast = Toast.makeText(getActivity(), "Cache cleared", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});
			
			findPreference("reset_preferences").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// Only library and document preferences are cleared here, with no cache or
					// database changes.
					LibraryPreferences.clearLibrary();
					DocumentPreferences.clearAll();
					((BaseActivity) getActivity()).sendLocalBroadcast("BROADCAST_SETTINGS");
					Toast toast = Toast.makeText(getActivity(), "Preferences cleared", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});
			
			findPreference("reset_settings").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// No broadcast follows this clear, so registered local receivers are not told
					// that general settings changed.
					new GeneralPreferences().clear();
					Toast toast = Toast.makeText(getActivity(), "Settings reset", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});
			
			findPreference("reset_purchases").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// After clearing purchases, the broadcast carries the Play billing static test
					// product ID as its EXTRA_PURCHASE value.
					new PurchasePreferences().clear();
					((BaseActivity) getActivity()).
							sendLocalBroadcastWithExtra("BROADCAST_PURCHASE", "EXTRA_PURCHASE", "android.test.purchased");
					Toast toast = Toast.makeText(getActivity(), "Purchases reset", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});
			
			findPreference("launch_install").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), InstallActivity.class);
					// Request code 0 marks the install screen; the update screen uses 1.
					startActivityForResult(intent, 0);
					return true;
				}
			});
			
			findPreference("launch_update").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), UpdateActivity.class);
					startActivityForResult(intent, 1);
					return true;
				}
			});
			
			findPreference("launch_purchase").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), PurchaseActivity.class);
					// The purchase screen is started without a request code, so no result is
					// requested back.
					startActivity(intent);
					return true;
				}
			});
			
			findPreference("flag_install").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// The key matches the launch_install preference entry, but here it only stores
					// a true flag in the app preferences instead of opening the screen.
					YomuApp.getPreferences().putBoolean("launch_install", true);
					Toast toast = Toast.makeText(getActivity(), "Install flag set", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});	
			
			findPreference("flag_update").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					YomuApp.getPreferences().putBoolean("launch_update", true);
					Toast toast = Toast.makeText(getActivity(), "Update flag set", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});
			
			findPreference("configuration_edit").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// Opens the editor for the com.solnolia.droid.configuration preferences
					// file.
					Intent intent = new Intent(getActivity(), SettingsActivity2.class);
					startActivity(intent);
					return true;
				}
			});	
			
			findPreference("configuration_reload").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public final boolean onPreferenceClick(Preference preference) {
					// Resetting the install tracker is what this entry's toast calls reloading the
					// configuration.
					YomuApp.getInstallTracker().reset();
					Toast toast = Toast.makeText(getActivity(), "Configuration reloaded", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return true;
				}
			});	
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// OverlayActivity's onCreate requests the action bar feature and sizes the window, and a
		// window feature has to be requested before setContentView, so this call must come first.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_develop);
		
		// Display the fragment as the main content
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace rather than add keeps a single DeveloperFragment in the container, even if a
		// restored one is already there; nothing is added to the back stack.
		transaction.replace(R.id.develop_content, new DeveloperFragment());
		transaction.commit();
	}

}
