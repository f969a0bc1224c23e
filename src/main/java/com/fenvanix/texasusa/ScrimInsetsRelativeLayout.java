/*
 * Acts as a RelativeLayout that paints a drawable over the system-inset strips along its four
 * edges. initAttributes reads the drawable and turns drawing off. fitSystemWindows stores the
 * insets, turns drawing back on if a drawable exists and schedules a redraw. draw then paints the
 * strips above the children.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	
	private Drawable       scrimDrawable;
	private Rect           lastInsets;
	/**
	 * Reused for each strip, so drawing allocates no Rect per frame.
	 */
	private Rect           scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// Reads the same ScrimInsetsFrameLayout styleable as the frame variant, taking index 0 as
		// the scrim, and recycles the TypedArray right after.
		final TypedArray typedArray = context.obtainStyledAttributes(
										attrs, 
										R.styleable.ScrimInsetsFrameLayout, 
										defStyleAttr,
										0
									);
		
		if (typedArray == null) {
			return;
		}
		
		scrimDrawable = typedArray.getDrawable(0);
		typedArray.recycle();
		
		// Drawing stays off until insets arrive, so nothing is painted before fitSystemWindows
		// runs.
		setWillNotDraw(true);
	}
	
	public interface OnInsetsCallback {
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (lastInsets != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// Shifts by the scroll offset so the strips stay on the visible edges; restoreToCount
			// undoes the shift.
			canvas.translate(getScrollX(), getScrollY());
			
			// The top and bottom strips span the full width, and the side strips fill only the
			// height between them. With width 1080, height 1920, top 75, bottom 144 and zero
			// sides: top is 0,0,1080,75, bottom is 0,1776,1080,1920, and both sides are empty.
			scrimBounds.set(0, 0, width, lastInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			scrimBounds.set(0, height - lastInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so the stored insets do not follow later changes to the passed Rect; returning
		// true marks the insets as consumed, so children do not receive them.
		lastInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registered as the drawable's callback while attached so its invalidations redraw
			// this view; cleared on detach so the drawable keeps no reference to the detached
			// view.
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}
}
