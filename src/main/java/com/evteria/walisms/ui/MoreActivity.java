/*
 * Builds the themed "more" screen: a title above a list whose rows depend on three device flags.
 * Tapping a row launches another activity, starts an update check behind a progress dialog, or
 * shows an About popup. onCreate sets the flags, reads the style preference and builds the views
 * and adapter; the first onResume then applies the theme, which also sets the colours the About
 * popup uses. pendingAction ties the flow together: it records the clicked menu id and is read by
 * the dialog click handler, cleared by the back-key handler, and used in onResume to retry an
 * update check.
 */
package com.evteria.walisms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evteria.walisms.settings.FeedbackActivity;
import com.evteria.walisms.ui.components.ListViewExpand;
import com.evteria.walisms.ui.components.QItemView;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;
import unnamed.DrawableCache;
import unnamed.NetworkStatus;
import unnamed.ThemeManager;

public class MoreActivity extends Activity implements  DialogInterface.OnClickListener,
        DialogInterface.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener {
    
    private TextView titleView;
    private QLinearLayoutExpand container;
    private ListView listView;
    private float density;
    
    private MenuAdapter adapter;
    /**
     * Static, so it is shared by every instance of this activity. dismissAboutPopup sets it to
     * null after closing it, and showAboutPopup replaces it each time.
     */
    private static PopupWindow aboutPopup;
    /**
     * Recomputed from the display size every time the popup is shown and again on rotation.
     */
    private static int popupWidth, popupHeight;
    /**
     * Set only by applyTheme. They remain 0 until the first onResume, and any style value other
     * than 0 to 3 leaves them unchanged.
     */
    private int aboutTextColor, aboutLinkColor;
    
    /** Visual style; 3 uses an installed theme package */
    private int style = -1;
    
    private int orientation;
    
    public static int limit = 50;
    /**
     * The three flags are set once in onCreate. They choose which id array and labels the adapter
     * uses, and featureLocked also turns off the About popup's links.
     */
    private boolean featureLocked;
    private boolean featureActive;
    private boolean featureExtra;
    Context activityContext;
    /**
     * The adapter fills labels by position, so the order of each array must match the label
     * assignments in MenuAdapter's constructor. All arrays start with HELP, UPDATE, FEEDBACK,
     * SHARE and end with ABOUT, SIM.
     */
    private final int[] menuIdsLocked = { MORE_MENU_ID_HELP, MORE_MENU_ID_UPDATE,
	    MORE_MENU_ID_FEEDBACK, MORE_MENU_ID_SHARE, MORE_MENU_ID_ABOUT, MORE_MENU_ID_SIM };
    private final int[] menuIdsStandard = { MORE_MENU_ID_HELP, MORE_MENU_ID_UPDATE, MORE_MENU_ID_FEEDBACK,
	    MORE_MENU_ID_SHARE, MORE_MENU_ID_WEB, MORE_MENU_ID_HOME_PAGE, MORE_MENU_ID_ABOUT, MORE_MENU_ID_SIM };
    private final int[] menuIdsMinimal = { MORE_MENU_ID_HELP, MORE_MENU_ID_UPDATE, MORE_MENU_ID_FEEDBACK,
	    MORE_MENU_ID_SHARE, MORE_MENU_ID_WEB, MORE_MENU_ID_ABOUT, MORE_MENU_ID_SIM };
    private final int[] menuIdsAlt = { MORE_MENU_ID_HELP, MORE_MENU_ID_UPDATE, MORE_MENU_ID_FEEDBACK,
	    MORE_MENU_ID_SHARE, MORE_MENU_ID_WEB, MORE_MENU_ID_ABOUT, MORE_MENU_ID_SIM };
    private final int[] menuIdsDefault = { MORE_MENU_ID_HELP, MORE_MENU_ID_UPDATE, MORE_MENU_ID_FEEDBACK,
	    MORE_MENU_ID_SHARE, MORE_MENU_ID_WEB, MORE_MENU_ID_HOME_PAGE, MORE_MENU_ID_ABOUT, MORE_MENU_ID_SIM };
    
    /**
     * These ids are what getItemId returns and what onItemClick and onResume switch on; they are
     * also stored in pendingAction, where -1 means none.
     */
    private static final int MORE_MENU_ID_HELP = 0;
    private static final int MORE_MENU_ID_ABOUT = 1;
    private static final int MORE_MENU_ID_WEB = 2;
    private static final int MORE_MENU_ID_FEEDBACK = 3;
    private static final int MORE_MENU_ID_HOME_PAGE = 5;
    private static final int MORE_MENU_ID_UPDATE = 6;
    private static final int MORE_MENU_ID_SHARE = 7;
    private static final int MORE_MENU_ID_SIM = 8;
    
    /**
     * View ids set on About popup views so that onClick(View) can tell which one was tapped.
     */
    private static final int ABOUT_ID_TEXT = 129;
    private static final int ABOUT_ID_WEIBO_SINA = 48;
    private static final int ABOUT_ID_WEIBO_TENCENT = 49;
    
    /**
     * flag to tell onResume whether this is the first activity resume
     */
    private boolean firstResume;
    
    /**
     * Supplies one QItemView per label. Every row shares the same trailing icon and text colour,
     * both chosen by style in the constructor.
     */
    public class MenuAdapter extends BaseAdapter {
	private String[] labels;
	private int[] menuIds;
	private Drawable icon;
	private Context context;
	private int textColor;
	
	public MenuAdapter(Context context, int style) {
	    // Writes the outer activity's style field, so showAboutPopup's background later follows
	    // the style passed in here.
	    MoreActivity.this.style = style;
	    this.context = context;
	    
	    if (featureLocked) {
		menuIds = menuIdsLocked;
	    } else {
		if (featureActive) {
		    if (featureExtra) {
			menuIds = menuIdsMinimal;
		    } else {
			menuIds = menuIdsStandard;
		    }
		} else {
		    if (featureExtra) {
			menuIds = menuIdsAlt;
		    } else {
			menuIds = menuIdsDefault;
		    }
		}
	    }
	    
	    // Sized from the chosen id array: 6 rows when locked, 7 when featureExtra is set, 8
	    // otherwise. In every branch a given menu id receives the same string resource, so a row's
	    // label always matches the id that getItemId reports.
	    labels = new String[menuIds.length];
	    labels[0] = context.getString(2131362141);
	    labels[1] = context.getString(2131362146);
	    labels[2] = context.getString(2131362144);
	    labels[3] = context.getString(2131362235);
	    if (featureLocked) {
		labels[4] = context.getString(2131362142);
		labels[5] = context.getString(2131362333);
	    } else {
		if (featureActive) {
		    labels[4] = context.getString(2131362143);
		    if (!featureExtra) {
			labels[5] = context.getString(2131362145);
			labels[6] = context.getString(2131362142);
			labels[7] = context.getString(2131362333);
		    } else {
			labels[5] = context.getString(2131362142);
			labels[6] = context.getString(2131362333);
		    }
		} else {
		    labels[4] = context.getString(2131362143);
		    if (!featureExtra) {
			labels[5] = context.getString(2131362145);
			labels[6] = context.getString(2131362142);
			labels[7] = context.getString(2131362333);
		    } else {
			labels[5] = context.getString(2131362142);
			labels[6] = context.getString(2131362333);
		    }
		}
	    }
	    
	    Resources res = this.context.getResources();
	    DrawableCache cache = DrawableCache.getInstance();
	    // Styles 0 to 2 use bundled resources and style 3 looks up keys in the loaded theme. Any
	    // other value leaves icon null and textColor 0.
	    switch (MoreActivity.this.style) {
	    case 0:
		icon = cache.getDrawable(this.context, 2130837539);
		textColor = res.getColor(2131230738);
		break;
	    
	    case 1:
		icon = cache.getDrawable(this.context, 2130837540);
		textColor = res.getColor(2131230763);
		break;
	    
	    case 2:
		icon = cache.getDrawable(this.context, 2130837538);
		textColor = res.getColor(2131230795);
		break;
	    
	    case 3:
		ThemeManager theme = ThemeManager.getInstance(this.context);
		
		icon = theme.getDrawable("arrow");
		textColor = theme.getColor("settings_item");

		break;
	    default:
		break;
	    }
	    
	}
	
	@Override
	public int getCount() {
	    return labels != null ? labels.length : 0;
	}
	
	@Override
	public Object getItem(int position) {
	    // Returns the position itself; click handling relies on getItemId instead.
	    return position;
	}
	
	@Override
	public long getItemId(int position) {
	    // The menu id, not the position, is what onItemClick receives as its id argument. This
	    // lets each variant's array reorder rows without changing the click dispatch.
	    return menuIds[position];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    QItemView v = null;
	    // A recycled view comes from this list, and this adapter only creates QItemView, so the
	    // cast holds.
	    if (null != convertView) {
		v = (QItemView) convertView;
	    } else {
		v = new QItemView(context);
	    }
	    // Uses the position as the view id; these small values do not collide with the About ids
	    // because the About views live in a separate popup.
	    v.setId(position);
	    v.setItem(null, labels[position], icon);
	    v.setTextColor(textColor);
	    return v;
	}
    }
    
    /**
     * Reads "style" from preferences again (default 2) instead of using the field, then styles the
     * title, the container background and tail image, and the list divider and selector. It also
     * sets the About colours. The listView null checks let the title and container be themed even
     * without a list.
     */
    private void applyTheme() {
	DrawableCache cache = DrawableCache.getInstance();
	int style = PreferenceStore.getInstance(MoreActivity.this).getInt("style", 2);
	Resources res = getResources();
	
	switch (style) {
	case 0:
	    titleView.setBackgroundDrawable(cache.getDrawable(this, 2130837599));
	    titleView.setTextColor(res.getColor(2131230737));
	    
	    container.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
	    container.setBackgroundImage(cache.getDrawable(this, 2130837568));
	    
	    if (null != listView) {
		listView.setDivider(cache.getDrawable(this, 2130837708));
		listView.setSelector(cache.getDrawable(this, 2130837562));
	    }
	    
	    aboutTextColor = res.getColor(2131230721);
	    aboutLinkColor = res.getColor(2131230722);
	    
	    break;
	
	case 1:
	    titleView.setBackgroundDrawable(cache.getDrawable(this, 2130837600));
	    titleView.setTextColor(res.getColor(2131230762));
	    
	    container.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
	    container.setBackgroundImage(cache.getDrawable(this, 2130837569));
	    
	    if (null != listView) {
		listView.setDivider(cache.getDrawable(this, 2130837709));
		listView.setSelector(cache.getDrawable(this, 2130837563));
	    }
	    
	    aboutTextColor = res.getColor(2131230776);
	    aboutLinkColor = res.getColor(2131230777);
	    
	    break;
	
	case 2:
	    titleView.setBackgroundDrawable(cache.getDrawable(this, 2130837598));
	    titleView.setTextColor(res.getColor(2131230794));
	    
	    container.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
	    container.setBackgroundImage(cache.getDrawable(this, 2130837567));
	    
	    if (null != listView) {
		listView.setDivider(cache.getDrawable(this, 2130837707));
		listView.setSelector(cache.getDrawable(this, 2130837561));
	    }
	    
	    aboutTextColor = res.getColor(2131230778);
	    aboutLinkColor = res.getColor(2131230779);
	    
	    break;
	
	case 3:
	    // Style 3 loads the theme package named in preferences before any lookup, so every
	    // getDrawable and getColor call below reads from that package.
	    String themePackage = PreferenceStore.getInstance(this).getString("theme_package_name");
	    ThemeManager theme = ThemeManager.getInstance(this);
	    theme.loadThemePackage(themePackage);
	    
	    titleView.setBackgroundDrawable(theme.getDrawable("bg_top"));
	    titleView.setTextColor(theme.getColor("title"));
	    
	    container.setBackgroundDrawable(theme.getDrawable("bg_main"));
	    container.setBackgroundImage(theme.getTailDrawable("bg_main_tail"));
	    
	    if (null != listView) {
		listView.setDivider(theme.getDrawable("list_divider"));
		listView.setSelector(theme.getDrawable("bg_listitem_selector"));
	    }
	    
	    aboutTextColor = theme.getColor("about_text");
	    // A theme colour of 0 is replaced with opaque white, so the About text cannot end up fully
	    // transparent.
	    if (0 == aboutTextColor) {
		aboutTextColor = 0xFFFFFFFF;
	    }
	    aboutLinkColor = theme.getColor("about_text_link");
	    if (0 == aboutLinkColor) {
		aboutLinkColor = 0xFFFFFFFF;
	    }
	    
	    break;
	}
    }
    
    private void populateMenu(int style) {
	// The adapter gets the application context rather than the activity for its strings, drawables
	// and row views.
	adapter = new MenuAdapter(getApplicationContext(), style);
	listView.setAdapter(adapter);
    }
    
    /**
     * Sizes the popup from the display: 4/5 of the width by 3/5 of the height in portrait, and the
     * reverse in landscape. For example, 480x800 portrait gives 384x480, and 800x480 landscape
     * gives 480x384. It then builds a fresh About view and sets the background for the current
     * style.
     */
    private void showAboutPopup() {
	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	final int width = display.getWidth();
	final int height = display.getHeight();
	if (Configuration.ORIENTATION_PORTRAIT == orientation) {
	    popupWidth = width * 4 / 5;
	    popupHeight = height * 3 / 5;
	} else {
	    popupWidth = width * 3 / 5;
	    popupHeight = height * 4 / 5;
	}
	DrawableCache cache = DrawableCache.getInstance();
	
	// createAboutView reads aboutTextColor and aboutLinkColor, so applyTheme must already have run
	// for the text to be coloured.
	View aboutView = createAboutView();
	aboutPopup = new PopupWindow(aboutView, popupWidth, popupHeight);
	
	switch (style) {
	case 0:
	    aboutPopup.setBackgroundDrawable(cache.getDrawable(this, 2130837543));
	    break;
	
	case 1:
	    aboutPopup.setBackgroundDrawable(cache.getDrawable(this, 2130837544));
	    break;
	
	case 2:
	    aboutPopup.setBackgroundDrawable(cache.getDrawable(this, 2130837542));
	    break;
	
	case 3:
	    ThemeManager theme = ThemeManager.getInstance(this);
	    
	    aboutPopup.setBackgroundDrawable(theme.getDrawable("bg_about"));
	    break;
	}
	
	aboutPopup.setFocusable(true);
	
	// Centres the popup in the window that holds titleView. titleView must already be attached,
	// which holds once the activity is showing its list.
	aboutPopup.showAtLocation(titleView, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Builds the About content: a top image, then a scroll area holding a title, a clickable site
     * line, a description, a row with a caption and two image buttons, and a contact line. All
     * text uses the themed About colours.
     */
    private View createAboutView() {
	LinearLayout container = new LinearLayout(this);
	container.setOrientation(LinearLayout.VERTICAL);
	container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	
	final float density = this.density;
	
	ImageView image = new ImageView(this);
	image.setBackgroundResource(2130837531);
	LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	imageParams.setMargins((int) (20 * density), (int) (20 * density), 0, 0);
	container.addView(image, imageParams);
	
	ScrollView aboutScroller = new ScrollView(this);
	aboutScroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	
	LinearLayout textContainer = new LinearLayout(this);
	textContainer.setOrientation(LinearLayout.VERTICAL);
	aboutScroller.addView(textContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	
	TextView titleText = new TextView(this);
	titleText.setTextSize(20f);
	titleText.setTextColor(aboutTextColor);
	titleText.setText(2131361815);
	LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	titleParams.leftMargin = (int) (20 * density);
	textContainer.addView(titleText, titleParams);
	
	TextView site = new TextView(this);
	site.setTextSize(18f);
	site.setTextColor(aboutTextColor);
	site.setLinkTextColor(aboutLinkColor);
	site.setId(ABOUT_ID_TEXT);
	LinearLayout.LayoutParams siteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	siteParams.leftMargin = (int) (25 * density);
	siteParams.topMargin = (int) (20 * density);
	textContainer.addView(site, siteParams);
	
	TextView description = new TextView(this);
	description.setTextSize(18f);
	description.setTextColor(aboutTextColor);
	description.setLinkTextColor(aboutLinkColor);
	LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	textParams.leftMargin = (int) (25 * density);
	textParams.bottomMargin = (int) (4 * density);
	textContainer.addView(description, textParams);
	
	LinearLayout twitterContainer = new LinearLayout(this);
	twitterContainer.setOrientation(LinearLayout.HORIZONTAL);
	
	TextView twitterText = new TextView(this);
	twitterText.setTextSize(18f);
	twitterText.setText(2131361818);
	twitterText.setTextColor(aboutTextColor);
	twitterText.setLinkTextColor(aboutLinkColor);
	twitterText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	LinearLayout.LayoutParams twitterTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	twitterTextParams.leftMargin = (int) (25 * density);
	twitterContainer.addView(twitterText, twitterTextParams);
	
	ImageView tencent = new ImageView(this);
	tencent.setId(ABOUT_ID_WEIBO_TENCENT);
	tencent.setOnClickListener(this);
	tencent.setBackgroundResource(2130837826);
	LinearLayout.LayoutParams tencentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	tencentParams.leftMargin = (int) (4 * density);
	tencentParams.topMargin = (int) (3 * density);
	tencentParams.gravity = Gravity.CENTER_VERTICAL;
	twitterContainer.addView(tencent, tencentParams);
	
	ImageView sina = new ImageView(this);
	sina.setId(ABOUT_ID_WEIBO_SINA);
	sina.setBackgroundResource(2130837809);
	sina.setOnClickListener(this);
	LinearLayout.LayoutParams sinaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	sinaParams.leftMargin = (int) (8 * density);
	sinaParams.topMargin = (int) (3 * density);
	sinaParams.gravity = Gravity.CENTER_VERTICAL;
	twitterContainer.addView(sina, sinaParams);
	
	textContainer.addView(twitterContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	
	TextView contact = new TextView(this);
	contact.setTextColor(aboutTextColor);
	contact.setText(2131361814);
	LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	contactParams.setMargins((int) (25 * density), (int) (10 * density), 0, (int) (10 * density));
	
	textContainer.addView(contact, contactParams);
	
	// When featureLocked is set, the site line has no click listener and the description does not
	// turn email addresses into links. The two image buttons still get a listener, but onClick
	// ignores them in this state.
	if (!featureLocked) {
	    site.setOnClickListener(this);
	    description.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
	}
	
	// Applies the locale specific About text
	site.setText(Html.fromHtml(getString(2131361820) + "<u>www.exampleapp.example</u>"));
	// The site line is built from a localised prefix resource plus a fixed underlined host, parsed
	// as HTML so the underline shows.
	description.setText(2131361819);
	
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	layoutParams.bottomMargin = (int) (15 * density);
	container.addView(aboutScroller, layoutParams);
	
	return container;
    }
    
    /**
     * Returns true only when a popup was actually showing and has been closed. onKeyDown uses this
     * to decide whether Back was consumed.
     */
    private boolean dismissAboutPopup() {
	boolean dismissed = false;
	
	if (null != aboutPopup && aboutPopup.isShowing()) {
	    aboutPopup.dismiss();
	    aboutPopup = null;
	    dismissed = true;
	}
	
	return dismissed;
    }
    
    int pendingAction = -1;
    /**
     * A request code: 3 << 12 = 12288, passed to startActivityForResult when opening the wireless
     * settings.
     */
    final static int ID_GPRS_SETTINGS = 3 << 12;
    
    /**
     * Set when the user cancels the update check
     */
    boolean cancelled;
    
    /**
     * Shows a progress dialog and starts the update check
     */
    private void startUpdateCheck() {
	// Cleared before each check so that an earlier cancellation does not carry over; onKey sets it
	// again if the user backs out.
	cancelled = false;
	progressDialog = ProgressDialog.show(this, null, getResources().getString(2131362010));
	progressDialog.setOnKeyListener(this);
	
	// The check thread receives this activity; its outcome is handled outside this class, for
	// example through UpgradeHandler.
	new UpgradeCheckThread(this).start();
    }
    
    ProgressDialog progressDialog;
    
    /**
     * Handles Back only while the progress dialog is showing. Clearing pendingAction stops
     * onResume from retrying the check, and returning true consumes the key. Other keys return
     * false so the dialog handles them normally.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	boolean retValue = false;
	if (keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null && progressDialog.isShowing()) {
	    pendingAction = -1;
	    cancelled = true;
	    progressDialog.dismiss();
	    progressDialog = null;
	    retValue = true;
	}
	return retValue;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back first closes an open About popup. Only when no popup was showing does the default
	// behaviour, such as finishing the activity, run.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    if (dismissAboutPopup()) {
		return true;
	    }
	}
	return super.onKeyDown(keyCode, event);
    }
    
    Handler handler = new UpgradeHandler(this);
    
    /**
     * This method opens the feedback activity
     */
    private void openFeedback() {
	Intent intent = new Intent(this, FeedbackActivity.class);
	startActivity(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	
	// List padding uses 8 or 12 dp horizontally, as in onCreate, with vertical values in raw
	// pixels. An open popup is resized in place rather than rebuilt, using the same fractions as
	// showAboutPopup.
	if (orientation != newConfig.orientation) {
	    orientation = newConfig.orientation;
	    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
		listView.setPadding((int) (8 * density), 10, (int) (8 * density), 15);
	    } else {
		listView.setPadding((int) (12 * density), 10, (int) (12 * density), 15);
	    }
	    
	    // Resize the about popup to the new screen dimensions
	    if (null != aboutPopup && aboutPopup.isShowing()) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final int width = display.getWidth();
		final int height = display.getHeight();
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
		    popupWidth = width * 4 / 5;
		    popupHeight = height * 3 / 5;
		} else {
		    popupWidth = width * 3 / 5;
		    popupHeight = height * 4 / 5;
		}
		// Passing -1 for x and y keeps the popup's position; 0, 0 moves it to offset 0, 0 relative
		// to its gravity, which keeps it centred. The final true forces the update even if nothing
		// else changed.
		aboutPopup.update(0, 0, popupWidth, popupHeight, true);
	    }
	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Create the first resume flag
	this.firstResume = true;
	
	activityContext = this;
	
	// Group B membership forces both featureLocked and featureActive; otherwise featureActive
	// comes from group C. featureExtra is checked separately, so it can combine with either case.
	if (DeviceIdLists.isGroupB("4502003")) {
	    featureLocked = true;
	    featureActive = true;
	} else {
	    featureActive = DeviceIdLists.isGroupC("4502003");
	}
	
	featureExtra = DeviceIdLists.isGroupD("4502003");
	
	PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());
	
	// Defaults to style 2 when no preference is stored; the same default is used in applyTheme.
	style = prefs.getInt("style", 2);
	
	LinearLayout mainContainer = new LinearLayout(this);
	mainContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.FILL_PARENT));
	
	LinearLayout.LayoutParams mainContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	mainContainer.setOrientation(LinearLayout.VERTICAL);
	
	titleView = new TextView(this);
	titleView.setTextSize(24f);
	titleView.setGravity(Gravity.CENTER);
	titleView.setText(2131361993);
	mainContainer.addView(titleView, mainContainerLp);
	
	container = new QLinearLayoutExpand(this);
	container.setOrientation(LinearLayout.VERTICAL);
	
	listView = new ListViewExpand(this);
	listView.setFocusable(true);
	// A transparent cache colour hint stops the list from painting a solid colour behind its rows
	// while scrolling, so the themed container background stays visible.
	listView.setCacheColorHint(0x00000000);
	listView.setOnItemClickListener(this);
	
	// pad the listview more widely in landscape
	density = getResources().getDisplayMetrics().density;
	
	// Recorded here so that onConfigurationChanged and showAboutPopup can compare against it and
	// pick the padding and popup fractions.
	orientation = getResources().getConfiguration().orientation;
	if (Configuration.ORIENTATION_PORTRAIT == orientation) {
	    listView.setPadding((int) (8 * density), 10, (int) (8 * density), 15);
	} else {
	    listView.setPadding((int) (12 * density), 10, (int) (12 * density), 15);
	}
	
	container.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.FILL_PARENT));
	
	mainContainer.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.FILL_PARENT));
	
	// The adapter is attached before the content view is set. The theme is applied later, in the
	// first onResume, after the views are in place.
	populateMenu(style);
	
	setContentView(mainContainer);
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	
	activityContext = null;
    }
    
    boolean itemSelected;
    
    /**
     * Dispatches taps from the About popup by view id. The two image buttons open external pages
     * only when featureLocked is false. The site line reaches ABOUT_ID_TEXT only in that state
     * too, because it gets a listener only then.
     */
    @Override
    public void onClick(View v) {
	int id = v.getId();
	switch (id) {
	case ABOUT_ID_WEIBO_TENCENT:
	    if (!featureLocked) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://t.qq.com/exampleapp"));
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the opened browser activity, and anything
		// above it, to be cleared when the task is reset from the launcher.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	    }
	    break;
	
	case ABOUT_ID_WEIBO_SINA:
	    if (!featureLocked) {
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://t.sina.com.cn/exampleapp"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	    }
	    break;
	
	case ABOUT_ID_TEXT:
	    AppUtils.openHomePage(MoreActivity.this);
	    break;
	
	default:
	    break;
	}
    }
    
    @Override
    protected void onStop() {
	super.onStop();
	// Saves preferences and closes the About popup each time the screen stops, so the static popup
	// is not left showing over another activity.
	PreferenceStore.getInstance(this).save();
	dismissAboutPopup();
    }
    
    @Override
    protected void onResume() {
	// The first resume only applies the theme. A later resume acts only when pendingAction is
	// MORE_MENU_ID_UPDATE and the network state is not -1; it then clears pendingAction and starts
	// the check again. Any other pending id is left as it is.
	super.onResume();

	// If this is the first time the activity has been resumed then make
	// sure we set the theme
	if (this.firstResume) {
	    this.firstResume = false;
	    applyTheme();
	} else if (pendingAction != -1){
	    // Retry the pending action once a network is available
	    int networkState = NetworkStatus.getInstance(getApplicationContext()).getNetworkState();
	    if (-1 != networkState) {
		switch (pendingAction) {
		case MORE_MENU_ID_UPDATE:
		    pendingAction = -1;
		    startUpdateCheck();
		    break;

		default:
		    break;
		}
	    }
	}
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Every click records its menu id in pendingAction, so the dialog handler and onResume later
	// know what was last requested.
	pendingAction = (int) id;
	itemSelected = true;
	switch (pendingAction) {
	case MORE_MENU_ID_HELP:
	    Intent helpIntent = new Intent(this, QHelpActivity.class);
	    startActivity(helpIntent);
	    break;
	
	case MORE_MENU_ID_UPDATE:
	    startUpdateCheck();
	    break;
	
	case MORE_MENU_ID_SHARE:
	    Intent intent = new Intent(this, ShareSmsActivity.class);
	    startActivity(intent);
	    break;
	
	case MORE_MENU_ID_FEEDBACK:
	    openFeedback();
	    break;

	case MORE_MENU_ID_HOME_PAGE:
	    AppUtils.openHomePage(MoreActivity.this);
	    break;

	case MORE_MENU_ID_ABOUT:
	    showAboutPopup();
	    break;

	case MORE_MENU_ID_WEB:
	    Intent web = new Intent(this, WebActivity.class);
	    startActivity(web);
	    break;

	case MORE_MENU_ID_SIM:
	    Intent sim = new Intent(MoreActivity.this, SimSmsActivity.class);
	    startActivity(sim);
	    break;

	default:
	    break;
	}

	view.invalidate();
    }
    
    /**
     * Acts only when the last requested action was the update check and the positive button was
     * pressed. It then opens the wireless settings for a result tagged ID_GPRS_SETTINGS, and
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing settings activity forward instead of
     * stacking a new one. Every other button or pending action is ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
	Intent intent;
	
	switch (pendingAction) {
	case MORE_MENU_ID_UPDATE:
	    switch (which) {
	    case DialogInterface.BUTTON_POSITIVE:
		intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, ID_GPRS_SETTINGS);
		break;
	    }
	    break;
	
	default:
	    break;
	}
    }
    
}
