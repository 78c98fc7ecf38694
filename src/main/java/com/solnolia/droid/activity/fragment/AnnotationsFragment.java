/*
 * Shows a list of one document's annotations, grouped under chapter headings. onCreateView loads
 * the document from the app data cache using the "ARG_DOCUMENT" id in the fragment arguments. It
 * builds the shared rows list, adding a section row each time the spine index changes from one
 * annotation to the next. RowAdapter draws the rows and onItemClick reads them by list position.
 * Tapping an annotation row returns its database id to InformationActivity as the result and
 * closes that activity; section rows ignore taps. When there are no annotations, a message naming
 * the document is shown instead of the list.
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
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AnnotationsFragment extends AnimatedFragment implements AdapterView.OnItemClickListener
{
	// rows
	private abstract class Row
	{
		/**
		 * Index of this row in rows; RowAdapter also returns it as the item id.
		 */
		final int position;

		// constructor
		public Row (int position)
		{
			this.position = position;
		}

		/**
		 * Lets the adapter and the click handler tell the two row kinds apart before casting.
		 */
		public abstract boolean isSection();
	};
	private final class SectionRow extends Row
	{
		final String title;

		// constructor
		public SectionRow(int position, String title)
		{
			super(position);

			this.title = title;
		}

		@Override
		public boolean isSection() { return true; }
	};
	private final class AnnotationRow extends Row
	{
		/**
		 * Database id of the annotation, sent back as "RESULT_ANNOTATION" when the row is tapped.
		 */
		long dbId;
		final String text;
		final String note;
		/**
		 * True when the annotation type equals the type_note string, ignoring case; only then is
		 * the note text shown.
		 */
		final boolean isNote;

		// constructor
		public AnnotationRow(int position, long dbID, String text, String note, boolean isNote)
		{
			super(position);

			this.dbId = dbID;
			this.text = text;
			this.note = note;
			this.isNote = isNote;
		}

		@Override
		public boolean isSection() { return false; }
	};

	// views
	private ListView listView; // list view
	private TextView emptyView; // empty view

	// variables
	private YomuDocument document; // document data
	/**
	 * Built once in onCreateView and read by list position. It stays null when the id is not
	 * positive or loading fails before the list is created.
	 */
	private ArrayList<Row> rows; // rows

	//
	// State Routines
	//

	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate fragment layout
		ViewGroup fragment = (ViewGroup)inflater.inflate(R.layout.fragment_annotations, container, false);

		// initialize views
		listView = fragment.findViewById(R.id.annotations_list);
		emptyView = fragment.findViewById(R.id.annotations_empty);

		// get arguments
		long documentId = getArguments().getLong("ARG_DOCUMENT");

		// get document data
		if (documentId > 0) {
			// Any exception is logged and swallowed, so rows keeps whatever was added before the
			// failure.
			try {
				YomuDataManager data = YomuApp.getDataCache();

				// get document
				document = data.loadDocument(documentId);

				// get contents
				Book book = new Book(document, true);

				// get annotations
				List<YomuAnnotation> annotations = document.getAnnotationsSorted();
				// create annotations
				int section = -1, position = 0;
				// Each add bumps position, so every row's position equals its index. Example:
				// annotations on spines 2, 2, 5 give section 0, annotation 1, annotation 2,
				// section 3, annotation 4.
				rows = new ArrayList<>();
				// A heading is added only when the spine differs from the previous annotation's.
				// Annotations of one spine therefore share a heading only when they are adjacent;
				// section starts at -1, so the first annotation always opens a heading.
				for (YomuAnnotation annotation : annotations) {
					// new section?
					if (annotation.getAnnotationState().getSpine() != section) {
						section = annotation.getAnnotationState().getSpine();

						// create section row
						int first = 0;
						while (book.getChapter(first).spineIndex != section) first++;
						SectionRow row = new SectionRow(position++, book.getChapter(first).title);
						rows.add(row);
					}

					// create annotation row
					AnnotationRow row = new AnnotationRow(position++,
							annotation.dbID(),
							annotation.getText(),
							annotation.getAnnotation(),
							annotation.getType().equalsIgnoreCase(YomuApp.getStringById(R.string.type_note)));
					rows.add(row);
				}
			}
			catch (Exception e) {
				Logger.AppLog.logError("AnnotationsFragment", "data", e);
			}
		}
		// Without a document or its rows the tab stays blank.
		if (rows == null) {
			return fragment;
		}

		// is view empty?
		boolean empty = rows.size() <= 0;
		// Exactly one of the list and the empty message is visible.
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		if (empty) {
			// The empty-message format receives the document title as its argument.
			String text = String.format(Locale.US, YomuApp.getStringById(R.string.annotations_empty), document.getTitle());
			emptyView.setText(text);
		}
		else {
			// item click
			listView.setOnItemClickListener(this);

			// set-up list adapter
			RowAdapter adapter = new RowAdapter(getActivity());
			listView.setAdapter(adapter);
		}

		return fragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// screen name
		Logger.Analytics.trackScreenView("Annotations");
	}

	//
	// Events
	//

	// onItemClick
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter serves rows in order, so the clicked list position indexes rows directly.
		Row item = rows.get(position);

		// annotation row pressed?
		if (!item.isSection())
		{
			long dbId = ((AnnotationRow)item).dbId;

			// set activity result
			InformationActivity parentActivity = (InformationActivity)getActivity();
			Intent result = new Intent();
			result.putExtra("RESULT_ANNOTATION", dbId);
			parentActivity.setResult(Activity.RESULT_OK, result);
			parentActivity.finish();
		}
	}

	//
	// Adapters
	//

	// RowAdapter
	private final class RowAdapter extends BaseAdapter
	{
		private Context context; // context

		// holder
		private final class AnnotationHolder {
			public TextView text, note;
		}
		private final class SectionHolder {
			public TextView title;
		}

		// constructor
		public RowAdapter(Context context)
		{
			this.context = context;
		}

		// overriden
		@Override
		public int getCount() { return rows.size(); }
		@Override
		public Object getItem(int baseposition) { return rows.get(baseposition); }
		@Override
		public long getItemId(int baseposition) { return rows.get(baseposition).position; }

		// getView
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each call inflates a new layout chosen by row kind rather than reusing convertView.
			// The holder is stored as the tag.
			View view = null;

			// get row
			Row item = rows.get(position);

			// section row?
			if (item.isSection()) {
				SectionRow row = (SectionRow)item;

				// create section view
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_section, parent, false);

				SectionHolder holder = new SectionHolder();
				holder.title = view.findViewById(R.id.list_section_title);

				view.setTag(holder);
				holder.title.setText(row.title);
			}
			else {
				AnnotationRow row = (AnnotationRow)item;

				// create annotation view
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_annotations, parent, false);

				AnnotationHolder holder = new AnnotationHolder();
				holder.text = view.findViewById(R.id.annotations_item_text);
				holder.note = view.findViewById(R.id.annotations_item_annotation);

				view.setTag(holder);
				holder.text.setText(TextUtil.formatText(row.text));
				holder.note.setText(TextUtil.formatText(row.note));
				// The note line is hidden for annotations that are not notes, though its text is
				// still set.
				holder.note.setVisibility(row.isNote ? View.VISIBLE : View.GONE);
			}

			return view;
		}
	}
}
