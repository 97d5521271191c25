/*
 * Shows the user's favorite-message folders from a content provider and lets them open, add,
 * rename, delete, lock and unlock folders, and back up or restore them. FolderQueryHandler runs
 * the folder query in the background and hands the cursor to FavorityFolderAdapter, whose last row
 * is an add-folder row. Taps and long-presses first store the row's id and lock mode in favoriteId
 * and favoriteType, and pendingAction records which dialog is open; the dialog callbacks and
 * onActivityResult then read these fields. So each of these fields must be set before its dialog
 * or confirmation screen is shown.
 */
package com.evteria.walisms.favority;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.walisms.provider.ProviderContracts;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.LockPatternStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import unnamed.ButtonFactory;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * Acts as the listener for its own dialogs and list taps, so the shared fields below are the only
 * way a callback knows which action it belongs to.
 */
public class FavorityFolderActivity extends BaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{
  private TextView titleView;

  private QLinearLayoutExpand expandLayout;

  private ListView listView;

  private FavorityFolderAdapter folderAdapter;

  private FolderQueryHandler queryHandler;

  /**
   * Set to this in onCreate and cleared in onDestroy; dialogs and toasts use it.
   */
  Context context;

  /**
   * Read from the "style" preference (default 2) in onCreate; selects the drawable set in
   * applyTheme and is also given to the adapter.
   */
  private int styleIndex;

  /**
   * Tag of the last tapped row; openFavoriteList reads its name, including after a lock
   * confirmation returns.
   */
  private FavorityFolderAdapter.FolderHolder selectedItem;

  /**
   * A new one is created for each add or rename dialog, and onClick reads its text.
   */
  private EditText nameEdit;

  /**
   * Chooses the branch in onClick: 0 is rename, 5 is add, 73 is backup and 74 is restore, and
   * 24651 finishes the activity.
   */
  int pendingAction;

  ProgressDialog progressDialog;

  /**
   * onOptionsItemSelected sends message 24646 here when the backup directory cannot be created.
   */
  Handler messageHandler = new FolderStatusHandler(this);

  boolean processing;

  /**
   * Makes onResume start the folder query only once; later refreshes come from edits.
   */
  private boolean firstResume = true;

  /**
   * -1 means no position is saved yet; onStop stores the first visible row and onResume scrolls
   * back to it.
   */
  private int savedScrollPos = -1;

  /**
   * Row id of the folder last tapped or long-pressed; every update and delete uses it in an "_id="
   * or "favority_id=" clause.
   */
  long favoriteId = -1;

  /**
   * Lock mode of that folder: 0 is none, 1 is password (ConfirmLockPassword) and 2 is pattern
   * (ConfirmLockPattern).
   */
  int favoriteType = 0;

  /**
   * Called from onClick when the positive button is pressed while pendingAction is 73.
   */
  private void startBackup()
  {
    new BackupThread(this).start();
  }

  /**
   * <p>
   * 设置收藏夹的安防模式
   * 
   * @param folderId
   *          收藏夹ID
   * @param secureMode
   *          安防模式
   */
  final void setFolderSecureMode(long folderId, int secureMode)
  {
    ContentResolver cr = getContentResolver();
    ContentValues values = new ContentValues(1);
    values.put("folder_secure_mode", Integer.valueOf(secureMode));
    cr.update(ProviderContracts.FavoriteFolderColumns.CONTENT_URI, values, "_id=" + favoriteId, null);
    // Re-queries so the list shows the folder's new lock mode.
    refreshFolders();
  }

  private void startRestore()
  {
    new RestoreThread(this).start();
  }

  /* 删除当前选中的收藏夹 */
  final void deleteFolder()
  {
    ContentResolver cr = context.getContentResolver();
    // Messages and conversations filed under the folder are removed before the folder row itself.
    cr.delete(ProviderContracts.FavoriteSmsColumns.CONTENT_URI, "favority_id=" + favoriteId, null);
    cr.delete(ProviderContracts.FavoriteConversationColumns.CONTENT_URI, "favority_id=" + favoriteId, null);
    cr.delete(ProviderContracts.FavoriteFolderColumns.CONTENT_URI, "_id=" + favoriteId, null);
    // 删除数据库后再删除密码的配置
    LockPatternStore store = new LockPatternStore(this, favoriteId);
    // Clears the stored password with type 0 and the stored pattern for this folder id, so a new
    // folder that gets the same id starts unlocked.
    store.savePassword(null, 0);
    store.savePattern(null);
    refreshFolders();
  }

