/*
 * Applies the protection type chosen in the folder's lock-type dialog. Choosing no protection is
 * stored directly. Choosing pattern or password opens the matching set-up screen with the folder
 * id, which returns under request code 528 or 512.
 */
package com.evteria.walisms.favority;

import android.content.DialogInterface;
import android.content.Intent;

import com.evteria.walisms.ui.secure.ChooseLockPassword;
import com.evteria.walisms.ui.secure.ChooseLockPattern;

class LockTypeClickListener implements DialogInterface.OnClickListener
{
    final FavorityFolderActivity folderActivity;

    LockTypeClickListener(FavorityFolderActivity activity)
    {
        folderActivity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent;
        // Negative values are dialog button ids rather than list positions, so a button click
        // leaves the dialog open and changes nothing.
        if (which < 0)
            return;

        dialog.dismiss();
        // A position outside 0 to 2 only closes the dialog.
        switch (which)
        {
        case 0: // No protection
            folderActivity.setFolderSecureMode(folderActivity.favoriteId, 0);
            break;

        case 1: // Pattern protection
            intent = new Intent(folderActivity.context, ChooseLockPattern.class);
            intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", folderActivity.favoriteId);
            folderActivity.startActivityForResult(intent, 528);
            break;

        case 2: // Password protection
            intent = new Intent(folderActivity.context, ChooseLockPassword.class);
            intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", folderActivity.favoriteId);
            folderActivity.startActivityForResult(intent, 512);
            break;
        }
    }
}
