/*
 * Loads the fragment's custom transition animator from the resource id the framework passes in.
 * When one loads, its start calls onTransitionStart with the enter flag and the animator's
 * duration, so subclasses can run their own view animation alongside it for the same time.
 */
package com.solnolia.droid.activity.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;

public abstract class AnimatedFragment extends Fragment {

    public interface FragmentCallbacks {
        void onDismiss();

        void onFragmentChange(String tag);
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // A nextAnim of zero means no animation resource was given, so null is returned and no
        // listener is attached.
        final Animator anim = nextAnim > 0 ? AnimatorInflater.loadAnimator(getActivity(), nextAnim) : null;
        if (anim != null) {
            final long duration = anim.getDuration();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    onTransitionStart(enter, duration);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        return anim;
    }

    protected void onTransitionStart(boolean enter, long duration) {
    }
}
