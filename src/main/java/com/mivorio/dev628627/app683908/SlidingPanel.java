/*
 * A LinearLayout that reads a duration from its XML attributes, loads a fade animation and
 * provides a listener that sets the panel to GONE when an animation ends. A nested saved-state
 * type carries a visibility value through a Parcel after the base view state.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Fallback used when no attribute set is read; the constructor overwrites it with the
     * attribute value or the same 300.
     */
    private int duration = 300;
    private boolean hidden = false;

    private Animation fadeAnimation = null;

    // -- constructor ---------------------------------------------------------
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray holds pooled resources, so it is recycled as soon as the value has been
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The default matches the field initializer, so a missing attribute keeps 300.
        duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
        a.recycle();

        // Loaded once per instance from the fade animation resource, so callers can reuse the same
        // Animation object.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // -- event handling ------------------------------------------------------
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the hidden panel also stops taking space in its
            // parent's layout.
            setVisibility(GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    // -- saved state ------------------------------------------------------------
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Must read fields in the same order writeToParcel writes them: base state first, then
            // the visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR field to rebuild SavedState objects and arrays
         * from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
