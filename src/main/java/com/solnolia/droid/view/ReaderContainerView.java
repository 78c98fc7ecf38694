/*
 * A horizontal scroll container that pages through content of a fixed page width, with scrollPull
 * pixels of padding at each end so overscroll past the first or last page can be measured. Touches
 * reach a GestureDetector both from dispatchTouchEvent and from the touch listener. Taps inside a
 * vertical band turn pages by screen third, and fast flings turn one page. While dragging, the
 * listener reports pull progress; on release it decides whether the drag went far enough to change
 * page. Page changes go through goToPage, which notifies the NavigationListener and posts the
 * scroll. setScrollPull reads pages and pageWidth, so those must be set first, and the listener
 * must be set before touches arrive.
 */
package com.solnolia.droid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ReaderContainerView extends HorizontalScrollView {

    // Listener
    private NavigationListener listener;

    // Scroll settings
    private boolean scrollable;
    /**
     * Total page count; page is the current zero-based index.
     */
    private int pages;
    public int page;

    // Margins and such
    private int leftBound;
    private int rightBound;
    private int rightThreshold;
    private int leftThreshold;
    /**
     * Divisor turning overscroll pixels into pull progress for the listener.
     */
    private float pullScale;
    public int pageWidth;
    /**
     * Scroll offset of page 0, added to every page's scroll position to skip the leading padding.
     */
    public int scrollPull;

    // Touch settings
    private int bandTop;
    /**
     * Raw screen Y range, exclusive at both ends, in which taps turn pages; set by setBand.
     */
    private int bandBottom;

    /**
     * Raw X distance a drag must cover on release to turn a page.
     */
    private int edgeWidth;
    private int flingDistance;
    private int flingVelocity;
    /**
     * Raw X where the current gesture went down, or -1 when no gesture is active or it has been
     * consumed.
     */
    private int touchStartX;

    // Touches
    private GestureDetector gestureDetector;

    public ReaderContainerView(Context context) {
        super(context);
    }

    public ReaderContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.gestureDetector = new GestureDetector(getContext(), new ContainerGestureHandler());
        setOnTouchListener(this.touchListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With scrolling off or navigation disabled, no gestures are detected, but children still
        // receive events.
        if (this.scrollable && this.listener.isNavigationEnabled()) {
            this.gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the whole gesture to the children, so the container neither
        // scrolls nor intercepts.
        if (this.scrollable && this.listener.isNavigationEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Edge width is recomputed on each layout, so it follows size changes; fling thresholds
        // are fixed pixel and pixel-per-second values.
        this.edgeWidth = (int)(getWidth() * 0.3f);
        this.flingDistance = 30;
        this.flingVelocity = 900;

        // Restores the current page's scroll after layout: page 2, pageWidth 1000 and scrollPull
        // 200 give 2200; an unscrollable view stays at 0.
        scrollTo(this.scrollable ? this.page * pageWidth + this.scrollPull : 0, 0);
    }

    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every ACTION_DOWN is consumed here, because onDown returns true for a non-null
            // event. A tap or fling that turns a page also ends handling here.
            if (ReaderContainerView.this.gestureDetector.onTouchEvent(event)) {
                return true;
            }

            int rawX = (int)event.getRawX();

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int scrollX;
                    if (ReaderContainerView.this.touchStartX >= 0) {
                        scrollX = getScrollX();

                        // Pull is reported only on the first or last page. With scrollPull 200,
                        // leftBound is 160 and pullScale 140, so scrollX 90 reports (160-90)/140 =
                        // 0.5; moving back inside the bounds resets the pull.
                        boolean firstPage = ReaderContainerView.this.page == 0;
                        boolean lastPage = ReaderContainerView.this.page == ReaderContainerView.this.pages - 1;
                        if (firstPage) {
                            if (scrollX < leftBound) {
                                float delta = (float)(leftBound - scrollX) / ReaderContainerView.this.pullScale;
                                ReaderContainerView.this.listener.onPullPrevious(delta);
                            } else if (scrollX < rightBound) {
                                ReaderContainerView.this.listener.onPullReset();
                            }
                        }
                        if (lastPage) {
                            if (scrollX > rightBound) {
                                float delta = (float)(scrollX - rightBound) / ReaderContainerView.this.pullScale;
                                ReaderContainerView.this.listener.onPullNext(delta);
                            } else if (scrollX > leftBound) {
                                ReaderContainerView.this.listener.onPullReset();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (ReaderContainerView.this.touchStartX >= 0) {
                        v.performClick();

                        int delta = 0;
                        // A leftward drag longer than edgeWidth moves forward unless already on
                        // the last page; a rightward one moves back unless on the first. Otherwise
                        // delta stays 0, and goToPage snaps back to the current page.
                        if (ReaderContainerView.this.touchStartX - rawX > ReaderContainerView.this.edgeWidth) {
                            delta += (ReaderContainerView.this.page + 1) >= ReaderContainerView.this.pages ? 0 : 1;
                        } else if (rawX - ReaderContainerView.this.touchStartX > ReaderContainerView.this.edgeWidth) {
                            delta -= (ReaderContainerView.this.page - 1) < 0 ? 0 : 1;
                        }

                        // Cleared before goToPage, so the rest of this gesture is treated as
                        // consumed.
                        ReaderContainerView.this.touchStartX = -1;
                        ReaderContainerView.this.goToPage(ReaderContainerView.this.page + delta);
                        return true;
                    }
                    break;
            }

            return false;
        }
    };

    private final class ContainerGestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (e == null) return false;

            // The start point feeds the tap, fling and release logic.
            ReaderContainerView.this.touchStartX = (int) e.getRawX();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (ReaderContainerView.this.touchStartX < 0 || e == null) { return false; }
            // Within the band, raw X beyond two thirds of pageWidth goes forward and below one
            // third goes back; the middle does nothing but still consumes the tap. Out-of-range
            // targets become onPastStart or onPastEnd calls in goToPage.
            if (((int)e.getRawY() > bandTop) && ((int)e.getRawY() < bandBottom)) {
                int rawX = (int) e.getRawX();

                if (rawX > ReaderContainerView.this.pageWidth * 0.666) {
                    ReaderContainerView.this.goToPage(ReaderContainerView.this.page + 1);
                } else if (rawX < ReaderContainerView.this.pageWidth * 0.333) {
                    ReaderContainerView.this.goToPage(ReaderContainerView.this.page - 1);
                }

                ReaderContainerView.this.touchStartX = -1;
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent event, float velocityX, float velocityY) {
            boolean gestureHandled = false;
            if (ReaderContainerView.this.touchStartX < 0 || event == null) { return false; }
            // A fling needs speed over flingVelocity and travel over flingDistance from the down
            // point. If no page change is possible, it returns false, and the release falls
            // through to the touch listener.
            if (Math.abs(velocityX) > ReaderContainerView.this.flingVelocity) {

                int rawX = (int) event.getRawX();
                int delta = 0;
                if (ReaderContainerView.this.touchStartX - rawX > ReaderContainerView.this.flingDistance) {
                    delta += (ReaderContainerView.this.page + 1) >= ReaderContainerView.this.pages ? 0 : 1;
                } else if (rawX - ReaderContainerView.this.touchStartX > ReaderContainerView.this.flingDistance) {
                    delta -= (ReaderContainerView.this.page - 1) < 0 ? 0 : 1;
                }

                if (delta != 0) {
                    gestureHandled = true;
                    ReaderContainerView.this.touchStartX = -1;
                    ReaderContainerView.this.goToPage(ReaderContainerView.this.page + delta);
                }
            }

            return gestureHandled;
        }
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    // Scroll settings

    public void setScrollable(boolean scrollable) {
        // Resetting the start point drops any gesture already in progress.
        this.scrollable = scrollable;
        this.touchStartX = -1;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageWidth(int width) {
        this.pageWidth = width;
    }

    // Margins and such

    public void setScrollPull(int scrollPull) {
        this.scrollPull = scrollPull;
        // Example with 3 pages, pageWidth 1000 and scrollPull 200: view 2000, pull 160, smallpull
        // 20 and pullScale 140. That gives leftBound 160, rightBound 2240, leftThreshold 20 and
        // rightThreshold 2380, within a scroll range of 0 to 2400.
        float view = (this.pages - 1) * this.pageWidth;
        float pull = 0.8f * this.scrollPull;
        float smallpull = 0.1f * this.scrollPull;
        this.pullScale = pull - smallpull;
        this.leftBound = (int) pull;
        this.rightBound = (int)(scrollPull * 2 + view - pull);
        this.leftThreshold = (int) smallpull;
        this.rightThreshold = (int)(view + scrollPull * 2 - smallpull);
    }

    // Touch settings

    public final void setBand(int top, int bottomInset) {
        this.bandTop = top;
        // getHeight is 0 before layout, so calling earlier leaves no band when top is not
        // negative.
        this.bandBottom = getHeight() - bottomInset;
    }

    public final void goToPage(int newPage) {
        boolean tooFar = false;
        // Out-of-range targets only notify the listener; page and scroll stay as they were.
        if (newPage < 0) {
            this.listener.onPastStart();
            tooFar = true;
        }

        if (newPage >= this.pages) {
            this.listener.onPastEnd();
            tooFar = true;
        }

        if (!tooFar) {
            this.page = newPage;
            // onPullReset clears any pull shown before the move.
            this.listener.onPullReset();

            boolean decided = false;
            // If the user had dragged nearly to the end of either padding, the listener may take
            // over. A true result suppresses onPageChanged, and when the right check runs, its
            // result replaces the left one.
            if (getScrollX() < this.leftThreshold) {
                decided |= this.listener.onPastStart();
            }

            if (getScrollX() > this.rightThreshold) {
                decided = this.listener.onPastEnd();
            }

            final int scroll = newPage * this.pageWidth + this.scrollPull;
            final boolean animate = true;
            // The scroll is posted to run after the current event; animate is fixed at true, so
            // smoothScrollTo is used.
            post(new Runnable() {
                @Override
                public void run() {
                    if (animate) {
                        ReaderContainerView.this.smoothScrollTo(scroll, 0);
                    } else {
                        ReaderContainerView.this.scrollTo(scroll, 0);
                    }
                }
            });
            if (!decided) {
                this.listener.onPageChanged(newPage);
            }
        }
    }
}
