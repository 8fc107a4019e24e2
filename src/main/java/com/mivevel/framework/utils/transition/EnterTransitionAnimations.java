/*
 * Queues animations for individual views and runs them after the activity's shared-element enter
 * transition ends. Adding an animation records it and at once puts its view in the starting state:
 * alpha 0, or a fixed height. startEnterTransition listens on the window's shared-element enter
 * transition and resumes the postponed transition. When the transition ends, each queued animation
 * that is not delayed runs. Below API 21 the queued animations run at once. Animations must be
 * added before startEnterTransition, because the queue is only replayed at that point; an entry
 * leaves the list once it runs, while a delayed one stays until its start() is called.
 */
package com.mivevel.framework.utils.transition;

import android.os.Build;
import android.transition.Transition;
import android.view.View;
import android.view.animation.Animation;

import com.mivevel.framework.controllers.BaseActivity;
import com.mivevel.framework.utils.AnimationUtils;

import java.util.ArrayList;

public class EnterTransitionAnimations {

    /**
     * These are the only animationType values with behaviour. Any other value is queued, but
     * nothing is done to the view, and animate() just removes the entry from the list.
     */
    public static final int FADE_IN = 1,
                            COLLAPSE = 2;

    private BaseActivity mActivity;
    private ArrayList<AfterAnimation> mAfterTransitions = new ArrayList<>();
    /**
     * Set when the transition ends or is cancelled, or at once below API 21. startAfterAnimations
     * does nothing while it is false.
     */
    private boolean mTransitionEnded = false;

    private EnterTransitionAnimations() {}

    public EnterTransitionAnimations(BaseActivity activity) {
        mActivity = activity;
    }

    public AfterAnimation addAnimationAfterTransition(View target, Integer animationType) {
        return addAnimationAfterTransition(target, animationType, null);
    }

    /**
     * For COLLAPSE, params must be an Integer starting height in pixels. A null params there fails
     * when it is unboxed in initEnterAnimation. For FADE_IN, params is ignored.
     */
    public AfterAnimation addAnimationAfterTransition(View target, Integer animationType, Object params) {
        AfterAnimation afterAnimation = new AfterAnimation(target, animationType, params);
        initEnterAnimation(afterAnimation);
        return afterAnimation;
    }

    public void startEnterTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // Removing itself means the listener reacts to this one run only, even if the
                    // same transition object is used again.
                    mActivity.getWindow().getSharedElementEnterTransition().removeListener(this);
                    mTransitionEnded = true;
                    startAfterAnimations();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    // A cancelled transition marks the state as ended but does not run the queue.
                    // Queued animations then run only through their own start().
                    mTransitionEnded = true;
                    mActivity.getWindow().getSharedElementEnterTransition().removeListener(this);
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            };
            // The listener is added before the postponed transition is resumed so that its end
            // cannot be missed. On API levels below 21 there is no transition to wait for.
            mActivity.getWindow().getSharedElementEnterTransition().addListener(transitionListener);
            mActivity.startPostponedEnterSceneTransition();
        } else {
            mTransitionEnded = true;
            startAfterAnimations();
        }
    }

    private void initEnterAnimation(AfterAnimation afterAnimation) {
        mAfterTransitions.add(afterAnimation);
        switch (afterAnimation.mType) {
            case COLLAPSE: {
                // The view is set to the given height first, so the later height animation (from
                // that same value to 0) begins from a matching size.
                afterAnimation.mTarget.getLayoutParams().height = (Integer) afterAnimation.mParams;
                afterAnimation.mTarget.requestLayout();
                break;
            }
            case FADE_IN: {
                // The view stays invisible during the transition, until animate() fades it in.
                afterAnimation.mTarget.setAlpha(0);
                break;
            }
        }
    }

    private void startAfterAnimations() {
        if (!mTransitionEnded) {
            return;
        }
        // animate() removes finished entries from the list, so iterate over a copy
        for (AfterAnimation afterAnimation : new ArrayList<>(mAfterTransitions)) {
            afterAnimation.animate();
        }
    }

    /**
     * Inner, not static, so that animate() can remove the entry from the enclosing instance's
     * list.
     */
    public class AfterAnimation {

        private int mType;
        private Object mParams;
        private View mTarget;

        /**
         * While true, animate() returns early and leaves the entry queued. start() clears the flag
         * and runs the animation at once, whether or not the transition has ended.
         */
        private boolean mDelayed;

        public AfterAnimation(View target, int type, Object params) {
            mParams = params;
            mTarget = target;
            mType = type;
        }

        public void delay() {
            mDelayed = true;
        }

        public void start() {
            mDelayed = false;
            animate();
        }

        public void animate() {
            if (mDelayed) return;
            switch (mType) {
                case COLLAPSE: {
                    AnimationUtils.createHeightAnimation(mTarget, ((Integer) mParams).intValue(), 0).animate();
                    break;
                }
                case FADE_IN: {
                    mTarget.setVisibility(View.VISIBLE);
                    AnimationUtils.createAlphaAnimation(mTarget, 0, 1).addListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The view's own alpha was set to 0 in initEnterAnimation, so it is
                            // restored to 1 once the fade finishes.
                            mTarget.setAlpha(1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    }).animate();
                    break;
                }
            }
            // Removing the entry after it runs keeps a later pass over the list from replaying it.
            // Delayed entries returned earlier, so they stay queued.
            mAfterTransitions.remove(this);
        }
    }
}
