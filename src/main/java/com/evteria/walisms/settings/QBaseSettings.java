/*
 * Abstract base activity for a settings screen that shows a title above a list of toggle rows.
 * onCreate reads the "style" preference, picks the on/off toggle drawables, lets the subclass fill
 * in its configuration through initViews, then builds the views and installs a
 * SettingsListAdapter. The adapter takes row labels either from a string-array resource or from a
 * built-in list chosen by a negative id. For rows listed in itemStates it reads a boolean
 * preference, which picks the toggle icon and disables or re-enables dependent rows. onResume
 * reapplies style and theme and restores the scroll position that onStop saved.
 */
package com.evteria.walisms.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QItemView;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * Row clicks are delivered to onItemClick, which a concrete subclass has to provide because this
 * class declares the listener but does not implement it.
 */
public abstract class QBaseSettings extends Activity implements AdapterView.OnItemClickListener {

    public Context context;

    protected int style;
    protected TextView titleView;
    private QLinearLayoutExpand expandLayout;
    protected ListView listView;
    protected BaseItemAdapter adapter;
    /**
     * Keys are list positions, not item ids. The adapter keeps this same map reference, so it must
     * be filled before setupAdapter runs, for example in initViews.
     */
    protected HashMap<Integer, ItemState> itemStates;
    public PreferenceStore themeManager;

    protected Drawable onDrawable;
    protected Drawable offDrawable;
    
    /**
     * Last orientation applied, so list padding is only recomputed when the orientation actually
     * changes.
     */
    private int orientation;
    protected float density;
    /**
     * A value of -1 means nothing has been saved yet; onStop stores the first visible row here and
     * onResume scrolls back to it.
     */
    protected int savedPosition = -1;
    protected int titleResId = 0;
    /**
     * A positive value is a string-array resource, and -1, -3, -5 or -7 selects a built-in list.
     * Any other value leaves the list empty because getCount returns 0.
     */
    protected int itemsResId = 0;
    
    protected int pendingStyle   = -1;

    /**
     * Optional ids returned by getItemId; when set, the array needs an entry for every row
     * position.
     */
    protected int[] itemIds    = null;
   
	/**
	 * While the preference under key reads false, the rows at the positions in dependentIds are
	 * disabled; when it reads true they are re-enabled.
	 */
	public final class ItemState {
		public ArrayList<Integer> dependentIds;
		public boolean defaultValue;
		public String key;
		
		public ItemState() {
			this.dependentIds = new ArrayList<Integer>(1);
		}
	}
	
	public class SettingsListAdapter extends BaseItemAdapter {

		private PreferenceStore themeManager;
		
		/* labels for the built-in item lists */
		private String label0;
		private String label1;
		private String label2;
		private String label3;
		private String label4;
		private String label5;
		private String label6;
		private String label7;
		private String label8;
		private String label9;
		private String label10;
		private String label11;
		private String label12;
		/* --- */
		
		private String items[];
		private int[] itemIds;
		
		private HashMap<Integer, ItemState> itemStates;
		
		private int arrayResId;
		
		private ArrayList<Integer> disabledItems;
		
		/**
		 * arrayResId follows the same rules as itemsResId. states may be null, in which case no
		 * row shows a toggle.
		 */
		public SettingsListAdapter(Context ctx, int style, int arrayResId, HashMap<Integer, ItemState> states) {

			itemIds = null;
			
			this.style = style;
			this.context = ctx;
			this.itemStates = states;
			
			this.themeManager = PreferenceStore.getInstance(ctx);
			
			this.disabledItems = new ArrayList<Integer>(2);
			this.arrayResId = arrayResId;
			
			Resources resources = ctx.getResources();
			
			if (arrayResId > 0) {
				items = resources.getStringArray(arrayResId);
			}
			// Labels are loaded for every list, so setItems() can switch to a built-in list later.
			{
				label0 = resources.getString(2131361917);
				label1 = resources.getString(2131361918);
				label2 = resources.getString(2131361919);
				label3 = resources.getString(2131361920);
				label4 = resources.getString(2131361921);
				label5 = resources.getString(2131361922);
				label6 = resources.getString(2131362370);
								
				label7 = resources.getString(2131361928);

				label8 = resources.getString(2131361923);
				label9 = resources.getString(2131362173);
				label10 = resources.getString(2131361924);
				label11 = resources.getString(2131361925);
				label12 = resources.getString(2131361927);
	
				buildItems();
			}
			
			loadColors();
			loadDrawables();
		}
		
