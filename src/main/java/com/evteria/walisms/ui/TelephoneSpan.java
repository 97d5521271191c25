/*
 * Clickable text span that hands its stored text to the given listener when tapped;
 * TEL_PREFIX_LENGTH is 4, the length of "tel:".
 */
package com.evteria.walisms.ui;

import android.text.style.ClickableSpan;
import android.view.View;

public final class TelephoneSpan extends ClickableSpan {
	public interface TextClickListener {

		abstract void onTextClicked(String clickedText);

	}

	private String text;
	public static final int TEL_PREFIX_LENGTH = "tel:".length();
	private TextClickListener listener;

	public TelephoneSpan(String text, TextClickListener listener) {
		super();
		this.text = text;
		this.listener = listener;
	}

	@Override
	public void onClick(View paramView) {
		listener.onTextClicked(text);
	}

}
