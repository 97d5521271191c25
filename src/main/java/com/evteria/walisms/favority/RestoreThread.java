/*
 * Restores favorites off the UI thread. It copies the backup database over the app's own database
 * file, then runs the favorites restore, and reports progress, completion or failure through the
 * activity's handler.
 */
package com.evteria.walisms.favority;

import java.io.File;

import unnamed.FileUtils;

class RestoreThread extends Thread
{
    final FavorityFolderActivity folderActivity;

    RestoreThread(FavorityFolderActivity activity)
    {
        folderActivity = activity;
    }
    
    @Override
    public void run()
    {
        // Cleared before posting, so the handler shows the restore texts rather than the backup
        // ones.
        folderActivity.processing = false;
        try
        {
            folderActivity.messageHandler.sendEmptyMessage(0x6048); // show progress
            FileUtils.copyFile(new File("/sdcard/walisms/backup_favorites/fsms.db"), new File(folderActivity
                .getDatabasePath("fsms.db").getAbsolutePath()), true);
            (new BackupHelper(folderActivity)).restoreFavorites(true);
            folderActivity.messageHandler.sendEmptyMessage(0x604B); // operation completed
        }
        catch (Exception e)
        {
            folderActivity.messageHandler.sendEmptyMessage(0x604A); // operation failed
        }
    }
}
