/*
 * Adapts framework fragments to a ViewPager by gathering the pager's instantiateItem and
 * destroyItem calls into one FragmentTransaction. finishUpdate commits that transaction and runs
 * it at once. Fragments are tagged "tab" plus their position, so a fragment already in the
 * FragmentManager is found by that tag and reused instead of created again.
 */
package com.solnolia.droid.lib.tabs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of framework fragments: the fragment of a page is added to the pager when the pager
 * needs the page (or shown, when the FragmentManager restored it) and removed when it drops it.
 */
public abstract class TabPagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	/**
	 * Open transaction of the current update, or null between updates; the first add, show or
	 * remove opens it.
	 */
	private FragmentTransaction transaction;

	public TabPagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Creates the fragment of the page at the given position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		String tag = "tab" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			// Already attached to the FragmentManager, so it is only shown, not added again.
			transaction.show(fragment);
		} else {
			fragment = getItem(position);
			// Added into the pager itself, found by the pager's view id.
			transaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.remove((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		// The pager asks for the fragments' views right after this, so the transaction runs now.
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches only after the transaction has run and the fragment has created its view.
		return ((Fragment) object).getView() == view;
	}
}
