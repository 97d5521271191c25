package com.evteria.walisms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.DrawableCache;
import unnamed.ResourceConfig;
import unnamed.ThemeManager;

/**
 * The help screen of the More list: questions with their answers, from the string arrays
 * "help_questions" and "help_answers" (same length, one answer per question), shown in the chosen
 * style like the other More screens.
 */
public class QHelpActivity extends Activity {
	private TextView titleView;
	private QLinearLayoutExpand contentLayout;
	private ListView listView;
	private int itemColor;
	private int detailColor;
	private String[] questions;
	private String[] answers;

	private class HelpAdapter extends BaseAdapter {
		private final float density;

		HelpAdapter(Context context) {
			density = context.getResources().getDisplayMetrics().density;
		}

		@Override
		public int getCount() {
			return questions == null ? 0 : questions.length;
		}

		@Override
		public Object getItem(int position) {
			return questions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row;
			TextView question;
			TextView answer;
			if (convertView == null) {
				row = new LinearLayout(QHelpActivity.this);
				row.setOrientation(LinearLayout.VERTICAL);
				row.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				int pad = (int) (density * 8);
				row.setPadding(pad, pad, pad, pad);
				question = new TextView(QHelpActivity.this);
				question.setTextSize(18);
				row.addView(question);
				answer = new TextView(QHelpActivity.this);
				answer.setTextSize(15);
				row.addView(answer);
			} else {
				row = (LinearLayout) convertView;
				question = (TextView) row.getChildAt(0);
				answer = (TextView) row.getChildAt(1);
			}
			question.setText(questions[position]);
			question.setTextColor(itemColor);
			answer.setText(answers != null && position < answers.length ? answers[position] : "");
			answer.setTextColor(detailColor);
			return row;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConfig config = ResourceConfig.getInstance(getApplicationContext());
		questions = config.getStringArray("help_questions");
		answers = config.getStringArray("help_answers");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(17);
		titleView.setText(R.string.more_help);
		root.addView(titleView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		contentLayout = new QLinearLayoutExpand(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		listView = new ListView(this);
		listView.setCacheColorHint(0);
		contentLayout.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		root.addView(contentLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		applyTheme();
		listView.setAdapter(new HelpAdapter(this));
		setContentView(root);
	}

	/** The stored style (default 2), as WebActivity applies it, plus the help text colours. */
	private void applyTheme() {
		DrawableCache cache = DrawableCache.getInstance();
		int style = PreferenceStore.getInstance(this).getInt("style", 2);
		Resources resources = getResources();
		itemColor = resources.getColor(R.color.help_item);
		detailColor = resources.getColor(R.color.help_item_detail);
		switch (style) {
		case 0:
			titleView.setBackgroundDrawable(cache.getDrawable(this, R.drawable.bg_top_greenstyle));
			titleView.setTextColor(resources.getColor(R.color.green1));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this, R.drawable.bg_main_greenstyle));
			contentLayout.setBackgroundImage(cache.getDrawable(this, R.drawable.bg_main_tail_green));
			listView.setDivider(cache.getDrawable(this, R.drawable.list_divider_greenstyle));
			break;
		case 1:
			titleView.setBackgroundDrawable(cache.getDrawable(this, R.drawable.bg_top_orangestyle));
			titleView.setTextColor(resources.getColor(R.color.orange1));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this, R.drawable.bg_main_orangestyle));
			contentLayout.setBackgroundImage(cache.getDrawable(this, R.drawable.bg_main_tail_orange));
			listView.setDivider(cache.getDrawable(this, R.drawable.list_divider_orangestyle));
			break;
		case 2:
			titleView.setBackgroundDrawable(cache.getDrawable(this, R.drawable.bg_top_bluestyle));
			titleView.setTextColor(resources.getColor(R.color.blue1));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this, R.drawable.bg_main_bluestyle));
			contentLayout.setBackgroundImage(cache.getDrawable(this, R.drawable.bg_main_tail_blue));
			listView.setDivider(cache.getDrawable(this, R.drawable.list_divider_bluestyle));
			break;
		case 3: {
			ThemeManager mgr = ThemeManager.getInstance(this);
			mgr.loadThemePackage(PreferenceStore.getInstance(this).getString("theme_package_name"));
			titleView.setTextColor(mgr.getColor("title"));
			titleView.setBackgroundDrawable(mgr.getDrawable("bg_top"));
			contentLayout.setBackgroundDrawable(mgr.getDrawable("bg_main"));
			contentLayout.setBackgroundImage(mgr.getTailDrawable("bg_main_tail"));
			listView.setDivider(mgr.getDrawable("list_divider"));
			itemColor = mgr.getColor("help_item");
			detailColor = mgr.getColor("help_item_detail");
			break;
		}
		default:
			break;
		}
	}
}
