// Stand-in for MeetMe's com.meetme.android.horizontallistview.HorizontalListView: a small
// AdapterView that lays all of its adapter's views out left to right (no scrolling or view
// recycling) and sends a tap on an item to its OnItemClickListener with itself as the parent.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private boolean dataChanged;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reload();
		}

		@Override
		public void onInvalidated() {
			reload();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reload();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reload() {
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	// Replaces the children with a fresh view for every adapter item.
	private void addItemViews() {
		removeAllViewsInLayout();
		// Every item gets a new view in one pass and the views are laid out with no scrolling,
		// whereas the library recycles views and scrolls.
		for (int i = 0; i < getCount(); i++) {
			final int position = i;
			View child = adapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(child, i, params, true);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(v, position, adapter.getItemId(position));
				}
			});
		}
		dataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			addItemViews();
		}
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int width = getPaddingLeft() + getPaddingRight();
		int height = 0;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
					childTop + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
	}
}
