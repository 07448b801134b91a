/*
 * Fades views in and out with alpha animations, always posting the work to the UI thread of
 * Support.activity, so Support.Initialize must have run first. FadeIn can make the view visible
 * before it fades in. FadeOut can set the view GONE shortly before its fade ends, using either a
 * one-shot private Timer or a Timer the caller supplies. If the caller passes the same Timer to
 * FadeOut and then to FadeIn, the fade-in cancels the pending hide.
 */
package com.ralvatec.pepsidrc.Library;

import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.Timer;
import java.util.TimerTask;

public class Animator {

    /**
     * Preset durations in milliseconds, as passed to Animation.setDuration.
     */
    public static int shortDuration = 300;
    public static int normalDuration = 600;
    public static int longDuration = 1200;

    public Animator () { }

    public static void FadeIn(final View view, final int duration) {
        FadeIn(view, duration, true, null);
    }

    public static void FadeIn(final View view, final int duration, final Boolean complete) {
        FadeIn(view, duration, complete, null);
    }

    /**
     * The timer is cancelled before the fade so that a hide scheduled on it by an earlier FadeOut
     * cannot set the view GONE after it has faded back in. A cancelled Timer accepts no more
     * tasks, so later calls need a fresh one.
     */
    public static void FadeIn(final View view, final int duration, final Boolean complete, final Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
        Support.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With complete false only the animation plays, so a view that is GONE or
                // INVISIBLE stays hidden.
                if (complete) {
                    view.setVisibility(View.VISIBLE);
                }
                AlphaAnimation alphaIn = new AlphaAnimation(0.0f,1.0f);
                alphaIn.setDuration(duration);
                view.startAnimation(alphaIn);
            }
        });
    }

    public static void FadeOut(final View view, final int duration) {
        FadeOut(view, duration, true, null);
    }

    public static void FadeOut(final View view, final int duration, final Boolean complete) {
        FadeOut(view, duration, complete, null);
    }

    public static void FadeOut(final View view, final int duration, final Boolean complete, final Timer timer) {
        Support.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation alphaOut = new AlphaAnimation(1.0f,0.0f);
                alphaOut.setDuration(duration);
                view.startAnimation(alphaOut);
                // The hide is timed 50 ms before the fade ends, e.g. 300 ms gives a 250 ms delay.
                // A duration under 50 yields a negative delay, which Timer.schedule rejects.
                if (complete) {
                    if (timer == null) {
                        final Timer hideTimer = new Timer();
                        hideTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling inside its only task ends this timer's background
                                // thread after its single use.
                                hideTimer.cancel();
                                // Timer tasks run on the timer's own thread, so the visibility
                                // change is posted back to the UI thread.
                                Support.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            view.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            Support.Log("Animation Fade Out Gone State Failure: ", e.toString());
                                        }
                                    }
                                });
                            }
                        }, duration - 50);
                    } else {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Support.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            view.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            Support.Log("Animation Fade Out Gone State Failure: ", e.toString());
                                        }
                                    }
                                });
                            }
                        }, duration - 50);
                    }
                }
            }
        });
    }

}
