/*
 * Lets the user choose from a fixed list of four sample books, all ticked at the start, and
 * download them. The books list is shared: BookAdapter draws rows from it, and onItemClick toggles
 * its selected flags. The install button checks the network, collects the ticked books and runs
 * InstallTask. That task shows a progress dialog the user can't dismiss, then downloads each file
 * through ApiManager and imports it into the data cache on a background thread. Afterwards it
 * clears the import cache, sends a broadcast, sets RESULT_INSTALL and finishes after a delay.
 */
package com.solnolia.droid.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Let user install documents from the given list.
 */
public class InstallActivity extends OverlayActivity implements AdapterView.OnItemClickListener {
    
    private ListView listView;
    private BookAdapter adapter;
    private List<Book> books;
    private Button installButton;
    /**
     * Shown when install is pressed without a network; this code never hides it again.
     */
    private TextView warningView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install);
        
        // find layout
        listView = findViewById(R.id.install_list);
        installButton = findViewById(R.id.install_download);
        warningView = findViewById(R.id.install_warning);
        
        // add books
        books = new ArrayList<Book>();
        books.add(new Book("yomu_001", "Alice in Wonderland", "Lewis Carroll / 1916", "Lewis-Carroll_Alice-in-Wonderland.epub"));
        books.add(new Book("yomu_002", "The Adventures of Sherlock Holmes", "Arthur Conan Doyle / 1892", "Arthur-Conan-Doyle_The-Adventures-of-Sherlock-Holmes.epub"));
        books.add(new Book("yomu_003", "How to Disappear Completely", "David Bowick / 2009", "David-Bowick_How-To-Disappear-Completely.epub"));
        books.add(new Book("yomu_004", "Tokyo Zero", "Marc Horne / 2004", "Marc-Horne_Tokyo-Zero.epub"));
        
        // book list adapter
        listView.setOnItemClickListener(this);
        adapter = new BookAdapter(this);
        listView.setAdapter(adapter);
        
        // button listener
        installButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				// When offline, pressing the button only shows the warning, and no task starts.
				if(!NetworkUtils.isNetworkAvailable()){
					warningView.setVisibility(View.VISIBLE);
				}else{
					// build list from checked items
					List<Book> selectedBooks = new ArrayList<Book>();
					for(Book book : books){
						if(book.selected){
							Logger.Analytics.trackEvent("Install", "Download", book.fileName);
							selectedBooks.add(book);
						}
					}
					// start background task
					new InstallTask(InstallActivity.this).execute(selectedBooks.toArray(new Book[selectedBooks.size()]));
				}
			}
		});
	}

	@Override
	public void onStart(){
		super.onStart();

		// track screen
		Logger.Analytics.trackScreenView("Install");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Book book = books.get(position);
    	// Flips the model flag and updates the tapped row's checkbox directly through the holder
    	// stored by getView, so the adapter doesn't need a refresh.
    	book.selected = !book.selected;

    	ViewHolder holder = (ViewHolder) view.getTag();
    	holder.checkBox.setChecked(book.selected);
	}
    
    private final class BookAdapter extends BaseAdapter {
        
        private Context context;
        
        public BookAdapter(Context context) {
            super();
            this.context = context;
        }

        public final int getCount() {
            return books.size();
        }

        public final Object getItem(int position) {
            return books.get(position);
        }

        public final long getItemId(int position) {
            // The list is fixed, so the position serves as the row id.
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	
            // Recycled rows reuse the holder cached in the view's tag, which saves repeated
            // lookups. Every field below is set again because a recycled row may still show
            // another book.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                holder = new ViewHolder();
                holder.titleView    = convertView.findViewById(R.id.list_item_title);
                holder.subtitleView = convertView.findViewById(R.id.list_item_subtitle);
                holder.actionsView  = convertView.findViewById(R.id.list_item_actions);
                holder.checkBox     = convertView.findViewById(R.id.list_item_checkbox);
                convertView.setTag(holder);
            }else{
            	holder = (ViewHolder) convertView.getTag();
            }
            
            Book book = books.get(position);
        	holder.titleView.setText(book.title);
        	holder.subtitleView.setText(book.author);
        	holder.checkBox.setChecked(book.selected);
        	holder.checkBox.setVisibility(View.VISIBLE);
            holder.actionsView.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Takes the books to install and ignores progress. The result is true only when every given
     * book was downloaded.
     */
    private final class InstallTask extends AsyncTask<Book, Integer, Boolean> {

    	private ProgressDialog progressDialog;
    	private Context context;
    	/** Number of files installed in this task */
    	private int installedCount;
    	
    	public InstallTask(final Context context) {
    		super();
    		this.context = context;
    		installedCount = 0;
    		progressDialog = new ProgressDialog(context);
		}

    	@Override
    	protected final void onPreExecute() {
			progressDialog.setMessage(context.getText(R.string.install_downloading));
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

        @Override
        protected final Boolean doInBackground(final Book... params) {
            return installBooks(params);
        }

        @Override
        protected final void onPostExecute(final Boolean documentInstalled) {
        	try{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
        	}catch(Exception e){
        		Logger.AppLog.logError("InstallTask", "onPostExecute", e);
        	}finally{
        		// This runs in finally, so the result and broadcast still go out even if
        		// dismissing the dialog throws.
        		boolean installed = documentInstalled.booleanValue();

        		// send imported broadcast
        		sendLocalBroadcast("BROADCAST_IMPORTED");
        		
        		// return result
        		Intent intent = new Intent();
        		intent.putExtra("RESULT_INSTALL", installed);
        		setResult(RESULT_OK, intent);
        		finishAfterDelay(900);
        	}
        }

        private Boolean installBooks(final Book... books){
        	try{
        		YomuDataManager dataManager = YomuApp.getDataCache();
        		ApiManager apiManager = YomuApp.getApiManager();
        		
        		// download files
        		for(Book book : books){
	        		// A null file means that download failed; it is skipped and not counted. For
	        		// example, if 3 of 4 succeed, those three are imported but the task returns
	        		// false.
	        		File tmpFile = apiManager.download(book.fileName);
		        			
	        		if(tmpFile != null){
	        			// successful
	        			installedCount++;
	        			
	        			// import document
	        			dataManager.importDocument(tmpFile);
	        		}
	        	}
        		
        		// return whether all books were downloaded
        		return installedCount == books.length;
        	}catch(Exception e){
        		Logger.AppLog.logError("InstallTask", "background", e);
        		// An exception partway through returns false, even though books imported earlier
        		// stay imported.
        		return false;
        	}finally {
				// The import directory is cleared after every run, whether it succeeded, partly
				// failed or threw.
				ImportCache.clearImportDir();
			}
        }
    }

    private final class Book {

        private String bookId;
        String title;
        String author;
        String fileName;
        boolean selected;

        public Book(String ident, String title, String author, String filename) {
            super();
            this.bookId = ident;
            this.title = title;
            this.author = author;
            this.fileName = filename;
            // Books start ticked, so pressing install without touching the list downloads all
            // four.
            this.selected = true;
        }

        @Override
        public String toString(){
            return String.format(Locale.US, "%s: %s (%s - %s", bookId, title, author, fileName);
        }
    }

    private final class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public LinearLayout actionsView;
        public CheckBox checkBox;
    }
}
