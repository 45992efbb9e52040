/*
 * A TextView measured square by the same trick as SqImageView, so a text cell takes the same
 * square space a thumbnail cell does.
 */
package com.obvovan.mfc.brimgvwr.ifiler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Page grid cell showing the page number while there is no thumbnail: as high as it is wide.
 */
public class SqTextView extends TextView {
	public SqTextView(Context context) {
		super(context);
	}

	public SqTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed twice, so the height is measured against the width's size and
		// mode.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
