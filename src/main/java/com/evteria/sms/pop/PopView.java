/*
 * Scroll view wrapping a single text view that shows an icon on its first line and the message
 * text below it; tapping the text calls the pop listener. The constructor only stores size,
 * density, flag and listener, so a subclass must call addTextView before setTextWithIcon, since
 * textView is null until then.
 */
package com.evteria.sms.pop;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PopView extends ScrollView implements View.OnClickListener {

	protected Context context;
	protected TextView textView;
	private OnPopClickListener listener;
	private float density;
	protected boolean autoClose;
	protected int baseSize;

	public interface OnPopClickListener {
		public void onPopClick();
	}

	public PopView(Context context, int size, int type, Typeface tf, boolean autoClose, OnPopClickListener listener) {
		super(context);
		initPopView(context, size);

		this.listener = listener;
		this.autoClose = autoClose;
	}

	private void initPopView(Context context, int size) {
		this.context = context;
		this.baseSize = size;
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * A ScrollView takes only one direct child, so this is meant to be called once.
	 */
	protected void addTextView(int textSize, Typeface tf) {
		textView = new TextView(context);
		textView.setTextSize(textSize);
		textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
		textView.setOnClickListener(this);

		if (tf != null){
			textView.setTypeface(tf, Typeface.BOLD);
		}
		
		LinearLayout.LayoutParams text2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// An 8 dp right margin, which is 16 px at density 2.
		text2.rightMargin = (int) (8.0f * density);
		this.addView(textView, text2);
	}

	protected void setTextWithIcon(String text, int icon) {
		// Produces the icon as an ImageSpan over one object-replacement character, then a newline,
		// then the text; null or empty text leaves only the icon.
		Editable textBuilder = Editable.Factory.getInstance().newEditable("");
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int start = builder.length();
		builder.append("\uFFFC"); // the character which should be replaced by the spannable image
		builder.setSpan(new ImageSpan(context, icon), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textBuilder.append(builder);
		textBuilder.append('\n');
		if (text != null && text.length() > 0){
			textBuilder.append(text);
		}
		textView.setText(textBuilder);
	}

	/**
	 * Fires for taps on the text view, the only view registered with this listener.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onPopClick();
		}
	}

}