  /**
   * Shows the adapter's empty row until onQueryComplete delivers the new cursor.
   */
  private void refreshFolders()
  {
    if (null != folderAdapter)
    {
      folderAdapter.setEmptyRow(true);
    }
    if (null != queryHandler)
    {
      queryHandler.cancelOperation(4096); // 完成之前，取消其它的查询
      // Sorting by _id keeps row positions stable between refreshes, which matters because the
      // context menu treats position 0 differently.
      queryHandler.startQuery(4096, null, ProviderContracts.FavoriteFolderColumns.CONTENT_URI, null, null, null, "_id");
    }
  }

  /**
   * Styles 0 to 2 use built-in drawables and 3 loads named assets from ThemeManager. Any other
   * index leaves the views unstyled. Runs on every onResume.
   */
  private void applyTheme()
  {
    DrawableCache cache = DrawableCache.getInstance();
    Resources res = getResources();
    switch (styleIndex)
    {
    case 0:
      titleView.setBackgroundDrawable(cache.getDrawable(this, 2130837599));
      titleView.setTextColor(res.getColor(2131230737));
      expandLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
      expandLayout.setBackgroundImage(cache.getDrawable(this, 2130837568));
      if (null != listView)
      {
        listView.setDivider(cache.getDrawable(this, 2130837708));
        listView.setSelector(cache.getDrawable(this, 2130837562));
      }
      break;
    case 1:
      titleView.setBackgroundDrawable(cache.getDrawable(this, 2130837600));
      titleView.setTextColor(res.getColor(2131230762));
      expandLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
      expandLayout.setBackgroundImage(cache.getDrawable(this, 2130837569));
      if (null != listView)
      {
        listView.setDivider(cache.getDrawable(this, 2130837709));
        listView.setSelector(cache.getDrawable(this, 2130837563));
      }
      break;
    case 2:
      titleView.setBackgroundDrawable(cache.getDrawable(this, 2130837598));
      titleView.setTextColor(res.getColor(2131230794));
      expandLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
      expandLayout.setBackgroundImage(cache.getDrawable(this, 2130837567));
      if (null != listView)
      {
        listView.setDivider(cache.getDrawable(this, 2130837707));
        listView.setSelector(cache.getDrawable(this, 2130837561));
      }
      break;
    case 3:
      ThemeManager manager = ThemeManager.getInstance(getApplicationContext());
      titleView.setBackgroundDrawable(manager.getDrawable("bg_top"));
      titleView.setTextColor(manager.getColor("title"));
      expandLayout.setBackgroundDrawable(manager.getDrawable("bg_main"));
      expandLayout.setBackgroundImage(manager.getTailDrawable("bg_main_tail"));
      if (null != listView)
      {
        listView.setDivider(manager.getDrawable("list_divider"));
        listView.setSelector(manager.getDrawable("bg_listitem_selector"));
      }
      break;
    }
  }

