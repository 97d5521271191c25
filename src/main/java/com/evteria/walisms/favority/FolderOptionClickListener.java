/*
 * Handles a click in the folder options dialog by branching on the folder's protection type. An
 * unprotected folder is deleted at once. A password or pattern folder first opens the matching
 * confirm screen with the folder id, and the result comes back to the activity's onActivityResult
 * under request code 515 or 531.
 */
package com.evteria.walisms.favority;

import android.content.DialogInterface;
import android.content.Intent;

import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

class FolderOptionClickListener implements DialogInterface.OnClickListener
{
    final FavorityFolderActivity folderActivity;

    FolderOptionClickListener(FavorityFolderActivity activity)
    {
        folderActivity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent;
        // The clicked item (which) is not read, and any other protection type does nothing.
        switch (folderActivity.favoriteType) {
            default:
                break;
                
            case 1: // Password protected
                intent = new Intent(folderActivity.context, ConfirmLockPassword.class);

                intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", folderActivity.favoriteId);
                folderActivity.startActivityForResult(intent, 515);
                break;

            case 2: // Pattern protected
                intent = new Intent(folderActivity.context, ConfirmLockPattern.class);
                intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", folderActivity.favoriteId);
                folderActivity.startActivityForResult(intent, 531);
                break;
            
            case 0: // Not protected
                folderActivity.deleteFolder();
                break;
        }
    }
}
