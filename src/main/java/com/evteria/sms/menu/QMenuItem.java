/*
 * Builds a horizontal menu bar from parallel arrays of ids, icons and label strings, one
 * equal-width QSubMenuItem per entry with thin grey dividers between them. Each click is forwarded
 * to the listener as the clicked item's id. Disabled ids are read only while setItems builds, so
 * disableItem must be called first.
 */
package com.evteria.sms.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unnamed.ResourceConfig;

public class QMenuItem extends LinearLayout implements View.OnClickListener {

	private Context context;
	private final float density;
	private OnItemClickListener listener;
	private boolean dividerMargin = true;
	private ArrayList<Integer> disabledIds;
	private int itemBackground;
	/**
	 * -1 means no limit; entries at or beyond this index are built but kept invisible.
	 */
	private int maxVisible;

	public interface OnItemClickListener {
		void onItemClick2(int iid);
	}

	public QMenuItem(Context context, OnItemClickListener listener) {
		super(context);

		this.context = context;
		this.listener = listener;
		density = this.context.getResources().getDisplayMetrics().density;
		maxVisible = -1;
		itemBackground = ResourceConfig.getInstance(context).getDrawableId("menuitem_background");
	}
	
	public void disableItem(int iid){
		if (disabledIds == null){
			disabledIds = new ArrayList<Integer>(4);
		}

		// Duplicates are skipped, so each id is stored once.
		if (!disabledIds.contains(iid)){
			disabledIds.add(iid);
		}	
	}
	
	public void setDividerMargin(boolean enable){
		this.dividerMargin = enable;
	}
	
	public void setItems(int[] menuIDs, int[] menuIcons, int[] menuText){
		// Null arrays, or arrays of different lengths, leave the bar unchanged.
		if (menuIDs == null || menuIcons == null || menuText == null){
			return ;
		}
		
		int count = menuIDs.length;
		if (menuIcons.length != count || menuText.length != count){
			return ;
		}
	
		setOrientation(HORIZONTAL);
		// At least one pixel: at density 0.75 the cast gives 0, which is raised to 1.
		int div = (int) (1.0f * density);
		if (div == 0)
			div = 1;
		
		// Each call adds views without removing earlier ones.
		for (int i = 0; i < count; i++) {
			QSubMenuItem item = new QSubMenuItem(context, menuIcons[i], menuText[i]);
			item.setId(menuIDs[i]);
			item.setOnClickListener(this);
			item.setBackgroundResource(itemBackground);
			
			if (disabledIds != null && disabledIds.contains(menuIDs[i])){
				item.setEnabled(false);										
			}else{
				item.setEnabled(true);
			}
			
			if (maxVisible != -1 && i >= maxVisible){
				item.setVisibility(View.INVISIBLE);
			}
			
			item.setPadding(0, (int) (8.0f*density), 0, (int) (2.0f*density));
			// Zero width with weight 1 gives every item an equal share of the row.
			LayoutParams lp = new LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
			lp.gravity = Gravity.CENTER_VERTICAL;
			this.addView(item, lp);
			
			if (i < count - 1){
				View v = new View(context);
				v.setBackgroundColor(0xFF636363);
				LayoutParams lp2 = new LayoutParams(div, ViewGroup.LayoutParams.WRAP_CONTENT);
				if (dividerMargin){
					lp2.topMargin = (int)(1.0f * density);
				}
				this.addView(v, lp2);
				
				if (maxVisible != -1 && i >= maxVisible){
					v.setVisibility(View.INVISIBLE);
				}
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		if (listener != null){
			// Reports the id that was set from menuIDs.
			listener.onItemClick2(v.getId());
		}
	}
}
