/*
 * A top bar holding library and info buttons and the document title, which slides up out of sight
 * or back down. Both buttons share one click listener that forwards to the NavigationListener by
 * view id, so setListener must be called before any click. setShown keeps its own shown flag and
 * acts only on a change, using zero-duration animations when not animated. Children are found in
 * onFinishInflate, so setup works only after inflation.
 */
package com.solnolia.droid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.data.model.YomuDocument;

public class ReaderNavbarView extends LinearLayout {
    public ReaderNavbarView(Context context) {
        super(context);
    }

    public ReaderNavbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderNavbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private NavigationListener listener;
    public ImageButton libraryButton;
    public ImageButton infoButton;
    public TextView title;
    /**
     * Requested state, starting false: a hide request before any show is ignored, even if the bar
     * is on screen.
     */
    private boolean shown;

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.libraryButton = findViewById(R.id.navbar_library);
        this.libraryButton.setOnClickListener(this.clickListener);
        this.infoButton = findViewById(R.id.navbar_info);
        this.infoButton.setOnClickListener(this.clickListener);
        this.title = findViewById(R.id.navbar_title);
    }

    public void setup(YomuDocument document) {
        // The title comes from the document passed in; the bar keeps no reference to it.
        this.title.setText(document.getTitle());
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.navbar_library:
                    ReaderNavbarView.this.listener.onLibraryClicked();
                    break;
                case R.id.navbar_info:
                    ReaderNavbarView.this.listener.onInfoClicked();
                    break;
            }
        }
    };

    public final void setShown(boolean shown, boolean animated) {
        if (!shown && this.shown) {
            this.shown = false;
            int height = getHeight();
            // Slides up by the bar's own height. fillAfter holds it there, and at the end it is
            // made INVISIBLE so it no longer receives touches. A zero duration still reaches
            // onAnimationEnd.
            TranslateAnimation closeAnimation = new TranslateAnimation(0, 0,
                                                                       0, -height);
            closeAnimation.setFillAfter(true);
            closeAnimation.setDuration(animated ? 450 : 0);
            closeAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ReaderNavbarView.this.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            startAnimation(closeAnimation);
        } else if (shown && !this.shown) {
            this.shown = true;
            int height = getHeight();
            // Made visible before sliding down from -height, so the reverse of the hide is seen;
            // this animation has no end listener.
            setVisibility(VISIBLE);
            TranslateAnimation startAnimation = new TranslateAnimation(0, 0,
                                                                       -height, 0);
            startAnimation.setFillAfter(true);
            startAnimation.setDuration(animated ? 360 : 0);
            startAnimation(startAnimation);
        }
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }
}
