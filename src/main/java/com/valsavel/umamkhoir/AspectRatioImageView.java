package com.valsavel.umamkhoir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. It can also be capped at
 * a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidth;
	private final boolean fitHeight;
    private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// attribute indices within the AspectRatioImageView styleable
		TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit set: 0x1 fits width, 0x2 fits height, and both together scale the
		// image to fit inside both bounds.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x1) == 0x1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x2) == 0x2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int padW = getPaddingLeft() + getPaddingRight();
        int padH = getPaddingTop() + getPaddingBottom();

        // Targets exclude padding. Padding is added back when the exact specs are built.
        double wTarget = MeasureSpec.getSize(widthMeasureSpec) - padW;
        double hTarget = MeasureSpec.getSize(heightMeasureSpec) - padH;
        // The ancestor cap applies only when an id is set and at least one ratio differs from 1.
        if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
            ViewParent parent = getParent();
            while (parent instanceof View)
            {
                View ancestorView = (View)parent;
                if (ancestorView.getId() == relativeToId)
                {
                    ViewGroup.LayoutParams ancestorParams = ancestorView.getLayoutParams();
                    if (ancestorParams != null)
                    {
                        // The ancestor's fixed layout size wins; otherwise its measured size is
                        // used. Example: 400 px wide, ratio 0.5, padding 20 gives a 180 px cap.
                        // The cap can only shrink a target.
                        double wCap = (ancestorParams.width > 0 ? ancestorParams.width : ancestorView.getMeasuredWidth()) * widthRatio - padW;
                        double hCap = (ancestorParams.height > 0 ? ancestorParams.height : ancestorView.getMeasuredHeight()) * heightRatio - padH;
                        if (wCap > 0 && wTarget > wCap) wTarget = wCap;
                        if (hCap > 0 && hTarget > hCap) hTarget = hCap;
                    }
                    // Stops at the first ancestor with the matching id, even if it has no layout
                    // params.
                    break;
                }
                parent = ancestorView.getParent();
            }
        }

		Drawable d = getDrawable();
		
		if (d != null)
		{
			if (fitWidth && fitHeight)
			{
				double vw = d.getIntrinsicWidth();
				double vh = d.getIntrinsicHeight();
				if (vw > 0 && vh > 0)
				{
                    // Uniform scale that fits both bounds. A 100x50 drawable in 300x300 gives s =
                    // min(3, 6) = 3, so 300x150 plus padding. Adding 0.5 before the cast rounds to
                    // the nearest pixel. An unspecified bound, as in a scrolling parent, sets no
                    // limit; with neither bound set the drawable keeps its own size.
                    double s = Math.min(wMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(wTarget / vw),
                            hMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(hTarget / vh));
                    if (s == Double.MAX_VALUE) s = 1;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + s * vw) + padW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + s * vh) + padH, MeasureSpec.EXACTLY)
							);
					return;
				}
			}
			else if (fitWidth)
			{
				double vw = d.getIntrinsicWidth();
				double vh = d.getIntrinsicHeight();
				if (vw > 0)
				{
					// Width keeps its mode, capped by the ancestor, and height follows the drawable
					// ratio: width 300 with a 100x50 drawable gives 150 plus vertical padding.
					super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + wTarget) + padW, wMode),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + wTarget * vh / vw) + padH, MeasureSpec.EXACTLY)
                            );
					return;
				}
			}
			else if (fitHeight)
			{
				double vw = d.getIntrinsicWidth();
				double vh = d.getIntrinsicHeight();
				if (vh > 0)
				{
					super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + hTarget * vw / vh) + padW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + hTarget) + padH, hMode)
							);
					return;
				}
			}
		}
		
		// Used when there is no drawable, no fit flag, or the needed intrinsic size is not
		// positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
