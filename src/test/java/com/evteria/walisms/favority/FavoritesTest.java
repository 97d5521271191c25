package com.evteria.walisms.favority;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.evteria.walisms.SmsConversationActivity;
import cn.com.evteria.walisms.SmsConversationActivityTest;
import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.provider.FavoriteHelper;

import com.evteria.walisms.ui.components.LockPatternStore;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;

import host.Host;
import host.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Favourite folders, saving a message of a conversation to a folder, viewing it and replying from there. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FavoritesTest {

    private static final String NUMBER = "13800138000";
    private static final String AUTHORITY = "content://cn.com.evteria.walisms.provider.FavorityContentProvider/";
    private long threadId;
    private int savedCount;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        Host.contacts.addContact("Li Lei", NUMBER);
        Uri uri = Host.telephony.receiveSms(NUMBER, "Dinner at seven?", System.currentTimeMillis() - 60000);
        try (Cursor c = resolverQuery(uri, "thread_id", null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
    }

    private static Cursor resolverQuery(Uri uri, String column, String where) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, where, null, "_id");
    }

    /** The values of one column of a favourites table, in _id order. */
    private static String column(String table, String column, String where) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = resolverQuery(Uri.parse(AUTHORITY + table), column, where)) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "|" : "").append(c.getString(0));
            }
        }
        return out.toString();
    }

    private static int column(Activity activity, String smsWhere) {
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://sms"), null, smsWhere, null, null)) {
            return c.getCount();
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    /** The folder list as the main menu opens it. */
    private static FavorityFolderActivity openFolders() {
        Context app = RuntimeEnvironment.getApplication();
        return start(FavorityFolderActivity.class, new Intent(app, FavorityFolderActivity.class));
    }

    private static ListView list(Activity activity) {
        return StartApp.first(activity.getWindow().getDecorView(), ListView.class);
    }

    /** Types a name into the open name dialog and confirms it. */
    private static void enterName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StartApp.first(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
    }

    /** Opens the first folder and its first saved conversation, as the user taps through. */
    private static Activity openFavouriteView(FavorityFolderActivity folders) {
        StartApp.tapRow(list(folders), 0);
        Intent next = Shadows.shadowOf(folders).getNextStartedActivity();
        assertEquals(FavoritySmsActivity.class.getName(), next.getComponent().getClassName());
        Activity conversations = start(FavoritySmsActivity.class, next);
        StartApp.tapRow(list(conversations), 0);
        next = Shadows.shadowOf(conversations).getNextStartedActivity();
        assertEquals(FavorityConversationActivity.class.getName(), next.getComponent().getClassName());
        return start(FavorityConversationActivity.class, next);
    }

    @Test
    public void folderCreateRenameDelete() {
        FavorityFolderActivity activity = openFolders();
        // With no folder yet the default one is made; the last row adds a folder.
        assertEquals(activity.getString(2131361831), column("folder", "folder_name", null));
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());

        StartApp.tapRow(list, 1);
        enterName("  Work ");
        assertEquals(activity.getString(2131361831) + "|Work", column("folder", "folder_name", null));
        assertTrue(StartApp.texts(activity.getWindow().getDecorView()).contains("Work"));
        String workId = column("folder", "_id", "folder_name='Work'");

        StartApp.pickFromContextMenu(StartApp.row(list, 1), 2131361908);
        enterName("Jobs");
        assertEquals("Jobs", column("folder", "folder_name", "_id=" + workId));

        ContentValues saved = new ContentValues();
        saved.put("favority_id", Long.parseLong(workId));
        saved.put("thread_id", threadId);
        saved.put("body", "kept");
        activity.getContentResolver().insert(Uri.parse(AUTHORITY + "fsms"), saved);
        StartApp.pickFromContextMenu(StartApp.row(list, 1), 2131361909);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals("", column("folder", "_id", "_id=" + workId));
        assertEquals("", column("fsms", "_id", "favority_id=" + workId));
        assertFalse(StartApp.texts(activity.getWindow().getDecorView()).contains("Jobs"));
    }

    @Test
    public void blankFolderNameIsRefusedAndDialogStays() {
        FavorityFolderActivity activity = openFolders();
        StartApp.tapRow(list(activity), 1);
        enterName("   ");
        assertEquals(1, column("folder", "_id", null).split("\\|").length);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockedFolderOpensAndIsDeletedOnlyAfterItsPasswordIsConfirmed() {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues folder = new ContentValues();
        folder.put("folder_name", "Saved");
        app.getContentResolver().insert(Uri.parse(AUTHORITY + "folder"), folder);
        folder.put("folder_name", "Private");
        folder.put("folder_secure_mode", 1);
        app.getContentResolver().insert(Uri.parse(AUTHORITY + "folder"), folder);
        FavorityFolderActivity activity = openFolders();
        String privateId = column("folder", "_id", "folder_name='Private'");
        ListView list = list(activity);

        StartApp.tapRow(list, 1);
        Intent check = confirmationAsked(activity, 0x201);
        assertEquals(Long.parseLong(privateId),
                check.getLongExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", 0));
        Shadows.shadowOf(activity).receiveResult(check, Activity.RESULT_CANCELED, null);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        Shadows.shadowOf(activity).receiveResult(check, Activity.RESULT_OK, null);
        assertEquals(FavoritySmsActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        StartApp.pickFromContextMenu(list, 1, 2131361909);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        check = confirmationAsked(activity, 515);
        assertEquals(privateId, column("folder", "_id", "_id=" + privateId));
        Shadows.shadowOf(activity).receiveResult(check, Activity.RESULT_OK, null);
        StartApp.settle();
        assertEquals("", column("folder", "_id", "_id=" + privateId));
    }

    /** The password check the folder screen started for a result, and nothing else. */
    private static Intent confirmationAsked(Activity activity, int requestCode) {
        Intent check = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmLockPassword.class.getName(), check.getComponent().getClassName());
        assertEquals(requestCode, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        return check;
    }

    @Test
    public void messageSavedToFavouritesShowsInTheFavouriteView() {
        Activity conversation = start(SmsConversationActivity.class, SmsConversationActivityTest.conversationIntent(threadId, NUMBER));
        openFolders().finish(); // makes the default folder
        StartApp.row(list(conversation), 0);
        StartApp.pickFromContextMenu(conversation.findViewById(64768), 2131361892);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();

        assertEquals("Dinner at seven?", column("fsms", "body", "thread_id=" + threadId));
        assertEquals("Dinner at seven?", column("fconversation", "body", "thread_id=" + threadId));
        assertEquals("1", column("fconversation", "msg_count", "thread_id=" + threadId));

        Activity view = openFavouriteView(openFolders());
        assertTrue(StartApp.waitForText(view, "Dinner at seven?").contains("Dinner at seven?"));
    }

    /** Stores a received message of the thread in a folder, as saving to favourites does. */
    private void save(Context context, long folderId, String body) {
        ContentValues saved = new ContentValues();
        saved.put("favority_id", folderId);
        saved.put("thread_id", threadId);
        saved.put("address", NUMBER);
        saved.put("body", body);
        saved.put("date", System.currentTimeMillis());
        saved.put("type", 1);
        saved.put("msg_id", ++savedCount);
        context.getContentResolver().insert(Uri.parse(AUTHORITY + "fsms"), saved);
        FavoriteHelper.saveFavorite(context, folderId, threadId, null);
    }

    @Test
    public void deletingAConversationFromOneFolderKeepsItInAnother() {
        FavorityFolderActivity folders = openFolders();
        long first = Long.parseLong(column("folder", "_id", null));
        ContentValues folder = new ContentValues();
        folder.put("folder_name", "Work");
        long second = ContentUris.parseId(folders.getContentResolver().insert(Uri.parse(AUTHORITY + "folder"), folder));
        save(folders, first, "Dinner at seven?");
        save(folders, second, "Dinner at seven?");

        Activity view = openFavouriteView(folders);
        FavorityConversationAdapter.ItemHolder row =
                (FavorityConversationAdapter.ItemHolder) StartApp.row(list(view), 0).getTag();
        StartApp.pickFromContextMenu(row.contentView, 2131361890);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals("", column("fsms", "_id", "favority_id=" + first));
        assertEquals("", column("fconversation", "_id", "favority_id=" + first));
        assertEquals("Dinner at seven?", column("fsms", "body", "favority_id=" + second));
        assertEquals("1", column("fconversation", "msg_count", "favority_id=" + second));
    }

    @Test
    public void replyFromTheFavouriteViewIsSent() {
        FavorityFolderActivity folders = openFolders();
        save(folders, Long.parseLong(column("folder", "_id", null)), "Dinner at seven?");

        Activity view = openFavouriteView(folders);
        StartApp.first(view.getWindow().getDecorView(), EditText.class).setText("Yes, see you");
        view.findViewById(128).performClick();
        assertTrue(StartApp.await(() -> column(view, "body LIKE 'Yes, see you%' AND type<>1") == 1
                && StartApp.lastSms().startsWith("Yes, see you")));
        assertEquals(NUMBER, Shadows.shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(view.isFinishing());
    }

    @Test
    public void leavingTheFavouriteViewWithTextKeepsItAsDraft() {
        FavorityFolderActivity folders = openFolders();
        save(folders, Long.parseLong(column("folder", "_id", null)), "Dinner at seven?");
        Activity view = openFavouriteView(folders);
        StartApp.first(view.getWindow().getDecorView(), EditText.class).setText("Maybe at eight");
        view.finish();
        assertTrue(StartApp.await(() -> column(view, "type=3 AND body='Maybe at eight' AND thread_id=" + threadId) == 1));
        assertEquals(0, column(view, "type<>3 AND body LIKE 'Maybe at eight%'"));
    }

    /** Deletes the shown favourite message with this body through its context menu. */
    private static void delete(Activity view, String body) {
        ListView list = list(view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FavorityConversationAdapter.ItemHolder row =
                    (FavorityConversationAdapter.ItemHolder) StartApp.row(list, i).getTag();
            if (body.equals(row.contentView.getText().toString())) {
                StartApp.pickFromContextMenu(row.contentView, 2131361906);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("not shown: " + body);
    }

    @Test
    public void deletingSavedMessagesKeepsTheFolderSummaryInStep() {
        FavorityFolderActivity folders = openFolders();
        String folder = "favority_id=" + column("folder", "_id", null);
        save(folders, Long.parseLong(column("folder", "_id", null)), "Dinner at seven?");
        save(folders, Long.parseLong(column("folder", "_id", null)), "Bring wine");
        Activity view = openFavouriteView(folders);
        delete(view, "Bring wine");
        assertEquals("Dinner at seven?", column("fconversation", "body", folder));
        assertEquals("1", column("fconversation", "msg_count", folder));
        delete(view, "Dinner at seven?");
        assertEquals("", column("fconversation", "_id", folder));
        assertTrue(view.isFinishing());
    }
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void backupThenRestoreBringsBackADeletedFolderWithItsLock() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File backup = new File("/sdcard/walisms/backup_favorites/");
        Context app = RuntimeEnvironment.getApplication();
        ContentValues folder = new ContentValues();
        folder.put("folder_name", "Saved");
        app.getContentResolver().insert(Uri.parse(AUTHORITY + "folder"), folder);
        folder.put("folder_name", "Private");
        folder.put("folder_secure_mode", 1);
        long id = ContentUris.parseId(app.getContentResolver().insert(Uri.parse(AUTHORITY + "folder"), folder));
        new LockPatternStore(app, id).savePassword("2468", 0);
        File key = new File(app.getFilesDir(), "favority/" + id + "_password.key");
        byte[] lock = Files.readAllBytes(key.toPath());
        FavorityFolderActivity activity = openFolders();
        try {
            Shadows.shadowOf(activity).clickMenuItem(73);
            confirm();
            String done = activity.getString(2131362379);
            assertTrue(StartApp.await(() -> done.equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(new File(backup, "fsms.db").length() > 0);
            assertArrayEquals(lock, Files.readAllBytes(new File(backup, key.getName()).toPath()));

            StartApp.pickFromContextMenu(list(activity), 1, 2131361909);
            confirm();
            StartApp.settle();
            Shadows.shadowOf(activity).receiveResult(confirmationAsked(activity, 515), Activity.RESULT_OK, null);
            StartApp.settle();
            assertEquals("", column("folder", "_id", "_id=" + id));
            assertEquals(0, key.length());

            Shadows.shadowOf(activity).clickMenuItem(74);
            android.app.Dialog asked = ShadowDialog.getLatestDialog();
            confirm(); // the restore ends with a dialog whose OK closes the screen
            assertTrue(StartApp.await(() -> ShadowDialog.getLatestDialog() != asked
                    && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
            confirm();
            StartApp.settle();
            assertTrue(activity.isFinishing());
            assertArrayEquals(lock, Files.readAllBytes(key.toPath()));
            assertTrue(StartApp.texts(openFolders().getWindow().getDecorView()).contains("Private"));
        } finally {
            for (File f : backup.listFiles()) {
                f.delete();
            }
        }
    }

    @Test
    public void saveToSmsFromTheFavouriteViewBringsBackTheDeletedMessage() {
        FavorityFolderActivity folders = openFolders();
        Host.telephony.receiveSms(NUMBER, "Bring wine", System.currentTimeMillis());
        savedCount = 1; // the favourite row (_id 1) keeps message 2, while message 1 stays in the store
        save(folders, Long.parseLong(column("folder", "_id", null)), "Bring wine");
        folders.getContentResolver().delete(Uri.parse("content://sms"), "_id=2", null);
        Activity view = openFavouriteView(folders);
        FavorityConversationAdapter.ItemHolder row =
                (FavorityConversationAdapter.ItemHolder) StartApp.row(list(view), 0).getTag();
        StartApp.pickFromContextMenu(row.contentView, 2131362263);
        confirm();
        assertTrue(StartApp.await(() -> column(view, "_id=2 AND body='Bring wine' AND thread_id=" + threadId) == 1));
    }

    @Test
    public void copyToConversationsPutsSavedMessagesBackIntoTheSmsStore() {
        FavorityFolderActivity folders = openFolders();
        save(folders, Long.parseLong(column("folder", "_id", null)), "Dinner at seven?");
        folders.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=" + threadId, null);
        StartApp.tapRow(list(folders), 0);
        Activity conversations = start(FavoritySmsActivity.class, Shadows.shadowOf(folders).getNextStartedActivity());
        StartApp.pickFromContextMenu(list(conversations), 0, 2131362263);
        confirm();
        assertTrue(StartApp.await(() -> column(conversations,
                "body='Dinner at seven?' AND read=1 AND type=1 AND address='" + NUMBER + "'") == 1));
        assertEquals("Dinner at seven?", column("fsms", "body", null)); // "delete favourite" left unticked
    }
}
