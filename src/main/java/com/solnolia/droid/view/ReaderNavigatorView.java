/*
 * A bottom navigator that draws a book's chapters as a segmented bar. Each segment is as wide as
 * its chapter's share of the total length; the current chapter is drawn taller, with a marker for
 * page progress. setup derives each chapter's start fraction from the Book, and onMeasure turns
 * dimension resources into pixel edges. onDraw and updateLabel map fractions to pixels through
 * sectionStart. Pressing the bar highlights a chapter and previews its title, and a tap reports
 * the chapter under the finger. Callers set chapter, page and pages, then call refresh or redraw;
 * setup must run first, since document and sectionOffsets are null until then.
 */
package com.solnolia.droid.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.Chapter;

import java.util.Locale;

public class ReaderNavigatorView extends RelativeLayout {
    public ReaderNavigatorView(Context context) {
        super(context);
    }

    public ReaderNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderNavigatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private NavigationListener listener;

    public ImageButton previousButton;
    public ImageButton nextButton;
    public TextView chapterText;

    private GestureDetector gestureDetector;

    private Book document;
    private int chapter;

    public int sections;
    private int spine;
    private int page;
    private float position;

    private int pages;
    /**
     * When true, the label omits the page count and no progress marker is drawn.
     */
    private boolean pageHidden;

    public Paint barPaint;
    public Paint selectedBarPaint;
    public Paint progressPaint;
    // Left and right inset of the track, in pixels
    private float trackWidth;
    private float insetLeft;
    private float insetRight;

    // The top and bottom of the progress bar, in pixels
    // The current chapter's bar starts at currentBarTop instead of barTop.
    private float barTop;
    private float barBottom;
    private float currentBarTop;

    /**
     * Chapter highlighted during a press on the bar, drawn with selectedBarPaint; -1 when none.
     */
    private int touchedIndex;

    private int chapterCount;
    /**
     * Start of each chapter as a fraction of the book's total length, in chapter order.
     */
    private float[] sectionOffsets;

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.previousButton = findViewById(R.id.navigator_previous);
        this.previousButton.setOnClickListener(this.buttonListener);
        this.nextButton = findViewById(R.id.navigator_next);
        this.nextButton.setOnClickListener(this.buttonListener);
        this.chapterText = findViewById(R.id.navigator_chapter);

        this.gestureDetector = new GestureDetector(getContext(), new NavigatorGestureHandler());
        setOnTouchListener(this.touchListener);

