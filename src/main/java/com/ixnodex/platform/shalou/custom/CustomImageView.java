/*
 * A plain ImageView subclass that adds no behavior; layouts create it through its two-argument
 * constructor.
 */
package com.ixnodex.platform.shalou.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of FigureActivity's avatar preview.
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
