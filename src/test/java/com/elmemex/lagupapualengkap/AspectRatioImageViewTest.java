package com.elmemex.lagupapualengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String adjust, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesItselfToTheDrawableFromItsAttributes() {
        AspectRatioImageView heightFollows = measure("heightToWidth", 300, 1000);
        assertEquals(300, heightFollows.getMeasuredWidth());
        assertEquals(150, heightFollows.getMeasuredHeight());

        // Both flags keep the shape inside the tighter bound: 300 x 60 limits the width to 120.
        AspectRatioImageView both = measure("heightToWidth|widthToHeight", 300, 60);
        assertEquals(120, both.getMeasuredWidth());
        assertEquals(60, both.getMeasuredHeight());
    }
}
