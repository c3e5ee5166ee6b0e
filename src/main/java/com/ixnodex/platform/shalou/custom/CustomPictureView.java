/*
 * A plain ImageView subclass that adds no behavior; layouts create it through its attribute
 * constructor.
 */
package com.ixnodex.platform.shalou.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of each CustomPicturePager page.
 */
public class CustomPictureView extends ImageView {

	public CustomPictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
