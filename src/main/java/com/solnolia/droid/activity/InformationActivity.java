/*
 * Shows one document's details in four swipeable tabs. onCreate reads a document id from the
 * intent extras, loads the document and its per-document preferences, and finishes at once if that
 * fails. Otherwise it connects a ViewPager to InformationTabAdapter and a SlidingTabLayout, and
 * reopens the tab saved in the document preferences, which onPause writes back. TabType turns
 * pager positions into tab constants, and the adapter builds a new fragment for each tab, passing
 * it the document's database id and ident.
 */
package com.solnolia.droid.activity;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.fragment.AnnotationsFragment;
import com.solnolia.droid.activity.fragment.ContentsFragment;
import com.solnolia.droid.activity.fragment.DocumentFragment;
import com.solnolia.droid.activity.fragment.PreferencesFragment;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.lib.tabs.SlidingTabLayout;
import com.solnolia.droid.lib.tabs.TabPagerAdapter;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.util.Logger;

/**
 * Information activity with tabs for book contents, annotations, ..
 */
public class InformationActivity extends OverlayActivity {
	
	private final static class TabType{
		
		public final static int DOCUMENT		= 1;
		public final static int CONTENTS		= 2;
		public final static int ANNOTATIONS		= 3;
		public final static int PREFERENCES		= 4;

		private static final int[] ALL_TYPES = {
				DOCUMENT, CONTENTS, ANNOTATIONS, PREFERENCES
		};

		/**
		 * Returns a copy, so callers can't change ALL_TYPES; its length of 4 sets the adapter's
		 * tab count.
		 */
		public static int[] values(){
			return ALL_TYPES.clone();
		}

		public static int fromIndex(final int position) {
			switch (position) {
				case 0:
					return DOCUMENT;
				case 1:
					return CONTENTS;
				case 2:
					return ANNOTATIONS;
				case 3:
					return PREFERENCES;
				// Any position outside 0–3 falls back to DOCUMENT; for example, 7 gives the
				// document tab.
				default:
					return DOCUMENT;
			}
		}

	}
	
	private ViewPager pager;

	protected YomuDocument document;
	protected DocumentPreferences preferences;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestFeature before setContentView, so the action bar is requested
        // here and then hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_information);

        // check fullscreen mode
        final Resources resources = getResources();
		GeneralPreferences generalPreferences = new GeneralPreferences();
        // When no value is stored, the resource default decides whether the status bar is hidden.
        if(generalPreferences.getBoolean(
				"setting_fullscreen",
				resources.getBoolean(R.bool.setting_fullscreen_default)
		)){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // load data from intent
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
        	long documentId = bundle.getLong("EXTRA_DOCUMENT");
        	// getLong gives 0 when the key is missing, so a missing, zero or negative id skips
        	// loading and leaves preferences null.
        	if(documentId > 0){
        		try{
        			document = YomuApp.getDataCache().loadDocument(documentId);
        			// preferences is set last, so if loadDocument throws or document lacks an
        			// ident, the error is logged and preferences stays null.
        			preferences = new DocumentPreferences(document.getIdent());
        		} catch (Exception e){
        			Logger.AppLog.logError("InformationActivity", "data", e);
        		}
        	}
        }
        // Without a loaded document there is nothing to show.
        if(preferences == null){
        	finish();
        	// Returning here skips the pager setup, whose adapter reads document for every
        	// fragment.
        	return;
        }
        
        // load pager and adapter
        pager = findViewById(R.id.information_content);
        InformationTabAdapter adapter = new InformationTabAdapter(getFragmentManager());
        pager.setAdapter(adapter);

        // load tab layout
        SlidingTabLayout tabs = findViewById(R.id.information_tabs);
		// The same fixed indicator and divider colours are used at every tab position.
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
		    @Override
		    public final int getIndicatorColor(int position) {
		        return 0xFF181818;
		    }

			@Override
		    public final int getDividerColor(int position) {
		        return 0xFFD6D6D6;
		    }

		});
        tabs.setViewPager(pager);
        
        // set active tab from settings
        int currentTab = preferences.getInt("information_tab", 0);
        pager.setCurrentItem(currentTab);
        
    }
	
	@Override
	protected void onPause() {
		super.onPause();
        
		// save current tab
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("information_tab", pager.getCurrentItem());
		// commit writes at once, so the tab is saved before the activity goes to the background.
		editor.commit();
	}
	
	private final class InformationTabAdapter extends TabPagerAdapter {

		public InformationTabAdapter(final FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		@Override
		public final android.app.Fragment getItem(final int position) {
			int tab = TabType.fromIndex(position);
			
			android.app.Fragment fragment;
			
			// Any tab type not matched here, including DOCUMENT, becomes a DocumentFragment, the
			// same fallback fromIndex uses.
			if(tab == TabType.CONTENTS){
				fragment = new ContentsFragment();
			}else if(tab == TabType.ANNOTATIONS){
				fragment = new AnnotationsFragment();
			}else if(tab == TabType.PREFERENCES){
				fragment = new PreferencesFragment();
			}else{
				fragment = new DocumentFragment();
			}

			Bundle bundle = new Bundle();
			// Every fragment gets the same two arguments: the database id and the ident of the
			// loaded document.
			bundle.putLong("ARG_DOCUMENT", document.dbID());
			bundle.putString("ARG_IDENT", document.getIdent());
			fragment.setArguments(bundle);
			
			return fragment;
		}
		
		@Override
		public final int getCount() {
			return TabType.values().length;
		}
		
		@Override
		public final CharSequence getPageTitle(final int position) {
			int tab = TabType.fromIndex(position);
			
			final Resources resources = getResources();
			
			int textId;
			// Titles follow the same branches as getItem, so each title matches the fragment shown
			// at that position.
			if(tab == TabType.CONTENTS){
				textId = R.string.contents_title;
			}else if(tab == TabType.ANNOTATIONS){
				textId = R.string.annotations_title;
			}else if(tab == TabType.PREFERENCES){
				textId = R.string.preferences_title;
			}else{
				textId = R.string.document_title;
			}
			
			return resources.getString(textId);
		}
	}
	
}
