/*
 * Keeps the send button in step with the recipients editor. After every edit it reloads the
 * recipient list into the activity and enables the button only while at least one recipient is
 * present, and it reports each change as user interaction.
 */
package com.evteria.walisms.schedule;

import android.text.Editable;
import android.text.TextWatcher;

class ComposeTextWatcher implements TextWatcher {

	final ComposeScheduleTaskActivity activity;

	ComposeTextWatcher(ComposeScheduleTaskActivity activity) {
		super();
		this.activity = activity;
	}

	public void afterTextChanged(Editable s) {
		activity.recipients = activity.recipientsEditor.getRecipients();
		if (activity.recipients.count() > 0) {
			activity.updateSendButtonState(true);
		} else {
			activity.updateSendButtonState(false);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.onUserInteraction();
	}
}
