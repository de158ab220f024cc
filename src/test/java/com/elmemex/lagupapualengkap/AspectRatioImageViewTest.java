/*
 * Robolectric tests of how AspectRatioImageView measures itself, each on a freshly started
 * activity with a 200 × 100 bitmap, so the drawable is twice as wide as it is tall. Both measure
 * helpers build the view from XML attributes, set it as the activity's content and measure it with
 * an exact width and a height of the given mode; the assertions then read the measured size back.
 */
package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The short form adds no other attributes and uses an AT_MOST height, so the given height acts
     * only as an upper bound.
     */
    private AspectRatioImageView measure(String adjust, int width, int height) {
        return measure(Robolectric.buildAttributeSet(), adjust, width, height, MeasureSpec.AT_MOST);
    }

    /** The view is measured on a shown screen, as the screen's own layout pass measures it. */
    private AspectRatioImageView measure(AttributeSetBuilder attrs, String adjust, int width, int height, int heightMode) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.addAttribute(R.attr.adjust, adjust).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    @Test
    public void sizesItselfToTheDrawableFromItsAttributes() {
        // With heightToWidth, the height follows the 300 px width at the drawable's 2:1 shape: 300
        // / 2 = 150, well under the 1000 bound.
        AspectRatioImageView heightFollows = measure("heightToWidth", 300, 1000);
        assertEquals(300, heightFollows.getMeasuredWidth());
        assertEquals(150, heightFollows.getMeasuredHeight());

        // Both flags keep the shape inside the tighter bound: 300 x 60 limits the width to 120.
        AspectRatioImageView both = measure("heightToWidth|widthToHeight", 300, 60);
        assertEquals(120, both.getMeasuredWidth());
        assertEquals(60, both.getMeasuredHeight());
    }

    @Test
    public void boundsItCannotUseLeaveTheDrawableShape() {
        // A scrolling parent leaves the height unspecified, with a size of 0.
        AspectRatioImageView scrolled = measure(Robolectric.buildAttributeSet(), "heightToWidth|widthToHeight",
                300, 0, MeasureSpec.UNSPECIFIED);
        // With no usable height bound, the width stays exact and the height still follows it: 300
        // / 2 = 150.
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
        AspectRatioImageView widthFollows = measure(Robolectric.buildAttributeSet(), "widthToHeight",
                300, 0, MeasureSpec.UNSPECIFIED);
        // widthToHeight alone does not shrink the width to match a height of 0, so the exact 300
        // stays.
        assertEquals(300, widthFollows.getMeasuredWidth());

        // A reference view that is no ancestor is not found, and the search stops at the root.
        AspectRatioImageView unreferenced = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"),
                "heightToWidth", 300, 1000, MeasureSpec.AT_MOST);
        // The 0.5 widthRatio has no effect here: the height is 150, the same as with no reference
        // view at all.
        assertEquals(150, unreferenced.getMeasuredHeight());
    }
}
