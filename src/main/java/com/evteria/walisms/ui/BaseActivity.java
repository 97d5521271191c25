/*
 * Supplies a base activity plus static helpers that build views in code. onCreate records the
 * screen density and orientation and converts the padding fields from dp to pixels. A subclass
 * hands its root view to setPaddedContent, and applyPadding pads it more widely in landscape.
 * onConfigurationChanged reapplies that padding when the orientation changes, unless
 * orientationLocked is set. The static helpers need no activity state: createCheckBoxRow builds a
 * labelled checkbox row, createMenuPopup builds a two-row menu popup, and startBitmapTask starts a
 * posting thread.
 */
package com.evteria.walisms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evteria.sms.menu.QMenuItem;

public abstract class BaseActivity extends Activity {
    
    /**
     * Last orientation seen; onConfigurationChanged compares against it so padding is only
     * reapplied on a real change.
     */
    protected int orientation;
    /**
     * Holds dp values until onCreate multiplies them by density; at density 1.5 top becomes 15 px
     * and bottom 22 px. Reading them before onCreate gives the raw dp numbers.
     */
    protected int paddingTop = 10;
    protected int paddingBottom = 15;
    /**
     * When true, rotations neither update orientation nor repad the content view.
     */
    protected boolean orientationLocked = false;
    public float density;
    /**
     * The view given to setPaddedContent; it stays null until that call, which applyPadding
     * tolerates.
     */
    private View contentView;
    
    
    /**
     * Builds a vertical block: a white 18sp title, then a horizontal row with the caller's
     * checkbox and a description. The checkbox must not already have a parent, because Android's
     * addView rejects a view that is attached elsewhere.
     */
    public static View createCheckBoxRow(Context context, String rowTitle, CheckBox checkBox, String description) {
	float density = context.getResources().getDisplayMetrics().density;
	
	LinearLayout layout = new LinearLayout(context);
	layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	layout.setOrientation(LinearLayout.VERTICAL);
	
	TextView setupRowTitle = new TextView(context);
	setupRowTitle.setTextSize(18f);
	setupRowTitle.setTextColor(0xFFFFFFFF);
	setupRowTitle.setText(rowTitle);
	setupRowTitle.setPadding((int)(10 * density), 0, 0, 0);
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	params.gravity = Gravity.CENTER_VERTICAL;
	layout.addView(setupRowTitle, params);
	
	LinearLayout setupRowSubLayout = new LinearLayout(context);
	setupRowSubLayout.setOrientation(LinearLayout.HORIZONTAL);
	setupRowSubLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	layout.addView(setupRowSubLayout);
	
	LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	// Margins are given in dp and scaled by density; at density 2.0 the 8 dp offset becomes 16 px.
	subParams.leftMargin = (int)(8 * density);
	
	setupRowSubLayout.addView(checkBox, subParams);
	
	TextView setupRowDescription = new TextView(context);
	setupRowDescription.setTextSize(18f);
	setupRowDescription.setTextColor(0xFFFFFFFF);
	// Zero width with weight 1 lets the description take all the width left after the checkbox, so
	// long text wraps instead of pushing the checkbox off screen.
	LinearLayout.LayoutParams subTextViewParams = new LinearLayout.LayoutParams(0,
		LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
	subTextViewParams.leftMargin = (int)(2 * density);
	setupRowDescription.setText(description);
	setupRowSubLayout.addView(setupRowDescription, subTextViewParams);
	
	return layout;
    }
    
    /**
     * Builds a popup whose two QMenuItem rows share one click listener and sit either side of a
     * thin grey divider. The popup is 142 dp tall, which is enough for two 70 dp rows plus the 1
     * dp divider (141 dp). The disabled-id arrays may be null; each non-null entry is passed to
     * disableItem before setItems fills that row.
     */
    public static PopupWindow createMenuPopup(Context context, QMenuItem.OnItemClickListener clickListener,
	    int[] topMenuIds, int[] topIconIds, int[] topLabelIds, int[] topDisabledItems,
	    int[] bottomMenuIds, int[] bottomIconIds, int[] bottomLabelIds, int[] bottomDisabledItems, float density) {
	
	int bottomViewHeight = (int)(70 * density);
	int menuHeight = (int)(142 * density);
	
	LinearLayout view = new LinearLayout(context);
	view.setOrientation(LinearLayout.VERTICAL);
	LinearLayout.LayoutParams itemsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		(int)(70 * density));
	QMenuItem topItems = new QMenuItem(context, clickListener);
	if(topDisabledItems != null) {
	    for(int x = 0; x < topDisabledItems.length; x++) {
		topItems.disableItem(topDisabledItems[x]);
	    }
	}
	topItems.setItems(topMenuIds, topIconIds, topLabelIds);
	view.addView(topItems, itemsParams);
	
	View divider = new View(context);
	int dividerHeight = (int)(1 * density);
	// On low-density screens the cast truncates, for example (int)(1 * 0.75) = 0. Forcing a height
	// of 1 px keeps the divider visible.
	if(dividerHeight == 0) {
	    dividerHeight = 1;
	}
	divider.setBackgroundColor(0xFF636363);
	LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		dividerHeight);
	dividerParams.leftMargin = dividerParams.rightMargin = (int)(1 * density);
	view.addView(divider, dividerParams);
	
	QMenuItem bottomItems = new QMenuItem(context, clickListener);
	bottomItems.setDividerMargin(false);
	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		bottomViewHeight);
	if(bottomDisabledItems != null) {
	    for(int x = 0; x < bottomDisabledItems.length; x++) {
		bottomItems.disableItem(bottomDisabledItems[x]);
	    }
	}
	bottomItems.setItems(bottomMenuIds, bottomIconIds, bottomLabelIds);
	view.addView(bottomItems, params2);
	
	PopupWindow window = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT, menuHeight);
	
	return window;
    }
    
    /**
     * Starts a new WeiboPostThread with the message, bitmap and token pair and returns at once.
     * The handler is passed to the thread, and no result comes back through this method.
     */
    public static void startBitmapTask(Context context, String msg, Bitmap bitmap, Handler handler, String accessToken,
	    String accessSecret) {
	WeiboPostThread wpt = new WeiboPostThread(context, msg, bitmap, accessToken, accessSecret, handler);
	wpt.start();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Passing 0 clears the window animation style for this activity's window.
	getWindow().setWindowAnimations(0);
	
	density = getResources().getDisplayMetrics().density;
	
	// Converts the dp defaults into pixels exactly once per activity instance; applyPadding then
	// uses them as pixels.
	paddingTop = (int) (paddingTop * density);
	paddingBottom = (int) (paddingBottom * density);
	
	orientation = getResources().getConfiguration().orientation;
    }
    
    protected void setPaddedContent(View content) {
	contentView = content;
	
	applyPadding(content);
    }
    
    /**
     * Horizontal padding is 8 dp in portrait and 12 dp in every other orientation; vertical
     * padding comes from the scaled fields. A null view is ignored.
     */
    protected void applyPadding(View view) {
	if(view != null) {
	    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
		view.setPadding((int) (8 * density), paddingTop, (int) (8 * density), paddingBottom);
	    } else {
		view.setPadding((int) (12 * density), paddingTop, (int) (12 * density), paddingBottom);
	    }
	}
    }
    
    /**
     * Only called when the manifest declares that the activity handles configuration changes
     * itself. Otherwise the activity is recreated and onCreate reads the orientation again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	
	if(orientationLocked == false) {
	    if(orientation != newConfig.orientation) {
		orientation = newConfig.orientation;
		
		applyPadding(contentView);
	    }
	}
    }
}
