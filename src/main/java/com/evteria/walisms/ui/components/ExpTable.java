/*
 * A grid that shows one page of smiley icons. reloadDrawables loads the drawables for indexes
 * starting at page × pageSize, stopping at total, and the inner adapter builds one cell with
 * separator lines for each. The constructor works out cell and icon sizes from the screen width
 * before it sets the adapter. showPreview keeps at most one IconPopup open, and that popup is
 * hidden when the grid leaves the window.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import com.evteria.walisms.ui.SmileyManager;
import unnamed.ResourceConfig;

/**
 * 表情显示Table
 *
 */
public class ExpTable extends GridView {

	private ArrayList<Drawable> drawables;

	private ArrayList<Integer> ids;

	private Context context;

	private IconPopup preview;

	private SmileyManager resources;

	private final int total;

	private int pageSize;

	private int rowCount;

	private int columnCount;

	private int cellSize;

	private int iconSize;

	private int screenWidth;

	private int gridWidth;

	private int page = 0;

	/**
	 * Adds 2 px for each of the rowCount − 1 separator lines.
	 */
	public int getTotalWidth() {
		return gridWidth + (rowCount - 1) * 2;
	}

	public ExpTable(Context context, int page, int pageSize, int total,
			int rowCount, int yOffset) {
		super(context);
		drawables = new ArrayList<Drawable>(32);
		ids = new ArrayList<Integer>(32);
		this.context = context;
		this.page = page;
		this.total = total;
		resources = SmileyManager.getInstance(context);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		// Icons are 20 dp, kept between 20 and 40 px; for example, density 3 gives 60 px, which is
		// cut to 40.
		iconSize = (int) (20 * dm.density);
		if (iconSize > 40) {
			iconSize = 40;
		}
		if (iconSize < 20) {
			iconSize = 20;
		}

		this.rowCount = rowCount;
		// pageSize / rowCount columns share the screen width. For example, pageSize 21 with 3 rows
		// on a 1080 px screen gives 7 columns of 154 px.
		this.columnCount = pageSize / rowCount;
		cellSize = screenWidth / columnCount;
		gridWidth = cellSize * rowCount;
		this.pageSize = pageSize;
		reloadDrawables();

		setNumColumns(columnCount);
		setColumnWidth(cellSize);
		setAdapter(new ExpAdapter());

		setGravity(Gravity.CENTER);
	}
	
	public void showPreview(Drawable bitmap, int x, int y) {
		if (preview != null) {
			preview.hide();
		}
		preview = new IconPopup(context, bitmap);
		preview.show(bitmap, x, y);
	}

	public int getPage() {
		return page;
	}

	/**
	 * Each drawable and its global index are added together, so the two lists stay the same
	 * length. An index whose drawable fails to load is logged and skipped, which shortens the
	 * page.
	 */
	public void reloadDrawables() {
		if (drawables.size() > 0) drawables.clear();
		if (ids.size() > 0) ids.clear();
		int base = page * pageSize;
		for (int i = 0; i < pageSize && (base + i) < total; i++) {
			try {
				int resId = resources.getResourceId(base + i);
				drawables.add(context.getResources().getDrawable(resId));
				ids.add(base + i);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void releasePreview() {
		if (preview != null) {
			preview.hide();
			preview = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (preview != null) {
			preview.hide();
			preview = null;
		}
		super.onDetachedFromWindow();
	}

	class ExpAdapter extends BaseAdapter {
		final ExpTable table = ExpTable.this;

		public int getCount() {
			return ExpTable.this.drawables.size();
		}

		public Object getItem(int position) {
			return drawables.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		RelativeLayout cellLayout;

		public View getView(int position, View convertView, ViewGroup parent) {
			// 表情部分的布局处理
			int offset = (cellSize - iconSize) / 2;
			ResourceConfig resourceConfig = ResourceConfig
					.getInstance(context.getApplicationContext());
			cellLayout = new RelativeLayout(context);

			LinearLayout layout = new LinearLayout(context);

			layout.setGravity(Gravity.CENTER);
			layout.setId(2);

			// Cells in the last column get 2 px more right padding and 1 px more bottom padding,
			// and no vertical separator.
			if ((position + 1) % columnCount != 0) {
				layout.setPadding(offset, offset, offset, offset);
			} else {
				layout.setPadding(offset, offset, offset + 2, offset + 1);
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

			cellLayout.addView(layout);
			RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams(cellSize, 2);
			lineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			QLineView lineImage = new QLineView(context,
					resourceConfig.getDrawableId("shape_expline"));
			cellLayout.addView(lineImage, lineParam);

			if ((position + 1) % columnCount != 0) {
				RelativeLayout.LayoutParams lineParamVertical = new RelativeLayout.LayoutParams(2, cellSize);
				lineParamVertical.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cellLayout.addView(new QLineView(context, resourceConfig
						.getDrawableId("shape_expline_vertical")),
						lineParamVertical);
			}
			ImageView item = new ImageView(context);
			final Drawable tmp = drawables.get(position);
			item.setImageDrawable(drawables.get(position));
			layout.addView(item, new LinearLayout.LayoutParams(iconSize,
					iconSize));
			layout.setOnTouchListener(new CellTouchListener(this, tmp));
			return cellLayout;
		}
	}

	/**
	 * Reports pageSize even when the last page holds fewer icons.
	 */
	@Override
	public int getCount() {
		return pageSize;
	}
}
