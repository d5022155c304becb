/*
 * Lays out every child at the same box, scaled by the larger of the two ratios between the layout
 * bounds and the group's current size, and shifted back by half the overflow so it stays centered.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

class CameraViewGroup extends ViewGroup {

	public CameraViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = getWidth();
		final int height = getHeight();
		int lwidth = r - l;
		int lheight = b - t;
		int wdiff = 0;
		int hdiff = 0;

		final float wratio = lwidth/(float)width;
		final float hratio = lheight/(float)height;

		// scale children to cover the layout area, centering the overflow
		if (wratio > hratio) {
			final int new_height = (int)(height * wratio);
			hdiff = (new_height - lheight)/2;
			lheight = new_height;
		} else {
			final int new_width = (int)(width * hratio);
			wdiff = (new_width - lwidth)/2;
			lwidth = new_width;
		}

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View v = getChildAt(childIndex);

			// Example: a 100x200 group laid out at 200x200 gives wratio 2 and hratio 1, so the new
			// height is 400 and hdiff is 100. Each child then gets (0, -100, 200, 300).
			v.layout(-1 * wdiff, -1 * hdiff, lwidth - wdiff, lheight - hdiff);
		}
	}
}
