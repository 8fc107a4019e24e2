/*
 * Robolectric tests that drive AnimationUtils and EnterTransitionAnimations by advancing the clock
 * of the paused main looper instead of waiting in real time. The first test runs width, height,
 * margin and alpha animations on one view, then checks the final layout values and counts the end
 * callbacks. The second test opens InfoActivity with a postponed scene transition and queues
 * animations to run after it. It then shows that those animations wait for the shared element
 * transition to end, that a delayed one waits for its own start call, and that below API 21 they
 * run at once.
 */
package com.mivevel.framework.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import com.mivevel.cig.activity.InfoActivity;
import com.mivevel.framework.utils.transition.EnterTransitionAnimations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationUtilsTest {

    /**
     * Gives the view MarginLayoutParams of 10 by 10, so the width, height and margin animations
     * have fields to write into and the casts in the checks succeed; the view needs no parent for
     * this.
     */
    private static View view() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(10, 10));
        return view;
    }

    /**
     * Moves the main looper's clock forward and runs every frame and task that falls due in that
     * time, which is what lets animators advance in a unit test.
     */
    private static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void animationsReachTheirEndValuesAndTellTheirListeners() {
        View view = view();
        // The count lives in a one-element array because the anonymous listener can only capture
        // effectively final locals.
        final int[] ended = {0};
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0]++;
            }
        };
        // Only the height animation gets an explicit 300 ms; the other three use the default
        // duration from AnimationUtils, which must also end within the 400 ms passed below for the
        // count to reach 4.
        AnimationUtils.createWidthAnimation(view, 10, 50).addListener(listener).animate();
        AnimationUtils.createHeightAnimation(view, 10, 30).addListener(listener).setDuration(300).animate();
        AnimationUtils.createMarginAnimation(view, 0, 16, AnimationUtils.MARGIN_LEFT).addListener(listener).animate();
        AnimationUtils.createAlphaAnimation(view, 1, 0.25f).addListener(listener).animate();
        pass(400);
        assertEquals(4, ended[0]);
        assertEquals(50, view.getLayoutParams().width);
        assertEquals(30, view.getLayoutParams().height);
        assertEquals(16, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);
        // The top margin stays 0, showing that MARGIN_LEFT makes the margin animation change only
        // that one side.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);
        assertEquals(0.25f, view.getAlpha(), 0);
    }

    /** Keeps the listener that EnterTransitionAnimations adds, to end the transition by hand. */
    static class EnterTransition extends Transition {
        /**
         * Holds the most recent listener added, so the test can call onTransitionEnd itself.
         */
        TransitionListener listener;

        @Override
        public Transition addListener(TransitionListener listener) {
            this.listener = listener;
            return super.addListener(listener);
        }

        /**
         * No values are captured, so the transition animates nothing and ends only when the test
         * calls its listener.
         */
        @Override
        public void captureStartValues(TransitionValues values) {}

        @Override
        public void captureEndValues(TransitionValues values) {}
    }

    @Test
    public void enterAnimationsWaitForTheTransitionOrStart() {
        // With the scene transition extra set, InfoActivity postpones its enter transition, as the
        // next assertion confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra(NavigationUtils.EXTRA_SCENE_TRANSITION, true);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertTrue(activity.hasPostponedEnterTransition());
        EnterTransition transition = new EnterTransition();
        // The transition is set on the window before the helper is created, so the listener the
        // helper registers on it lands in the listener field.
        activity.getWindow().setSharedElementEnterTransition(transition);

        EnterTransitionAnimations animations = new EnterTransitionAnimations(activity);
        View fading = view(), collapsing = view(), delayed = view();
        animations.addAnimationAfterTransition(fading, EnterTransitionAnimations.FADE_IN);
        animations.addAnimationAfterTransition(collapsing, EnterTransitionAnimations.COLLAPSE, 80);
        EnterTransitionAnimations.AfterAnimation later = animations.addAnimationAfterTransition(delayed, EnterTransitionAnimations.FADE_IN);
        // A delayed animation is left out of the batch that runs when the transition ends and
        // waits for start().
        later.delay();
        // Adding an animation applies its start value right away: alpha 0 for FADE_IN, and the
        // given 80 px height for COLLAPSE.
        assertEquals(0, fading.getAlpha(), 0);
        assertEquals(80, collapsing.getLayoutParams().height);

        animations.startEnterTransition();
        // Dispatching pre-draw acts like the first frame being drawn; after it the activity no
        // longer holds back its enter transition.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(activity.hasPostponedEnterTransition());
        pass(200);
        assertEquals(0, fading.getAlpha(), 0);   // still waiting for the transition

        // Ending the transition by hand releases the animations that are not delayed, so 200 ms
        // later they have reached their end values.
        transition.listener.onTransitionEnd(transition);
        pass(200);
        assertEquals(1, fading.getAlpha(), 0);
        assertEquals(0, collapsing.getLayoutParams().height);
        assertEquals(0, delayed.getAlpha(), 0);

        later.start();
        pass(200);
        assertEquals(1, delayed.getAlpha(), 0);

        // below API 21 there is no transition to wait for
        EnterTransitionAnimations old = new EnterTransitionAnimations(activity);
        View shown = view();
        old.addAnimationAfterTransition(shown, EnterTransitionAnimations.FADE_IN);
        // SDK_INT is changed to 19 so startEnterTransition takes its pre-API-21 branch, and it is
        // restored in finally even if the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            old.startEnterTransition();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        pass(200);
        assertEquals(1, shown.getAlpha(), 0);
    }
}
