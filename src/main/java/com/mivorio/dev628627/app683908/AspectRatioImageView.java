/*
 * An ImageView that sizes itself during measurement so the drawable keeps its intrinsic aspect
 * ratio. The constructor reads from XML which side to derive and an optional ancestor whose size,
 * scaled by two ratios, caps the available space. onMeasure first subtracts padding from the
 * incoming specs and narrows them to that ancestor's cap. It then turns the drawable's intrinsic
 * size into EXACTLY specs, adds the padding back, and hands them to ImageView's own measuring. Any
 * case it cannot compute falls back to the unchanged specs.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustDimension is a bit set: bit 1 derives height from width, bit 2 derives width from
        // height, and 3 sets both, which fits the image inside the available box.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 2) == 2;
        // -1 means no bounding ancestor; with both ratios left at 1.0 the ancestor is ignored as
        // well (see the check in onMeasure).
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_boundingParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_boundingWidthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_boundingHeightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();

        // Content sizes available after padding; the spec size is taken whatever the spec mode is.
        double searchWidthSize = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double searchHeightSize = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        double maxWidthSpecSize;
        double maxHeightSpecSize;

        // Walks up the parent chain to the first ancestor whose id matches, and only narrows the
        // search sizes from it.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = (View) getParent();
            while (p != null) {
                if (p.getId() == parentId) {

                    double tmpWidth = -1;
                    double tmpHeight = -1;

                    ViewGroup.LayoutParams lp = p.getLayoutParams();

                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, 1000 px wide with widthRatio 0.5 and 20 px padding
                        // caps the width at 480.
                        if (lp.width > 0) {
                            tmpWidth = (lp.width * widthRatio) - horizPadding;
                        } else {
                            tmpWidth = (p.getMeasuredWidth() * widthRatio) - horizPadding;
                        }
                        if (lp.height > 0) {
                            tmpHeight = (lp.height * heightRatio) - vertPadding;
                        } else {
                            tmpHeight = (p.getMeasuredHeight() * heightRatio) - vertPadding;
                        }

                        // The cap only shrinks the space, and a non-positive cap, such as one from
                        // an ancestor not yet measured, is ignored.
                        if (tmpHeight > 0 && searchHeightSize > tmpHeight) {
                            searchHeightSize = tmpHeight;
                        }
                        if (tmpWidth > 0 && searchWidthSize > tmpWidth) {
                            searchWidthSize = tmpWidth;
                        }
                    }

                    break;
                } else {
                    // Stops climbing when a parent is not a View, leaving the sizes unchanged.
                    p = p.getParent() instanceof View ? (View) p.getParent() : null;
                }
            }
        }

        maxWidthSpecSize = searchWidthSize;
        maxHeightSpecSize = searchHeightSize;

        Drawable d = getDrawable();
        if (d != null) {

            if (heightFromWidth && widthFromHeight) {

                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (iW > 0 && iH > 0) {
                    // The smaller scale fits both sides into the box: a 200x100 drawable in a
                    // 400x300 box gives ratios 2 and 3, so it is measured at 400x200 plus padding.
                    double widthRatio = Math.abs(maxWidthSpecSize / iW);
                    double heightRatio = Math.abs(maxHeightSpecSize / iH);
                    // choose the size with the smallest ratio
                    double ratio = Math.min(widthRatio, heightRatio);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio * iW + 0.5) + horizPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (ratio * iH + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (heightFromWidth) {
                double iW = d.getIntrinsicWidth();
                if (iW > 0) {
                    // Width spec passes through unchanged, and height becomes width * iH / iW
                    // rounded: a width of 300 with a 400x200 drawable gives 150 plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((maxWidthSpecSize * d.getIntrinsicHeight()) / iW + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (widthFromHeight) {
                double iH = d.getIntrinsicHeight();
                if (iH > 0) {
                    // Mirror of the height case: width becomes height * iW / iH rounded, plus
                    // horizontal padding, and the height spec passes through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeightSpecSize * d.getIntrinsicWidth()) / iH + 0.5) + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
