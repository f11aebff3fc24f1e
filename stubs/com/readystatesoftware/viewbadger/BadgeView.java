/*
 * Stand-in for ViewBadger's BadgeView, written from the app's calls: a TextView that, once shown,
 * sits over a corner of its target view.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	public static final int POSITION_TOP_RIGHT = 2;

	private final View target;
	private int position = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setBackgroundColor(Color.RED);
		setTextColor(Color.WHITE);
		setPadding(8, 2, 8, 2);
		setVisibility(View.GONE);
	}

	public void setBadgePosition(int position) {
		this.position = position;
	}

	/** Wraps the target in a frame, in its place, with this badge over the chosen corner. */
	public void show() {
		if (getParent() == null) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			frame.addView(target);
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
							| (position == POSITION_TOP_RIGHT ? Gravity.RIGHT : Gravity.LEFT)));
			parent.addView(frame, index, params);
		}
		setVisibility(View.VISIBLE);
	}
}
