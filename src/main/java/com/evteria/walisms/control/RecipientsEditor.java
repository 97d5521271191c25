package com.evteria.walisms.control;

import android.content.Context;
import android.text.Annotation;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

/**
 * The recipients field of the compose screen. Recipients are separated by commas. A recipient
 * picked from the contacts is shown as "Name <number>" and keeps its number in an Annotation
 * span named "number"; a typed recipient is the number itself. When text holding an annotation is
 * replaced, AnnotationClearingWatcher drops the stale span.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {
	private static final String NUMBER_ANNOTATION = "number";

	public RecipientsEditor(Context context) {
		this(context, null);
	}

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
		setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		addTextChangedListener(new AnnotationClearingWatcher(this));
	}

	/**
	 * Appends a picked contact. An empty name shows the number alone.
	 */
	public void addRecipient(String name, String number) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		Editable text = getText();
		String shown = TextUtils.isEmpty(name) || name.equals(number) ? number : name + " <" + number + ">";
		SpannableString chip = new SpannableString(shown);
		chip.setSpan(new Annotation(NUMBER_ANNOTATION, number), 0, shown.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The new recipient is separated from the one before it.
		String before = text.toString().trim();
		if (before.length() > 0 && !before.endsWith(",")) {
			text.append(", ");
		}
		text.append(chip);
		text.append(", ");
		setSelection(getText().length());
	}

	/**
	 * The recipients now in the field, in order. Blank tokens are skipped.
	 */
	public RecipientList getRecipients() {
		Editable text = getText();
		RecipientList list = new RecipientList();
		int length = text.length();
		int start = 0;
		while (start < length) {
			int end = text.toString().indexOf(',', start);
			// A comma inside a picked contact's name does not end the recipient.
			while (end >= 0) {
				int spanEnd = numberSpanEnd(text, end);
				if (spanEnd <= end) {
					break;
				}
				end = text.toString().indexOf(',', spanEnd);
			}
			if (end < 0) {
				end = length;
			}
			String token = text.subSequence(start, end).toString().trim();
			if (token.length() > 0) {
				String number = null;
				Annotation[] annotations = text.getSpans(start, end, Annotation.class);
				for (Annotation annotation : annotations) {
					if (NUMBER_ANNOTATION.equals(annotation.getKey())) {
						number = annotation.getValue();
						break;
					}
				}
				if (number == null) {
					number = token;
				}
				list.add(number);
			}
			start = end + 1;
		}
		return list;
	}

	private static int numberSpanEnd(Spanned text, int pos) {
		for (Annotation annotation : text.getSpans(pos, pos + 1, Annotation.class)) {
			if (NUMBER_ANNOTATION.equals(annotation.getKey()) && text.getSpanStart(annotation) <= pos
					&& text.getSpanEnd(annotation) > pos) {
				return text.getSpanEnd(annotation);
			}
		}
		return -1;
	}

	/**
	 * The recipient numbers of the field.
	 */
	public static class RecipientList {
		private final ArrayList<String> numbers = new ArrayList<String>();

		void add(String number) {
			numbers.add(number);
		}

		public int count() {
			return numbers.size();
		}

		public String[] getNumbers() {
			return numbers.toArray(new String[numbers.size()]);
		}
	}
}
