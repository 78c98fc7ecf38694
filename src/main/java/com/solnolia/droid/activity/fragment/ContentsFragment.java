/*
 * Shows a document's table of contents and returns the chosen chapter. onCreateView loads the
 * document by its "ARG_DOCUMENT" id and wraps it in a Book, whose chapters ChapterAdapter lists.
 * It highlights the chapter saved under "reader_chapter" in the document's preferences. Tapping a
 * row sends that row's position back to InformationActivity as "RESULT_CHAPTER" and closes the
 * activity. If loading fails, contents stays null and the list is never given an adapter.
 */
package com.solnolia.droid.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.InformationActivity;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.util.Logger;

public final class ContentsFragment extends AnimatedFragment implements AdapterView.OnItemClickListener
{
	// variables
	private Book contents; // book
	private YomuDocument document; // document data

	//
	// State Routines
	//

	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate fragment layout
		ViewGroup fragment = (ViewGroup)inflater.inflate(R.layout.fragment_contents, container, false);

		// get arguments
		long documentId = getArguments().getLong("ARG_DOCUMENT");

		// get document data
		if (documentId > 0) {
			// Exceptions are logged and swallowed, leaving contents null if Book was not built.
			try {
				YomuDataManager data = YomuApp.getDataCache();

				// get document
				document = data.loadDocument(documentId);

				// get table of contents
				contents = new Book(document, true);
			}
			catch (Exception e) {
				Logger.AppLog.logError("ContentsFragment", "data", e);
			}
		}
		// Without a document or its contents the tab stays blank.
		if (contents == null) {
			return fragment;
		}

		// create settings
		DocumentPreferences documentSettings = new DocumentPreferences(document.getIdent());
		// With no saved chapter this is -1, which matches no position, so no row is highlighted.
		int selectedChapter = documentSettings.getInt("reader_chapter", -1);

		// initialize views
		ListView listView = fragment.findViewById(R.id.contents_list);

		// item click
		listView.setOnItemClickListener(this);

		// set-up list adapter
		ChapterAdapter adapter = new ChapterAdapter(getActivity());
		// Set after construction, replacing the constructor's default of -1.
		adapter.selectedChapter = selectedChapter;
		listView.setAdapter(adapter);

		return fragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// screen name
		Logger.Analytics.trackScreenView("Contents");
	}

	//
	// Events
	//

	// onItemClick
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// set activity result
		InformationActivity parentActivity = (InformationActivity)getActivity();
		Intent result = new Intent();
		// The list position is the same index getChapter uses.
		result.putExtra("RESULT_CHAPTER", position);
		parentActivity.setResult(Activity.RESULT_OK, result);
		parentActivity.finish();
	}

	//
	// Adapters
	//

	// ChapterAdapter
	private final class ChapterAdapter extends BaseAdapter
	{
		private Context context; // context

		// variables
		int selectedChapter;

		// holder
		private final class ChapterHolder {
			public TextView title;
		}

		// constructor
		public ChapterAdapter(Context context)
		{
			this.context = context;

			this.selectedChapter = -1;
		}

		// overriden
		@Override
		public int getCount() { return contents.chapters.size(); }
		@Override
		public Object getItem(int baseposition) { return contents.getChapter(baseposition); }
		@Override
		public long getItemId(int baseposition) { return contents.getChapter(baseposition).index; }

		// getView
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View chapterView = null;
			ChapterHolder holder = null;

			// A new row inflates its layout and stores a holder in its tag; a recycled row reads
			// its holder back from the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				chapterView = inflater.inflate(R.layout.item_contents, parent, false);

				holder = new ChapterHolder();
				holder.title = chapterView.findViewById(R.id.contents_item_chapter);

				chapterView.setTag(holder);
			}
			else {
				chapterView = convertView;
				holder = (ChapterHolder)chapterView.getTag();
			}

			// Both branches set the background because a recycled view may still carry the
			// highlight from another position.
			if (position == selectedChapter)
				chapterView.setBackgroundColor(getResources().getColor(R.color.selected));
			else chapterView.setBackground(getResources().getDrawable(R.drawable.item_bg));

			// chapter title
			holder.title.setText(contents.getChapter(position).title);

			return chapterView;
		}
	}
}
