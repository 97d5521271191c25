/*
 * Shows a picker screen that lets the user tick phone numbers from either the cached phone
 * contacts or the SIM contacts, and then return them. Each source is queried into a cursor, either
 * in full by reloadCursor or filtered by applySearchFilter. That cursor is handed to the inner
 * ContactAdapter, which builds each row and ticks the rows whose number is already in
 * selectedContacts. Sync callbacks from the two managers, and several user actions, post numeric
 * message codes to a Handler instead of changing the UI directly. The section indexer and the
 * letter strip are rebuilt whenever the source changes. The OK button packs the selected numbers,
 * names and types into an Intent, which goes either to this activity's caller or to the parent tab
 * activity.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.LetterScrollView;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import cn.com.evteria.area.AreaLoader;
import cn.com.evteria.area.AreaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.ContactCache;
import unnamed.ContactCache2;
import unnamed.CountedSectionIndexer;
import unnamed.DrawableCache;
import unnamed.SimContactsManager;
import unnamed.ThemeManager;

public class ContactListActivity extends ListActivity implements
		DialogInterface.OnClickListener, DialogInterface.OnKeyListener,
		TextWatcher, View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, ContactCache.SyncListener, SimContactsManager.Listener,
		LetterScrollView.LetterSelectListener {
	/**
	 * Static, so it is shared by every instance of the screen; it is filled once, on the first
	 * onCreate, from the default display, and its density converts dp sizes in onCreate and
	 * onConfigurationChanged.
	 */
	private static DisplayMetrics displayMetrics = null;
	/**
	 * Built from the current source's section names and per-section counts; it stays null until
	 * those exist, and the adapter falls back to harmless values while it is null.
	 */
	CountedSectionIndexer sectionIndexer;
	Context context;
	ProgressDialog progressDialog;
	/**
	 * Only read by reloadCursor: the empty-result message is posted only while this is below 1.
	 */
	int loadState;
	ContactCache contactManager;
	SimContactsManager simManager;
	/**
	 * 1 means the SIM contacts held by simManager; the shown code otherwise sets it to 0, which
	 * means the contact cache. Menu item 69 switches between the two.
	 */
	int sourceMode;
	private PreferenceStore prefs;
	/**
	 * Taken from the launch intent; true means the screen runs on its own and finishes with
	 * setResult, while false means it is hosted by a SelectContactTabActivity parent that receives
	 * the result.
	 */
	private boolean standalone;
	LetterScrollView letterScroll;
	private TextView letterHint;
	private EditText searchEdit;
	private ContactAdapter adapter;
	private TextView titleView;
	private QLinearLayoutExpand expandLayout;
	private View bottomBar;
	private Button okButton;
	private Button cancelButton;
	private int buttonTextColor;
	/**
	 * Keyed by phone number, so two rows with the same number share one selection entry; the map
	 * is cleared again in onCreate.
	 */
	private HashMap<String, ContactInfo> selectedContacts = new HashMap<String, ContactInfo>(
			32);
	/**
	 * Set once cached data has been shown; it decides which of the back-key handlers acts.
	 */
	boolean contactsLoaded = false;
	/**
	 * Set when onCreate decides that a full contact load is needed; onSyncFinished then records in
	 * the preferences that the first load is done.
	 */
	private boolean pendingFirstLoad = false;
	/**
	 * True while the trimmed search text is non-empty; it hides the section letters in rows and
	 * the letter strip.
	 */
	boolean searching = false;
	/**
	 * X position, in the parent's coordinates, where the clear icon area begins; 0 means no clear
	 * icon has been measured, so onTouch never reports a clear press.
	 */
	private int searchRightEdge = 0;
	private Drawable checkedIcon;
	private Drawable uncheckedIcon;
	private Drawable clearIcon;
	private Drawable searchIcon;
	/**
	 * Set by onTouch when the finger lifts past searchRightEdge, and read and reset by the click
	 * handler for the search box.
	 */
	private boolean clearPressed = false;
	private String searchText = null;
	private int numberColor;
	private int sectionColor;
	private int themeStyle;
	/**
	 * False while the letter strip is being touched, so that scroll callbacks neither overwrite
	 * nor hide the letter popup the strip is driving.
	 */
	private boolean letterHintEnabledFlag = true;
	/**
	 * True when the "load_sim" preference shows that SIM contacts have never been loaded;
	 * onChanged then stores that preference after the first load.
	 */
	private boolean simLoadPending = false;
	/**
	 * Last state reported by the list; 0 is the idle state, in which the scroll letter popup is
	 * hidden.
	 */
	private int scrollState;
	/**
	 * Cached so that onConfigurationChanged only redoes the padding on a real orientation change.
	 */
	private int orientation;

	/**
	 * Column order matters: bindView and onScroll read by index, with 1 for the name, 2 for the
	 * number text, 3 for the id, 4 for the type and 5 for the section.
	 */
	private static final String[] contactColumns = { "_id", "name",
			"numbers", "person_id", "number_type", "section" };

	/**
	 * Same positional layout as the contact columns, so one adapter and one onScroll can read
	 * either source with the same indexes.
	 */
	private final String[] simColumns = { "_id", "name", "number",
			"data1", "card", "section" };

	private int nameColor;
	private int letterBgColor;
	/**
	 * Receives message codes 0 to 3 from this class; onDestroy sets it to null, and every posting
	 * site checks for null before sending.
	 */
	private Handler handler = new ContactListHandler(this);
	
	/**
	 * Returns null for a null or blank word; otherwise it upper-cases the first character of the
	 * untrimmed word and maps anything outside A to Z to '#'. For example "zhang" gives 'Z',
	 * "9lives" gives '#', and " bob" also gives '#', because its first character is the space.
	 */
	private final Character sectionOf(String word) {
		if (word == null || word.trim().length() == 0)
			return null;

		char c = word.toUpperCase().charAt(0);
		if (c < 'A' || c > 'Z')
			c = '#';

		return Character.valueOf(c);
	}

	/**
	 * Picks backgrounds, icons and text colours for style 0, 1 or 2 from the app's bundled
	 * resources, and for style 3 from a theme package named in the preferences. Any other style
	 * value skips straight to the shared tail. Because onResume calls it every time, a style
	 * chosen elsewhere takes effect when the screen comes back. The icons stored here are later
	 * used by bindView and onItemClick.
	 */
	private void applyTheme() {
		DrawableCache bmpCache = DrawableCache.getInstance();
		ListView list = getListView();
		Resources res = getResources();
		switch (themeStyle) {
		case 0:
			titleView.setTextColor(res.getColor(2131230737));
			titleView.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837599));
			letterScroll.setTouchBackground(bmpCache.getDrawable(this, 2130837704));
			searchEdit.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837642));
			letterHint.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837554));
			letterHint.setTextColor(res.getColor(2131230742));
			bottomBar.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837546));
			okButton.setBackgroundResource(2130837571);
			buttonTextColor = res.getColor(2131230746);
			cancelButton.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837571));
			cancelButton.setTextColor(res.getColor(2131230746));
			expandLayout.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837565));
			expandLayout.setBackgroundImage(bmpCache.getDrawable(this, 2130837568));
			if (list != null) {
				list.setDivider(bmpCache.getDrawable(this, 2130837708));
				list.setSelector(bmpCache.getDrawable(this, 2130837562));
			}
			checkedIcon = bmpCache.getDrawable(this, 2130837635);
			uncheckedIcon = bmpCache.getDrawable(this, 2130837651);
			clearIcon = bmpCache.getDrawable(this, 2130837638);
			searchIcon = bmpCache.getDrawable(this, 2130837681);
			letterBgColor = res.getColor(2131230804);
			nameColor = res.getColor(2131230740);
			numberColor = res.getColor(2131230723);
			sectionColor = res.getColor(2131230743);
			break;

		case 1:
			titleView.setTextColor(res.getColor(2131230762));
			titleView.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837600));
			letterScroll.setTouchBackground(bmpCache.getDrawable(this, 2130837706));
			searchEdit.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837643));
			letterHint.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837553));
			letterHint.setTextColor(res.getColor(2131230769));
			bottomBar.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837547));
			okButton.setBackgroundResource(2130837572);
			buttonTextColor = res.getColor(2131230772);
			cancelButton.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837572));
			cancelButton.setTextColor(res.getColor(2131230772));
			expandLayout.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837566));
			expandLayout.setBackgroundImage(bmpCache.getDrawable(this, 2130837569));
			if (list != null) {
				list.setDivider(bmpCache.getDrawable(this, 2130837709));
				list.setSelector(bmpCache.getDrawable(this, 2130837563));
			}
			checkedIcon = bmpCache.getDrawable(this, 2130837636);
			uncheckedIcon = bmpCache.getDrawable(this, 2130837652);
			clearIcon = bmpCache.getDrawable(this, 2130837638);
			searchIcon = bmpCache.getDrawable(this, 2130837682);
			
			letterBgColor = res.getColor(2131230772);
			nameColor = res.getColor(2131230767);
			numberColor = res.getColor(2131230750);
			sectionColor = res.getColor(2131230775);
			break;

		case 3:
			// The theme package name comes from preferences and must be loaded into ThemeManager
			// before any getColor or getDrawable lookup below.
			String nick = PreferenceStore.getInstance(this).getString("theme_package_name");
			ThemeManager themeManager = ThemeManager.getInstance(this);
			themeManager.loadThemePackage(nick);
			titleView.setTextColor(themeManager.getColor("title"));
			titleView.setBackgroundDrawable(themeManager.getDrawable("bg_top"));
			Drawable bg = themeManager.getDrawable("letter_bg");
			// A theme package without its own letter background falls back to the bundled drawable
			// used by style 0.
			if (bg != null) {
				letterScroll.setTouchBackground(bg);
			} else {
				letterScroll.setTouchBackground(bmpCache.getDrawable(this, 2130837704));
			}
			searchEdit.setBackgroundDrawable(themeManager.getDrawable("contact_search_editor"));
			letterHint.setBackgroundDrawable(themeManager.getDrawable("bg_hitchar"));
			letterHint.setTextColor(themeManager.getColor("contact_popup_letter"));
			bottomBar.setBackgroundDrawable(themeManager.getDrawable("bg_bottom"));
			okButton.setBackgroundDrawable(themeManager.getDrawable("bg_ok_contact"));
			buttonTextColor = themeManager.getColor("bg_button_contact");
			cancelButton.setBackgroundDrawable(themeManager.getDrawable("bg_ok_contact"));
			cancelButton.setTextColor(buttonTextColor);
			expandLayout.setBackgroundDrawable(themeManager.getDrawable("bg_main"));
			expandLayout.setBackgroundImage(themeManager.getTailDrawable("bg_main_tail"));
			if (list != null) {
				list.setDivider(themeManager.getDrawable("list_divider"));
				list.setSelector(themeManager.getDrawable("bg_listitem_selector"));
			}
			checkedIcon = themeManager.getDrawable("contact_checked");
			uncheckedIcon = themeManager.getDrawable("contact_uncheck");
			clearIcon = themeManager.getDrawable("contact_search_close");
			searchIcon = themeManager.getDrawable("icon_search");
			
			letterBgColor = themeManager.getColor("bg_letter");
			// A colour of 0 is fully transparent in ARGB, so it is replaced by opaque grey here
			// and, for the section colour below, by opaque black.
			if (letterBgColor == 0) {
				letterBgColor = 0xff666666;
			}
			nameColor = themeManager.getColor("contact_item");
			numberColor = themeManager.getColor("sms_list_default");
			sectionColor = themeManager.getColor("contact_section_header");
			if (sectionColor == 0) {
				sectionColor = 0xff000000;
			}
			break;

		case 2:
			titleView.setTextColor(res.getColor(2131230794));
			titleView.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837598));
			letterScroll.setTouchBackground(bmpCache.getDrawable(this, 2130837703));
			searchEdit.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837641));
			letterHint.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837553));
			letterHint.setTextColor(res.getColor(2131230799));
			bottomBar.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837545));
			okButton.setBackgroundResource(2130837570);
			buttonTextColor = res.getColor(2131230803);
			cancelButton.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837570));
			cancelButton.setTextColor(res.getColor(2131230803));
			expandLayout.setBackgroundDrawable(bmpCache.getDrawable(this, 2130837564));
			expandLayout.setBackgroundImage(bmpCache.getDrawable(this, 2130837567));
			if (list != null) {
				list.setDivider(bmpCache.getDrawable(this, 2130837707));
				list.setSelector(bmpCache.getDrawable(this, 2130837561));
			}
			checkedIcon = bmpCache.getDrawable(this, 2130837634);
			uncheckedIcon = bmpCache.getDrawable(this, 2130837650);
			clearIcon = bmpCache.getDrawable(this, 2130837638);
			searchIcon = bmpCache.getDrawable(this, 2130837680);
			
			letterBgColor = res.getColor(2131230804);
			nameColor = res.getColor(2131230797);
			numberColor = res.getColor(2131230780);
			sectionColor = res.getColor(2131230800);
			break;
		}
		// Shared by every style: it colours the letter strip, puts the search icon on the left of
		// the box, and sets the OK button to match the current selection.
		letterScroll.setLetterColor(letterBgColor);
		searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
		// OK is greyed and disabled while nothing is selected, using the same rule as
		// updateOkButton.
		if (selectedContacts.isEmpty()) {
			okButton.setTextColor(Color.GRAY);
			okButton.setEnabled(false);
		} else {
			okButton.setTextColor(buttonTextColor);
			okButton.setEnabled(true);			
		}
	}

	/**
	 * Called after every tick or untick so that OK is enabled exactly when at least one number is
	 * selected.
	 */
	private void updateOkButton() {
		if (selectedContacts.isEmpty()) {
			okButton.setTextColor(Color.GRAY);
			okButton.setEnabled(false);			
		} else {
			okButton.setEnabled(true);			
			okButton.setTextColor(buttonTextColor);
		}
	}
	
	/**
	 * Chooses a search column from the first character of the already trimmed and lower-cased
	 * text. A letter from a to z (type 0) matches the abbr or name_phonet columns; a digit, '+' or
	 * '-' (type 1) matches the number column; anything else (type 2) matches name. For example
	 * "138" in cache mode gives the clause numbers like '%138%', and "li" gives abbr like '%li%'
	 * or name_phonet like '%li%'. The new cursor replaces the old one through changeCursor.
	 */
	final void applySearchFilter() {
		int type = 0;
		// An empty text leaves the current cursor alone; afterTextChanged restores the full list
		// in that case.
		if (searchText == null || searchText.length() <= 0)
			return;
		char c = searchText.charAt(0);
		if (c < 'a' || c > 'z') {
			if ((c >= '0' && c <= '9') || c == '+' || c == '-') {
				type = 1;
			} else {
				type = 2;
			}
		}
		// Quotes are doubled so the text stays inside the SQL string literal
		String escapedText = searchText.replace("'", "''");
		StringBuilder sb = new StringBuilder(256);
		Cursor cur;
		// The SIM table names its number column "number", while the cache names it "numbers".
		if (1 == sourceMode) {
			switch (type) {
			case 0:
				sb.append("abbr").append(" like '%").append(escapedText)
						.append("%' or ").append("name_phonet")
						.append(" like '%").append(escapedText).append("%'");
				break;

			case 1:
				sb.append("number").append(" like '%").append(escapedText)
						.append("%'");
				break;

			case 2:
				sb.append("name").append(" like '%").append(escapedText)
						.append("%'");
				break;
			}
			if (adapter != null && contactManager != null) {
				cur = simManager
						.queryContacts(simColumns, sb.toString(), null, true);
				adapter.changeCursor(cur);
			}
		} else {
			switch (type) {
			case 0:
				sb.append("abbr").append(" like '%").append(escapedText)
						.append("%' or ").append("name_phonet")
						.append(" like '%").append(escapedText).append("%'");
				break;

			case 1:
				sb.append("numbers").append(" like '%").append(escapedText)
						.append("%'");
				break;

			case 2:
				sb.append("name").append(" like '%").append(escapedText)
						.append("%'");
				break;
			}

			if (adapter != null && contactManager != null) {
				cur = contactManager.query(contactColumns,
						sb.toString(), null, true);
				adapter.changeCursor(cur);
			}
		}
	}

	/**
	 * Hides the soft keyboard using the window token of whatever view has focus, then moves focus
	 * to the list so the search box no longer holds it.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder binder = getCurrentFocus().getWindowToken();
		imm.hideSoftInputFromWindow(binder, 0);
		getListView().requestFocus();
	}

	/**
	 * Loads the unfiltered list for the current source; cache rows are limited to those whose
	 * duplication column is 0. Nothing happens once onDestroy has cleared the adapter.
	 */
	final void reloadCursor() {
		Cursor cur = null;
		if (adapter != null) {
			if (1 == sourceMode && simManager != null) {
				cur = simManager.queryContacts(simColumns, null, null, false);
			} else {
				if (contactManager != null) {
					cur = this.contactManager.query(contactColumns, 
									"duplication = "
									+ Integer.toString(0), null, false);
				}
			}
			// An empty or missing result posts message 3, but only while loadState is below 1.
			if ((cur == null || cur.getCount() == 0) && handler != null) {
				if (loadState < 1) {
					handler.sendEmptyMessage(3);
				}
			}

			// Passed to the adapter even when null, which empties the list.
			adapter.changeCursor(cur);
		}
	}
	
	/**
	 * Registers this activity as a listener on the current source and only then asks that source
	 * to refresh. Message 0 is posted whether or not a manager was available.
	 */
	private void startLoading() {
		
		if (1 == sourceMode) {
			if (simManager != null) {
				this.simManager.addListener(this);
				this.simManager.requestRefresh();
			}
		} else {
			if (contactManager != null) {
				this.contactManager.addListener(this);
				this.contactManager.refresh();
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Message 2 is also what onSyncFinished posts outside the first load.
	 */
	public void onSyncStarted() {
		if (handler != null) {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Shows the touched letter in the popup, then maps it to a section index. A letter after the
	 * last section goes to the last section, and one before the first section goes to section 0.
	 * Otherwise only an exact, case-insensitive match counts, and -1 means none was found. With
	 * sections {"a","c","m"}, "z" gives 2, "#" gives 0 because '#' sorts before 'a', and "b" gives
	 * -1, so the list does not move.
	 */
	public void onLetterSelected(String hint) {
		ListView mListView;
		int position;
		String key_word;

		letterHint.setText(hint);
		key_word = hint.toLowerCase();
		if (sectionIndexer != null) {
			Object[] sections = sectionIndexer.getSections();
			int size = sections.length;
			if (size == 0)
				return;

			position = -1;
			if (key_word.compareToIgnoreCase((String) sections[size - 1]) > 0) {
				position = size - 1;
			} else if (key_word.compareToIgnoreCase((String) sections[0]) >= 0) {
				for (int i = 0; i < size; i++) {
					if (key_word.equalsIgnoreCase((String) sections[i])) {
						position = i;
						break;
					}
				}
			} else {
				position = 0;
			}

			mListView = getListView();
			if (position != -1) {
				// The header count is added because the search box header occupies list position
				// 0, ahead of the adapter's rows.
				mListView.setSelection(mListView.getHeaderViewsCount() + sectionIndexer
						.getPositionForSection(position));
			} else {
				// With no section match, only "#" and "z" still move the list; every other letter
				// leaves it where it is.
				if (key_word.equalsIgnoreCase("#")) {
					mListView.setSelection(0);
				} else if (key_word.equalsIgnoreCase("z")) {
					mListView.setSelection(sectionIndexer.getSections().length - 1);
				}
			}
		}
	}
	
	/**
	 * Trims and lower-cases the text. A non-empty result enters search mode: it hides the letter
	 * strip, filters the cursor and moves the icon to the right as a clear icon. searchRightEdge
	 * is then set to the right edge minus the right compound padding, which is where that icon
	 * begins. Text that becomes empty only does something if a search was active.
	 */
	@Override
	public void afterTextChanged(Editable newText) {
		if (newText != null) {
			searchText = newText.toString();
			if (searchText != null) {
				searchText = searchText.trim().toLowerCase();
				if (searchText.length() > 0) {
					searching = true;
					letterScroll.setVisibility(View.GONE);
					applySearchFilter();
					adapter.notifyDataSetChanged();
					searchEdit.setCompoundDrawablesWithIntrinsicBounds(null,
							null, clearIcon, null);
					searchRightEdge = searchEdit.getRight()
							- searchEdit.getCompoundPaddingRight();
					return;
				}
			}
			// When leaving search mode, the edge is reset to the box's right edge, so no touch
			// inside the box can lie beyond it. Then the full list and the letter strip come back.
			if (searching) {
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon,
						null, null, null);
				searchRightEdge = searchEdit.getRight();
				hideKeyboard();
				this.letterScroll.setVisibility(View.VISIBLE);
				this.searching = false;
				reloadCursor();
			}
		}
	}

	/**
	 * Called by the contact cache when a sync ends. After a first or forced full load it stores
	 * the "first" flag and the current version marker, so the next onCreate compares past both of
	 * its version thresholds and takes the fast path. It then posts message 1; other syncs post 2.
	 */
	@Override
	public void onSyncFinished() {
		if (this.pendingFirstLoad) {
			if (prefs != null) {
				prefs.putString("first", "true");
				prefs.putString("version_loading", "ANDROIDWLDX_3.8.0");
				prefs.save();
			}
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		} else {
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
	}

	/**
	 * Called by the SIM manager. On the first SIM load it stores "load_sim", so later switches to
	 * the SIM source skip loading, and it posts 1; otherwise it posts 2. In both cases
	 * ContactCache2 is then asked to check whether it needs a refresh.
	 */
	@Override
	public void onChanged() {
		if (simLoadPending) {
			if (prefs != null) {
				prefs.putString("load_sim", "true");
				prefs.save();
			}
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		} else {
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
		}
		ContactCache2.getInstance(this.getApplicationContext())
			.checkRefresh();
	}

	/**
	 * The letter strip is being touched, so its popup stays visible and scroll-driven hint
	 * handling is suspended until onTouchUp.
	 */
	@Override
	public void onTouchDown() {
		letterHintEnabledFlag = false;
		letterHint.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTouchUp() {
		letterHintEnabledFlag = true;
		letterHint.setVisibility(View.GONE);
	}

	/**
	 * Only the dialog's first (positive) button starts a reload; other buttons do nothing here.
	 */
	public void onClick(DialogInterface dlg, int btn) {
		if (DialogInterface.BUTTON1 == btn)
			startLoading();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 48 is the id given to the search box in onCreate. A click clears the box only if the
		// preceding touch lifted over the clear icon.
		case 48:
			if (this.clearPressed) {
				// setText fires afterTextChanged at once while searching is still true, so its
				// restore path runs first. The code after it then decides the letter strip's
				// visibility from the section count.
				searchEdit.setText("");
				this.clearPressed = false;
				this.searching = false;
				if (this.sectionIndexer != null) {
					if (sectionIndexer.getSections().length > 0) {
						letterScroll.setVisibility(View.VISIBLE);
					} else {
						letterScroll.setVisibility(View.INVISIBLE);
					}
				} else {
					letterScroll.setVisibility(View.INVISIBLE);
				}
				hideKeyboard();
				adapter.notifyDataSetChanged();
			}
			break;

		case 2131558402:
			Intent intent = new Intent();

			// The three outputs are filled in one pass over the map, so index i of numbers, names
			// and types belongs to the same contact, even though HashMap iteration order is
			// unspecified. Two selections give two numbers, two names and a types array of length
			// 2.
			int size = selectedContacts.size();
			if (size > 0) {
				ArrayList<String> numbers = new ArrayList<String>(size);
				ArrayList<String> names = new ArrayList<String>(size);
				int[] types = new int[size];

				int index = 0;
				Iterator<String> it = selectedContacts.keySet().iterator();
				while (it.hasNext()) {
					String num = (String) it.next();
					numbers.add(num);
					ContactInfo info = selectedContacts.get(num);
					// The number field of ContactInfo is filled with the row's display name in
					// onItemClick, so this list holds names.
					names.add(info.number);
					types[index] = info.type;
					index++;
				}
				if (standalone) {
					intent.putStringArrayListExtra("cn.com.evteria.walisms.basecomposeactivity.vcard_number", numbers);
					intent.putStringArrayListExtra("cn.com.evteria.walisms.basecomposeactivity.vcard_name", names);
					intent.putExtra("cn.com.evteria.walisms.basecomposeactivity.vcard_type", types);
					// -1 is Activity.RESULT_OK. Only this standalone path sends the types array;
					// the tab path sends a count instead.
					setResult(-1, intent);
					finish();
				} else {
					intent.putExtra("cn.com.evteria.walisms.counts", numbers.size());
					intent.putStringArrayListExtra("cn.com.evteria.walisms.ui.SelectContactTabActivity.numbers", numbers);
					intent.putStringArrayListExtra("cn.com.evteria.walisms.ui.SelectContactTabActivity.names", names);
					((SelectContactTabActivity) getParent()).returnResult(intent);
				}
			} else {
				// With nothing selected, OK behaves like cancel.
				if (standalone) {
					finish();	
				} else {
					((SelectContactTabActivity) getParent()).applyStyle();					
				}
				
			}
			break;

		case 2131558403:
			if (standalone) {
				finish();
			} else {
				((SelectContactTabActivity) getParent()).applyStyle();
			}
			break;
		}
	}

	/**
	 * Handles orientation changes without recreating the activity. The horizontal list padding is
	 * 8dp in portrait and 12dp otherwise, while the top and bottom padding are raw pixels (5 and
	 * 15). At density 1.5 that means 12px or 18px on each side.
	 */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (orientation != config.orientation) {
			orientation = config.orientation;

			float density = displayMetrics.density;
			ListView list = getListView();
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				list.setPadding((int) (density * 8F), 5,
						(int) (density * 8F), 15);
			} else {
				list.setPadding((int) (density * 12F), 5,
						(int) (density * 12F), 15);
			}
		}
	}

	/**
	 * Sets up the screen in a fixed order: launch flag, preferences, layout, display metrics,
	 * managers, views and then data. The contact cache is paused here and resumed in onDestroy.
	 * The theme style defaults to 2 when none is stored. The search box is built in code and added
	 * as a list header.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		standalone = getIntent().getBooleanExtra("cn.com.evteria.walisms.ui.contactlistactivity.not_tab", false);
		prefs = PreferenceStore.getInstance(this);
		setContentView(2130903040);
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
					.getMetrics(displayMetrics);
		}
		if (selectedContacts != null) {
			selectedContacts.clear();
		}
		this.simManager = SimContactsManager.getInstance(this.getApplicationContext());
		this.contactManager = ContactCache.getInstance(this.getApplicationContext());
		this.contactManager.pause();
		this.context = this;
		this.themeStyle = prefs.getInt("style", 2);

		titleView = (TextView) findViewById(2131558400);
		if (standalone) {
			titleView.setVisibility(View.VISIBLE);
		}
		letterScroll = (LetterScrollView) findViewById(2131558405);
		letterScroll.setOnLetterSelectListener(this);
		letterHint = (TextView) findViewById(2131558406);
		letterHint.setVisibility(View.GONE);
		expandLayout = (QLinearLayoutExpand) findViewById(2131558404);
		
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setLayoutParams(new ListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		searchEdit = new EditText(this);
		searchEdit.setSingleLine(true);
		searchEdit.setImeOptions(0x40000000);
		// This id is what onClick and onTouch switch on to recognise the search box.
		searchEdit.setId(48);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(-1, -2);
		lllp.gravity = 17;
		// Margins are converted from dp; at density 2 the box gets 70px on each side and 16px
		// above and below.
		float density = displayMetrics.density;
		lllp.setMargins((int) (density * 35F),
				(int) (density * 8F), 
				(int) (density * 35F),
				(int) (density * 8F));
		header.addView(searchEdit, lllp);
		searchEdit.addTextChangedListener(this);
		searchEdit.setOnClickListener(this);
		searchEdit.setOnTouchListener(this);
		bottomBar = findViewById(2131558401);

		okButton = (Button) findViewById(2131558402);
		okButton.setOnClickListener(this);
		okButton.setOnTouchListener(new ButtonTouchListener());
		okButton.setText(2131361998);
		okButton.setTextSize(18F);
		
		cancelButton = (Button) findViewById(2131558403);
		cancelButton.setOnClickListener(this);
		cancelButton.setOnTouchListener(new ButtonTouchListener());
		cancelButton.setText(2131361997);
		cancelButton.setTextSize(18F);
		
		this.adapter = new ContactAdapter(getApplicationContext());
		ListView list = getListView();
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		list.addHeaderView(header);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		// Initial padding uses the same orientation rule as onConfigurationChanged, and the
		// orientation is cached for it.
		this.orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			list.setPadding((int) (density * 8F), 5,
					(int) (density * 8F), 15);
		} else {
			list.setPadding((int) (density * 12F), 5,
					(int) (density * 12F), 15);
		}
		String firstFlag = prefs.getString("first");
		String loadingVersion = prefs
				.getString("version_loading");
		// First run or contacts stored by an old version: load everything again
		if (firstFlag == null || loadingVersion == null
				|| (loadingVersion
						.compareToIgnoreCase("ANDROIDWLDX_2.1.0") < 0)) {
			// Full load: the letter strip stays hidden and message 0 is posted. A load is
			// scheduled only if none is running; otherwise this activity just joins the running
			// load as a listener. The version check is a case-insensitive string comparison.
			this.pendingFirstLoad = true;
			this.letterScroll.setVisibility(View.INVISIBLE);
			this.handler.sendEmptyMessage(0);
			if (!this.contactManager.isLoading()) {
				contactManager.scheduleLoad(this, false, false);
			} else {
				contactManager.addListener(this);
			}
		} else {
			// Stores whose marker sorts before the 3.6.0 one also get the area data initialised
			// from three bundled resources and reloaded.
			if (loadingVersion
					.compareToIgnoreCase("ANDROIDWLDX_3.6.0") < 0) {
				AreaManager
						.getInstance()
						.init(2131099648,
								2131099650,
								2131099649);
				new AreaLoader(this).load();
			}
			// Fast path: cached contacts are shown at once, the indexer is built from the cache's
			// names and counts, and the letter strip appears only if there is at least one
			// section.
			this.pendingFirstLoad = false;
			reloadCursor();
			String[] names = this.contactManager.getNames();
			int[] counts = this.contactManager.getSectionCounts();
			if (names != null && counts != null) {
				this.sectionIndexer = new CountedSectionIndexer(
						names, counts);
			}

			if (names == null || names.length <= 0) {
				letterScroll.setVisibility(View.INVISIBLE);
			} else {
				letterScroll.setVisibility(View.VISIBLE);
			}
			contactsLoaded = true;
			contactManager.addListener(this);
		}
	}

	/**
	 * Item 69 switches the source, and its title and icon name the current source; item 53 reloads
	 * the current source. onPrepareOptionsMenu keeps item 69 in step after each switch.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (1 == sourceMode) {
			menu.add(0, 69, 0, 2131362360).setIcon(2130837722);
		} else {
			menu.add(0, 69, 0, 2131362359).setIcon(2130837751);
		}
		menu.add(0, 53, 0, 2131362294).setIcon(2130837754);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Closes the adapter's cursor and drops the adapter, so a later reloadCursor does nothing. It
	 * then unregisters from both managers and resumes the cache paused in onCreate. Clearing the
	 * handler makes every null-checked posting site skip its message.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.adapter != null) {
			Cursor c = adapter.getCursor();
			if (c != null && !c.isClosed()) {
				c.close();
			}
			adapter = null;
		}
		contactManager.removeListener(this);
		simManager.removeListener(this);
		contactManager.resume();
		contactManager = null;
		simManager = null;
		handler = null;
	}

	/**
	 * Toggles the tapped row's selection by number and swaps its icon at once. The search header
	 * carries no holder tag, so tapping it returns early. A new selection stores the display name,
	 * the id and the cursor's type column (read into holder.position by bindView).
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		ContactItemHolder holder = (ContactItemHolder) v.getTag();
		if (holder == null)
			return;
		ImageView iconView = holder.iconView;
		if (selectedContacts.containsKey(holder.number)) {
			iconView.setBackgroundDrawable(uncheckedIcon);
			selectedContacts.remove(holder.number);
		} else {
			iconView.setBackgroundDrawable(checkedIcon);
			ContactInfo info = new ContactInfo();
			info.number = holder.displayName;
			info.id = holder.id;
			info.type = holder.position;
			selectedContacts.put(holder.number, info);
		}
		updateOkButton();
		v.invalidate();
	}

	/**
	 * Key listener for a dialog: Back pressed before the data is shown posts message 1 and is
	 * consumed, so the dialog does not handle it itself.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !contactsLoaded) {
			handler.sendEmptyMessage(1);
			return true;
		}
		return false;
	}

	/**
	 * After loading, the first Back press, ignoring key repeats, unregisters from the current
	 * source before the default handling closes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && contactsLoaded
				&& event.getRepeatCount() == 0) {
			if (1 == sourceMode) {
				simManager.removeListener(this);
			} else {
				contactManager.removeListener(this);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Item 53 reloads the current source. Item 69 leaves search mode and switches between the
	 * cache and the SIM. The SIM is loaded on first use and shown from cache afterwards, with its
	 * indexer and letter strip rebuilt from the SIM sections.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 53:
			startLoading();
			break;

		case 69:
			this.searching = false;
			if (sourceMode != 1) {
				sourceMode = 1;
				simLoadPending = !prefs.getBoolean("load_sim", false);
				if (simLoadPending) {
					startLoading();
				} else {
					reloadCursor();
					String[] names = this.simManager.getSections();
					int[] counts = this.simManager.getSectionCounts();
					if ((names != null) && (counts != null)) {
						this.sectionIndexer = new CountedSectionIndexer(
								names, counts);
					}
					if ((names == null) || (names.length <= 0)) {
						letterScroll.setVisibility(View.INVISIBLE);
					} else {
						letterScroll.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Switching back to the cache rebuilds the list and indexer from cached data
				// without reloading.
				sourceMode = 0; 
				reloadCursor();
				String[] names = this.contactManager.getNames();
				int[] counts = this.contactManager.getSectionCounts();
				if ((names != null) && (counts != null)) {
					this.sectionIndexer = new CountedSectionIndexer(
							names, counts);
				}
				if ((names == null) || (names.length <= 0)) {
					letterScroll.setVisibility(View.INVISIBLE);
				} else {
					letterScroll.setVisibility(View.VISIBLE);
				}
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes item 69's title and icon before the menu opens, because sourceMode may have
	 * changed since the menu was created.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem item = menu.findItem(69);
			if (1 == sourceMode) {
				if (item != null) {
					item.setTitle(2131362360);
					item.setIcon(2130837722);
				}
			} else {
				if (item != null) {
					item.setTitle(2131362359);
					item.setIcon(2130837751);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The theme is applied again on every resume, and the search box gets focus back if a search
	 * was active.
	 */
	protected void onResume() {
		super.onResume();
		applyTheme();
		if (searching) {
			searchEdit.requestFocus();
		}
	}

	/**
	 * Shows the section letter of the top visible row, but only while the user is scrolling and
	 * not touching the letter strip. Because the header is list position 0, the cursor row is
	 * firstVisible - 1: a firstVisible of 4 reads row 3. A firstVisible of 0 asks for row -1,
	 * which moveToPosition rejects, so nothing is shown.
	 */
	public void onScroll(AbsListView l, int firstVisible, int visibleCount, int totalCount) {
		if(this.letterHintEnabledFlag && scrollState != 0) {
			Cursor c = adapter.getCursor();
			if (c != null) {
				// The search header occupies the first list position
				if (c.moveToPosition(firstVisible-1)) {
					CharSequence cs = c.getString(5);
					if (cs != null) {
						Character hint = sectionOf((String)cs);
						if (hint != null) {
							letterHint.setText(hint.toString());
							letterHint.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

	}

	/**
	 * Returning to the idle state (0) hides the scroll popup, unless the letter strip is driving
	 * it.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (letterHintEnabledFlag && this.scrollState == 0) {
			letterHint.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTextChanged(CharSequence chars, int p2, int p3, int p4) {
		
	}
	
	/**
	 * On the up action (code 1) it records whether the touch ended over the clear icon. getX is
	 * relative to the box, so adding getLeft puts it in the same parent coordinates as
	 * searchRightEdge. Returning false lets the normal click follow, and the click handler reads
	 * clearPressed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		switch (id) {
		case 48:
			if (event.getAction() == 1)
				if (event.getX() + v.getLeft() > searchRightEdge && searchRightEdge > 0)
					clearPressed = true;
				else
					clearPressed = false;
			break;
		}
		return false;
	}
	/**
	 * Cursor adapter that starts with no cursor and with auto-requery off; the activity swaps
	 * cursors through changeCursor. It builds every row view in code and answers SectionIndexer
	 * calls by delegating to the activity's sectionIndexer.
	 */
	private final class ContactAdapter extends CursorAdapter implements
			SectionIndexer {
		private Context context;
		private final float density;
		private ViewGroup.LayoutParams itemParams;
		private float textSize = 16F;
		private int sectionWidth;
		private int namePadding;
		private int rightPadding;

		/**
		 * Fills a recycled row from cursor columns 1 to 4 and applies the theme colours held by
		 * the activity. It keeps the number, name, id and type in the holder for onItemClick. The
		 * check icon is chosen from selectedContacts, so a recycled view always reflects the row
		 * it now shows.
		 */
		public void bindView(View itemView, Context context, Cursor cur) {
			ContactItemHolder holder = (ContactItemHolder) itemView.getTag();
			String name = cur
					.getString(1);
			holder.labelView
					.setText(name);
			holder.labelView.setTextColor(nameColor);
			holder.labelView.setTextSize(16F);
			String number = cur
					.getString(2);
			holder.valueView
					.setText(number);
			holder.valueView.setTextColor(numberColor);
			holder.valueView.setTextSize(16F);
			holder.number = number;
			holder.displayName = name;
			holder.id = cur
					.getLong(3);
			holder.position = cur
					.getInt(4);
			if(selectedContacts.containsKey(holder.number)) {
				holder.iconView.setBackgroundDrawable(checkedIcon);
			} else {
				holder.iconView.setBackgroundDrawable(uncheckedIcon);
			}
		}

		/**
		 * Returns the adapter position rather than a row id; onItemClick reads its data from the
		 * row's holder instead.
		 */
		public long getItemId(int position) {
			return (long) position;
		}

		/**
		 * -1 when no indexer exists; getView relies on this to show no section letters.
		 */
		public int getPositionForSection(int section) {
			return sectionIndexer == null ? -1 : sectionIndexer
					.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return sectionIndexer == null ? -1 : sectionIndexer
					.getSectionForPosition(position);
		}

		/**
		 * With no indexer it reports a single blank section, so the list always has a sections
		 * array to read.
		 */
		public Object[] getSections() {
			return sectionIndexer == null ? (new String[] { " " })
					: sectionIndexer.getSections();
		}

		/**
		 * Overrides the cursor adapter's view creation to draw a section letter only on the first
		 * row of each section. With section counts {3,2}, positions 0 and 3 show letters. During a
		 * search every letter is made invisible rather than gone, so the space is kept and the
		 * name columns stay aligned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cur = getCursor();
			cur.moveToPosition(position);
			if (convertView == null) {
				convertView = newView(context, cur, parent);
			}
			bindView(convertView, context, cur);

			ContactItemHolder itemHolder = (ContactItemHolder) convertView.getTag();
			if (searching) {
				itemHolder.textView.setVisibility(View.INVISIBLE);
			} else {
				int section = getSectionForPosition(position);
				if (getPositionForSection(section) == position) {
					String letter = (String) sectionIndexer.getSections()[section];
					itemHolder.textView.setText(letter.toUpperCase());
					itemHolder.textView.setTextSize(18F);
					itemHolder.textView.setVisibility(View.VISIBLE);
				} else {
					itemHolder.textView.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		/**
		 * Builds one row: a fixed-width section letter, a vertical name-and-number block weighted
		 * to take the remaining width, and the check icon, with the row's right padding keeping
		 * clear space on the right edge. The holder is stored as the row's tag so bindView and
		 * onItemClick can find its views.
		 */
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			ContactItemHolder itemHolder = new ContactItemHolder();
			
			LinearLayout layoutStack = new LinearLayout(context);
			layoutStack.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			layoutStack.setOrientation(LinearLayout.HORIZONTAL);
			layoutStack.setGravity(Gravity.CENTER_VERTICAL);
			layoutStack.setPadding(0, 0, rightPadding, 0);

			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setWidth(sectionWidth);
			textView.setTextSize(textSize);
			textView.setTextColor(sectionColor);
			itemHolder.textView = textView;
			layoutStack.addView(itemHolder.textView, itemParams);

			LinearLayout contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.setGravity(Gravity.CENTER_VERTICAL);
			contentLayout.setPadding(namePadding, 0, 0, 0);

			TextView labelView = new TextView(context);
			labelView.setGravity(Gravity.LEFT);
			labelView.setTextSize(textSize);
			// Black is only the starting colour; bindView sets the theme's name and number colours
			// on every bind.
			labelView.setTextColor(0xff000000);
			labelView.setSingleLine();
			itemHolder.labelView = labelView;
			contentLayout.addView(itemHolder.labelView, itemParams);

			TextView valueView = new TextView(context);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(textSize);
			valueView.setTextColor(0xff000000);
			valueView.setSingleLine();
			valueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			itemHolder.valueView = valueView;
			contentLayout.addView(itemHolder.valueView, itemParams);

			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lllp.weight = 1.0f;
			layoutStack.addView(contentLayout, lllp);
			
			ImageView imageView = new ImageView(context);
			imageView.setPadding(namePadding, 0, 0, 0);
			itemHolder.iconView = imageView;
			layoutStack.addView(itemHolder.iconView, itemParams);
			
			layoutStack.setTag(itemHolder);
			return layoutStack;
		}

		/**
		 * Sizes are converted from dp with the context's density. At density 1.5 the section
		 * column is 45px, the name padding 7px (7.5 truncated) and the right padding 60px.
		 */
		public ContactAdapter(Context ctx) {
			super(ctx, null, false);
			context = ctx;
			itemParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			density = ctx.getResources().getDisplayMetrics().density;
			sectionWidth = (int)(30 * density);
			namePadding = (int)(5 * density);
			rightPadding = (int)(40 * density);
		}
	}
}
