/*
 * Reads a color or drawable resource through the Context method on API 23 and later, and through
 * the Resources method on older releases, so callers need no version check of their own.
 */
package com.tordebex.iosui.uitls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

public class Support {
	
	public static int getColor(Context context, @ColorRes int colorResId){
		return Build.VERSION.SDK_INT >= 23 ? 
				context.getColor(colorResId) : context.getResources().getColor(colorResId);
	}
	
	public static Drawable getDrawable(Context context, @DrawableRes int drawableResId){
		return Build.VERSION.SDK_INT >= 23 ? 
				context.getDrawable(drawableResId) : context.getResources().getDrawable(drawableResId);
	}

}
