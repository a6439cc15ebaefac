/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, set either
 * from a tint XML attribute during construction or later through setTint. The color is chosen for
 * the view's current drawable state, and drawableStateChanged reapplies it for stateful lists, so
 * states such as pressed can show a different color.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha shape but replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    // -- applyTint -----------------------------------------------------------
    private void applyTint() {
        if (tint != null) {
            // If no entry in the list matches the current state, the fallback color 0 is used.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    // -- loadAttributes ------------------------------------------------------
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                // defStyle is passed as the default style attribute, and 0 is passed as the
                // default style resource.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A nonzero id means the attribute refers to a color resource, which is loaded
                // through AppCompatResources; otherwise the value is read directly and is null
                // when the attribute is absent.
                if (tintResId != 0) {
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tint = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                // The array is recycled before the tint is applied, once nothing more is read from
                // it.
                a.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException e) {
        }
    }

    // -- constructor ---------------------------------------------------------
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    // -- setTint -------------------------------------------------------------
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        // A null tint clears the filter but still stores the new mode for later calls; a non-null
        // tint is applied for the current state and the view is redrawn.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list has one color that is already applied, so only stateful lists need the
        // color recomputed.
        if ((tint != null) && (tint.isStateful())) {
            applyTint();
        }
    }
}
