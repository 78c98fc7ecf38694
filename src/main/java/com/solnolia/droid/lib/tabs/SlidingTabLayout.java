/*
 * Builds one equal-width TextView tab per page of a ViewPager and keeps the tabs' selected state
 * in step with the pager. A tap moves the pager, and the pager's page changes call select.
 * dispatchDraw then draws dividers and the indicator over the children from those selected states,
 * but only once a colorizer is set.
 */
package com.solnolia.droid.lib.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager: one tab a page, titled by the adapter's page titles. A tap on
 * a tab selects its page. The current page's tab is underlined in the colorizer's indicator
 * colour, and the tabs are parted by lines in its divider colour.
 */
public class SlidingTabLayout extends LinearLayout {

	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	/**
	 * One Paint is reused for every line, with its colour set before each draw.
	 */
	private final Paint paint = new Paint();
	private TabColorizer colorizer;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		// Redraws so the new colours show at once.
		invalidate();
	}

	public void setViewPager(final ViewPager pager) {
		// Drops the tabs of any earlier pager; the pager must already have its adapter.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// 12 dp in pixels: at density 2 each tab gets 24 px above and below its title.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setEllipsize(TextUtils.TruncateAt.END);
			tab.setPadding(0, padding, 0, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Marks the current page's tab now, because onPageSelected fires only on later changes.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		// The indicator is drawn from the selected state, so the strip must redraw after it
		// changes.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Lines are drawn after the children so they lie on top of the tabs.
		super.dispatchDraw(canvas);
		if (colorizer == null) {
			return;
		}
		float line = getResources().getDisplayMetrics().density;
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			if (i > 0) {
				paint.setColor(colorizer.getDividerColor(i));
				// Divider: 1 dp wide at the tab's left edge, kept 8 dp clear of its top and
				// bottom; at density 3 it is 3 px wide and inset 24 px.
				canvas.drawRect(tab.getLeft(), tab.getTop() + 8 * line, tab.getLeft() + line, tab.getBottom() - 8 * line, paint);
			}
			if (tab.isSelected()) {
				paint.setColor(colorizer.getIndicatorColor(i));
				// Indicator: 3 dp tall along the strip's bottom edge, across the selected tab's
				// full width.
				canvas.drawRect(tab.getLeft(), getHeight() - 3 * line, tab.getRight(), getHeight(), paint);
			}
		}
	}
}
