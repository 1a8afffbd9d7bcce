/*
 * Extends the base creation sequence: after the layout is set, it toggles pull-to-refresh, picks a
 * list or grid layout manager, adds uniform spacing if asked, and attaches the adapter from
 * createAdapter. A grid's span count comes either from the screen width in dp or from a fixed
 * column count. The adapter field is kept so swapCursor can hand cursor rows to it.
 */
package com.mivorio.dev468896.app507411;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Base of a list screen: the RecyclerView (R.id.recycler) with the screen's adapter, layout and
 * item spacing.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	protected RecyclerView recyclerView;
	protected RecyclerView.Adapter adapter;

	protected abstract RecyclerView.Adapter createAdapter();

	public abstract ItemBindingUtils getItemBindingUtils();

	/** Whether pull-to-refresh (R.id.swipe_container) is on. */
	protected abstract boolean getRefreshEnabled();

	/** 0 is a plain list; any other style is a grid. */
	protected abstract int getLayoutStyle();

	/** Widest cell in dp, 0 for no limit. */
	protected abstract float getLayoutMaxSpanSize();

	/** Narrowest cell in dp. */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutColumns();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	/** True: the grid's span count follows the screen width; false: getLayoutColumns. */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** 0 is no decoration; otherwise items are spaced by getDecorationSize dp. */
	protected abstract int getDecorationType();

	protected abstract float getDecorationSize();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the layout, so the views found below already exist.
		super.onCreate(savedInstanceState);
		View swipe = findViewById(R.id.swipe_container);
		if (swipe != null) {
			swipe.setEnabled(getRefreshEnabled());
		}
		// The layout must contain R.id.recycler; the optional swipe container above is checked for
		// null, this view is not.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(getLayoutStyle() == 0 ? new LinearLayoutManager(this) : new GridLayoutManager(this, getSpanCount()));
		if (getDecorationType() != 0) {
			// Converts dp to pixels and rounds: 8 dp at density 2.625 gives 21 px.
			final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					// Every side gets the same offset, so two neighbouring items end up 2 × space
					// apart while the list edges get space once.
					outRect.set(space, space, space, space);
				}
			});
		}
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Fits as many cells of the narrowest size as the width takes, at least enough that none is
	 * wider than the widest size, within the min and max spans of the orientation.
	 */
	private int getSpanCount() {
		if (!getLayoutMatchNaturalSpanSize()) {
			// A fixed column count below 1 still gives one column.
			return Math.max(1, getLayoutColumns());
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float width = metrics.widthPixels / metrics.density;
		// Example: 411 dp wide, min 120, max 200. 411/120 truncates to 3 and ceil(411/200) is 3,
		// so there are 3 spans before the orientation cap and the minimum apply.
		int spans = (int) (width / getLayoutMinSpanSize());
		if (getLayoutMaxSpanSize() > 0) {
			spans = Math.max(spans, (int) Math.ceil(width / getLayoutMaxSpanSize()));
		}
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		spans = Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
		// When the two conflict, the minimum wins over the orientation cap; a minimum below 1 is
		// raised to 1.
		return Math.max(Math.max(1, getLayoutMinSpans()), spans);
	}

	/** Shows the rows of the cursor; null empties the list. */
	protected void swapCursor(Cursor cursor) {
		((RssListAdapter) adapter).swapCursor(cursor);
	}
}
