/*
 * Checks the custom views against attributes built in the test rather than read from layouts.
 * AspectRatioImageView is measured directly and inside an activity, first without and then with
 * the ancestor its boundingParent attribute names. TintableImageView's color filter is compared,
 * and SlidingPanel's duration is read by reflection.
 */
package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a drawable whose only relevant property is its intrinsic size, which gives
     * AspectRatioImageView the aspect ratio it scales by.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    @Test
    public void aspectRatioImageViewDerivesHeightFromWidth() {
        // With heightFromWidth alone, only the height is derived: the width comes from the exact
        // spec and the height follows the image's 600:400 ratio.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "heightFromWidth").build());
        view.setImageDrawable(drawable(600, 400));
        // The width is fixed at exactly 300 and the height is left unspecified, so 300 * 400 / 600
        // = 200 is the height the view must pick on its own.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewCapsByAncestorAndClimbsToTheWindowRoot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        // Both directions are allowed, and the width is capped at boundingWidthRatio times the
        // width of the ancestor whose id is android.R.id.list.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.boundingParent, "@android:id/list")
                .addAttribute(R.attr.boundingWidthRatio, "0.5").build());
        view.setImageDrawable(drawable(600, 400));
        box.addView(view);
        activity.setContentView(box, new ViewGroup.LayoutParams(800, 800));
        // No ancestor has the id: the search ends at the window root instead of failing.
        shadowOf(activity.getMainLooper()).idle();
        // The cap only takes effect once an ancestor carries the id, so the id is set after the
        // first pass and a new layout is requested for the view to look again.
        box.setId(android.R.id.list);
        view.requestLayout();
        shadowOf(activity.getMainLooper()).idle();
        // Capped at half the box's 800 layout width: 400x800 fits a 400x267 image.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(267, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromItsAttribute() {
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ffff0000").build());
        // "#ffff0000" is opaque red, so the attribute must become Color.RED applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.duration, "500").build());
        // duration is read by reflection with access forced, so renaming or retyping that field
        // breaks this test.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));
    }
}
