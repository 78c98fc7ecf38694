/*
 * Callbacks the reader's views invoke on their host. Most only notify and return nothing.
 * isNavigationEnabled, onPullPrevious, onPullNext, onPastStart and onPastEnd return a boolean to
 * the view that calls them.
 */
package com.solnolia.droid.view;

/**
 * What the reader's views report to their host: scrolling and selection actions from
 * ReaderWebView, the buttons of ReaderNavbarView and ReaderNavigatorView, and paging and pulls
 * from ReaderContainerView.
 */
public interface NavigationListener {
	void onScrolled(int newY, int oldY);

	void onScrollStopped();

	void onReachedTop();

	void onReachedBottom();

	void onHighlight();

	void onNote();

	void onCopy();

	void onShare();

	void onSearch();

	void onActionModeFinished();

	void onLibraryClicked();

	void onInfoClicked();

	void onPreviousClicked();

	void onNextClicked();

	void onChapterSelected(int chapter);

	boolean isNavigationEnabled();

	boolean onPullPrevious(float factor);

	boolean onPullNext(float factor);

	void onPullReset();

	boolean onPastStart();

	boolean onPastEnd();

	void onPageChanged(int page);
}
