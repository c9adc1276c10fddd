/*
 * Touch listener that plays a shrink animator when a press starts and a restore animator when it
 * ends or is cancelled. It loads a fresh Animator from resources on each event and aims it at the
 * view given at construction, not at the view passed to onTouch.
 */
package com.meldarex.mobile.launcher.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.meldarex.mobile.R;

/** Shrinks a view while it is pressed; returns false so the click still fires. */
public class ButtonAnimator implements View.OnTouchListener {
    private final Context context;
    private final View view;

    public ButtonAnimator(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        // The masked action ignores which pointer moved, so the extra fingers of a multi-touch
        // gesture, reported as pointer actions, play nothing.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            play(R.animator.reduce_size);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            play(R.animator.regain_size);
        }
        return false;
    }

    private void play(int animatorId) {
        Animator animator = AnimatorInflater.loadAnimator(context, animatorId);
        animator.setTarget(view);
        animator.start();
    }
}
