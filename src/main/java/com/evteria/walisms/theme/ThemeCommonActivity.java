/*
 * Abstract base activity for the theme tab screens: it lists themes from the style content
 * provider in a three-column grid and reacts to taps. A tap on a built-in style (theme_id 0 to 2)
 * goes to changeStyle. A tap on a package theme (theme_id 3) first refreshes the row's stored
 * install status, then goes to changeStyle, confirmThemeChange or applyTheme, all of which open
 * dialogs. loadStyleList runs off the UI thread through the update threads: it fetches preview
 * images and posts one message per theme to uiHandler. onCreate must read preferences and build
 * the adapter before buildLayout, because the layout takes its text colour from the adapter.
 * onDestroy closes the adapter's cursor, unregisters the package receiver and releases
 * themeHelper; subclasses supply the list refresh, refresh-pending flag and activity tag.
 */
package com.evteria.walisms.theme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.evteria.walisms.provider.ProviderContracts.StyleColumns;

import com.google.ads.AdView;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import unnamed.AppUtils;
import unnamed.BytesCodec;
import unnamed.ClientRequest;
import unnamed.DateUtils;
import unnamed.DeviceIdLists;
import unnamed.DocumentLoader;
import unnamed.DrawableCache;
import unnamed.FileUtils;
import unnamed.HttpRequest;
import unnamed.HttpRequest2;
import unnamed.HttpUtils;
import unnamed.LookupResult;
import unnamed.NetworkStatus;
import unnamed.RequestParams;
import unnamed.ThemeManager;

