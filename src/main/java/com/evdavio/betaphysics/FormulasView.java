/*
 * MathView with scrollbars turned off that clears old content before new text is set and reports
 * to a listener once rendering looks finished.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import io.github.kexanie.library.MathView;

public class FormulasView extends MathView {

	public FormulasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// On API 15 and below the background is made transparent and the view is drawn in
		// software.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setBackgroundColor(Color.TRANSPARENT);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public interface OnRenderedListener {
		public void run();
	}

	OnRenderedListener onRenderedListener = null;

	void setOnRenderedListener(OnRenderedListener listener) {
		onRenderedListener = listener;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// invalidate serves as the render-done hook. Before KitKat the listener runs on every
		// invalidate. From KitKat on, it runs only once content has height and progress is 100,
		// and it may still run more than once.
		if (onRenderedListener != null &&
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
						(getContentHeight() > 0 && getProgress() == 100))) {
			onRenderedListener.run();
		}
	}

	@Override
	public void setText(String text) {
		// Old content is cleared before the new text loads: clearView is used below API 18, and
		// about:blank is loaded from then on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			clearView();
		} else {
			loadUrl("about:blank");
		}
		super.setText(text);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		// The click is always reported as handled, whatever the parent returned.
		return true;
	}
}
