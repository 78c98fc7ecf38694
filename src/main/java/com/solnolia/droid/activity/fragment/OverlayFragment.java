/*
 * Base for fragments shown as a sliding panel over the screen. Subclasses assign contentView,
 * overlayContainer and closeButton, then call setupListeners, after which the close button and any
 * single tap outside the container call the subclass's dismiss. When AnimatedFragment reports a
 * transition start, the container slides up from the bottom on enter, or down off it on exit, over
 * the animator's duration.
 */
package com.solnolia.droid.activity.fragment;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solnolia.droid.activity.BaseActivity;

public abstract class OverlayFragment extends AnimatedFragment {

    protected ViewGroup contentView;
    protected RelativeLayout overlayContainer;
    protected ImageButton closeButton;

    protected final void setupListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OverlayFragment.this.dismiss();
            }

        });

        // The detector wraps the whole content view, so taps anywhere on it are checked against
        // the container bounds.
        final GestureDetector detector=new GestureDetector(getActivity(), new OutsideTapListener());
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    protected abstract void dismiss();

    private final class OutsideTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes onTouch consume the down event, so the view keeps receiving the
            // rest of the gesture and a tap can be detected.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float touchX = e.getX();
            float touchY = e.getY();
            float x = overlayContainer.getX();
            float y = overlayContainer.getY();
            int w = overlayContainer.getWidth();
            int h = overlayContainer.getHeight();

            // Points on the container's edges count as inside, and a tap inside is left
            // unconsumed.
            boolean inside = !(touchX < x || touchX > x + w || touchY < y || touchY > y + h);

            // a tap outside the overlay closes it
            if (!inside) {
                OverlayFragment.this.dismiss();
                return true;
            }
            return false;
        }
    }

    @Override
    public final void onTransitionStart(boolean enter, long duration) {
        Point display = ((BaseActivity) getActivity()).getDisplaySize();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlayContainer.getLayoutParams();

        if (enter) {
            // The offsets are added to the laid-out position, which already holds the top margin.
            // With a display height of 1920 and topMargin 100, entering moves from 1820 to 0.
            TranslateAnimation menuAnimation = new TranslateAnimation(0.0f, 0.0f, display.y - params.topMargin, 0.0f);
            menuAnimation.setDuration(duration);
            overlayContainer.startAnimation(menuAnimation);
        } else {
            // Exiting runs the same distance the other way, ending below the bottom edge.
            TranslateAnimation menuAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, display.y - params.topMargin);
            menuAnimation.setDuration(duration);
            overlayContainer.startAnimation(menuAnimation);
        }
    }
}
