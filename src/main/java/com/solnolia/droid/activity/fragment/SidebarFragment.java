/*
 * Sidebar listing library folders followed by four fixed menu entries, plus a purchase bar shown
 * unless PurchasePreferences reports pro. loadItems reads folders from the data cache into
 * folderItems and builds menuItems. refreshItems merges both lists into items, marks the root
 * folder as selected and notifies FolderAdapter. onCreateView builds the adapter, and onStart's
 * refreshItems fills the list, so the list starts empty until the fragment starts. Taps go to
 * listener: folder rows pass their ident to onFragmentChange and menu rows pass their menu id to
 * onDismissCode. Local broadcasts trigger a full reload, a refresh, or a purchase bar update.
 */
package com.solnolia.droid.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.BaseActivity;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuFolder;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SidebarFragment extends AnimatedFragment implements AdapterView.OnItemClickListener
{
	/**
	 * type selects both the cast and the row layout. position is the row's index in items and
	 * serves as the adapter item id.
	 */
	private abstract class Item
	{
		int type;
		int position;

		/**
		 * Only refreshItems changes this, and only for folder rows.
		 */
		boolean selected;

		// constructor
		public Item(int type, int position)
		{
			this.type = type;
			this.position = position;

			this.selected = false;
		}
	};
	static final class ItemType
	{
		/**
		 * FolderAdapter maps MENU to view type 1 and every other type to 0.
		 */
		public static final int FOLDER = 1, MENU = 2;
	}

	private final class FolderItem extends Item
	{
		/**
		 * folderIdent is compared with the root folder ident and passed to the listener;
		 * folderName and documentCount are only displayed.
		 */
		String folderIdent, folderName;
		long documentCount;

		// constructor
		public FolderItem(int position, String folderIdent, String folderName, long documentCount)
		{
			super(ItemType.FOLDER, position);

			this.folderIdent = folderIdent;
			this.folderName = folderName;
			this.documentCount = documentCount;
		}
	};
	private final class MenuItem extends Item
	{
		int menuId;
		String title;
		int iconRes;

		// constructor
		public MenuItem(int position, int menuType)
		{
			super(ItemType.MENU, position);

			// Three parallel switches. An unknown menuType gets menu id 0, an empty title and icon
			// 0.
			switch (menuType) {
				case MenuType.HELP:     this.menuId = R.id.menu_help;     break;
				case MenuType.ABOUT:    this.menuId = R.id.menu_about;    break;
				case MenuType.SETTINGS: this.menuId = R.id.menu_settings; break;
				case MenuType.DEVELOP:  this.menuId = R.id.menu_develop;  break;

				default:
					this.menuId = 0; break;
			}

			// Titles come from the application context's resources, not from the fragment.
			Resources res = YomuApp.getAppContext().getResources();
			switch (menuType) {
				case MenuType.HELP:     this.title = res.getString(R.string.menu_help);     break;
				case MenuType.ABOUT:    this.title = res.getString(R.string.menu_about);    break;
				case MenuType.SETTINGS: this.title = res.getString(R.string.menu_settings); break;
				case MenuType.DEVELOP:  this.title = res.getString(R.string.menu_develop);  break;

				default:
					this.title = ""; break;
			}

			switch (menuType) {
				case MenuType.HELP:     this.iconRes = R.drawable.icn_help;     break;
				case MenuType.ABOUT:    this.iconRes = R.drawable.icn_about;    break;
				case MenuType.SETTINGS: this.iconRes = R.drawable.icn_settings; break;
				case MenuType.DEVELOP:  this.iconRes = R.drawable.icn_develop;  break;

				default:
					this.iconRes = 0; break;
			}
		}
	};
	/**
	 * The menu rows loadItems adds after the folders.
	 */
	public static final class MenuType
	{
		public static final int HELP = 1, ABOUT = 2, SETTINGS = 3, DEVELOP = 4;
	}

	// local receiver
	private BaseActivity.LocalReceiver importedReceiver = new BaseActivity.LocalReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			reload();
		}
	};
	/**
	 * A folder broadcast does not re-read folders; it only rebuilds items and the root folder
	 * selection.
	 */
	private BaseActivity.LocalReceiver folderReceiver = new BaseActivity.LocalReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			refreshItems();
		}
	};
	private BaseActivity.LocalReceiver documentsReceiver = new BaseActivity.LocalReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			reload();
		}
	};
	private BaseActivity.LocalReceiver purchaseReceiver = new BaseActivity.LocalReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra defaults to "none", which matches none of the listed ids, so nothing
			// changes.
			Bundle extras = intent.getExtras();
			String purchase = extras.getString("EXTRA_PURCHASE", "none");
			boolean itemFound = purchase.equalsIgnoreCase("android.test.purchased")
					|| purchase.equalsIgnoreCase("com.solnolia.droid.pro")
					|| purchase.equalsIgnoreCase("com.solnolia.droid.pro.karma");
			if (itemFound) {
				// Shows the bar exactly when PurchasePreferences does not report pro, read at the
				// moment of the broadcast.
				setPurchaseVisible(PurchasePreferences.isPro() ? false : true);
			}
		}
	};

	// events
	public FragmentListener listener;

	// views
	private ListView sidebarList; // table view
	private LinearLayout purchaseBar; // purchase bar

	// variables
	private List<Item> items; // items in the table view
	/**
	 * Built by loadItems; items is their merge, rebuilt by refreshItems.
	 */
	private List<Item> folderItems, menuItems;
	private FolderAdapter adapter; // list items adapter
	private LibraryPreferences settings; // app settings

	// constructor
	public SidebarFragment()
	{
	}

	//
	// State Routines
	//

	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate fragment layout
		ViewGroup fragment = (ViewGroup)inflater.inflate(R.layout.fragment_sidebar, container, false);

		// initialize views
		sidebarList = fragment.findViewById(R.id.sidebar_list);
		purchaseBar = fragment.findViewById(R.id.sidebar_purchase);

		// initalize variables
		settings = new LibraryPreferences();

		// Runs before the adapter exists, so it must not touch it; items stays empty until
		// refreshItems.
		loadItems(); // load data

		// create menu adapter
		sidebarList.setOnItemClickListener(this);
		adapter = new FolderAdapter(getActivity());
		sidebarList.setAdapter(adapter);

		// action button
		Button action = fragment.findViewById(R.id.purchase_action);
		// The purchase button only calls the listener's onDismiss.
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.onDismiss();
			}
		});
		setPurchaseVisible(!PurchasePreferences.isPro());

		// The cast requires the host activity to be a BaseActivity, which owns the local receiver
		// registry.
		BaseActivity activity = ((BaseActivity)getActivity());

		// register receiver
		activity.registerLocalReceiver(importedReceiver, "BROADCAST_IMPORTED");
		activity.registerLocalReceiver(folderReceiver, "BROADCAST_FOLDER");
		activity.registerLocalReceiver(documentsReceiver, "BROADCAST_DOCUMENTS");
		activity.registerLocalReceiver(purchaseReceiver, "BROADCAST_PURCHASE");

		return fragment;
	}
	@Override
	public void onStart()
	{
		super.onStart();

		// Rebuilds items each time the fragment starts, so the selected folder follows the current
		// root folder setting.
		refreshItems(); // refresh items
	}

	// onDestroy
	@Override
	public void onDestroy()
	{
		BaseActivity activity =  ((BaseActivity)getActivity());

		// unregister receiver
		activity.unregisterLocalReceiver(purchaseReceiver);
		activity.unregisterLocalReceiver(documentsReceiver);
		activity.unregisterLocalReceiver(folderReceiver);
		activity.unregisterLocalReceiver(importedReceiver);

		super.onDestroy();
	}

	// loadItems
	private void loadItems()
	{
		// Errors are logged and swallowed; the lists keep whatever state they had reached.
		try {
			YomuDataManager data = YomuApp.getDataCache(); // data cache

			// create empty items
			items = new ArrayList<Item>();

			// create folder items
			int position = 0;
			folderItems = new ArrayList<Item>();
			for (YomuFolder folder : data.loadFolders(true)) {
				folderItems.add(new FolderItem(position, folder.getIdent(), folder.getName(), folder.getDocumentCount()));

				position++;
			}

			// create menu items
			menuItems = new ArrayList<Item>();
			// Positions continue after the folders. With 3 folders, HELP, ABOUT, SETTINGS and
			// DEVELOP get 3, 4, 5 and 6, which are their indexes in items.
			menuItems.add(new MenuItem(position++, MenuType.HELP));
			// Menu positions keep counting from the folder count.
			menuItems.add(new MenuItem(position++, MenuType.ABOUT));
			menuItems.add(new MenuItem(position++,  MenuType.SETTINGS));
			menuItems.add(new MenuItem(position++, MenuType.DEVELOP));
		}
		catch (Exception e) {
			Logger.AppLog.logError(TAG, "data", e);
		}
	}

	// reload
	public void reload()
	{
		// reload folder items
		loadItems();
		
		// refresh items
		refreshItems();
	}

	// refreshItems
	public void refreshItems()
	{
		// create empty items
		items = new ArrayList<Item>();

		// get root folder ident
		String rootFolderIdent = settings.getRootFolder();

		// processs folder items
		for (Item item : folderItems)
			item.selected = ((FolderItem)item).folderIdent.equals(rootFolderIdent);

		// Folders come first, then menus, so each item's index matches the position assigned in
		// loadItems.
		items.addAll(folderItems);
		items.addAll(menuItems);

		// data set changed
		adapter.notifyDataSetChanged();
	}

	// setPurchaseVisible
	private void setPurchaseVisible(boolean visible)
	{
		purchaseBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	//
	// Events
	//

	// onItemClick
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Ignores positions past the end of items and any tap when no listener is set.
		if (position >= items.size()) return;
		if (listener == null) return;

		// invoke events
		Item item = items.get(position);
		// Types other than FOLDER and MENU fall through with no action.
		switch (item.type)
		{
			case ItemType.FOLDER:
				FolderItem folder = (FolderItem)item;
				listener.onFragmentChange(folder.folderIdent);
				break;

			case ItemType.MENU:
				MenuItem menu = (MenuItem)item;
				listener.onDismissCode(menu.menuId);
				break;
		}
	}

	//
	// Adapters
	//

	// FolderAdapter
	private final class FolderAdapter extends BaseAdapter
	{
		private Context context; // context

		// holder
		private final class ViewHolder {
			public ImageView image;
			public TextView title, badge;
		}

		// constructor
		public FolderAdapter(Context context)
		{
			this.context = context;
		}

		// overriden
		@Override
		public int getCount() { return items.size(); }
		@Override
		public Object getItem(int baseposition) { return items.get(baseposition); }
		@Override
		public long getItemId(int baseposition) { return items.get(baseposition).position; }

		// folder and menu rows use different layouts, so keep them in separate recycle pools
		@Override
		public int getViewTypeCount() { return 2; }
		@Override
		public int getItemViewType(int baseposition) { return items.get(baseposition).type == ItemType.MENU ? 1 : 0; }

		// getView
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View sidebarView = convertView; // view
			ViewHolder holder = null; // view holder

			// get item info
			Item item = items.get(position);

			// process item type
			switch (item.type)
			{
				case ItemType.FOLDER:
					FolderItem folder = (FolderItem)item;

					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						sidebarView = inflater.inflate(R.layout.item_sidebar_folder, parent, false);

						holder = new ViewHolder();
						holder.image = sidebarView.findViewById(R.id.item_folder_image);
						holder.title = sidebarView.findViewById(R.id.item_folder_title);
						holder.badge = sidebarView.findViewById(R.id.item_folder_badge);

						sidebarView.setTag(holder);
					}
					else {
						sidebarView = convertView;
						holder = (ViewHolder)sidebarView.getTag();
					}

					holder.image.setSelected(folder.selected);
					holder.title.setText(folder.folderName);
					// The document count is shown in plain decimal under a fixed locale.
					holder.badge.setText(String.format(Locale.US, "%d", folder.documentCount));
					break;

				case ItemType.MENU:
					MenuItem menu = (MenuItem)item;

					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						sidebarView = inflater.inflate(R.layout.item_sidebar_menu, parent, false);

						holder = new ViewHolder();
						holder.image = sidebarView.findViewById(R.id.item_menu_image);
						holder.title = sidebarView.findViewById(R.id.item_menu_title);

						sidebarView.setTag(holder);
					}
					else {
						sidebarView = convertView;
						holder = (ViewHolder)sidebarView.getTag();
					}

					// Menu rows have no badge, so their holder's badge field stays null.
					holder.image.setImageResource(menu.iconRes);
					holder.title.setText(menu.title);
					break;
			}

			return sidebarView;
		}
	}
	
	// logging
	static final String TAG = "SidebarFragment";
}
