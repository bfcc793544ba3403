/*
 * Cycles the color filter of the given ImageViews between white and the accent color. Two
 * animators share one update listener that applies each interpolated color to every view, and when
 * either ends its listener starts the other, giving a continuous back-and-forth. start() begins
 * with the white-to-accent leg, and stop() sets a flag before cancelling both so the end callbacks
 * do not restart the cycle.
 */
package com.welvara.hotspot.utils;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.widget.ImageView;

import com.welvara.hotspot.R;

/**
 * Animates tint of {@link android.widget.ImageView}s, flipping back and forth.
 */
public class TintAnimator {

    ValueAnimator transition, reverseTransition;
    ValueAnimator.AnimatorUpdateListener listener;
    // Set by stop(): a cancelled animation's end then starts no other.
    private boolean stopped;

    /**
     * Length of each leg in milliseconds, so a full white-accent-white cycle takes 1600 ms.
     */
    private static final int ARROW_TRANSITION_DURATION = 800;

    public TintAnimator(Resources res, final ImageView... views) {
        transition = new ValueAnimator();
        transition.setIntValues(res.getColor(android.R.color.white), res.getColor(R.color.hyundai_accent));
        // ArgbEvaluator blends each color channel separately; plain interpolation of the packed
        // ARGB ints would pass through unrelated colors.
        transition.setEvaluator(new ArgbEvaluator());
        transition.setDuration(ARROW_TRANSITION_DURATION);

        reverseTransition = new ValueAnimator();
        reverseTransition.setIntValues(res.getColor(R.color.hyundai_accent), res.getColor(android.R.color.white));
        reverseTransition.setEvaluator(new ArgbEvaluator());
        reverseTransition.setDuration(ARROW_TRANSITION_DURATION);

        listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (ImageView imageView : views) {
                    // The animated value is an ARGB int, applied as a color filter over the whole
                    // image.
                    imageView.setColorFilter((Integer) animation.getAnimatedValue());
                }
            }
        };
        transition.addUpdateListener(listener);
        reverseTransition.addUpdateListener(listener);

        transition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!stopped)
                    reverseTransition.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        reverseTransition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!stopped)
                    transition.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Starts animating.
     */
    public void start() {
        // Cleared first so the end callbacks resume chaining after an earlier stop().
        stopped = false;
        transition.start();
    }

    /**
     * Stops animating. Canceles flipping animations
     */
    public void stop() {
        // Must come before cancel(), because ValueAnimator.cancel() also fires onAnimationEnd,
        // which would otherwise start the opposite leg.
        stopped = true;
        transition.cancel();
        reverseTransition.cancel();
    }
}