public abstract class ThemeCommonActivity extends BaseActivity implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		DialogInterface.OnKeyListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

  
	boolean flag = false;

	/**
	 * Resolver for every update to the style table; it is set in onCreate, so none of the update
	 * helpers may run before that.
	 */
	protected ContentResolver resolver;

	/**
	 * Non-null only while registered; registerPackageReceiver checks it to avoid registering
	 * twice, and onDestroy sets it back to null after unregistering.
	 */
	private BroadcastReceiver packageReceiver;

	/**
	 * Supplies theme preview images to the adapter's bindView; released and set to null in
	 * onDestroy, so no rows may be bound after that.
	 */
	protected BytesCodec themeHelper;

	/**
	 * visual components on this screen.
	 */
	protected GridView gridView;

	/**
	 * When this dialog is showing, onKey treats the back key as a request to cancel the download.
	 */
	protected ProgressDialog progressDialog;

	/**
	 * Holds this activity itself; set in onCreate and used for package lookups, starting
	 * activities and the custom theme manager.
	 */
	protected Context activityContext;

	protected StyleCursorAdapter adapter;

	/**
	 * Outer vertical layout built by buildLayout; applyBackground paints the selected style onto
	 * it.
	 */
	protected QLinearLayoutExpand rootLayout;

	/**
	 * Hidden scroll view holding the empty-list message; it takes no space while its visibility is
	 * GONE.
	 */
	protected ScrollView emptyScroll;

	/**
	 * Clickable text at the top of the list, with id -10 so a click handler can tell it apart from
	 * other views.
	 */
	protected TextView emptyView;

	AdView adView;

	/**
	 * Receives the per-theme messages (what 7) from loadStyleList and the cancel message (what 5)
	 * from onKey; loadStyleList checks it for null before each send and stops when it is gone.
	 */
	protected Handler uiHandler = new ThemeMessageHandler(this);

	/**
	 * temporary flag indicate user press back key while downloading data.
	 */
	boolean cancelled;

	/**
	 * When true, onDestroy removes the five cached theme-list entries from preferences so the list
	 * is fetched again.
	 */
	protected boolean cacheDirty;

	protected PreferenceStore prefs;

	protected int state = 0;

	/**
	 * used to record background style in case user cancels dialog
	 */
	protected int previousStyle = -1;

	/**
	 * used to indicated whether this application is launched from an external
	 * application or inside current application.
	 */
	protected boolean internalLaunch = false;

	/**
	 * Grid position saved in onPause and restored in onResume; -1 means nothing has been saved
	 * yet.
	 */
	private int firstVisible = -1;

	/**
	 * set when the install status of the selected theme changed, so that the
	 * list is reloaded when the dialog is cancelled.
	 */
	boolean pendingRefresh;

	/**
	 * indicate whether something is running or being updated.
	 */
	boolean updating;

	/**
	 * Chooses which dialog applyTheme shows; it is set only in onCreate.
	 */
	protected boolean isPremium = false;

	/**
	 * Caps how many preview images one loadStyleList call fetches; the fetches run one after
	 * another, not in parallel.
	 */
	protected int maxConcurrentDownloads = 6;

	/**
	 * Static, so shared by every instance: set when a downloaded image's length differs from the
	 * expected size, and cleared once fetchImage gets a valid result.
	 */
	static boolean sizeMismatch;

	/**
	 * Formatted time saved as theme_update_time; the refresh menu item reads that preference back
	 * as the base time for downloadStyle.
	 */
	String updateTime;

	/**
	 * Compact date taken in onCreate and saved as theme_check_time by saveSettings.
	 */
	protected String checkTime;

	/**
	 * Millisecond time read from theme_base_time, defaulting to now; themes whose update time is
	 * at or after it are collected in newStyleNames.
	 */
	long baseTime;

	/**
	 * Names of themes updated since baseTime, rebuilt on each loadStyleList call.
	 */
	ArrayList<String> newStyleNames;

	/**
	 * Package name of the applied custom theme, read from preferences; compared with tapped
	 * packages when style is 3.
	 */
	protected String themePackage;

	protected String selectedUrl;

	protected String selectedPackage;

	/**
	 * _id of the tapped row; resetSelection sets it to -1.
	 */
	protected int selectedId;

	/**
	 * Current background style: 0 to 2 are built-in drawables and 3 is a theme package;
	 * changeStyle changes it before the user confirms, and onCancel restores it.
	 */
	protected int style;

	/**
	 * Index of the preselected entry in the single-choice dialog; applyTheme resets it to 0.
	 */
	protected int checkedItem;

	protected int stateFlags;

	/**
	 * When set, applying a style saves the preferences at once instead of leaving it to the
	 * screen's own save.
	 */
	boolean needCommit = true;

	/**
	 * Names of the preview images already in files/styleimage/ when loadStyleList started; rows
	 * for them are stored as downloaded.
	 */
	volatile ArrayList<String> imageCache = new ArrayList<String>();

	/** Number of rows the current tab lists, images downloaded or not. */
	protected int count;

	/** Set on the first launch so the theme list is fetched whatever the check time says. */
	protected boolean forceUpdate;

	/** Set once the ad view has been added to the layout. */
	boolean headerAdded;

	/**
	 * Projection for the theme grid; onItemClick and bindView read columns by position (1 name, 2
	 * and 3 encoded package name and url, 5 install status, 6 local, 7 image name, 11 theme id, 12
	 * click), so the order must not change.
	 */
	protected final String themeColumns[] = { "_id",
			"name", "package_name",
			"package_url", "package_size",
			"package_install_status", "local",
			"image_name", "image_url",
			"image_size", "image_download",
			"theme_id", "click" };

	final String imageColumns[] = { "_id", "image_name",
			"image_url", "image_size" };

	/**
	 * used to download single theme image from server.
	 */
	protected static LookupResult fetchImage(Context context, String url,
			int style_image_size) {
		// Makes up to three attempts. A null result, null data, or data whose length differs from
		// a positive expected size each count as a failure and trigger another attempt. Example:
		// expected 2048 bytes, 2000 received, so sizeMismatch is set and the loop tries again;
		// after three failures the method returns null with sizeMismatch still true.
		int repeat = 0;
		LookupResult result = null;
		while (null == result && repeat < 3) {
			result = HttpUtils.download(context, HttpRequest2
						.create(url, HttpRequest2.HttpMethod.GET, null, null));
			repeat++;
			if (result != null) {
				byte[] data = result.getData();
				if (null == data) {
					result = null;
					continue;
				}
				// An expected size of zero or less turns off the length check, so any non-null
				// data is accepted.
				if (data.length != style_image_size && style_image_size > 0) {
					sizeMismatch = true;
					result = null;
				}
			}
		}

		// sizeMismatch is cleared only on success, so a failed call leaves the value from its last
		// attempt.
		if (null != result) {
			sizeMismatch = false;
		}

		return result;
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before the
	 * prefix test. The separator is appended so that a sibling such as "styleimage2" does not
	 * match "styleimage", and a name that resolves to the folder itself is rejected. A null or
	 * empty name, or an IOException, gives false.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		if (null == name || 0 == name.length()) {
			return false;
		}
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(
					base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stores the new install status with the current time in data1. It then tells the parent which
	 * tab acted, so the activity must be hosted by a ThemeTabActivity or the cast fails.
	 */
	void updateInstallStatus(int id, int version) {
		ContentValues value = new ContentValues();
		value.put("package_install_status", Integer.valueOf(version));
		// mark update time
		value.put("data1", Long.valueOf(System
						.currentTimeMillis()));
		// Provider failures are ignored so that the parent is still notified.
		try {
			resolver.update(StyleColumns.CONTENT_URI, value,
					"_id=" + id, null);
		} catch (Exception e) {

		}
		((ThemeTabActivity) getParent()).recordLastActivity(getActivityTag());
	}

	/**
	 * show the dialog to select an action.
	 * 
	 * @param packageName
	 * @param url
	 */
	private void confirmThemeChange(String packageName, String url) {
		// When the applied custom theme is already this package, no confirmation dialog is shown
		// and applyTheme runs directly; this relies on themePackage being non-null whenever style
		// is 3. Cancelling the dialog routes to onCancel.
		if (3 == this.style && this.themePackage.equalsIgnoreCase(packageName)) {
			applyTheme(packageName, url);
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle(2131361854)
					.setMessage(2131361855).setCancelable(true);
			dialogBuilder.setPositiveButton(2131361856,
					new ConfirmActionListener(this, packageName, url));
			dialogBuilder.setNeutralButton(2131361857,
					new ApplyThemeListener(
							this));
			dialogBuilder.setOnCancelListener(this);
			dialogBuilder.show();
		}
	}

	/**
	 * Sends the data of each listed theme to the handler and downloads theme
	 * images from server, at most maxConcurrentDownloads of them.
	 * 
	 * @param imageUrls
	 *            the urls of images to be downloaded from server.
	 * @param packages
	 *            theme application package names
	 * @param packageUrls
	 *            download urls of theme applications
	 * @param packageSizes
	 *            the expected file size of applications
	 * @param styleNames
	 *            names of themes to be displayed in the interface
	 * @param imageName
	 *            the file name of the stored theme image
	 * @param updateDates
	 *            the update time of each theme.
	 * @param imageSize
	 *            used to check whether image file is corrupted.
	 */
	final void loadStyleList(String[] imageUrls, String[] packages,
			String[] packageUrls, int[] packageSizes, String[] styleNames,
			String[] imageName, long[] updateDates, int[] imageSize) {

		// All eight arrays are read in parallel by index up to imageUrls.length, so each must be
		// at least that long.
		int size = imageUrls.length;

		// Counts images fetched. Once it reaches maxConcurrentDownloads, later rows are sent with
		// stop_loading true and no image.
		int counter = 0;

		String basePath = getFilesDir().getAbsolutePath();

		// Snapshot of the file names already in styleimage; if the folder is missing, list returns
		// null and the snapshot is empty. The volatile field is replaced in a single assignment,
		// so readers see either the old list or the new one, never a half-built list.
		ArrayList<String> stored = new ArrayList<String>();
		String[] names = new File(basePath + "/styleimage/").list();
		if (null != names) {
			for (String name : names) {
				stored.add(name);
			}
		}
		imageCache = stored;

		if (null == newStyleNames) {
			newStyleNames = new ArrayList<String>(32);
		} else {
			newStyleNames.clear();
		}

		// Each theme that is not built in produces one message with what 7, filled through the
		// message's own data bundle.
		for (int i = 0; i < size; i++) {
			// stop once the handler is gone.
			if (null == uiHandler) {
				break;
			}
			final Message message = uiHandler.obtainMessage(7);
			Bundle bundle = message.getData();
			bundle.putString("style_name", styleNames[i]);
			long updateDate = updateDates[i];

			String sName = styleNames[i];

			// skip the built-in themes.
			if (-1 != "cn.com.evteria.walisms.theme.summer;cn.com.evteria.walisms.theme.spacecraft;cn.com.evteria.walisms.theme.bamboo"
					.indexOf(packages[i])) {
				continue;
			}

			// collect the themes updated since the base time.
			if (updateDate >= baseTime) {
				newStyleNames.add(sName);
			}
			bundle.putString("package_name", packages[i]);
			bundle.putString("image_name", imageName[i]);
			bundle.putString("image_url", imageUrls[i]);
			bundle.putString("package_url", packageUrls[i]);
			bundle.putInt("package_size", packageSizes[i]);
			bundle.putLong("style_update_time", updateDate);
			bundle.putInt("style_image_size", imageSize[i]);

			if (null == uiHandler) {
				break;
			}

			// cancelled is set by onKey when back is pressed during the progress dialog; from then
			// on every remaining row is sent with stop_loading true.
			if (counter < maxConcurrentDownloads && false == cancelled) {
				bundle.putBoolean("stop_loading", false);

				Bitmap bitmap = null;
				LookupResult result = fetchImage(
						getApplicationContext(), imageUrls[i],
						imageSize[i]);

				// A failed fetch or a 404 sends the row without an image and sets counter to the
				// cap, so no later row attempts a download. The continue skips the send at the
				// bottom of the loop, so the message is not sent twice.
				if (result == null
						|| 404 == result.getCode()) {
					bundle.putBoolean("image_download", false);
					if (null != uiHandler) {
						uiHandler.sendMessage(message);
					} else {
						break;
					}
					counter = maxConcurrentDownloads;
					continue;
				} else {
					byte[] bitmapsrc = result.getData();
					if (null != bitmapsrc) {
						// The file is written only when the name stays inside styleimage.
						// Otherwise image_download is false, but the bytes are still decoded and
						// attached to the message.
						if (isInsideFolder(basePath + "/styleimage/",
								imageName[i])) {
							bundle.putBoolean(
									"image_download", true);
							FileUtils
									.writeFile(basePath
											+ "/styleimage/",
											imageName[i], bitmapsrc);
						} else {
							bundle.putBoolean("image_download",
									false);
						}
					} else {
						bundle.putBoolean("image_download",
								false);
						counter = this.maxConcurrentDownloads;
					}

					// The decoded image travels to the handler as message.obj; counter then counts
					// this successful fetch toward the cap.
					bitmap = BitmapFactory.decodeByteArray(bitmapsrc, 0,
							bitmapsrc.length);
					message.obj = new BitmapDrawable(bitmap);
					counter++;
				}
			} else {
				bundle.putBoolean("stop_loading", true);
			}
			// This single send covers both successful downloads and stop_loading rows.
			if (null != uiHandler) {
				uiHandler.sendMessage(message);
			} else {
				break;
			}
		}
	}

	/**
	 * asks the user to confirm switching to the given style.
	 * 
	 * @param theme
	 */
	private void changeStyle(int theme) {
		/**
		 * user chooses current theme as background style and current theme is
		 * not a customized theme.
		 */
		if (this.style == theme
				&& 3 != this.style
				|| (3 == this.style && theme >= 3 && (true == themePackage
						.equalsIgnoreCase(this.selectedPackage)))) {
			return;
		}
		// The old style is kept so that onCancel can put it back; style changes now, before the
		// user confirms.
		previousStyle = this.style;
		this.style = theme;
		AlertDialog.Builder d = new AlertDialog.Builder(this).setTitle(
				2131361954).setMessage(
				2131361957).setCancelable(true);
		d.setPositiveButton(2131361960,
				new ApplyStyleListener(this));
		d.setNeutralButton(2131361961,
				new CancelSelectionListener(this));
		d.setOnCancelListener(this);
		d.show();
	}

	final void applyTheme(String packageName, String url) {
		// The premium branch shows a single-choice list whose clicks come to this activity; the
		// other branch shows a message with apply and refresh buttons bound to the given url.
		stateFlags = 16;

		if (isPremium) {
			checkedItem = 0;
			AlertDialog.Builder d = new AlertDialog.Builder(this)
					.setTitle(2131361828)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(true);
			d.setSingleChoiceItems(2131165186,
					checkedItem, this);
			d.setPositiveButton(2131361960, this);
			d.setOnCancelListener(this);
			d.show();
		} else {
			AlertDialog.Builder d = new AlertDialog.Builder(this).setTitle(
					2131361958).setMessage(
					2131361959).setIcon(
					android.R.drawable.ic_dialog_info).setCancelable(true);
			d.setPositiveButton(2131361960,
					new ThemeNameClickListener(this, url));
			d.setOnCancelListener(this);
			d.setNeutralButton(2131361961,
					new RefreshOnClickListener(this));
			d.show();
		}

	}

	/**
	 * mark theme as clicked.
	 * 
	 * @param id
	 */
	private void markClicked(int id) {
		// Setting click to 1 makes bindView hide the row's new badge; provider errors are ignored.
		ContentValues value = new ContentValues();
		value.put("click", Integer.valueOf(1));
		try {
			resolver.update(StyleColumns.CONTENT_URI, value,
					"_id=" + id, null);
		} catch (Exception e) {
		}
	}

	/**
	 * listen for packages added to the system.
	 */
	private void registerPackageReceiver() {
		// PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs that scheme to
		// match them.
		if (null == packageReceiver) {
			packageReceiver = new PackageChangeReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			filter.addDataScheme("package");
			registerReceiver(packageReceiver, filter, null, null);
		}
	}

	/**
	 * Builds, top to bottom, the clickable header text, the grid, the hidden empty-message scroll
	 * view and the ad view. The grid and the scroll view both use height 0 with weight 1, so
	 * whichever is visible fills the remaining height.
	 */
	private void buildLayout() {
		rootLayout = new QLinearLayoutExpand(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		emptyView = new TextView(this);
		emptyView.setTextSize(18);
		emptyView.setText(2131362138);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setId(-10);
		emptyView.setOnClickListener(this);
		// Only a non-null adapter supplies a colour; onCreate builds the adapter first, so the
		// header text matches the style's colour.
		if (null != adapter) {
			emptyView.setTextColor(adapter.getTextColor());
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Sizes are multiplied by density to convert them to pixels; for example, 5 at density 1.5
		// gives a 7-pixel margin after truncation.
		params.topMargin = (int) (5 * density);
		params.bottomMargin = (int) (5 * density);
		rootLayout.addView(emptyView, params);

		gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		gridView.setHorizontalSpacing((int) (10 * density));
		gridView.setVerticalSpacing((int) (10 * density));
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setOnItemClickListener(this);
		gridView.setSelector(2130837710);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		params.weight = 1;
		params.topMargin = (int) (6 * density);
		params.bottomMargin = (int) (6 * density);
		params.leftMargin = params.rightMargin = (int) (8 * density);
		rootLayout.addView(gridView, params);

		emptyScroll = new ScrollView(this);
		emptyScroll.setFillViewport(true);
		emptyScroll.setVisibility(View.GONE);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		params.weight = 1;
		rootLayout.addView(emptyScroll, params);
		TextView emptyMessage = new TextView(this);
		emptyMessage.setText(2131362266);
		emptyMessage.setTextColor(0xFF7F7F7F);
		emptyMessage.setPadding((int) (10 * density), (int) (10 * density),
				(int) (10 * density), 0);
		emptyMessage.setTextSize(20);
		emptyMessage.setGravity(Gravity.CENTER);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		emptyScroll.addView(emptyMessage, params);

		adView = new AdView(this, com.google.ads.AdSize.a, "YOUR_AD_UNIT_ID");
		adView.loadAd(new com.google.ads.AdRequest());
		rootLayout.addView(adView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Marks the ad view as added, since it is appended to the layout here.
		headerAdded = true;
		setContentView(rootLayout);
	}

	/**
	 * theme_base_time is written only when absent, so the first run's base time is kept later on;
	 * the update time defaults to the current formatted time.
	 */
	void saveSettings() {
		if (null == updateTime)
			updateTime = DateUtils.formatDateTime(null);

		if (null == prefs.getString("theme_base_time"))
			prefs.putString("theme_base_time", "" + baseTime);
		prefs.putString("theme_check_time", checkTime);
		prefs.putString("theme_update_time", updateTime);
	}

	public abstract void refreshList();

	/**
	 * apply selected interface theme by resolving the corresponding drawable
	 * file.
	 * 
	 * @param style
	 */
	protected void applyBackground(int style) {
		// Styles 0 to 2 use fixed drawables. Style 3 loads the package named in preferences and
		// uses its bg_main drawable; any other value leaves the background unchanged.
		DrawableCache cache = DrawableCache.getInstance();
		switch (style) {
		case 0:
			rootLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
			break;
		case 1:
			rootLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
			break;
		case 2:
			rootLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
			break;
		case 3:
			PreferenceStore p = PreferenceStore.getInstance(activityContext
					.getApplicationContext());
			String packageName = p.getString("theme_package_name");
			ThemeManager manager = ThemeManager.getInstance(activityContext
					.getApplicationContext());
			manager.loadThemePackage(packageName);
			rootLayout.setBackgroundDrawable(manager
					.getDrawable("bg_main"));
			break;
		}
	}

	/**
	 * mark image has been downloaded.
	 * 
	 * @param i
	 */
	protected void markImageDownloaded(long i) {
		// Unlike the other update helpers, this has no try block, so a provider exception reaches
		// the caller.
		ContentValues value = new ContentValues();
		value.put("image_download", Boolean.valueOf(true));
		resolver.update(StyleColumns.CONTENT_URI, value,
				"_id=" + i, null);
	}

	protected void openUrl(String url) {
		// Failures such as no activity able to handle the URL are ignored.
		try {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW);
			urlIntent.setData(Uri.parse(url));
			activityContext.startActivity(urlIntent);
		} catch (Exception e) {
		}
	}

	protected void downloadStyle(String baseTime, String login, String defiance) {
		// Runs the theme list update on its own thread; the menu handler passes "0" and "6" as the
		// last two arguments.
		new ThemeUpdateThread(this, baseTime, login, defiance).start();
	}

	public abstract void setRefreshPending();

	protected void syncWithServer(String imageUrl) {
		new ImageDownloadThread(this, imageUrl).start();
	}

	public abstract boolean takeRefreshPending();

	public abstract String getActivityTag();

	/**
	 * registers this device at the server and stores the returned UID.
	 */
	protected void registerDevice() {
		// Stores the UID only when the reply's MsgType is lsRegister, Return is "0" and a UID
		// element exists; any other reply, or none, leaves preferences untouched.
		ClientRequest registration = new ClientRequest(getApplicationContext());
		registration.setType(1);
		HttpRequest connection = new HttpRequest("http://api.example/smspcontrol/ls.htm",
				registration, getApplicationContext(), false);
		DocumentLoader response = connection.send();
		if (null != response) {
			RequestParams type = response.findElement(null, "MsgType");

			if (null != type && "lsRegister".equals(type.getValue())) {
				RequestParams ret = response.findElement(null, "Return");
				RequestParams uid = response.findElement(null, "UID");

				if (null != ret && "0".equals(ret.getValue())) {
					if (null != uid) {
						prefs.putString("UID", uid
								.getValue());
						prefs.save();
					}
				}
			}
		}
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Whether the theme last tapped is installed now, so that its stored install status can be
	 * brought up to date.
	 */
	boolean isThemeInstalled() {
		// As this method reads it, a version level of 16 means not installed; with no selection it
		// returns false.
		return null != selectedPackage
				&& 16 != AppUtils.getPackageVersionLevel(activityContext, selectedPackage, 0);
	}

	/** Forgets the theme last tapped. */
	void resetSelection() {
		selectedPackage = null;
		selectedUrl = null;
		selectedId = -1;
	}

	/**
	 * A network state of 0 counts as signed out.
	 */
	protected boolean isSignedOut() {
		return NetworkStatus.getInstance(getApplicationContext())
				.getNetworkState() == 0;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Restores the style that changeStyle replaced, then reloads the list if the tap had
		// changed a stored install status.
		if(previousStyle != -1){
			style = previousStyle;
		}
		if (true == pendingRefresh && null != adapter) {
			pendingRefresh = false;
			refreshList();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Window window = getWindow();
		// This flag keeps the window from taking input-method focus away from other windows.
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		resolver = getContentResolver();

		// isPremium stays false whenever isGroupB is true for this code; otherwise it depends on
		// the app store check.
		if (!DeviceIdLists.isGroupB("4502003")) {
			isPremium = AppUtils
					.isAppStoreInstalled(getApplicationContext());
		}

		activityContext = this;

		themeHelper = new BytesCodec(this);

		checkTime = DateUtils.formatCompactDate(null);

		if (getIntent().getBooleanExtra(
						"cn.com.evteria.walisms.internal", false)) {
			internalLaunch = true;
		}

		prefs = PreferenceStore.getInstance(this);

		// On the first run there is no stored value, so the base time is now and only themes
		// updated afterwards count as new.
		baseTime = prefs.getLong("theme_base_time",
				System.currentTimeMillis());

		style = prefs.getInt("style", 2);

		themePackage = prefs.getString("theme_package_name");

		// The adapter is created before buildLayout, which reads its text colour, and attached
		// only after the grid exists.
		adapter = new StyleCursorAdapter(this, style);

		buildLayout();

		gridView.setAdapter(adapter);

		registerPackageReceiver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 52, 0, 2131362262).setIcon(
				2130837753);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing these entries forces the next run to fetch the theme list again instead of
		// using the cached copy.
		if (cacheDirty) {
			prefs.removeEntry("theme_packages");
			prefs.removeEntry("theme_image_urls");
			prefs.removeEntry("theme_package_size");
			prefs.removeEntry("theme_image_path");
			prefs.removeEntry("theme_titles");
		}
		/**
		 * close cached cursor prepared for adapter.
		 */
		Cursor c = adapter.getCursor();
		if (null != c && !c.isClosed()) {
			c.close();
		}

		// unregister receiver
		if (null != packageReceiver) {
			unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}

		// Released last; after this the adapter must not bind rows, since bindView uses
		// themeHelper.
		themeHelper.release();
		themeHelper = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The row _id is truncated to int and reused by the provider updates and by changeStyle.
		selectedId = (int) id;

		Cursor cursor = adapter.getCursor();
		if (cursor.moveToPosition(position)) {
			setRefreshPending();
			// The theme_id column decides the branch: 0 to 2 are built-in styles and 3 is a
			// package theme.
			int theme = cursor.getInt(11);

			switch (theme) {
			case 0:
			case 1:
			case 2: {
				changeStyle(theme);
			}
				break;
			case 3: {
				// The package name and url are stored encoded and are decoded before the
				// install-status check.
				int status = cursor.getInt(5);
				selectedPackage = new String(BytesCodec.decode(cursor
						.getBlob(2)));

				selectedUrl = new String(BytesCodec.decode(cursor
						.getBlob(3)));

				int currentVersion = AppUtils.getPackageVersionLevel(
						activityContext, selectedPackage,
						0);
				// store the install status if it changed.
				if (status != currentVersion) {
					updateInstallStatus(selectedId, currentVersion);
					pendingRefresh = true;
					status = currentVersion;
				} else {
					pendingRefresh = false;
				}

				// The three branches: level 48 goes through changeStyle with the row id, 32 asks
				// for confirmation first, and any other level opens the apply dialog.
				if (48 == status) {
					changeStyle(selectedId);
				} else if (32 == status) {
					confirmThemeChange(selectedPackage,
							selectedUrl);
				} else {
					applyTheme(selectedPackage,
							selectedUrl);
				}
			}
			}
			// The first tap on a row clears its new badge.
			if (cursor.getInt(12) == 0) {
				markClicked(selectedId);
			}
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean handled = false;

		// Only back presses while the progress dialog is showing are handled; returning true
		// consumes the key so the handler's message 5 can close the dialog.
		if (KeyEvent.KEYCODE_BACK == keyCode && null != progressDialog
				&& progressDialog.isShowing()) {
			cancelled = true;
			if (null != uiHandler) {
				uiHandler.sendEmptyMessage(5);
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 52: {
			// Ignored while an update runs. Without a stored update time, it falls back to a
			// formatted Date whose fields are all zero.
			if (false == updating) {
				String baseTime = prefs.getString("theme_update_time");

				if (null == baseTime) {
					Date date = new Date(0, 0, 0, 0, 0, 0);
					baseTime = DateUtils.formatDateTime(date);
				}
				downloadStyle(baseTime, "0", "6");
			}
		}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (null != gridView) {
			// The first visible position is saved so onResume can scroll back to it.
			firstVisible = gridView.getFirstVisiblePosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The background is reapplied because style may have changed while the screen was paused.
		applyBackground(style);
		if (firstVisible >= 0 && null != gridView) {
			gridView.setSelection(firstVisible);
		}
	}

	/**
	 * Adapter of the theme grid; shows the built-in themes and the theme
	 * images of the other themes.
	 */
	final class StyleCursorAdapter extends CursorAdapter {

		/**
		 * Weak reference to the owning activity, read once in the constructor to obtain
		 * listContext.
		 */
		private final WeakReference<ThemeCommonActivity> activityRef;

		private Context listContext;

		private DrawableCache drawableLoader;

		private int styleType;

		private int textColor;

		private String packageName;

		/**
		 * Starts with no cursor and with auto-requery on. styleType is fixed here, so the text
		 * colour and the selected mark follow the style at creation time.
		 */
		public StyleCursorAdapter(Context context, int style) {
			super(context, null, true);
			styleType = style;
			activityRef = new WeakReference<ThemeCommonActivity>(
					(ThemeCommonActivity) context);
			listContext = (Context) activityRef.get();
			drawableLoader = DrawableCache.getInstance();
			Resources res = listContext.getResources();
			switch (styleType) {
			case 0:
				textColor = res.getColor(2131230739);
				break;
			case 1:
				textColor = res.getColor(2131230764);
				break;
			case 2:
				textColor = res.getColor(2131230796);
				break;
			// Any style other than 0 to 2 takes its text colour from the saved theme package's
			// style_topics colour.
			default:
				PreferenceStore p = PreferenceStore
						.getInstance(listContext);
				packageName = p.getString("theme_package_name");
				ThemeManager manager = ThemeManager.getInstance(listContext);
				manager.loadThemePackage(packageName);
				textColor = manager.getColor("style_topics");
				break;
			}
		}

		public int getTextColor() {
			return this.textColor;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Local rows show a bundled drawable chosen by package name; a local package outside
			// those three gets no image. Other rows take their image from themeHelper.
			boolean rommed = 1 == cursor.getInt(6);
			String pack = new String(BytesCodec.decode(cursor
					.getBlob(2)));
			String image = cursor.getString(7);

			Drawable drawable = null;
			ItemViewHolder holder = (ItemViewHolder) view.getTag();

			if (rommed) {
				if (pack.equalsIgnoreCase("cn.com.evteria.walisms.theme.bamboo")) {
					drawable = drawableLoader.getDrawable(listContext,
							2130837821);
				} else if (pack.equalsIgnoreCase("cn.com.evteria.walisms.theme.summer")) {
					drawable = drawableLoader.getDrawable(listContext,
							2130837822);
				} else if (pack.equalsIgnoreCase("cn.com.evteria.walisms.theme.spacecraft")) {
					drawable = drawableLoader.getDrawable(listContext,
							2130837820);
				}
			} else {
				drawable = themeHelper.getThemeImage(pack, image);
			}

			holder.thumbnail.setBackgroundDrawable(drawable);

			holder.titleView.setText(cursor.getString(1));

			boolean enabled;

			int themeId = cursor.getInt(11);

			// With a custom style, only the row for the saved package is marked; otherwise the row
			// whose theme id equals the style is marked.
			if (3 == styleType) {
				enabled = (themeId == 3 && packageName.equalsIgnoreCase(pack));
			} else {
				enabled = (styleType == themeId);
			}

			if (true == enabled) {
				holder.imageContainer.setBackgroundDrawable(drawableLoader
						.getDrawable(listContext, 2130837587));
				holder.cornerIcon.setBackgroundDrawable(drawableLoader.getDrawable(
						listContext, 2130837827));
				holder.cornerIcon.setVisibility(View.VISIBLE);
			} else {
				holder.imageContainer.setBackgroundDrawable(drawableLoader.getDrawable(
						listContext, 2130837597));
				holder.cornerIcon.setVisibility(View.GONE);
			}

			// Rows with click other than 1 show the new badge.
			if (1 != cursor
					.getInt(12)) {
				holder.newBadge
						.setBackgroundResource(2130837765);
				holder.newBadge.setVisibility(View.VISIBLE);
			} else {
				holder.newBadge.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup group) {
			// The item view is a vertical column: a frame holding the image container (thumbnail
			// plus a bottom-left corner icon), then a title bar with the badge and a weighted
			// title. The holder stored as the tag lets bindView reach these views without
			// searching.
			ItemViewHolder holder = new ItemViewHolder();

			LinearLayout root = new LinearLayout(listContext);
			root.setOrientation(LinearLayout.VERTICAL);

			root.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			RelativeLayout frame = new RelativeLayout(listContext);

			root.addView(frame, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			RelativeLayout imageContainer = new RelativeLayout(listContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			frame.addView(imageContainer, params);

			ImageView thumbnail = new ImageView(listContext);
			RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
					(int) (80 * density), (int) (127 * density));
			rParams.topMargin = (int) Math.ceil(3.3 * density);
			rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			imageContainer.addView(thumbnail, rParams);

			ImageView selectedSign = new ImageView(listContext);
			RelativeLayout.LayoutParams rParams2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imageContainer.addView(selectedSign, rParams2);

			LinearLayout tBar = new LinearLayout(listContext);
			tBar.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params2.gravity = Gravity.CENTER_HORIZONTAL;

			root.addView(tBar, params2);

			ImageView newView = new ImageView(listContext);
			newView.setVisibility(View.GONE);

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			params3.gravity = Gravity.CENTER_VERTICAL;
			tBar.addView(newView, params3);
			TextView titleView = new TextView(listContext);
			titleView.setTextSize(12);
			titleView.setTextColor(textColor);
			titleView.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			params4.gravity = Gravity.CENTER;
			tBar.addView(titleView, params4);

			holder.cornerIcon = selectedSign;
			holder.newBadge = newView;
			holder.titleView = titleView;
			holder.thumbnail = thumbnail;
			holder.imageContainer = imageContainer;
			root.setTag(holder);

			return root;
		}
	}

	/**
	 * Child views of one grid item, created in newView and filled in bindView.
	 */
	private final class ItemViewHolder {
		/**
		 * thumbnail to be displayed.<br>
		 */
		ImageView thumbnail;

		/**
		 * theme title.
		 */
		TextView titleView;

		/**
		 * badge of themes not clicked yet.
		 */
		ImageView newBadge;

		/**
		 * shows current selected theme.
		 */
		ImageView cornerIcon;
		
		/**
		 * Background switched between the selected and unselected frames by bindView.
		 */
		RelativeLayout imageContainer;
	}
}