  private void buildLayout()
  {
    RelativeLayout rootLayout = new RelativeLayout(this);
    rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    rootLayout.setFocusable(true);
    // TitleView
    titleView = ButtonFactory.createTitleView(this, density);
    // The main layout is placed BELOW this id, so both uses of 0x4012 must stay equal.
    titleView.setId(0x4012);
    titleView.setText(2131361832);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rootLayout.addView(titleView, lp);
    // MainLayout
    expandLayout = new QLinearLayoutExpand(this);
    expandLayout.setOrientation(LinearLayout.HORIZONTAL);
    RelativeLayout.LayoutParams mainLp = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    mainLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    mainLp.addRule(RelativeLayout.BELOW, 0x4012);
    rootLayout.addView(expandLayout, mainLp);

    {
      listView = new ListView(this);
      listView.setFocusable(true);
      listView.setClickable(true);
      // A transparent cache hint keeps the themed background visible while the list scrolls.
      listView.setCacheColorHint(0x00000000);
      LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.FILL_PARENT, 1f);
      alp.gravity = Gravity.RIGHT;
      expandLayout.addView(listView, alp);
    }
    setContentView(rootLayout);
  }

  /**
   * Needs selectedItem and favoriteId from onItemClick; sends the folder name and id to
   * FavoritySmsActivity.
   */
  private void openFavoriteList()
  {
    Intent intent = new Intent(this, FavoritySmsActivity.class);
    intent.putExtra("cn.com.evteria.walisms.favorite_name", selectedItem.nameView.getText());
    intent.putExtra("cn.com.evteria.walisms.favorite_id", favoriteId);
    startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A cancelled or failed confirmation changes nothing.
    if (resultCode != RESULT_OK)
    {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    switch (requestCode)
    {
    // Codes 0x200 and 0x210 save lock mode 1 or 2. 0x201 and 0x211 come from onItemClick and open
    // the folder. 0x202 and 0x212 come from context item 4 and show the lock-type choice. 0x203
    // and 0x213 delete the folder.
    case 0x200:
      setFolderSecureMode(favoriteId, 1);
      break;
    case 0x201:
    case 0x211:
      openFavoriteList();
      break;
    case 0x202:
    case 0x212:
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(2131361844);
      builder.setCancelable(true);
      builder.setSingleChoiceItems(2131165185, -1,
          new LockTypeClickListener(this));
      builder.setNegativeButton(2131361963, null);
      builder.show();
      break;
    case 0x203:
    case 0x213:
      deleteFolder();
      break;
    case 0x210:
      setFolderSecureMode(
          favoriteId,
          2);
      break;
    }
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    try
    {
      // onClick sets the dialog's "mShowing" flag to false to keep an invalid dialog open. Setting
      // it back to true here lets dismiss close the dialog, and any reflection error is ignored.
      Field field = dialog.getClass().getSuperclass()
          .getDeclaredField("mShowing");
      field.setAccessible(true);
      field.set(dialog, true);
      dialog.dismiss();
    } catch (Exception e)
    {

    }
  }

  /**
   * DialogInterface.BUTTON1 is the positive button. Backup, restore and finish act only on it.
   * Every other pendingAction is treated as the add or rename dialog.
   */
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Field field = null;
    switch (pendingAction)
    {
    case 73:
      if (DialogInterface.BUTTON1 == which)
      {
        startBackup();
      }
      break;
    case 74:
      if (DialogInterface.BUTTON1 == which)
      {
        startRestore();
      }
      break;
    case 24651:
      if (DialogInterface.BUTTON1 == which)
      {
        finish();
      }
      break;
    default:
      try
      {
        // Clearing mShowing after a click makes the dialog's automatic dismiss do nothing, so the
        // dialog stays open for another try.
        field = dialog.getClass().getSuperclass()
            .getDeclaredField("mShowing");
        field.setAccessible(true);
      } catch (Exception e)
      {
      }
      if (DialogInterface.BUTTON1 == which)
      {
        boolean closed = false;
        String name = nameEdit.getText().toString();
        // The name is trimmed before checking and saving: "  Work " is stored as "Work", and "   "
        // only shows a toast and leaves the dialog open.
        if (name.trim().length() == 0)
        {
          Toast.makeText(context, 2131361836,
              Toast.LENGTH_SHORT).show();
        } else
        {
          try
          {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("folder_name", name.trim());
            // pendingAction 5 (add row) inserts a folder; 0 (rename menu item) updates the row
            // with id favoriteId.
            if (5 == pendingAction)
            {
              cr.insert(ProviderContracts.FavoriteFolderColumns.CONTENT_URI, values);
            } else if (pendingAction == 0)
            {
              cr.update(ProviderContracts.FavoriteFolderColumns.CONTENT_URI, values, "_id=" + favoriteId, null);
            }
            closed = true;
          } catch (SQLException e)
          {
            Toast.makeText(context, 2131361837,
                Toast.LENGTH_SHORT).show();
          }
        }
        // On success mShowing is restored before dismiss, because otherwise dismiss would be
        // ignored.
        if (closed)
        {
          try
          {
            field.set(dialog, true);
          } catch (Exception e)
          {

          }
          refreshFolders();
          dialog.dismiss();
        } else
        {
          try
          {
            field.set(dialog, false);
          } catch (Exception e)
          {
          }
        }
      } else
      {
        // The negative button closes the dialog the same way.
        try
        {
          field.set(dialog, true);
          dialog.dismiss();
        } catch (Exception e)
        {

        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Item ids match onCreateContextMenu: 0 rename, 1 delete, 2 choose a lock type, 4 confirm the
    // current lock. favoriteId was set when the menu was built.
    switch (item.getItemId())
    {
    case 0:
      // Tells onClick to update, not insert.
      pendingAction = 0;
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(2131361834);
      builder.setCancelable(true);
      builder.setOnCancelListener(this);
      LinearLayout layout = new LinearLayout(context);
      layout.setLayoutParams(
          new LinearLayout.LayoutParams(
              LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
      nameEdit = new EditText(context);
      nameEdit.setFocusable(true);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      lp.setMargins(5, 8, 5, 8);
      layout.addView(nameEdit, lp);
      builder.setView(layout);
      builder.setPositiveButton(2131361962, this);
      builder.setNegativeButton(2131361963, this);
      builder.show();
      break;
    case 1:
      AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this)
          .setTitle(2131361838);
      deleteBuilder.setCancelable(true);
      deleteBuilder.setMessage(2131361839);
      // Deletion runs only after this confirmation, through FolderOptionClickListener.
      deleteBuilder.setPositiveButton(2131361962,
          new FolderOptionClickListener(this));
      deleteBuilder.setNegativeButton(2131361963, null);
      deleteBuilder.show();
      break;
    case 2:
      AlertDialog.Builder singleChoiceBuilder = new AlertDialog.Builder(this)
          .setTitle(2131361843);
      singleChoiceBuilder.setCancelable(true);
      singleChoiceBuilder.setSingleChoiceItems(2131165184, -1,
          new LockChoiceListener(this));
      singleChoiceBuilder.setNegativeButton(2131361963, null);
      singleChoiceBuilder.show();
      break;
    // The current lock must be confirmed first. The result comes back as 0x202 or 0x212 and then
    // opens the lock-type choice. For favoriteType 0 nothing happens.
    case 4:
      Intent intent = null;
      switch (favoriteType)
      {
      case 1:
        intent = new Intent(context, ConfirmLockPassword.class);
        intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", favoriteId);
        startActivityForResult(intent, 0x202);
        break;
      case 2:
        intent = new Intent(context, ConfirmLockPattern.class);
        intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", favoriteId);
        startActivityForResult(intent, 0x212);
        break;
      }
      break;
    }
    return true;
  }

  @Override
  protected void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    context = this;
    styleIndex = PreferenceStore.getInstance(getApplicationContext()).getInt("style",
        2);
    // buildLayout must run first because it creates listView, which the later calls use. The first
    // query waits for onResume.
    buildLayout();
    setPaddedContent(listView);
    folderAdapter = new FavorityFolderAdapter(getApplicationContext(), density, styleIndex);
    listView.setAdapter(folderAdapter);
    listView.setOnCreateContextMenuListener(this);
    listView.setOnItemClickListener(this);
    queryHandler = new FolderQueryHandler(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View targetView,
      ContextMenu.ContextMenuInfo menuInfo)
  {
    AdapterView.AdapterContextMenuInfo info;
    try
    {
      // Only adapter-backed menus carry a position; any other menu info gets no menu.
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    } catch (ClassCastException e)
    {
      return;
    }
    int position = info.position;
    Cursor cursor = (Cursor) folderAdapter.getItem(info.position);
    int count = folderAdapter.getCount();
    // The last adapter row is the add-folder row. With count 4, positions 0 to 2 are folders and
    // position 3 (count after --count) gets no menu.
    if (null == cursor || cursor.isClosed() || position == --count)
    {
      return;
    }
    // Columns are read by index: 0 is _id, 1 is the name, 2 is the lock mode.
    favoriteId = cursor.getLong(0);
    menu.setHeaderTitle(cursor.getString(1));
    // Rename and delete are not offered for the first row.
    if (position > 0)
    {
      menu.add(0, 0, 0, 2131361908);
      menu.add(0, 1, 0, 2131361909);
    }
    favoriteType = cursor.getInt(2);
    // Unlocked folders get the lock option (item 2); locked folders get item 4, which asks for the
    // current lock first.
    if (favoriteType == 0)
    {
      menu.add(0, 2, 0, 2131361910);
    } else
    {
      menu.add(0, 4, 0, 2131361912);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Ids 73 and 74 are also the pendingAction values that onClick checks for backup and restore.
    menu.add(0, 73, 0, 2131362374).setIcon(2130837718);
    menu.add(0, 74, 0, 2131362375).setIcon(2130837743);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    // Closes the adapter's cursor and drops references. A query still running afterwards finds the
    // activity finishing and closes its own cursor.
    super.onDestroy();
    if (folderAdapter != null)
    {
      Cursor cursor = folderAdapter.getCursor();
      if (null != cursor && !cursor.isClosed())
      {
        cursor.close();
      }
      folderAdapter = null;
    }
    queryHandler = null;
    nameEdit = null;
    context = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View targetView, int position, long id)
  {
    // The adapter's row id becomes the folder id; on the add row it has no use.
    this.favoriteId = id;
    // 是最后一项时，添加收藏夹
    if (position == folderAdapter.getCount() - 1)
    {
      pendingAction = 5;
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(2131361835);
      builder.setCancelable(true);
      builder.setOnCancelListener(this);
      LinearLayout layout = new LinearLayout(context);
      layout.setLayoutParams(new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
      nameEdit = new EditText(context);
      nameEdit.setFocusable(true);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
      lp.setMargins(5, 8, 5, 8);
      layout.addView(nameEdit, lp);
      builder.setView(layout);
      builder.setPositiveButton(2131361962, this);
      builder.setNegativeButton(2131361963, this);
      builder.show();
    } else
    {
      selectedItem = (FavorityFolderAdapter.FolderHolder) targetView.getTag();
      if (null == selectedItem)
      {
        return;
      }
      // The holder's count field is used as the lock mode. 0 opens the folder directly; 1 and 2
      // open it only after the password or pattern is confirmed (results 0x201 and 0x211). Other
      // values do nothing.
      favoriteType = selectedItem.count;
      switch (favoriteType)
      {
      case 0:
        openFavoriteList();
        break;
      case 1:
        Intent intent = new Intent(context, ConfirmLockPassword.class);
        intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", favoriteId);
        startActivityForResult(intent, 0x201);
        break;
      case 2:
        Intent intent1 = new Intent(context, ConfirmLockPattern.class);
        intent1.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", favoriteId);
        startActivityForResult(intent1, 0x211);
        break;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Stored first so that the positive button of the dialog below reaches the matching branch in
    // onClick.
    pendingAction = item.getItemId();
    switch (pendingAction)
    {
    case 73:
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        File sd = new File("/sdcard/walisms/backup_favorites/");
        // The backup directory is created if missing. If it cannot be created, the handler reports
        // this instead of showing a dialog.
        if (sd.exists() || sd.mkdirs())
        {
          File f = new File("/sdcard/walisms/backup_favorites/fsms.db");
          // The message text depends on whether fsms.db already exists; both dialogs continue in
          // onClick case 73.
          if (f.exists())
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(2131362374);
            builder.setMessage(2131362381);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
          } else
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(2131362374);
            builder.setMessage(2131362377);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
          }
        } else
        {
          messageHandler.sendEmptyMessage(24646);
        }
      } else
      {
        Toast.makeText(
            this,
            2131362376,
            Toast.LENGTH_SHORT).show();
      }
      break;
    case 74:
      if (Environment.getExternalStorageState().equals("mounted"))
      {
        // Restore checks only that the backup directory exists, not the file. Without external
        // storage neither backup nor restore runs.
        if (!new File("/sdcard/walisms/backup_favorites/").exists())
        {
          Toast.makeText(this, 2131362385, Toast.LENGTH_SHORT).show();
        } else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setCancelable(true);
          builder.setTitle(2131362375);
          builder.setMessage(2131362386);
          builder.setPositiveButton(android.R.string.ok, this);
          builder.setNegativeButton(android.R.string.cancel, null);
          builder.show();
        }
      } else
      {
        Toast.makeText(this, 2131362376, Toast.LENGTH_SHORT).show();
      }
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The theme is applied on every resume; the query only on the first.
    applyTheme();
    if (firstResume)
    {
      firstResume = false;
      refreshFolders();
    }
    if (savedScrollPos >= 0 && listView != null)
    {
      listView.setSelection(savedScrollPos);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if (listView != null)
    {
      savedScrollPos = listView.getFirstVisiblePosition();
    }
  }

  /**
   * Holds the activity weakly so that a pending query does not keep a closed activity in memory.
   * The constructor casts its context, so it must be given this activity.
   */
  private final class FolderQueryHandler extends AsyncQueryHandler
  {
    private final WeakReference<FavorityFolderActivity> activityRef;

    public FolderQueryHandler(Context context)
    {
      super(context.getContentResolver());
      this.activityRef = new WeakReference<FavorityFolderActivity>(
          (FavorityFolderActivity) context);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
      final FavorityFolderActivity activity = activityRef.get();
      // If the activity is gone or finishing, the cursor is closed here because no adapter will
      // take it.
      if (null == activity || activity.isFinishing())
      {
        if (cursor != null)
        {
          cursor.close();
        }
        return;
      }
      // An empty or null result inserts a default folder named from resources and queries again;
      // the second query then finds that row.
      if (cursor == null || cursor.getCount() == 0)
      {
        if (null != cursor)
        {
          cursor.close();
        }
        // 没有收藏夹时，插入默认收藏夹后重新查询
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("folder_name", activity.getResources().getString(
            2131361831));
        cr.insert(ProviderContracts.FavoriteFolderColumns.CONTENT_URI, values);
        activity.refreshFolders();
      } else
      {
        if (null != activity.folderAdapter)
        {
          activity.folderAdapter.setEmptyRow(false);
          // changeCursor closes the adapter's previous cursor, so each refresh leaves only one
          // cursor open.
          activity.folderAdapter.changeCursor(cursor);
          if (activity.listView != null)
          {
            activity.listView.requestFocus();
          }
        } else
        {
          // Without an adapter the cursor would never be closed, so it is closed here.
          cursor.close();
        }
      }
    }
  }
}
