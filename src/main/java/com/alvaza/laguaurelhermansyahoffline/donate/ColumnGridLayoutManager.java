package com.alvaza.laguaurelhermansyahoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that recomputes its column count on attach so that, on phone layouts, columns keep about
 * the width they would have across the available width. The weak reference drops the view on
 * detach.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	// The count that the constructor or a caller sets: the base of each computation, which sets
	// its result on the grid alone.
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, final int initialSpanCount) {
		super(context, initialSpanCount);
	}

	/**
	 * Tries initialSpanCount up to initialSpanCount + 8 and stops once the error grows. Example:
	 * availWidth 1080 and initial 3 give a target of 360. At width 1440, 3 columns give error 120,
	 * 4 give 0, and 5 give 72, so the result is 4.
	 */
	protected final int computeSpanCount(int initialSpanCount) {
		int result = initialSpanCount;

		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			// Until the view is measured, the initial count is kept.
			if (recyclerView.getWidth() == 0) {
				// We don't have a valid RecyclerView yet, so we'll try again on the next layout
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			} else {
				Context context = recyclerView.getContext();
				boolean phoneLayout = DisplayUtils.isPhoneLayout(context);
				if (phoneLayout) {
					int width = recyclerView.getWidth();
					int availWidth = DisplayUtils.getAvailableWidth(context);
					int columnWidth = availWidth / initialSpanCount;
					int spanCount = initialSpanCount;
					int bestMatchSpanCount = initialSpanCount;
					int bestMatchSpanError = Integer.MAX_VALUE;
					int previousError = Integer.MAX_VALUE;
					for (int i = 0; i < 9; i++) {
						spanCount = initialSpanCount + i;
						columnWidth = width / spanCount;
						int error = Math.abs(columnWidth - availWidth / initialSpanCount);
						if (error < bestMatchSpanError) {
							bestMatchSpanCount = spanCount;
							bestMatchSpanError = error;
						} else if (error > previousError) {
							// Error is increasing, so no need to try further
							break;
						}
						previousError = error;
					}
					result = bestMatchSpanCount;
				}
			}
		}

		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Before Jelly Bean there is only removeGlobalOnLayoutListener. Removing the listener
			// first makes it run once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