		/**
		 * Builds the item list for the negative (built-in) list ids; the last label is always refreshed.
		 */
		private void buildItems() {
			// Sizes: -7 gives 11 rows (label3 and label10 left out), -5 and -3 give 12 (leaving
			// out label10 and label3 respectively), and -1 gives all 13. A positive id matches no
			// case, so a resource array is left untouched.
			switch (arrayResId) {
				case -7:
					if (items == null) {
						items = new String[11];
						
						items[0] = label0;
						items[1] = label1;
						items[2] = label2;
						items[3] = label4;
						items[4] = label5;
						items[5] = label6;
						items[6] = label7;
						items[7] = label8;
						items[8] = label9;
						
						items[9] = label11;
					}
				
					items[10] = label12;
				
					break;
				
				case -5:
					if (items == null) {
						items = new String[12];
						
						items[0] = label0;
						items[1] = label1;
						items[2] = label2;
						items[3] = label3;
						items[4] = label4;
						items[5] = label5;
						items[6] = label6;
						items[7] = label7;
						items[8] = label8;
						items[9] = label9;
					
						items[10] = label11;
					}
					
					items[11] = label12;
					
					break;
					
				case -3:
					if (items == null) {
						items = new String[12];
						
						items[0] = label0;
						items[1] = label1;
						items[2] = label2;
						items[3] = label4;
						items[4] = label5;
						items[5] = label6;
						items[6] = label7;
						items[7] = label8;
						items[8] = label9;
						items[9] = label10;
					
						items[10] = label11;
					}
					
					items[11] = label12;
					
					break;
				
				case -1:
					if (items == null) {
						items = new String[13];
						items[0] = label0;
						items[1] = label1;
						items[2] = label2;
						items[3] = label3;
						items[4] = label4;
						items[5] = label5;
						items[6] = label6;
						items[7] = label7;
						items[8] = label8;
						items[9] = label9;
						items[10] = label10;
						items[11] = label11;
					}
					
					items[12] = label12;
				
				break;
			}
		}
	
		
		/**
		 * Duplicates are skipped, so a single remove in removeDisabledItem is enough to re-enable
		 * a row.
		 */
		public void addDisabledItem(int id) {
			if (!disabledItems.contains(id)) {
				disabledItems.add(id);
			}
		}
		
		/**
		 * This does nothing if the id has not changed, even when different itemIds are passed. For
		 * negative ids items is cleared first, so buildItems rebuilds the whole list rather than
		 * just the last slot.
		 */
		public void setItems(int arrayResId, int[] itemIds) {
			if (this.arrayResId != arrayResId) {
				this.arrayResId = arrayResId;
				this.itemIds = itemIds;
				
				if (arrayResId > 0) {
					items = this.context.getResources().getStringArray(arrayResId);
				} else {
					items = null;
					buildItems();
				}
				
				notifyDataSetChanged();
			}
		}

		public void setItemIds(int[] itemIds) {
			this.itemIds = itemIds;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#areAllItemsEnabled()
		 */
		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled for each row, which is how the
			// disabledItems rule takes effect.
			return false;
		}


		public void removeDisabledItem(int id) {
			if (disabledItems.contains(id)) {
				// Integer.valueOf selects List.remove(Object). A plain int would call
				// remove(index) and drop whatever entry sits at that index.
				disabledItems.remove(Integer.valueOf(id));
			}
		}

