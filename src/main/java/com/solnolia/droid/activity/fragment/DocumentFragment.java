/*
 * Shows one document's details: author, title, date, publisher, source and a scrolling
 * description. onCreateView loads the document from the data cache using the "ARG_DOCUMENT"
 * argument and fills the text views from it. It then asks CoverCache for the cover image and
 * places the bitmap it delivers into the cover view. If the id is not positive or loading fails,
 * the inflated layout is returned unfilled.
 */
package com.solnolia.droid.activity.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.util.Logger;

public final class DocumentFragment extends AnimatedFragment
{
	// variables
	protected YomuDocument document; // document data

	//
	// State Routines
	//

	// onCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate fragment layout
		ViewGroup fragment = (ViewGroup)inflater.inflate(R.layout.fragment_document, container, false);

		// get arguments
		long documentId = getArguments().getLong("ARG_DOCUMENT");

		// get document data
		if (documentId > 0) {
			try {
				YomuDataManager data = YomuApp.getDataCache();

				// get document
				document = data.loadDocument(documentId);
			}
			catch (Exception e) {
				// The failure is only logged; the null check below then leaves the layout empty.
				Logger.AppLog.logError(TAG, "data", e);
			}
		}
		// Without a document the tab stays blank.
		if (document == null) {
			return fragment;
		}

		((TextView)fragment.findViewById(R.id.document_author)).setText(document.getAuthor());
		((TextView)fragment.findViewById(R.id.document_title)).setText(document.getTitle());
		((TextView)fragment.findViewById(R.id.document_date)).setText(document.getDate());
		((TextView)fragment.findViewById(R.id.document_publisher)).setText(document.getPublisher());
		((TextView)fragment.findViewById(R.id.document_source)).setText(document.getSource());

		TextView descriptionView = fragment.findViewById(R.id.document_description);
		descriptionView.setText(document.getDescription());
		// Lets a long description scroll inside its own TextView.
		descriptionView.setMovementMethod(new ScrollingMovementMethod());

		// Final copy of the inflated layout so the callback can look up the cover view.
		final View root = fragment;
		new CoverCache(document).fetchDocumentCover(new CoverCache.CoverCallback() {
			@Override
			public void onCoverReady(Bitmap bitmap) {
				((ImageView)root.findViewById(R.id.document_cover)).setImageBitmap(bitmap);
			}
		});

		return fragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// screen name
		Logger.Analytics.trackScreenView("Document");
	}

	//
	// Constants
	//

	// logging
	static final String TAG = "DocumentFragment";
}
