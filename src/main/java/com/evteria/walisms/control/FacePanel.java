/*
 * Builds a vertical panel with a title view on top and an expandable content area that holds a
 * four-column grid of items and an image pinned at its bottom centre, and tags the panel with the
 * given emotion string. createView must run first, since it creates the grid and assigns the
 * inherited title and content views that the PanelBase styling setters use. bindAdapter then
 * builds a themed adapter and attaches it to the grid. setItemListener forwards a new style and
 * the preferences to that adapter, so it needs bindAdapter to have run.
 */
package com.evteria.walisms.control;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.ButtonFactory;
import unnamed.DeviceIdLists;

public final class FacePanel extends PanelBase
{
	/**
	 * Null until createView runs, so getGridView returns null before that.
	 */
	private GridView gridView;
	/**
	 * Assigned only in bindAdapter; calling setItemListener before it throws a
	 * NullPointerException.
	 */
	private ThemedTextAdapter adapter;
	public FacePanel(Context context , float density)
	{
		super(context , density);
	}
	public View getGridView()
	{
		return gridView;
	}
	/**
	 * The suppression covers the FILL_PARENT constants used throughout the layout params.
	 */
	@SuppressWarnings("deprecation")
	public View createView(AdapterView.OnItemClickListener faceAdapter, String emotion)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));

		// Stored in the inherited field so that setTitleBackground and setTitleColor in PanelBase
		// can restyle it later.
		titleView = ButtonFactory.createTitleView(context,density);
		titleView.setText(2131362388);		
		LinearLayout.LayoutParams	paramsTitle = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);			
		layout.addView(titleView,paramsTitle);
					
		contentView = new QLinearLayoutExpand(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams	contentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		contentView.setLayoutParams(contentParams);
		layout.addView(contentView);
		
		gridView = new GridView(context);
		gridView.setSelector(2130837828);
		gridView.setNumColumns(4);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		// Spacing and margins are given in dp and scaled to pixels, so a density of 2.0 gives 20
		// px of spacing here.
		int horizontalSpacing = (int)(10 * density);
		gridView.setHorizontalSpacing(horizontalSpacing);
		int verticalSpacing = (int)(10 * density);
		gridView.setVerticalSpacing(verticalSpacing);
		gridView.setOnItemClickListener(faceAdapter);
		// A height of 0 with weight 1 lets the grid take all the height left after the image below
		// it, which keeps the image at the bottom.
		LinearLayout.LayoutParams	gridParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,0,1);
		gridParams.leftMargin = gridParams.rightMargin = (int)(10 * density);
		gridParams.topMargin = gridParams.bottomMargin = (int) (15 * density);
		contentView.addView(gridView,gridParams);
		
		ImageView coolImage= new ImageView(context);
		coolImage.setBackgroundResource(2130837656);
		LinearLayout.LayoutParams	coolParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		coolParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		contentView.addView(coolImage,coolParams);
		
		// The emotion string rides on the root view as its tag, so a caller holding only the view
		// can tell which panel it is.
		layout.setTag(emotion);
		return layout;
	}
	public void bindAdapter(int selectedStyle)
	{
		// The matching branch passes five drawables and a different text resource; the other
		// branch passes the same five plus one more.
		if(DeviceIdLists.isGroupC("4502003"))
		{
			int drawableIds[] = {2130837830, 2130837831 , 2130837829 
					,2130837833, 2130837834};
			adapter = new ThemedTextAdapter(context,density,selectedStyle,2131165225,drawableIds);
			
		} else
		{
			int drawableIds[] = {2130837830, 2130837831 , 2130837829 
					,2130837833, 2130837834 ,2130837832};
			adapter = new ThemedTextAdapter(context,density,selectedStyle,2131165224,drawableIds);
		}
		
		// Each call builds a fresh adapter and replaces the one on the grid.
		gridView.setAdapter(adapter);
	}
	public void setItemListener(int selectedStyle,PreferenceStore prefs)
	{
		adapter.onThemeChanged(selectedStyle, prefs);

	}
	
}
