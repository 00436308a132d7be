/*
 * A ListView that adds a non-selectable footer and listens to its own scrolling. It calls
 * OnLoadListener.onLoad whenever the last row, footer included, is on screen.
 */
package com.android.travel.act;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.travel.R;

/**
 * 带"加载更多"底部的ListView，滚动到最后一行时回调onLoad
 */
public class ListViewEx extends ListView implements AbsListView.OnScrollListener {

	View footView;
	OnLoadListener loadListener;

	public interface OnLoadListener {
		void onLoad();
	}

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		footView = LayoutInflater.from(context).inflate(R.layout.listview_footer, null);
		// isSelectable false keeps the footer from being selected like a data row.
		addFooterView(footView, null, false);
		setOnScrollListener(this);
	}

	public View getFootView() {
		return footView;
	}

	public void setonLoadListener(OnLoadListener listener) {
		this.loadListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: 10 items plus the footer make 11, and firstVisibleItem 3 with 8 visible reaches
		// 11, so onLoad fires. This repeats on every scroll event while the end stays visible, so
		// the listener must block repeat loads.
		if (loadListener != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadListener.onLoad();
		}
	}
}
