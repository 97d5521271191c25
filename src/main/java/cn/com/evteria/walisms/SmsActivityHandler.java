/*
 * Handles the numeric messages the main list activity posts to its handler, with each case acting
 * directly on the activity's fields. The cases show and dismiss the shared progressDialog, refresh
 * the list, open prompt dialogs and run startup and security steps. Startup is a chain: 20490,
 * 20491 or 20482 show an initial screen and post a follow-up (20483 or 20485) delayed by
 * SmsActivity.maxSmsLength milliseconds, and that follow-up acts only if isDataReady is set by
 * then. Dialog cases store their own code in pendingAction and register the activity as the button
 * listener. Codes without a case have no effect.
 */
package cn.com.evteria.walisms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.com.evteria.walisms.service.NotificationHelper;

import com.evteria.walisms.statistics.OpenAppReporter;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.SpashActivity;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import unnamed.AppUtils;
import unnamed.ButtonFactory;
import unnamed.ContactCache;
import unnamed.ThreadDraftCache;

class SmsActivityHandler
  extends Handler
{
    SmsActivityHandler(SmsActivity activity)
    {
        activity_ = activity;
    }
    
    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            case 24576:
                activity_.refreshList();
                break;

            // This only acts once isDataReady is true (20490 or SmsActivity sets it). A missing "version" preference
            // means first use, so the default folder is inserted before the list appears.
            // secure_mode 0 shows the list, 1 asks for the password (request 513), and 2 asks for
            // the pattern (request 529). Any other value leaves the screen as it is.
            case 20483:
                if (activity_.isDataReady)
                {
                    if (null == activity_.prefs.getString("version"))
                    {
                        AppUtils.insertDefaultFolder(activity_.themeContext);
                        // Writing and saving the version makes later runs skip this first-use
                        // branch.
                        activity_.prefs.putString("version", "150");
                        activity_.prefs.save();
                    }
                    
                    ContactCache cache = ContactCache.getInstance(activity_.getApplicationContext());
                    // The cast requires the activity to implement ContactCache.SyncListener,
                    // otherwise it throws ClassCastException. The activity stops listening for
                    // contact syncs once startup goes past this point.
                    cache.removeListener((ContactCache.SyncListener)activity_);

                    // isNoSecure bypasses the secure_mode check entirely and shows the views
                    // directly.
                    if (activity_.isNoSecure)
                    {
                        activity_.setupViews();
                    }
                    else
                    {
                        int secureMode = activity_.prefs.getInt("secure_mode", 0);
                        
                        if (0 == secureMode)
                            activity_.setupViews();
                        else if (1 == secureMode)
                        {
                            Intent intent = new Intent(activity_.themeContext, ConfirmLockPassword .class);
                            activity_.startActivityForResult(intent, 513);
                        }
                        else if (2 == secureMode)
                        {
                            Intent intent = new Intent(activity_.themeContext, ConfirmLockPattern.class);
                            activity_.startActivityForResult(intent, 529);
                        }
                    }
                }
                break;
                
            case 20482:
                {
                    activity_.showInitScreen();
                    // sendEmptyMessage only queues 24645, so it runs after this case returns.
                    // Unlike 20483, this path inserts the default folder and writes the version
                    // without checking the preference first.
                    sendEmptyMessage(24645);
                    AppUtils.insertDefaultFolder(activity_.themeContext);
                    activity_.prefs.putString("version", "150");
                    activity_.prefs.save();                
                    ContactCache cache = ContactCache.getInstance(activity_.getApplicationContext());
                    cache.scheduleLoad(activity_, false, true);
                    // The delayed 20485 enables blank mode only if isDataReady has become true by
                    // the time it runs.
                    activity_.uiHandler.sendEmptyMessageDelayed(20485,
                                                               SmsActivity.maxSmsLength);
                }
                break;

            case 20495:
                // Skips the refresh while no adapter has been created yet.
                if (null != activity_.smsAdapter)
                    activity_.smsAdapter.notifyDataSetChanged();
                break;

            case 20480:
                activity_.progressDialog = ProgressDialog.show(activity_.themeContext,
                                                               "",
                                                               activity_.getString(R.string.processing));
                // This dialog cannot be cancelled by the user, so it stays until 20481 or another
                // dismissing case removes it.
                activity_.progressDialog.setCancelable(false);
                break;

            case 20481:
                // Each dismissing case sets the reference to null after dismiss, so a later
                // dismissing case finds null and skips it.
                if (null != activity_.progressDialog)
                {
                    activity_.progressDialog.dismiss();
                    activity_.progressDialog = null;
                }
                activity_.refreshList();
                break;

            case 20488:
                OpenAppReporter.start4(activity_, null);
                break;

            case 20489:
                activity_.pendingAction = 20489;
                
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
                builder.setTitle(R.string.rating_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.rating_content);
                // Only the positive button reaches the activity; the negative button has a null
                // listener and just closes the dialog.
                builder.setPositiveButton(R.string.rating_ok, activity_);
                builder.setNegativeButton(R.string.rating_cancel, null);
                builder.show();

                // The preference is written as soon as the dialog is shown, whatever button is
                // pressed afterwards.
                activity_.prefs.putString("re_wali_network", "true");
                activity_.prefs.save();
                break;

            case 24628:
                activity_.pendingAction = 24628;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity_);
                alertDialog.setTitle(R.string.security_mms_title);
                alertDialog.setCancelable(true);
                alertDialog.setMessage(R.string.security_mms_content);
                alertDialog.setPositiveButton(R.string.security_mms_action_title, activity_);
                alertDialog.setNegativeButton(2131361963, null);
                alertDialog.show();
                break;

            case 24580:
                activity_.progressDialog = ProgressDialog.show(activity_.themeContext, "",
                        activity_.getString(R.string.getting_restoring_list));
                // Unlike 24578, this cancelable dialog has no key listener attached.
                activity_.progressDialog.setCancelable(true);
                break;

            case 24581:
                ThreadDraftCache.getInstance().startReloadThread();
                if (null != activity_.progressDialog)
                {
                    activity_.progressDialog.dismiss();
                    activity_.progressDialog = null;
                }
                // Finishing 24580's work restarts the draft reload and unread notifications but,
                // unlike 24579, does not refresh the list.
                NotificationHelper
                        .startUnreadNotify(activity_.getApplicationContext());
                break;


            case 24578:
                activity_.progressDialog = ProgressDialog.show(activity_.themeContext, "",
                        activity_.getString(R.string.getting_restoring_list));
                activity_.progressDialog.setCancelable(true);
                activity_.progressDialog.setOnKeyListener(activity_);
                break;

            case 24579:
                ThreadDraftCache.getInstance().startReloadThread();
                // Besides dismissing the dialog, this resets needsReload and selectionCount and
                // reapplies the theme. It cancels the pending 4105 operation before the list is
                // refreshed.
                activity_.needsReload = false;
                NotificationHelper
                .startUnreadNotify(activity_.getApplicationContext());
                activity_.selectionCount = 0;
                activity_.onThemeApplied();

                activity_.queryHandler.cancelOperation(4105);
                activity_.refreshList();

                activity_.refreshList();

                if (null != activity_.progressDialog)
                {
                    activity_.progressDialog.dismiss();
                    activity_.progressDialog = null;
                }
                break;

            case 20493:
                activity_.progressDialog = ProgressDialog.show(activity_.themeContext, "",
                        activity_.getString(2131361865));
                activity_.progressDialog.setCancelable(false);
                break;

            case 20494:
                if (null != activity_.progressDialog)
                {
                    activity_.progressDialog.dismiss();
                    activity_.progressDialog = null;
                }
                break;

            case 24636:
                activity_.pendingAction = 24636;
                AlertDialog.Builder clearNotifyDialog = new AlertDialog.Builder(
                        activity_.themeContext);
                clearNotifyDialog.setTitle(R.string.clear_notify_title);
                clearNotifyDialog.setCancelable(true);
                clearNotifyDialog.setOnCancelListener(activity_);
                // A new CheckBox is created for each dialog and stored on the activity, so the
                // activity reads the box from the dialog that was just shown.
                activity_.ignoreCheckBox = new CheckBox(activity_.themeContext);
                clearNotifyDialog.setView(BaseActivity.createCheckBoxRow(
                        activity_.themeContext, activity_.themeContext.getResources()
                                .getString(R.string.clear_notify_msg),
                        activity_.ignoreCheckBox, activity_.themeContext.getResources()
                                .getString(R.string.clear_notify_option_info)));
                clearNotifyDialog.setPositiveButton(R.string.clear_notify_ok,
                        activity_);
                clearNotifyDialog.setNegativeButton(2131361963,
                        activity_);
                clearNotifyDialog.show();
                // Both buttons and cancelling all go to the activity, and the empty prompt is
                // turned off once this dialog appears.
                activity_.showEmptyPrompt = false;
                break;

            case 24639:
                activity_.dismissPopupMenu();

                activity_.progressDialog = ProgressDialog.show(activity_.themeContext, "",
                        activity_.getString(R.string.clearing_blacklist));
                activity_.progressDialog.setCancelable(true);
                // The popup menu is closed first, then a cancelable progress dialog is shown with
                // the activity handling its keys.
                activity_.progressDialog.setOnKeyListener(activity_);
                break;

            case 24640:
            case 24641:
                // 24641 starts unread notifications and 24640 cancels them. Both reset the
                // selection count and dismiss any progress dialog.
                if (24641 == message.what)
                    NotificationHelper.startUnreadNotify(activity_);
                else
                    NotificationHelper.startCancelNotify(activity_);

                activity_.selectionCount = 0;

                if (null != activity_.progressDialog)
                {
                    activity_.progressDialog.dismiss();
                    activity_.progressDialog = null;
                    // The success toast appears only for 24640, and only when a progress dialog
                    // was still showing.
                    if (null != activity_.themeContext
                            && message.what == 24640)
                    {
                        Toast.makeText(activity_.themeContext,
                                R.string.clear_blacklist_succeed,
                                Toast.LENGTH_SHORT).show();
                    }

                }
                // The list is refreshed only while a themed context exists.
                if (null != activity_.themeContext)
                    activity_.refreshList();
                break;

            case 24642:
                // Nothing is sent while no clear-notify type has been chosen.
                if (null != activity_.clearNotifyType)
                    NotificationHelper.sendMethod(activity_,
                            activity_.clearNotifyType);
                break;

            case 24643:
                activity_.dismissPopupMenu();
                break;

            case 24645:
                // 24645 is posted by 20482 and by 20490. It is always sent through the application
                // context.
                NotificationHelper.sendMethod(activity_.getApplicationContext(),
                        "init_mms_stat");
                break;

            case 24658:
                // allowEmptyPrompt is set before the splash screen opens, whose result arrives
                // with request code 12301.
                activity_.allowEmptyPrompt = true;
                Intent spashIntent = new Intent(activity_, SpashActivity.class);
                spashIntent.putExtra("cn.com.evteria.walisms.spash_id", R.drawable.spash);
                activity_.startActivityForResult(spashIntent, 12301);
                break;

            case 24659:
            {
                activity_.pendingAction = 24659;

                // While showWeiboPrompt is true, the prompt flag is cleared and the page opens
                // only if the network check passes; otherwise a confirmation dialog is shown with
                // the activity as its listener.
                if (activity_.showWeiboPrompt)
                {
                    activity_.showWeiboPrompt = false;
                    if (((SmsActivity) activity_).isNetworkReady(false))
                        AppUtils.openSinaWeibo(activity_);
                }
                else
                    ButtonFactory.showDialog(activity_, R.string.weibo_open_title, R.string.weibo_open_content, activity_, activity_.density);

                break;
            }
                
            case 20485:
                // This is posted after a delay by 20482 and does nothing unless isDataReady is true by
                // then.
                if (activity_.isDataReady)
                {
                    // isBlankMode is set before the workspace is shown.
                    activity_.isBlankMode = true;
                    activity_.showLineWorkspace();
                }
                break;

            // Unlike 20490, this does not set isDataReady. The delayed 20483 proceeds only if it is
            // true when it runs.
            case 20491:
            {
                activity_.showBlankScreen();
                activity_.prefs.putString("version_loading", "ANDROIDWLDX_3.8.0");
                activity_.prefs.save();
                // isPendingRefresh is raised and a contact load is started before the delayed
                // 20483 is posted.
                activity_.isPendingRefresh = true;
                ContactCache cache = ContactCache.getInstance(activity_
                        .getApplicationContext());
                cache.scheduleLoad(activity_, false, true);
                activity_.uiHandler.sendEmptyMessageDelayed(20483, SmsActivity.maxSmsLength);
                break;
            }

            case 20490:
            {
                activity_.showBlankScreen();
                activity_.uiHandler.sendEmptyMessageDelayed(20483, SmsActivity.maxSmsLength);
                // Setting isDataReady after posting is enough, because the delayed 20483 runs later on
                // this same thread.
                activity_.isDataReady = true;
                activity_.prefs.putString("version_loading", "ANDROIDWLDX_3.8.0");
                activity_.prefs.save();
                // A missing initmmsstat_v380 preference reads as false, so 24645 is queued. This
                // case does not set that preference itself.
                if (!activity_.prefs.getBoolean("initmmsstat_v380", false))
                    sendEmptyMessage(24645);
                break;
            }
        }
    }

    final SmsActivity activity_;
}
