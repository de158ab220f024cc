package com.elmemex.lagupapualengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable,
 * optionally bounded by the size of a reference ancestor view.
 */

public class AspectRatioImageView extends ImageView {
  private final boolean adjustHeightToWidth;
  private final boolean adjustWidthToHeight;
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView (Context context, AttributeSet attrs) {
    this (context, attrs, 0);
  }

  public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);
    TypedArray attributes = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit set: 0x01 lets the height follow the width and 0x02 lets the
    // width follow the height. A value of 3 enables both, and the default of 0 enables neither.
    adjustHeightToWidth = (attributes.getInt (R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
    adjustWidthToHeight = (attributes.getInt (R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
    // NO_ID means no reference view, and onMeasure then skips the ancestor search.
    referenceViewId = attributes.getResourceId (R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    // Both ratios default to 1, and if both stay at 1 the reference view is ignored even when it
    // is set.
    widthRatio = attributes.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = attributes.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1);
    attributes.recycle ();
  }

  @Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode (widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode (heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize (widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize (heightMeasureSpec);
    final int extraWidth = getPaddingLeft () + getPaddingRight ();
    final int extraHeight = getPaddingTop () + getPaddingBottom ();
    // The limits are the spec sizes minus padding, so they go negative when the padding exceeds
    // the spec.
    double maxWidth = MeasureSpec.getSize (widthMeasureSpec) - extraWidth;
    double maxHeight = MeasureSpec.getSize (heightMeasureSpec) - extraHeight;

    if ((referenceViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
      // The search starts at the parent, so this view never matches its own reference id.
      // The root's parent is no View, so the search ends there.
      View v = (getParent () instanceof View) ? (View) getParent () : null, referenceView = null;

      while (v != null) {
        if (v.getId () == referenceViewId) {
          referenceView = v;
          break;
        }
        v = (v.getParent () instanceof View) ? (View) v.getParent () : null;
      }

      if (referenceView != null) {
        ViewGroup.LayoutParams lp = referenceView.getLayoutParams ();

        if (lp != null) {
          double referenceWidth, referenceHeight;

          // A positive layout size is a fixed dimension. MATCH_PARENT and WRAP_CONTENT fall back
          // to the last measured size. For example, a width of 400 with a ratio of 0.5 and 20
          // padding gives 180.
          if (lp.width > 0) {
            referenceWidth = (lp.width * widthRatio) - extraWidth;
          }
          else {
            referenceWidth = (referenceView.getMeasuredWidth () * widthRatio) - extraWidth;
          }
          if (lp.height > 0) {
            referenceHeight = (lp.height * heightRatio) - extraHeight;
          }
          else {
            referenceHeight = (referenceView.getMeasuredHeight () * heightRatio) - extraHeight;
          }

          // A reference bound can only tighten the limit, and a non-positive result is ignored.
          if ((referenceWidth > 0) && (maxWidth > referenceWidth)){
            maxWidth = referenceWidth;
          }

          if ((referenceHeight > 0) && (maxHeight > referenceHeight)) {
            maxHeight = referenceHeight;
          }
        }
      }
    }

    final Drawable d = getDrawable ();

    // If no drawable, leave it alone.
    if (d == null) {
      super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }
    // If both adjustments are allowed, choose the most restrictive.
    else if (adjustHeightToWidth && adjustWidthToHeight) {
      double intrinsicWidth = d.getIntrinsicWidth ();
      double intrinsicHeight = d.getIntrinsicHeight ();

      // A drawable with no intrinsic size, such as one reporting -1, or a view that no side
      // limits gets default measuring.
      if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0) ||
          ((widthMode == MeasureSpec.UNSPECIFIED) && (heightMode == MeasureSpec.UNSPECIFIED))) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
      else {
        // One scale keeps the drawable's shape. A 200x100 drawable in 300x300 scales by min(1.5,
        // 3) = 1.5, giving 300x150 plus padding, and +0.5 rounds to the nearest pixel. An
        // unspecified side, as a scrolling parent passes, sets no limit.
        final double widthRescale = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : maxWidth / intrinsicWidth;
        final double heightRescale = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : maxHeight / intrinsicHeight;
        final double rescale = Math.min (Math.abs (widthRescale), Math.abs (heightRescale));
        super.onMeasure
                 (
                   MeasureSpec.makeMeasureSpec (extraWidth + (int) (intrinsicWidth * rescale + 0.5), MeasureSpec.EXACTLY),
                   MeasureSpec.makeMeasureSpec (extraHeight + (int) (intrinsicHeight * rescale + 0.5), MeasureSpec.EXACTLY)
                 );
      }
    }
    // If only adjusting height to width, do that.
    else if (adjustHeightToWidth) {
      final double intrinsicWidth = d.getIntrinsicWidth ();

      // An unspecified width gives no size to follow.
      if ((intrinsicWidth <= 0) || (widthMode == MeasureSpec.UNSPECIFIED)) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
      else {
        // The width spec passes through unchanged. With a maxWidth of 300 and a 200x100 drawable,
        // the height becomes 150 plus padding.
        final double heightSizeNew = maxWidth * d.getIntrinsicHeight () / intrinsicWidth;
        super.onMeasure
                 (
                   widthMeasureSpec,
                   MeasureSpec.makeMeasureSpec (extraHeight + (int) (heightSizeNew + 0.5), MeasureSpec.EXACTLY)
                 );
      }
    }
    // If only adjusting width to height, do that.
    else if (adjustWidthToHeight) {
      final double intrinsicHeight = d.getIntrinsicHeight ();

      if ((intrinsicHeight <= 0) || (heightMode == MeasureSpec.UNSPECIFIED)) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
      else {
        final double widthSizeNew = maxHeight * d.getIntrinsicWidth () / intrinsicHeight;
        super.onMeasure
                 (
                   MeasureSpec.makeMeasureSpec (extraWidth + (int) (widthSizeNew + 0.5), MeasureSpec.EXACTLY),
                   heightMeasureSpec
                 );
      }
    }
    // If neither is enabled, do nothing.
    else {
      super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }
  }
}
