/*
 * Shows one list of reading resources: web links first, then one spacer row, then launcher rows
 * for the cloud-storage apps installed on the device. onStart rebuilds storageRows from a package
 * check and asks the shared ApiManager to refresh the LINKS endpoint. Its callback rebuilds
 * linkRows, always with one fixed link first, and calls refreshList, which joins both lists into
 * items and notifies the adapter. ResourcesAdapter draws each row by its type, and onItemClick
 * opens a link's URL in a viewer or launches the chosen storage app. A local "BROADCAST_IMPORT"
 * broadcast closes the activity.
 */
package com.solnolia.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.api.ApiData;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.api.Link;
import com.solnolia.droid.api.LinksData;
import com.solnolia.droid.util.DeviceUtils;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.util.image.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class ResourcesActivity extends OverlayActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ResourcesAdapter adapter;
    /**
     * Holds the reason text of a FAILED links request; a later successful result hides it again.
     */
    TextView warningText;
    /**
     * The rows the adapter reads, rebuilt by refreshList. A ListView position maps directly to an
     * index here, and the footer view sits just past the end.
     */
    private List<Row> items;
    /**
     * Replaced by a new list in each links callback rather than cleared, so refreshList never sees
     * a half-built list.
     */
    List<Row> linkRows;
    private List<Row> storageRows;

    /**
     * Integer constants stored in Row.type and matched in the switch statements; values() hands
     * out a clone so callers cannot change the shared array.
     */
    static final class RowType {
        public static final int LINK = 1;
        public static final int STORAGE = 2;
        private static final int[] kinds = {LINK, STORAGE};

        public static int[] values() {
            return kinds.clone();
        }

        protected RowType() {
            // Not used
        }
    }

    /**
     * Each supported storage app, with the label shown in its row and the package used to check
     * for it and launch it; the ordinal doubles as the StorageRow id.
     */
    enum CloudService {
        DRIVE,
        DROPBOX,
        BOX;

        public String displayName() {
            switch (this) {
            case DRIVE:
                return "Google Drive";
            case DROPBOX:
                return "Dropbox";
            case BOX:
                return "Box";
            default:
                return null;
            }
        }

        public String packageName() {
            switch (this) {
            case DRIVE:
                return "com.google.android.apps.docs";
            case DROPBOX:
                return "com.dropbox.android";
            case BOX:
                return "com.box.android";
            default:
                return null;
            }
        }
    }

    /**
     * type decides how the adapter draws the row and what a click does; id is what getItemId
     * returns.
     */
    private abstract class Row {
        int type;
        int id;

        public Row(int type, int id) {
            this.type = type;
            this.id = id;
        }

        public abstract boolean isSpacer();
    }

    final class LinkRow extends Row {
        String title;
        String subtitle;
        String url;
        String imageUrl;

        public LinkRow(int index, String title, String subtitle, String url, String imageUrl) {
            // Link ids start after the storage ids, which are the service ordinals 0 to 2. With
            // three services, link index 0 gets id 3 and index 1 gets id 4, so the two kinds never
            // share an id.
            super(RowType.LINK, CloudService.values().length + index);
            this.title = title;
            this.subtitle = subtitle;
            this.url = url;
            this.imageUrl = imageUrl;
        }

        @Override
        public final boolean isSpacer() {
            return false;
        }
    }

    private final class StorageRow extends Row {
        CloudService service;

        public StorageRow(CloudService service) {
            super(RowType.STORAGE, service.ordinal());
            this.service = service;
        }

        @Override
        public final boolean isSpacer() {
            return false;
        }
    }

    private final class SpacerRow extends Row {
        public SpacerRow() {
            // Type 0 matches no RowType constant, and id -1 is outside both id ranges; isSpacer is
            // checked before any type switch.
            super(0, -1);
        }

        @Override
        public final boolean isSpacer() {
            return true;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources);
        listView = findViewById(R.id.resources_list);
        warningText = findViewById(R.id.resources_warning);

        // The lists must exist before setAdapter, because getCount reads items as soon as the list
        // lays out, before onStart has loaded anything.
        items = new ArrayList<>();
        linkRows = new ArrayList<>();
        storageRows = new ArrayList<>();

        // Set list listener
        listView.setOnItemClickListener(this);

        // Build and set adapter
        adapter = new ResourcesAdapter(this);
        listView.setAdapter(adapter);

        // Add footer
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list for its layout params but not attached; addFooterView attaches
        // it. Its position equals items.size(), which onItemClick skips.
        View footer = inflater.inflate(R.layout.list_footer, listView, false);
        TextView footerText = footer.findViewById(R.id.list_footer_text);
        footerText.setText(getResources().getString(R.string.resources_footer));
        listView.addFooterView(footer);

        // Register finish receiver
        registerLocalReceiver(finishReceiver, "BROADCAST_IMPORT");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.Analytics.trackScreenView("Resources");

        try {
            // Set links
            storageRows = new ArrayList<>();
            for (final CloudService service : CloudService.values()) {
                if (DeviceUtils.isPackageInstalled(service.packageName())) {
                    storageRows.add(new StorageRow(service));
                }
            }

            ApiManager manager = YomuApp.getApiManager();
            // The callback can arrive after onStart has returned; its results reach the screen
            // through its own refreshList call.
            manager.refresh(ApiManager.Endpoint.LINKS, new ApiManager.Callback() {
                @Override
                public void onResult(final ApiData data, final boolean success) {
                    linkRows = new ArrayList<>();
                    // The fixed link always takes index 0, so it gets the lowest link id, and API
                    // links are numbered from 1.
                    LinkRow internalLink = new LinkRow(0, "Reader Selection", "www.reader-site.example",
                        "http://www.reader-site.example/ebooks/",
                        "http://www.reader-site.example/content/uploads/logo.png");
                    linkRows.add(internalLink);

                    // On failure the list keeps only the fixed link, and the warning is left to
                    // onError.
                    if (success) {
                        warningText.setVisibility(View.GONE);
                        // The LINKS endpoint's data is cast to LinksData here.
                        List<Link> links = ((LinksData) data).links;
                        for (int i = 0; i < links.size(); i++) {
                            Link link = links.get(i);
                            // Argument order matters: the site becomes the title, link.url becomes
                            // the shown subtitle, link.link is the URL a click opens, and
                            // link.image is the icon URL.
                            LinkRow linkRow = new LinkRow(i + 1, link.site, link.url, link.link,
                                link.image);
                            linkRows.add(linkRow);
                        }
                    }
                    refreshList();
                }

                @Override
                public void onError(final int outcome, final String reasonText) {
                    switch (outcome) {
                    // Only FAILED shows the warning. Other outcomes leave it as it was, and a
                    // later successful result hides it.
                    case ApiManager.Outcome.FAILED:
                        warningText.setText(reasonText);
                        warningText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from the package checks or the refresh request is logged, and the list
            // is still refreshed below.
            Logger.AppLog.logError("ResourcesActivity", "data", e);
        }
        // Draws the fresh storage rows at once with whatever linkRows holds: empty on the first
        // start, the last result on later starts.
        refreshList();
    }

    @Override
    public void onStop() {
        YomuApp.getApiManager().cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterLocalReceiver(finishReceiver);
        super.onDestroy();
    }

    private BaseActivity.LocalReceiver finishReceiver = new BaseActivity.LocalReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            finish();
        }
    };

    /**
     * Order is links, one spacer, storage rows. With two API links and one installed app: fixed
     * link at 0, API links at 1 and 2, spacer at 3, storage row at 4; getCount is 5 and the footer
     * is at 5.
     */
    final void refreshList() {
        items = new ArrayList<>();
        items.addAll(linkRows);
        items.add(new SpacerRow());
        items.addAll(storageRows);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // Positions at or beyond items.size() belong to the footer view and are ignored.
        if (position < items.size()) {
            Row item = items.get(position);
            if (!item.isSpacer()) {
                // The spacer check above runs first; a spacer's type 0 would fall to the default
                // case anyway.
                switch (item.type) {
                case RowType.LINK:
                    LinkRow linkRow = (LinkRow) item;
                    Logger.Analytics.trackEvent("Resources", "Online", linkRow.title);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(linkRow.url));
                    startActivity(webIntent);
                    break;
                case RowType.STORAGE:
                    StorageRow storageRow = (StorageRow) item;
                    Logger.Analytics.trackEvent("Resources", "Storage", storageRow.service.displayName());
                    String appId = storageRow.service.packageName();
                    Context context = YomuApp.getAppContext();
                    try {
                        // If the package has no launch intent, getLaunchIntentForPackage returns
                        // null, and the exception from starting it lands in the catch, which shows
                        // the not-found toast.
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appId);
                        context.startActivity(appIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private final class ResourcesAdapter extends BaseAdapter {
        private Context context;

        public ResourcesAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Spacer rows report -1; the other ids follow the ranges set in the Row constructors.
            return items.get(position).id;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            Row row = items.get(position);
            View view;

            if (row.isSpacer()) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_spacer, parent, false);
                view.setTag(new SpacerHolder());
            } else {
                // Inflate view
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item, parent, false);
                final ItemHolder holder = new ItemHolder();
                holder.icon = view.findViewById(R.id.list_item_image);
                holder.titleView = view.findViewById(R.id.list_item_title);
                holder.subtitleView = view.findViewById(R.id.list_item_subtitle);
                view.setTag(holder);

                // Populate view
                switch (row.type) {
                case RowType.LINK:
                    final LinkRow linkRow = (LinkRow) row;
                    holder.titleView.setText(linkRow.title);
                    holder.subtitleView.setText(linkRow.subtitle);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    // Starts blank so the icon stays empty until the image arrives, and stays
                    // empty if loading fails.
                    holder.icon.setImageBitmap(null);
                    holder.icon.postInvalidate();
                    holder.icon.setVisibility(View.VISIBLE);

                    ImageCache imageCache = new ImageCache(linkRow.imageUrl);
                    ImageCache.LoadListener listener = new ImageCache.LoadListener() {
                        @Override
                        public void onImageLoaded(final Bitmap image, final boolean success) {
                            // A failed load leaves the icon blank.
                            if (success) {
                                holder.icon.setImageBitmap(image);
                                holder.icon.postInvalidate();
                            }
                        }
                    };

                    try {
                        // A cached file is decoded right away on this thread. Otherwise DownloadTask
                        // fetches the image and fills the icon through the listener when it
                        // finishes.
                        if (imageCache.getCacheFile().exists()) {
                            listener.onImageLoaded(imageCache.getBitmap(), true);
                        } else {
                            imageCache.new DownloadTask(listener).execute(imageCache.url);
                        }
                    } catch (Exception e) {
                        // Errors from the cache lookup or from starting the download are logged;
                        // the row then shows no icon.
                        Logger.AppLog.logError("CacheImage", "image", e);
                    }
                    break;
                case RowType.STORAGE:
                    CloudService service = ((StorageRow) row).service;
                    holder.titleView.setText(service.displayName());
                    // Each service has its own drawable resource; every CloudService constant is
                    // covered, so image is set for each of them.
                    Bitmap image = null;
                    switch (service) {
                    case DRIVE:
                        image = YomuApp.getBitmapById(R.drawable.logo_drive);
                        break;
                    case DROPBOX:
                        image = YomuApp.getBitmapById(R.drawable.logo_dropbox);
                        break;
                    case BOX:
                        image = YomuApp.getBitmapById(R.drawable.logo_box);
                        break;
                    }
                    holder.icon.setImageBitmap(image);
                    holder.icon.setVisibility(View.VISIBLE);
                    // Storage rows have no subtitle, so it is hidden and the title stands alone.
                    holder.subtitleView.setVisibility(View.GONE);
                    break;
                default:
                    break;
                }
            }
            return view;
        }

        private final class SpacerHolder {
            // Specifically left empty
        }

        private final class ItemHolder {
            public ImageView icon;
            public TextView titleView;
            public TextView subtitleView;
        }
    }
}
