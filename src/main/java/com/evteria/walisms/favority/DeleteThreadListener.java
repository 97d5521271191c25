package com.evteria.walisms.favority;

import android.content.DialogInterface;

import cn.com.evteria.walisms.provider.ProviderContracts;

/**
 * Deletes every favourite row of the activity's current thread in the folder shown. Token 4100 makes the query handler
 * clear the selection and reload.
 */
class DeleteThreadListener implements DialogInterface.OnClickListener {
    final FavorityConversationActivity activity;

    DeleteThreadListener(FavorityConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String where = "favority_id=? and thread_id=?";
        activity.queryHandler.startDelete(4100, null, ProviderContracts.FavoriteSmsColumns.CONTENT_URI, where,
                new String[] {String.valueOf(activity.favorityId), String.valueOf(activity.threadId)});
    }
}
