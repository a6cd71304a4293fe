/*
 * A LinearLayout that reads an animation duration from its styled attributes, defaulting to 300,
 * and loads the fade animation resource. It holds a listener that hides the panel when an
 * animation ends. SavedState parcels a visibility value after the base view state.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The styled animationDuration attribute wins over the field's default; when the attribute
        // is absent, 300 is used again.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hides the panel once the animation has ended.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing here
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing here
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so no empty space stays where it was.
            setVisibility(GONE);
        }
    };

    static class SavedState extends View.BaseSavedState {

        /**
         * Written after the superclass state, so reading it back must happen in the same order.
         */
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Must read after super(in) consumes the base state, mirroring writeToParcel.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
