/*
 * Lets a ListView sit inside a ScrollView at full height. setExpanded flips a flag and asks for a
 * new layout, and onMeasure then measures the rows against an almost unbounded AT_MOST height
 * instead of the parent's spec.
 */
package com.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView for use inside a ScrollView. When expanded it measures itself tall enough for every
 * row, so the ScrollView scrolls the whole list and no row is cut off.
 */
public class ExpandableHeightListView extends ListView {

	/**
	 * False by default, so the list measures like a plain ListView until setExpanded(true) is
	 * called.
	 */
	private boolean expanded = false;

	public ExpandableHeightListView(Context context) {
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// Without a new layout pass the changed flag would only matter at the next layout
		// something else triggers.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest size a MeasureSpec can carry, so the list measures every row.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			if (params != null) {
				// Writes the full measured height into the layout params so the parent's later
				// layout passes see it too; skipped while the view has no layout params.
				params.height = getMeasuredHeight();
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
