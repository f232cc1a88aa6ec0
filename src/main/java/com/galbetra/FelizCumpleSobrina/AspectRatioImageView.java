/*
 * ImageView that sizes itself to keep its drawable's aspect ratio, in a fit mode read from XML
 * attributes. The constructor reads the fit mask, an optional ancestor id and the width and height
 * ratios once. onMeasure then caps the available size by a fraction of that ancestor's size,
 * derives the free dimension from the drawable's intrinsic size, and passes EXACTLY specs to
 * ImageView.onMeasure. With no drawable, no fit bit, or a non-positive intrinsic size, measuring
 * falls back to ImageView unchanged.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final int ratioParentId;
  private final double widthRatio, heightRatio;
  private final boolean fitHeightToWidth, fitWidthToHeight;


  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
    // The fit attribute is a bit mask: 1 fits height to width, 2 fits width to height, and 3 fits
    // the image inside both.
    fitHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
    fitWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
    // -1 means no ancestor is named, which skips the ancestor search in onMeasure.
    ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticlePadding = getPaddingTop() + getPaddingBottom();


    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticlePadding;
    // Limit the available size by a fraction of the configured ancestor's size
    if ((ratioParentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View ancestor = (View)getParent();
      // Walks up from the direct parent to the first view with a matching id; if none matches, the
      // caps stay as the spec gave them.
      while (ancestor != null) {
        if (ancestor.getId() == ratioParentId) {
          ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
          if (layoutParams != null) {
            // A fixed layout width takes priority, because MATCH_PARENT and WRAP_CONTENT are
            // negative; for example, width 400 with widthRatio 0.5 and padding 20 caps the width
            // at 180.
            double parentWidth = (layoutParams.width > 0) ? layoutParams.width : ancestor.getMeasuredWidth();
            double ancestorMaxWidth = parentWidth * widthRatio - horizontalPadding;

            double ancestorMaxHeight;
            if (layoutParams.height > 0) {
              ancestorMaxHeight = (layoutParams.height * heightRatio) - verticlePadding;
            } else {
              ancestorMaxHeight = (ancestor.getMeasuredHeight() * heightRatio) - verticlePadding;
            }

            // A cap applies only when it is positive and tighter, so an ancestor with measured
            // size 0 leaves the spec size in place.
            if (ancestorMaxWidth > 0 && maxWidth > ancestorMaxWidth) {
              maxWidth = ancestorMaxWidth;
            }
            if (ancestorMaxHeight > 0 && maxHeight > ancestorMaxHeight) {
              maxHeight = ancestorMaxHeight;
            }
          }

          break;
        }

        ancestor = (View)ancestor.getParent();
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (fitHeightToWidth && fitWidthToHeight) {
        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
          double widthFactor = maxWidth / intrinsicWidth;
          double heightFactor = maxHeight / intrinsicHeight;
          // In the combined mode the smaller scale fits both bounds; for example, a 200x100
          // drawable in 300x300 gives factors 1.5 and 3, so it uses 1.5 and a 300x150 content
          // size.
          double factor = Math.abs(widthFactor);
          factor = Math.min(factor, Math.abs(heightFactor));
          double width = intrinsicWidth * factor;
          double height = intrinsicHeight * factor;
          // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added back
          // because the specs cover the whole view.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int)(height + 0.5) + verticlePadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fitHeightToWidth) {
        double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          double intrinsicHeight = d.getIntrinsicHeight();
          double width = maxWidth;
          // Only the height becomes exact and the width spec passes through; for example, a 300
          // maxWidth with a 200x100 drawable gives height 150.
          double height = width * intrinsicHeight / intrinsicWidth ;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height + 0.5) + verticlePadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fitWidthToHeight) {
        double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          double intrinsicWidth = d.getIntrinsicWidth();
          double height = maxHeight;
          // The width is scaled from maxHeight while the height spec passes through; for example,
          // a 300 maxHeight with a 200x100 drawable gives width 600.
          double width = height * intrinsicWidth / intrinsicHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
            heightMeasureSpec);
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