		@Override
		public int getCount() {			
			return items != null ? items.length : 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns the boxed position; callers get no label object back.
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// Example: with itemIds {10, 20}, position 1 returns 20; without itemIds it returns 1.
			return itemIds != null ? (long)itemIds[position] : (long)position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

				QItemView itemView;

				if (v != null) {
					itemView = (QItemView) v;
				} else {
					itemView = new QItemView(this.context);
				}
				
				// The view id is set to the row position, matching the position keys used by
				// itemStates and disabledItems.
				itemView.setId(position);
				
				boolean hasState = false;
				boolean value = false;
				
				if (itemStates != null && itemStates.containsKey(position)) {
					ItemState itemState = (ItemState)itemStates.get(position);
					
					// The preference is read each time the row is drawn, so a changed setting
					// shows up on the next redraw without rebuilding the adapter.
					value = themeManager.getBoolean(itemState.key, itemState.defaultValue);
					ArrayList<Integer> deps = itemState.dependentIds;
							
					int n = deps.size();
					
					for (int i = 0; i < n; i++) {
						int id = deps.get(i);
						
						// Drawing a controlling row changes the disabled set for its dependents,
						// and that set is then used by isEnabled and by the text color of those
						// rows.
						if (value == false) {
							// item 7 also depends on the popup / notification setting
							if (7 != id) {
								addDisabledItem(id);
							} else {
								// Dependent 7 is only disabled when the controlling row is at
								// position 3 and "sms_popup" is false, or at position 5 and
								// "message_notification" is false. In either case
								// "msg_notify_screen_light" is also written as "false". Any other
								// controlling position leaves row 7 enabled.
								switch (position) {
									case 3:
										if (themeManager.getBoolean("sms_popup", true) == false) {
											addDisabledItem(id);
											
											themeManager.putString("msg_notify_screen_light", "false");
										}
										
										break;
										
									case 5:
										if (themeManager.getBoolean("message_notification", true) == false) {
											addDisabledItem(id);
											
											themeManager.putString("msg_notify_screen_light", "false");
										}
										
										break;
								}
							}
						} else {
							removeDisabledItem(id);
						}
						
					}
								
					hasState = true;
				}

				Drawable onoff = null;
				
				// Rows with a state show offDrawable when the preference is true and onDrawable
				// when it is false; other rows get iconDrawable. A style outside 0 to 3 leaves the
				// row with no drawable.
				switch (this.style) {
					case 0:
						if (hasState) {
							onoff = value ? QBaseSettings.this.offDrawable : QBaseSettings.this.onDrawable;
						} else {
							onoff = iconDrawable;
						}
		
						break;
						
					case 1:
						if (hasState) {
							onoff = value ? QBaseSettings.this.offDrawable : QBaseSettings.this.onDrawable;
						} else {
							onoff = iconDrawable;
						}
						
						break;
					
					case 3:
						
						// Style 3 is resolved again and the result replaces this.style; if it no
						// longer resolves to 3, control falls through to the style 2 branch.
						this.style = AppUtils.resolveThemeStyle(this.context.getApplicationContext());
						
						if (3 == this.style) {
							if (hasState) {
								onoff = value ? QBaseSettings.this.offDrawable : QBaseSettings.this.onDrawable;
							} else {
								onoff = iconDrawable;
							}
							
							break;
						}
						
					case 2:
						if (hasState) {
							onoff = value ? QBaseSettings.this.offDrawable : QBaseSettings.this.onDrawable;
						} else {
							onoff = iconDrawable;
						}
		
						break;
				}
				
				itemView.setRightMargin(10);
				itemView.setItem(null, items[position], onoff);
				
				if (disabledItems.contains(position)) {
					// Disabled rows use a fixed color constant instead of textColor, so a row that
					// becomes enabled again on a later redraw gets its normal color back.
					itemView.setTextColor(-1431655766);
				} else {
					itemView.setTextColor(textColor);
				}
				
				return itemView;
			
		}
		
		@Override
		public boolean isEnabled(int position) {
			return !(disabledItems.contains(position)); 
		}
	}
	
	@Override
	public void finish() {
		super.finish();

		if (itemStates != null) {
			// The adapter shares this map, so clearing it here also empties the adapter's row
			// states.
			itemStates.clear();
			itemStates = null;
		}
		
		this.adapter = null;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Horizontal padding is 8 density units in portrait and 12 otherwise, while the top and
		// bottom values of 10 and 15 are raw pixels. At density 1.5 that gives 12 or 18 pixels per
		// side.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			float density = this.density;
			
			if (Configuration.ORIENTATION_PORTRAIT == orientation) {
				listView.setPadding((int)(8 * density), 10, (int)(8 * density), 15);
			} else {
				listView.setPadding((int)(12 * density), 10, (int)(12 * density), 15);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
				
		context = this;
		// FLAG_ALT_FOCUSABLE_IM reverses the window's usual input-method focus behavior.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
		WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		density = getResources().getDisplayMetrics().density;	
		themeManager = PreferenceStore.getInstance(this);
		// Style defaults to 2. Drawables are chosen only here, so a style change while the
		// activity is alive does not swap the toggle icons.
		style = themeManager.getInt("style", 2 );
		
		Resources resources = getResources();
		
		switch (style) {
			case 1:
				onDrawable = resources.getDrawable(2130837626);
				offDrawable = resources.getDrawable(2130837623);
				
				break;
				
				
			case 0:
				onDrawable = resources.getDrawable(2130837625);
				offDrawable = resources.getDrawable(2130837622);
				
				break;
				
			case 3:
				ThemeManager themeMan = ThemeManager.getInstance(this);
				
				// Style 3 takes its toggle images by name from ThemeManager; a style outside 0 to
				// 3 leaves both drawables null.
				onDrawable = themeMan.getDrawable("button_on");
				offDrawable = themeMan.getDrawable("button_off");
				
				break;
				
			case 2:
				onDrawable = resources.getDrawable(2130837624);
				offDrawable =resources.getDrawable(2130837621);
				
				break;
		}		
		
		// This runs before any view exists, so initViews must not touch titleView or listView. It
		// is the place to set titleResId, itemsResId, itemStates and itemIds, which are used just
		// below.
		initViews();

		LinearLayout container = new LinearLayout(this);
	
		container.setOrientation(LinearLayout.VERTICAL);
		
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        
        container.setLayoutParams(containerParams);

		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(titleResId);
		
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		container.addView(titleView, titleParams);
		
		expandLayout = new QLinearLayoutExpand(this);
		
		// A height of 0 with weight 1 lets the expanding layout take all vertical space left under
		// the title.
		LinearLayout.LayoutParams expandLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		
		container.addView(expandLayout, expandLayoutParams);

		listView = new ListView(this);
		// A cache color hint of 0 keeps the list transparent while scrolling, so the themed
		// background set in applyTheme stays visible.
		listView.setCacheColorHint(0);	
		listView.setOnItemClickListener(this);
		
		LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		expandLayout.addView(listView, listViewParams);
		
		// Recording the starting orientation lets onConfigurationChanged compare against it.
		orientation = getResources().getConfiguration().orientation;
		float density = this.density;
	
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			listView.setPadding((int)(8 * density), 10, (int)(8 * density), 15);
		} else {
			listView.setPadding((int)(12 * density), 10, (int)(12 * density), 15);
		}
		
		setContentView(container);
		
		setupAdapter();
	}
	
