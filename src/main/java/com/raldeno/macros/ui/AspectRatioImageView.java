package com.raldeno.macros.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that takes the width it is given and derives its height from the
 * intrinsic aspect ratio of its drawable.
 */
public class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measured width is used in every measure mode. The height spec is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Height follows the drawable's aspect ratio; 0 with no drawable or no intrinsic size.
        int imageHeight = (getDrawable() != null && getDrawable().getIntrinsicHeight() > 0 && getDrawable().getIntrinsicWidth() > 0) ?
                (getDrawable().getIntrinsicHeight() * width) / (getDrawable().getIntrinsicWidth()) : 0;

        setMeasuredDimension(width, imageHeight);
    }
}
