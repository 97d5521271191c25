/*
 * Shows a themed list of title and description pairs loaded from two string-array resources and
 * returns the tapped row's title to the caller. onCreate builds the title bar, a container and the
 * ListView in code, then attaches a HelpItemAdapter. Each onResume applies the saved "style"
 * preference to these views and restores the first visible row that onPause saved. Picking a row
 * puts its title text into the result intent under the attachment_data key and finishes.
 */
package com.evteria.walisms.ui.attachment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.AppUtils;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

public class WhaleActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private HelpItemAdapter adapter;
	private PreferenceStore preferences;
	
	private ListView listView;
	/**
	 * Saved in onPause and restored in onResume; it starts at 0, so the first resume selects the
	 * top row.
	 */
	private int firstVisiblePosition;

	private TextView titleView;
	private QLinearLayoutExpand listContainer;
	
	/**
	 * Holds a row's two text views and is stored as the row's tag, so recycled rows skip
	 * rebuilding and onItemClick can read the title.
	 */
	final class ViewHolder {
		TextView titleView;
		TextView subtitleView;
	}
	
	/**
	 * Adapter over two parallel string arrays. getView indexes both by position, so the titles
	 * array must be at least as long as descriptions, which sets the count.
	 */
	public class HelpItemAdapter extends BaseAdapter {
		private final Context context;
		private final String[] titles;
		private final String[] descriptions;
		
		private final int style;
		private final int textColor;
		private final float density;
		private int textSize = 16;
		
		public HelpItemAdapter(Context context, int titlesResId, int descriptionsResId) {
			this.context = context;
			titles = context.getResources().getStringArray(titlesResId);
			descriptions = context.getResources().getStringArray(descriptionsResId);
			style = PreferenceStore.getInstance(context).getInt("style", 2);
			density = this.context.getResources().getDisplayMetrics().density;
			
			Resources resources = this.context.getResources();
			
			// Text colour by style: styles 0 to 2 use bundled colours, style 3 asks ThemeManager
			// for help_item, and any other value gives black.
			switch (style) {
				case 0:
					textColor = resources.getColor(2131230735);
				break;
				
				case 1:
					textColor = resources.getColor(2131230760);
				break;
				
				case 3:
					textColor = ThemeManager.getInstance(this.context).getColor("help_item");
				break;
				
				case 2:
					textColor = resources.getColor(2131230792);
				break;

				default:
					textColor = Color.BLACK;
				break;
			}
		}

		@Override
		public int getCount() {
			// The count follows descriptions alone; a null array yields an empty list.
			return descriptions != null ? descriptions.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// Items are just their positions; getView reads the row data from the arrays.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A new row is built only when no recycled view is supplied; otherwise the holder
			// saved in its tag is reused.
			if (view == null) {
				viewHolder = new ViewHolder();
				
				LinearLayout linearLayout = new LinearLayout(context);
				view = linearLayout;
				
				linearLayout.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.FILL_PARENT, 
							AbsListView.LayoutParams.WRAP_CONTENT));
				
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Margins of 4 dp above and below the title, scaled by density; at density 1.5
				// each is 6 pixels.
				params.topMargin = (int)(4 * density);
				params.bottomMargin = (int)(4 * density);
				
				params.gravity = Gravity.CENTER_HORIZONTAL;
				
				viewHolder.titleView = new TextView(context);
				viewHolder.titleView.setTextSize(textSize);
				viewHolder.titleView.setTextColor(textColor);
				linearLayout.addView(viewHolder.titleView, params);
				
				viewHolder.subtitleView = new TextView(context);
				viewHolder.subtitleView.setTextSize(textSize);
				viewHolder.subtitleView.setPadding(
											(int)(15 * density), 
											(int)(5 * density), 
											(int)(5 * density), 
											(int)(5 * density));
				
				viewHolder.subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
				viewHolder.subtitleView.setTextColor(textColor);
				params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
				
				params.gravity = Gravity.CENTER_HORIZONTAL;
				linearLayout.addView(viewHolder.subtitleView, params);
				linearLayout.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			
			// Text and background are set on every bind, because a recycled row still shows the
			// previous item's text.
			viewHolder.titleView.setText(titles[position]);
			viewHolder.titleView.setBackgroundResource(2130837601);
			viewHolder.subtitleView.setText(descriptions[position]);
			
			return view;
		}
	}
	
	/**
	 * The title bar keeps its wrapped height, and the container holding the list gets all
	 * remaining height through weight 1 with height 0.
	 */
	private void buildLayout() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		layout.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, 
									LinearLayout.LayoutParams.FILL_PARENT));
		
		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layout.addView(titleView, layoutParams);
		listContainer = new QLinearLayoutExpand(this);
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				0, 1.0f);
		
		layout.addView(listContainer, layoutParams);
		listView = new ListView(this);
		listView.setFocusable(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		
		layoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, 
									LinearLayout.LayoutParams.FILL_PARENT);
		
		listContainer.addView(listView, layoutParams);
		
		setContentView(layout);
	}
	
	/**
	 * Reapplies the title, container and list drawables for the saved style. Style 3 loads the
	 * theme package named in preferences if it is installed. Otherwise it writes style "2" back
	 * and falls through to the style 2 branch, so the screen is still styled. Unknown styles leave
	 * the views unchanged. Reads preferences, so onCreate must set it before onResume calls this.
	 */
	private void applyTheme() {
		DrawableCache drawableCache = DrawableCache.getInstance();
		int style = PreferenceStore.getInstance(this).getInt("style", 2);
		Resources resources = getResources();

		switch (style) {
			case 1:
				titleView.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837600));
				titleView.setTextColor(resources.getColor(2131230762));
				listContainer.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837566));
				listContainer.setBackgroundImage(drawableCache.getDrawable(this, 2130837569));
				
				if (listView != null) {
					listView.setDivider(drawableCache.getDrawable(this, 2130837709));
					listView.setSelector(drawableCache.getDrawable(this, 2130837563));
				}
			break;
			
			case 3:
				String packageName = preferences.getString("theme_package_name");
				
				if (AppUtils.isPackageInstalled(this, packageName)) {
					ThemeManager themeManager = ThemeManager.getInstance(this);
					themeManager.loadThemePackage(packageName);
					
					titleView.setBackgroundDrawable(themeManager.getDrawable("bg_top"));
					titleView.setTextColor(themeManager.getColor("title"));
					listContainer.setBackgroundDrawable(themeManager.getDrawable("bg_main"));
					listContainer.setBackgroundImage(themeManager.getTailDrawable("bg_main_tail"));
					
					if (listView != null) {
						listView.setDivider(themeManager.getDrawable("list_divider"));
						listView.setSelector(themeManager.getDrawable("bg_listitem_selector"));
					}
					break;
				} else {
					PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
					preferenceStore.putString("style", "2");
					preferenceStore.save();
				}
				// theme package is missing: fall back to the default style
			
			case 2:
				titleView.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837598));
				titleView.setTextColor(resources.getColor(2131230794));
				listContainer.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837564));
				listContainer.setBackgroundImage(drawableCache.getDrawable(this, 2130837567));
				
				if (listView != null) {
					listView.setDivider(drawableCache.getDrawable(this, 2130837707));
					listView.setSelector(drawableCache.getDrawable(this, 2130837561));
				}
			break;
						
			case 0:
				titleView.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837599));
				titleView.setTextColor(resources.getColor(2131230737));
				listContainer.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837565));
				listContainer.setBackgroundImage(drawableCache.getDrawable(this, 2130837568));
				
				if (listView != null) {
					listView.setDivider(drawableCache.getDrawable(this, 2130837708));
					listView.setSelector(drawableCache.getDrawable(this, 2130837562));
				}
			break;
			
			default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildLayout();
		setPaddedContent(listView);
		titleView.setText(2131362220);
		preferences = PreferenceStore.getInstance(this);
		// The first array id gives the titles and the second gives the descriptions, matching the
		// constructor's parameter order.
		adapter = new HelpItemAdapter(this, 
						2131165214, 
						2131165213);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		preferences = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// The title is read from the clicked row's view rather than from the arrays; a row without
		// a holder returns nothing.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		if (viewHolder != null && viewHolder.titleView != null) {
			Intent intent = new Intent();
			
			intent.putExtra("cn.com.evteria.walisms.basecomposeactivity.attachment_data", 
					viewHolder.titleView.getText().toString());
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (listView != null) {
			firstVisiblePosition = listView.getFirstVisiblePosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyTheme();
		
		// Restoring the saved row keeps the scroll position after returning from another screen;
		// the check skips negative positions.
		if (firstVisiblePosition >= 0 && listView != null) {
			listView.setSelection(firstVisiblePosition);
		}
	}
}
