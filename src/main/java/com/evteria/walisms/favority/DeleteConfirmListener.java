package com.evteria.walisms.favority;

import android.content.DialogInterface;

import cn.com.evteria.walisms.provider.ProviderContracts;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final FavoritySmsActivity activity;
	final long messageId;

	DeleteConfirmListener(FavoritySmsActivity activity, long messageId) {
		this.activity = activity;
		this.messageId = messageId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.queryHandler.startDelete(8194, null,
				ProviderContracts.FavoriteConversationColumns.CONTENT_URI,
				"_id=" + messageId, null);
	}
}