	/**
	 * Apply theme for activity
	 */
	private void applyTheme() {
		DrawableCache drawables = DrawableCache.getInstance();
		// The style is read again on every call, so a style changed elsewhere is applied the next
		// time the activity resumes.
		int widgetStyle = themeManager.getInt("style", 2);
		Resources resources = getResources();
	    
	    switch (widgetStyle) {
	    	case 0: {
	    		titleView.setBackgroundDrawable(drawables.getDrawable(this, 2130837599));
				titleView.setTextColor(resources.getColor(2131230737));

				expandLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837565));
				expandLayout.setBackgroundImage(drawables.getDrawable(this, 2130837568));
				
				listView.setDivider(drawables.getDrawable(this, 2130837708));
				listView.setSelector(drawables.getDrawable(this, 2130837562));
				
				break;
			}
			
			case 1: {
				titleView.setBackgroundDrawable(drawables.getDrawable(this, 2130837600));
				titleView.setTextColor(resources.getColor(2131230762));

				expandLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837566));
				expandLayout.setBackgroundImage(drawables.getDrawable(this, 2130837569));
				
				listView.setDivider(drawables.getDrawable(this, 2130837709));
				listView.setSelector(drawables.getDrawable(this, 2130837563));
				
				break;
			}
	    	
	    	case 2: {
	    		titleView.setBackgroundDrawable(drawables.getDrawable(this, 2130837598));
				titleView.setTextColor(resources.getColor(2131230794));

				expandLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837564));
				expandLayout.setBackgroundImage(drawables.getDrawable(this, 2130837567));
				
				listView.setDivider(drawables.getDrawable(this, 2130837707));
				listView.setSelector(drawables.getDrawable(this, 2130837561));
				
				break;
	    	}
	    	
	    	case 3: {
	    		String packageName = PreferenceStore.getInstance(this).getString("theme_package_name");
				ThemeManager theme = ThemeManager.getInstance(this);
				
				// The theme package named by "theme_package_name" is loaded before any of its
				// drawables or colors are looked up.
				theme.loadThemePackage(packageName);
				
				titleView.setBackgroundDrawable(theme.getDrawable("bg_top"));
				titleView.setTextColor(theme.getColor("title"));
				
				expandLayout.setBackgroundDrawable(theme.getDrawable("bg_main"));
				expandLayout.setBackgroundImage(theme.getTailDrawable("bg_main_tail"));
				
				listView.setDivider(theme.getDrawable("list_divider"));
				listView.setSelector(theme.getDrawable("bg_listitem_selector"));

				break;
			}
	    }

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adapter != null) {
			int style = themeManager.getInt("style", 2 );
			// The adapter gets the current style first; applyTheme then restyles the title,
			// background and list chrome.
			adapter.applyStyle(style);
		}
		
		applyTheme();
		
		if (savedPosition >= 0 && listView != null) {
			listView.setSelection(savedPosition);
		}
	}
	
	protected void setupAdapter() {
		// The application context is passed in, so the adapter does not hold a reference to this
		// activity. itemIds are set after construction because the constructor clears them.
		adapter = new SettingsListAdapter(getApplicationContext(), style, itemsResId, itemStates);
		
		((SettingsListAdapter)adapter).setItemIds(itemIds);
		
		listView.setAdapter(adapter);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (listView != null) {
			// The first visible row is saved so that onResume can scroll back to it when the
			// activity returns.
			savedPosition = listView.getFirstVisiblePosition();
		}
	}
	
	/**
	 * Called from onCreate before the layout is built and before setupAdapter runs.
	 */
	protected abstract void initViews();
	
}
