/*
 * Builds linear property animations that resize a view, move one of its margins or fade it, and
 * runs them or a view-based Animation through one Builder. Each create method wraps a
 * ValueAnimator whose update listener writes the current value into the view on every frame, then
 * hands it to a Builder. The caller sets the duration and listeners on that Builder and must call
 * animate() for anything to run. The Builder holds either an Animator or an Animation, and
 * animate() picks the Animation whenever one is set.
 */
package com.mivevel.framework.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * AnimationUtils class.
 */
public class AnimationUtils {
    /**
     * These constants select which side createMarginAnimation drives; any other value passed there
     * rewrites all four margins with their current values, so nothing moves.
     */
    public static final int MARGIN_TOP = 0;
    public static final int MARGIN_LEFT = 1;
    public static final int MARGIN_RIGHT = 2;
    public static final int MARGIN_BOTTOM = 3;

    /**
     * Interpolates the width as an int and writes it into the layout params on each frame. For
     * example, from 0 to 200 at the default 150 ms, the fraction at 75 ms is 0.5, so the width
     * becomes 100. The view must already have layout params, since they are read on every frame.
     */
    public static Builder createWidthAnimation(final View view, int startWidth, int endWidth) {
        ValueAnimator animator = ValueAnimator.ofInt(startWidth, endWidth);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // update view's layout width
                view.getLayoutParams().width = (int) animation.getAnimatedValue();
                // Setting the field alone starts no new measure pass, so requestLayout is needed
                // for the size change to show and for siblings to reflow.
                view.requestLayout();
            }
        });
        return new Builder(animator);
    }

    /**
     * Works like createWidthAnimation but drives the layout height, with the same need for
     * existing layout params and a layout request on each frame.
     */
    public static Builder createHeightAnimation(final View view, int startHeight, int endHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // update view's layout height
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        return new Builder(animator);
    }

    /**
     * The margin argument must be one of the MARGIN_ constants, and the view's layout params must
     * be MarginLayoutParams.
     */
    public static Builder createMarginAnimation(final View view, int startMargin, int endMargin, final int margin) {
        ValueAnimator animator = ValueAnimator.ofInt(startMargin, endMargin);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast happens on the first frame, so params of another type throw
                // ClassCastException only once the animation runs, not at creation.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int currentMargin = (int) animation.getAnimatedValue();
                // The three sides that are not animated are re-read on every frame, so changes
                // made to them elsewhere during the run are kept. For example, with MARGIN_LEFT
                // from 0 to 40 and current margins (10, 20, 30, 40), the frame at half time sets
                // (20, 20, 30, 40).
                int left = (margin == MARGIN_LEFT) ? currentMargin : layoutParams.leftMargin;
                int top = (margin == MARGIN_TOP) ? currentMargin : layoutParams.topMargin;
                int right = (margin == MARGIN_RIGHT) ? currentMargin : layoutParams.rightMargin;
                int bottom = (margin == MARGIN_BOTTOM) ? currentMargin : layoutParams.bottomMargin;
                layoutParams.setMargins(left, top, right, bottom);
                view.requestLayout();
            }
        });
        return new Builder(animator);
    }

    /**
     * Alpha changes only how the view is drawn, not its size, so this listener makes no layout
     * request.
     */
    public static Builder createAlphaAnimation(final View view, float startAlpha, float endAlpha) {
        ValueAnimator animator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // update view's alpha
                view.setAlpha((float) animation.getAnimatedValue());
            }
        });
        return new Builder(animator);
    }

    /**
     * Wraps either an Animator, which drives itself, or an Animation, which runs on a view. It
     * stores duration and listeners until animate() applies them.
     */
    @SuppressWarnings("unused")
    public static class Builder {

        private View mView;
        private Animator mAnimator;
        private Animation mAnimation;
        /**
         * Used only on the Animation path, where animate() fans each callback out to these
         * listeners.
         */
        private ArrayList<Animation.AnimationListener> mAnimationListeners = new ArrayList<>();
        /**
         * Given in milliseconds and applied inside animate(), where it replaces any duration
         * already set on the wrapped Animator or Animation.
         */
        private long mDuration = 150;

        private Builder() {

        }

        public Builder(Animator animator) {
            this.mAnimator = animator;
        }

        /**
         * With this constructor mAnimator stays null, so addListener(AnimatorListener) throws
         * NullPointerException unless setAnimator is called first.
         */
        public Builder(Animation animation) {
            this.mAnimation = animation;
        }

        /**
         * To add the view on which the animation has to applied.
         *
         * @param view The view on which animation applies.
         * @return The builder
         */
        public Builder setView(View view) {
            this.mView = view;
            return this;
        }

        /**
         * To end callback about animation start,end, repeat states when .addListener(AnimationListener) is set
         *
         * @param listener The animation listener
         * @return The builder
         */
        public Builder addListener(Animation.AnimationListener listener) {
            // These listeners are fired only if an Animation is run. The list is read at each
            // callback, so listeners added after animate() but before a callback still receive it.
            this.mAnimationListeners.add(listener);
            return this;
        }

        /**
         * To end callback about animation start,end, repeat states when .addListener(AnimatorListener) is set
         *
         * @param listener The animator listener
         * @return The builder
         */
        public Builder addListener(Animator.AnimatorListener listener) {
            // Goes straight to the wrapped Animator, so it needs one to be set, and it has no
            // effect on the Animation path.
            this.mAnimator.addListener(listener);
            return this;
        }

        /**
         * To set the duration of the animation in milliseconds.
         *
         * @param duration The duration of the animation
         * @return The builder
         */
        public Builder setDuration(long duration) {
            // Read only by animate(), so it must be called before that to take effect.
            this.mDuration = duration;
            return this;
        }


        /**
         * To set the animation.
         *
         * @param animation The animation
         * @return The builder
         */
        public Builder setAnimation(Animation animation) {
            this.mAnimation = animation;
            return this;
        }

        /**
         * To set the animator.
         *
         * @param animator The animator
         * @return The builder
         */
        public Builder setAnimator(Animator animator) {
            this.mAnimator = animator;
            return this;
        }

        /**
         * To get the animation.
         *
         * @return The animation
         */
        public Animation getAnimation() {
            return mAnimation;
        }

        /**
         * To get the animator
         *
         * @return The animator
         */
        public Animator getAnimator() {
            return mAnimator;
        }

        /**
         * To create and start the set of animations.
         */
        public void animate() {
            // If both an Animation and an Animator are set, only the Animation runs.
            if (mAnimation != null) {
                // setAnimationListener replaces any listener already attached to the Animation, so
                // callers register through addListener, and this wrapper relays to each of those
                // in the order they were added.
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        for (Animation.AnimationListener listener : mAnimationListeners) {
                            listener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        for (Animation.AnimationListener listener : mAnimationListeners) {
                            listener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        for (Animation.AnimationListener listener : mAnimationListeners) {
                            listener.onAnimationRepeat(animation);
                        }
                    }
                });
                mAnimation.setDuration(mDuration);
                // Requires setView to have been called, since the Animation is started on mView.
                mView.startAnimation(mAnimation);
            } else {
                // An Animator ignores mView and the Animation listeners; it needs only the
                // duration before it starts.
                mAnimator.setDuration(mDuration);
                mAnimator.start();
            }
        }
    }
}
