/*
 * Static builders for GradientDrawables of one solid color, since both gradient ends are equal.
 * They give an oval with a 2 px border masked from its own color, an oval in colorPrimary with a 7
 * px white border, and a plain fill with GradientDrawable's default rectangle shape.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

public class ShapeFactory {

	static GradientDrawable outlineShape (int color){
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color,color});
		shape.setStroke(2, color&0xff909090);
		shape.setShape(GradientDrawable.OVAL);
		return shape;
	}
	
	static GradientDrawable primaryDotShape(Context context){
		int primary = context.getResources().getColor(R.color.colorPrimary);
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{primary,primary});
		shape.setStroke(7, 0xffffffff);
		shape.setShape(GradientDrawable.OVAL);
		return shape;
	}
	
	static GradientDrawable fillShape(int color){
		return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color,color});
	}
	
}
