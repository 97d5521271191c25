/*
 * Runs a favorites backup off the UI thread: it copies the database file, then exports the
 * favorites, and reports progress, completion or failure through the activity's message handler.
 */
package com.evteria.walisms.favority;

import unnamed.AppUtils;

class BackupThread extends Thread
{
    final FavorityFolderActivity folderActivity;

    BackupThread(FavorityFolderActivity activity)
    {
        folderActivity = activity;
    }

    @Override
    public void run()
    {
        // Set before the first message is posted, because the handler reads this flag to choose
        // between its backup and restore texts.
        folderActivity.processing = true;
        try
        {
            folderActivity.messageHandler.sendEmptyMessage(0x6048); // show progress
            AppUtils.backupDatabase(folderActivity, "fsms.db", "/sdcard/walisms/backup_favorites/");
            (new BackupHelper(folderActivity)).backupFavorites();
            folderActivity.messageHandler.sendEmptyMessage(0x604B); // operation completed
        }
        catch (Exception e)
        {
            folderActivity.messageHandler.sendEmptyMessage(0x604A); // operation failed
        }
    }
}
