/*
 * Lists contacts with their personal labels and lets the user open PersonalLabelEditDialog on a
 * row to change one. onCreate reads the phone-number list from the intent and the style
 * preference, builds the title and list views in code, and attaches a ContactListAdapter that
 * renders the shared contacts list. On the first onResume only, applyTheme styles the views for
 * the chosen style and a message goes to a PersonalManageHandler built around this activity.
 * Clicking a row starts the edit dialog for a result, and a returned label is forwarded to the
 * same handler inside a message bundle.
 */
package com.evteria.walisms.ui.signature;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.ArrayList;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

public class PersonalManageActivity extends BaseActivity implements
		OnItemClickListener {
	/**
	 * Cleared on the first onResume, so theming and the initial handler message run once per
	 * activity instance and not again on each return from the edit dialog.
	 */
	private boolean initialized = true;
	/**
	 * Style preference, read in onCreate before the adapter is built. The adapter constructor,
	 * createItemView and applyTheme all switch on it over cases 0 to 3, and any other value leaves
	 * their colors and drawables unset.
	 */
	private int style;

	private TextView title;
	private QLinearLayoutExpand listContainer;
	private ListView listView;

	ContactListAdapter adapter;
	/**
	 * Rows shown by the adapter, indexed by list position. It starts empty, so the list shows no
	 * rows until items are added to it.
	 */
	ArrayList<ContactItem> contacts = new ArrayList<ContactItem>(8);
	ArrayList<String> numbers;
	ContentResolver resolver;
	StringBuilder builder = new StringBuilder(128);
	/**
	 * Row opened by the last click. It is kept because the dialog's result intent carries only the
	 * label, not the position.
	 */
	int clickedPosition;

	public static final String[] addressNameColumns = new String[] { "address",
			"name" };

	public static String[] nameNumberColumns = new String[] { "name", "numbers" };

	private Handler handler = new PersonalManageHandler(this);

	/**
	 * Stored in each item view's tag by createItemView, so bindView can reach the two text views
	 * directly.
	 */
	final class ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
	}

	/**
	 * One row: display name, phone number, current label, and the exists flag that the edit dialog
	 * uses to choose between update and insert.
	 */
	final class ContactItem {
		public String name;
		public String phoneNumber;
		public String label;
		public boolean exists;
	}

	final class ContactListAdapter extends BaseAdapter {
		private Context context;
		private int titleColor;
		private int subtitleColor;
		private final int padding;
		private final float density;
		private final float textSize = 16;
		private StringBuilder labelBuilder = new StringBuilder(64);

		/**
		 * Colors are picked once here from the outer style. Style 3 fetches them from ThemeManager
		 * by name, and any other unlisted style leaves both at 0, which is a fully transparent
		 * color.
		 */
		public ContactListAdapter(Context context) {
			this.context = context;
			density = context.getResources().getDisplayMetrics().density;
			// 8 dp in pixels, e.g. 12 at density 1.5; used as the text column's left margin.
			padding = (int) (8 * density);

			Resources resources = context.getResources();
			switch (style) {
			case 0:
				titleColor = resources.getColor(2131230740);
				subtitleColor = resources.getColor(2131230723);
				break;
			case 1:
				titleColor = resources.getColor(2131230767);
				subtitleColor = resources.getColor(2131230750);
				break;
			case 2:
				titleColor = resources.getColor(2131230797);
				subtitleColor = resources.getColor(2131230780);
				break;
			case 3:
				ThemeManager themeManager = ThemeManager.getInstance(context
						.getApplicationContext());
				titleColor = themeManager.getColor("contact_item");
				subtitleColor = themeManager.getColor("sms_list_default");
				break;
			}
		}

		private View createItemView() {
			ViewHolder viewHolder = new ViewHolder();

			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			itemLayout.setBackgroundColor(Color.TRANSPARENT);
			itemLayout.setPadding(0, 0, (int) (6 * density), 0);

			LinearLayout layout1 = new LinearLayout(context);
			layout1.setOrientation(LinearLayout.VERTICAL);
			// Width 0 with weight 1 lets the text column take all the width the arrow leaves,
			// since the arrow only wraps its content.
			LayoutParams layoutParams = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1);
			layoutParams.leftMargin = padding;
			itemLayout.addView(layout1, layoutParams);

			TextView titleView = new TextView(context);
			titleView.setTextSize(18);
			titleView.setTextColor(titleColor);
			titleView.setSingleLine(true);
			layout1.addView(titleView, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			viewHolder.titleView = titleView;

			TextView subtitleView = new TextView(context);
			subtitleView.setTextSize(textSize);
			subtitleView.setTextColor(subtitleColor);
			subtitleView.setSingleLine(true);
			layout1.addView(subtitleView, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			viewHolder.subtitleView = subtitleView;

			ImageView arrowView = new ImageView(context);
			switch (style) {
			case 0:
				arrowView
						.setBackgroundResource(2130837539);
				break;
			case 1:
				arrowView
						.setBackgroundResource(2130837540);
				break;
			case 2:
				arrowView
						.setBackgroundResource(2130837538);
				break;
			case 3:
				ThemeManager themeManager = ThemeManager.getInstance(context
						.getApplicationContext());
				arrowView.setBackgroundDrawable(themeManager
						.getDrawable("arrow"));
				break;
			}
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			itemLayout.addView(arrowView, layoutParams);

			// bindView casts this tag back to a ViewHolder, so every view passed to it must have
			// been built by this method.
			itemLayout.setTag(viewHolder);

			return itemLayout;
		}

		/**
		 * Builds the title as a name followed by a label in angle brackets, reusing labelBuilder
		 * after clearing it. With a blank label and name Ann, the brackets hold a fixed resource
		 * string when item.exists is true, or the name again (Ann<Ann>) when it is false. With no
		 * name and no label, a fixed resource string is shown alone. With label Boss the title is
		 * Ann<Boss>, or <Boss> when the name is empty.
		 */
		private void bindView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			ContactItem item = contacts.get(position);
			String name = item.name;
			String label = item.label;
			if (name == null) {
				name = "";
			}

			labelBuilder.delete(0, labelBuilder.length());
			if ((label == null) || (label.trim().length() == 0)) {
				if ((name != null) && (name.length() > 0)) {
					labelBuilder.append(name);
					labelBuilder.append('<');
					if (item.exists) {
						labelBuilder.append(context.getResources().getString(
								2131362308));
					} else {
						labelBuilder.append(name);
					}
					labelBuilder.append('>');
				} else {
					labelBuilder.append(context.getResources().getString(
							2131362056));
				}
				holder.titleView.setText(labelBuilder.toString());
			} else {
				if ((name != null) && (name.length() > 0)) {
					labelBuilder.append(name);
				}
				labelBuilder.append('<');
				labelBuilder.append(item.label);
				labelBuilder.append('>');
				holder.titleView.setText(labelBuilder.toString());
			}

			// A null number sets an empty subtitle, so a recycled view never keeps the previous
			// row's number.
			if (item.phoneNumber != null) {
				holder.subtitleView.setText(item.phoneNumber);
			} else {
				holder.subtitleView.setText("");
			}
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a missing view is built; recycled views are rebound in place.
			if (convertView == null) {
				convertView = createItemView();
			}

			bindView(convertView, position);

			return convertView;
		}

	}

	// Returns the last item when no number matches
	ContactItem findContact(String number) {
		// Linear scan using a case-insensitive number match. An empty list yields null.
		int size = contacts.size();
		ContactItem result = null;
		for (int i = 0; i < size; i++) {
			result = contacts.get(i);
			if (result.phoneNumber.equalsIgnoreCase(number)) {
				break;
			}
		}

		return result;
	}

	/**
	 * Must run after buildLayout, because it styles title, listContainer and listView. Style 3
	 * first loads the theme package named in preferences, then fetches each drawable and color
	 * from ThemeManager by name.
	 */
	private void applyTheme() {
		DrawableCache drawableCache = DrawableCache.getInstance();
		Resources r = getResources();
		switch (style) {
		case 0:
			title.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837599));
			title.setTextColor(r
					.getColor(2131230737));
			listContainer.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837565));
			listContainer.setBackgroundImage(drawableCache.getDrawable(this,
					2130837568));

			listView.setDivider(drawableCache.getDrawable(this,
					2130837708));
			listView.setSelector(drawableCache.getDrawable(this,
					2130837562));
			break;
		case 1:
			title.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837600));
			title.setTextColor(r
					.getColor(2131230762));

			listContainer.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837566));
			listContainer.setBackgroundImage(drawableCache.getDrawable(this,
					2130837569));

			listView.setDivider(drawableCache.getDrawable(this,
					2130837709));
			listView.setSelector(drawableCache.getDrawable(this,
					2130837563));
			break;
		case 2:
			title.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837598));
			title.setTextColor(r
					.getColor(2131230794));

			listContainer.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837564));
			listContainer.setBackgroundImage(drawableCache.getDrawable(this,
					2130837567));

			listView.setDivider(drawableCache.getDrawable(this,
					2130837707));
			listView.setSelector(drawableCache.getDrawable(this,
					2130837561));
			break;
		case 3:
			String packageName = PreferenceStore.getInstance(this).getString(
					"theme_package_name");
			ThemeManager themeManager = ThemeManager.getInstance(this);
			themeManager.loadThemePackage(packageName);

			title.setBackgroundDrawable(themeManager
					.getDrawable("bg_top"));
			title.setTextColor(themeManager
					.getColor("title"));

			listContainer.setBackgroundDrawable(themeManager
					.getDrawable("bg_main"));
			listContainer.setBackgroundImage(themeManager
					.getTailDrawable("bg_main_tail"));

			listView.setDivider(themeManager
					.getDrawable("list_divider"));
			listView.setSelector(themeManager
					.getDrawable("bg_listitem_selector"));
			break;
		default:
			break;
		}
	}

	private void buildLayout() {
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(layoutParams);

		title = new TextView(this);
		title.setTextSize(24);
		title.setGravity(Gravity.CENTER);
		title.setText(2131362288);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		rootLayout.addView(title, layoutParams);

		listContainer = new QLinearLayoutExpand(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 makes the list container fill all the space below the title.
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 0, 1);
		rootLayout.addView(listContainer, layoutParams);

		// Build up list here
		listView = new ListView(this);
		// A transparent cache hint keeps the themed background visible while the list scrolls.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFocusable(true);
		listView.setOnItemClickListener(this);
		listView.setBackgroundResource(2130837710);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		listContainer.addView(listView, layoutParams);

		setContentView(rootLayout);
	}

	/**
	 * Uses the same case-insensitive comparison as findContact, but only reports whether a match
	 * exists.
	 */
	boolean containsContact(String number) {
		boolean result = false;
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			if (contacts.get(i).phoneNumber.equalsIgnoreCase(number)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for the edit dialog's request code is handled. Cancel leaves data null,
		// and this check keeps it from being read. The label then travels to the handler in the
		// message's data bundle.
		if ((resultCode == RESULT_OK)
				&& (12289 == requestCode)) {
			Message msg = handler.obtainMessage(24633);
			Bundle extras = msg.getData();
			extras.putString("cn.com.evteria.walisms.label",
					data.getStringExtra("cn.com.evteria.walisms.label"));
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		numbers = intent.getStringArrayListExtra("cn.com.evteria.walisms.numbers");

		PreferenceStore prefs = PreferenceStore
				.getInstance(getApplicationContext());
		// Defaults to style 2 when unset. It is read before buildLayout and the adapter, because
		// the adapter constructor switches on it.
		style = prefs.getInt("style", 2);

		buildLayout();
		setPaddedContent(listContainer);

		adapter = new ContactListAdapter(this);
		listView.setAdapter(adapter);

		resolver = getContentResolver();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long arg3) {
		// Records the row, then passes its name, number, label and exists flag to the dialog.
		// Request code 12289 must match the one onActivityResult checks.
		if (contacts != null) {
			clickedPosition = position;

			ContactItem contactItem = contacts.get(position);
			Intent intent = new Intent(this, PersonalLabelEditDialog.class);
			intent.putExtra("cn.com.evteria.walisms.contact_name",
					contactItem.name);
			intent.putExtra("cn.com.evteria.walisms.phone_number",
					contactItem.phoneNumber);
			intent.putExtra("cn.com.evteria.walisms.label", contactItem.label);
			intent.putExtra("cn.com.evteria.walisms.exist", contactItem.exists);
			startActivityForResult(intent,
					12289);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (initialized) {
			initialized = false;
			applyTheme();
			handler.sendEmptyMessage(24632);
		}
	}

}
