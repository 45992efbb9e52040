/*
 * An ImageView whose measured height always follows its width, so thumbnails in a grid column come
 * out square.
 */
package com.obvovan.mfc.brimgvwr.ifiler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Page grid cell showing a thumbnail: as high as it is wide.
 */
public class SqImageView extends ImageView {
	public SqImageView(Context context) {
		super(context);
	}

	public SqImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reusing the width spec as the height spec is what makes the cell square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