        this.barPaint = new Paint();
        // Zero stroke width without antialiasing keeps the rectangles on whole pixels; colors are
        // left to whoever holds these public fields.
        this.barPaint.setStrokeWidth(0f);
        this.barPaint.setAntiAlias(false);
        this.selectedBarPaint = new Paint();
        this.selectedBarPaint.setStrokeWidth(0f);
        this.selectedBarPaint.setAntiAlias(false);
        this.progressPaint = new Paint();
        this.progressPaint.setStrokeWidth(0f);
        this.progressPaint.setAntiAlias(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources res = getContext().getResources();
        float inset = res.getDimension(R.dimen.navigator_inset);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        this.insetLeft = inset;
        this.insetRight = width - inset;
        this.trackWidth = this.insetRight - this.insetLeft;
        // With height 48, navigator_cpt 4 and navigator_cptc 8, barTop is 44 and currentBarTop 40,
        // so the current chapter stands twice as tall.
        this.barTop = height - res.getDimension(R.dimen.navigator_cpt);
        this.barBottom = height;
        this.currentBarTop = height - res.getDimension(R.dimen.navigator_cptc);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int right = Math.round(this.insetRight);
        // Chapters are drawn from the last one leftwards, so each segment can end one pixel before
        // the start of the next, leaving a 1 px gap.
        for (int i = this.chapterCount - 1; i >= 0; i--) {
            boolean active = (i == this.chapter);
            boolean selected = (i == this.touchedIndex);
            int left = sectionStart(i);
            canvas.drawRect(left, active ? this.currentBarTop : this.barTop,
                            right, this.barBottom, selected ? this.selectedBarPaint : this.barPaint);

            if (!this.pageHidden && active && this.page >= 0) {
                // Marker position within the segment: page 2 of 5 in a 100 px segment gives 40,
                // drawn 2 px wide.
                int progress = (int) Math.floor(this.page / (double)this.pages * (right - left));
                canvas.drawRect(left + progress, this.currentBarTop, left + progress + 2, this.barBottom, this.progressPaint);
            }

            right = left - 1;
        }

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int sectionStart(int chapterIndex) {
        // Example: insetLeft 20, trackWidth 300 and offset 0.25 give 95.
        return (int)Math.floor(this.insetLeft + this.sectionOffsets[chapterIndex] * this.trackWidth);
    }

    public void setup(Book document) {
        this.document = document;
        this.chapter = 0;
        this.touchedIndex = -1;

        // Counts
        this.chapterCount = document.chapters.size();

        // Indicator data
        this.page = 0;
        this.pages = 1;
        this.pageHidden = false;
        this.position = 0;

        long offset = 0;
        long totalLength = document.totalLength;
        this.sectionOffsets = new float[this.chapterCount];
        for (int i = 0; i < this.chapterCount; i++) {
            long length = document.getChapter(i).length;
            // Lengths 100, 300 and 600 with totalLength 1000 give offsets 0, 0.1 and 0.4.
            this.sectionOffsets[i] = (float) offset / totalLength;
            offset += length;
        }
    }

    public final void refresh() {
        updateLabel(this.chapter, this.page, this.pages);
        // Buttons are hidden rather than removed, so the layout does not shift at the first or
        // last chapter.
        this.nextButton.setVisibility(hasNext() ? VISIBLE : INVISIBLE);
        this.previousButton.setVisibility(hasPrevious() ? VISIBLE : INVISIBLE);
    }

    private void updateLabel(int chapterIndex, int page, int page_count) {
        Chapter chapter = this.document.getChapter(chapterIndex);
        String fullTitle = chapter.title;
        // The page suffix appears only with more than one page. Touch previews pass a page count
        // of 0, so they show the plain title.
        String displayTitle = this.pageHidden || (page_count <= 1) ?
                fullTitle :
                String.format(Locale.US, "%s (%d/%d)", chapter.title, page + 1, page_count);
        this.chapterText.setText(displayTitle);

        // The label is centered over its chapter's segment, then clamped so it extends at most
        // half the left inset past either end. Example: insets 20 and 320, segment 95 to 170, text
        // 50 wide gives 107.5, truncated to 107 and left unclamped.
        double borderLeft = sectionStart(chapterIndex);
        double borderRight = chapterIndex < (this.chapterCount -1) ?
                sectionStart(chapterIndex + 1) :
                (int) this.insetRight;
        double containerWidth = borderRight - borderLeft;
        String text = this.chapterText.getText().toString();
        Paint textPaint = this.chapterText.getPaint();
        Rect bounds = new Rect();
        // Measures the string just set, so the width matches what is displayed.
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        double textWidth = bounds.width();
        double indent = 0.5 * this.insetLeft;
        int padding = Math.max(Math.min((int)(borderLeft + containerWidth * 0.5 - textWidth * 0.5),
                                        (int)(this.insetRight + indent - textWidth)),
                               (int)(this.insetLeft - indent));
        this.chapterText.setPadding(padding, 0, 0, 0);
    }

    public final void redraw() {
        updateLabel(this.chapter, this.page, this.pages);
        // postInvalidate schedules onDraw, so the bar repaints along with the new label.
        super.postInvalidate();
    }

    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.navigator_previous:
                    // Both buttons repeat the hasPrevious and hasNext checks, so a click never
                    // asks to move past either end.
                    if (ReaderNavigatorView.this.hasPrevious()) {
                        ReaderNavigatorView.this.listener.onPreviousClicked();
                    }
                    break;
                case R.id.navigator_next:
                    if (ReaderNavigatorView.this.hasNext()) {
                        ReaderNavigatorView.this.listener.onNextClicked();
                    }
                    break;
            }
        }
    };

    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Dragging tracks chapters only after onShowPress has set a highlight; each
                    // change previews that chapter's title and repaints.
                    if (ReaderNavigatorView.this.touchedIndex >= 0) {
                        float x = event.getX();
                        float position = (x - ReaderNavigatorView.this.insetLeft) / ReaderNavigatorView.this.trackWidth;
                        int newIndex = 0;
                        // Last section whose start lies before the touch, or the first one
                        for (int i = ReaderNavigatorView.this.chapterCount - 1; i >= 0; i--) {
                            if (position > ReaderNavigatorView.this.sectionOffsets[i]) {
                                newIndex = i;
                                break;
                            }
                        }
                        if (newIndex != ReaderNavigatorView.this.touchedIndex) {
                            ReaderNavigatorView.this.touchedIndex = newIndex;
                            updateLabel(ReaderNavigatorView.this.touchedIndex, 0, 0);
                            ReaderNavigatorView.super.postInvalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    // Release clears the highlight, and redraw restores the current chapter's
                    // label with its page count.
                    if (ReaderNavigatorView.this.touchedIndex >= 0) {
                        ReaderNavigatorView.this.touchedIndex = -1;
                        redraw();
                    }
                    break;
            }
            // Every event also goes to the detector; onDown returning true keeps the gesture
            // coming to this listener.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private final class NavigatorGestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Touch position as a fraction of the track: with offsets 0, 0.1 and 0.4, a fraction
            // of 0.25 picks chapter 1, and anything at or below 0 picks chapter 0. A press on
            // chapter 0 sets no highlight, so dragging does not track afterwards.
            float position = (e.getX() - ReaderNavigatorView.this.insetLeft) / ReaderNavigatorView.this.trackWidth;
            int newIndex = 0;
            for (int i = ReaderNavigatorView.this.chapterCount - 1; i >= 0; i--) {
                if (position > ReaderNavigatorView.this.sectionOffsets[i]) {
                    newIndex = i;
                    break;
                }
            }
            if (newIndex > 0 ) {
                ReaderNavigatorView.this.touchedIndex = newIndex;
                updateLabel(ReaderNavigatorView.this.touchedIndex, 0, 0);
                ReaderNavigatorView.super.postInvalidate();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The tap clears the highlight and reports the chapter under the finger without
            // repainting; the listener decides what follows.
            ReaderNavigatorView.this.touchedIndex = -1;
            float position = (e.getX() - ReaderNavigatorView.this.insetLeft) / ReaderNavigatorView.this.trackWidth;
            int newIndex = 0;
            for (int i = ReaderNavigatorView.this.chapterCount - 1; i >= 0; i--) {
                if (position > ReaderNavigatorView.this.sectionOffsets[i]) {
                    newIndex = i;
                    break;
                }
            }
            ReaderNavigatorView.this.listener.onChapterSelected(newIndex);
            return true;
        }
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public int getChapter() {
        return this.chapter;
    }

    public void setChapter(int chapterIndex) {
        this.chapter = chapterIndex;
    }

    public void setSections(int totalChapters) {
        this.sections = totalChapters;
    }

    public void setSpine(int spineIndex) {
        this.spine = spineIndex;
    }

    public int getSpine() {
        return this.spine;
    }

    public void setPage(int pageIndex) {
        this.page = pageIndex;
    }

    public int getPage() {
        return this.page;
    }

    public int getPages() {
        return this.pages;
    }

    public void setPages(int totalPages) {
        this.pages = totalPages;
    }

    public void setPageHidden(boolean pageHidden) {
        this.pageHidden = pageHidden;
    }


    public float getPosition() {
        return this.position;
    }

    public void setPosition(float p) {
        this.position = p;
    }

    /**
     * Both checks use the chapter index against the range 0 to chapterCount-1 set by setup.
     */
    public final boolean hasPrevious() {
        return this.chapter > 0;
    }

    public final boolean hasNext() {
        return this.chapter < this.chapterCount - 1;
    }
}
