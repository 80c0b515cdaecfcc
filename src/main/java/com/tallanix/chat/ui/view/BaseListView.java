/*
 * Wires a DataFactory to a ListView. init adds a header holding a hidden progress bar and attaches
 * the adapter. load calls the factory on an AsyncTask and writes the result back on the main
 * thread, and onScroll asks for the next page once the last row shows. The loading and hasMore
 * flags keep paging to one request at a time and stop it after a short page. init must run before
 * any refresh, scroll or click.
 */
package com.tallanix.chat.ui.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tallanix.R;
import com.tallanix.chat.adapter.BaseListAdapter;
import com.tallanix.chat.base.C;
import com.tallanix.chat.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that loads its items from a DataFactory in the background, a page at a time: refreshing
 * reloads the first page, scrolling to the end loads the next one when pull-load is enabled.
 */
public class BaseListView<T> extends ListView implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	private DataFactory<T> dataFactory;
	private BaseListAdapter<T> adapter;
	private ItemListener<T> itemListener;
	private boolean toastIfEmpty = true;
	private boolean pullLoadEnable = true;
	private boolean loading;
	/**
	 * Starts false, so scrolling loads nothing until a refresh has returned a full page.
	 */
	private boolean hasMore;
	private ProgressBar refreshProgress;

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(DataFactory<T> dataFactory, BaseListAdapter<T> adapter) {
		this.dataFactory = dataFactory;
		this.adapter = adapter;
		FrameLayout header = new FrameLayout(getContext());
		refreshProgress = new ProgressBar(getContext());
		refreshProgress.setVisibility(View.GONE);
		header.addView(refreshProgress);
		addHeaderView(header, null, false);
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnScrollListener(this);
	}

	public void setItemListener(ItemListener<T> itemListener) {
		this.itemListener = itemListener;
	}

	public void setToastIfEmpty(boolean toastIfEmpty) {
		this.toastIfEmpty = toastIfEmpty;
	}

	public void setPullLoadEnable(boolean pullLoadEnable) {
		this.pullLoadEnable = pullLoadEnable;
	}

	/** Reloads the first page, showing the refresh progress at the top meanwhile. */
	public void onRefresh() {
		refreshProgress.setVisibility(View.VISIBLE);
		load(true);
	}

	public void refreshWithoutAnim() {
		load(true);
	}

	private void load(final boolean refresh) {
		loading = true;
		// Paging skips what is already shown; for example, with 20 items in the adapter the next
		// request starts at index 20.
		final int skip = refresh ? 0 : adapter.getCount();
		// A copy, so the background thread reads a snapshot while the adapter's own list may
		// change on the main thread.
		final List<T> currentDatas = new ArrayList<T>(adapter.getDatas());
		new AsyncTask<Void, Void, List<T>>() {
			Exception exception;

			@Override
			protected List<T> doInBackground(Void... params) {
				try {
					return dataFactory.getDatas(skip, C.PAGE_SIZE, currentDatas);
				} catch (Exception e) {
					exception = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<T> datas) {
				loading = false;
				refreshProgress.setVisibility(View.GONE);
				// On failure datas is null and is not touched; the exception is only logged and
				// the rows stay as they were.
				if (Utils.filterException(exception)) {
					// A page shorter than C.PAGE_SIZE is taken as the last one.
					hasMore = datas.size() >= C.PAGE_SIZE;
					if (refresh) {
						adapter.setDatas(datas);
						if (toastIfEmpty && datas.isEmpty()) {
							Toast.makeText(getContext(), R.string.chat_list_empty,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						adapter.addAll(datas);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (itemListener != null) {
			// The header takes position 0, so list position 1 is adapter item 0.
			itemListener.onItemSelected(adapter.getItem(position - getHeaderViewsCount()));
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// This fires once the last visible row reaches the total, and that total includes the
		// header row.
		if (pullLoadEnable && hasMore && !loading && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			load(false);
		}
	}

	public interface DataFactory<T> {
		List<T> getDatas(int skip, int limit, List<T> currentDatas) throws Exception;
	}

	public interface ItemListener<T> {
		void onItemSelected(T item);
	}
}
