/*
 * Drives ContactListActivity's contact-loading screen from messages, chosen by msg.what and acting
 * only on the activity's fields. Message 0 opens a progress dialog and marks contacts as not
 * loaded. Messages 1 and 2 reload the cursor and rebuild the letter section indexer, or reapply
 * the search filter while searching, then close the dialog; message 2 reads the SIM sections when
 * sourceMode is 1. Message 3 closes the dialog, bumps loadState and shows an alert, and any other
 * code only closes the dialog. Messages 1 and 2 need contactManager to be set, and message 2 with
 * sourceMode 1 also needs simManager.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import unnamed.CountedSectionIndexer;

/**
 * 联系人列表消息处理器
 */
class ContactListHandler extends Handler
{
    final ContactListActivity activity;

    ContactListHandler(ContactListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            // 加载联系人
            case 0:
            {
                // Cleared before the dialog opens; only the non-search path of message 1 sets it
                // back to true.
                activity.contactsLoaded = false;
                activity.progressDialog = ProgressDialog.show(
                        activity.context, activity.getString(2131361989),
                        activity.getString(2131361990));
                // Key events on the dialog go to the activity, which decides what they do.
                activity.progressDialog.setOnKeyListener(activity);

                break;
            }

            // 处理联系人
            case 1:
            {
                // Returning here skips the dismiss below, so a dialog opened by message 0 stays up
                // when there is no contact manager.
                if(null == activity.contactManager)
                {
                    return;
                }

                // 非搜索模式
                if(!activity.searching)
                {
                    activity.reloadCursor();
                    activity.contactsLoaded = true;

                    String[] sections = activity.contactManager.getNames();
                    int[] position = activity.contactManager.getSectionCounts();
                    // The indexer is replaced only when both arrays are non-null; otherwise the
                    // previous one stays in use.
                    if(null != sections && null != position)
                    {
                        activity.sectionIndexer = new CountedSectionIndexer(sections, position);
                    }

                    // 有数据,显示字母索引条
                    if(null != sections && sections.length > 0)
                    {
                        // Visibility depends on sections alone; a null or empty array makes the
                        // bar INVISIBLE, which keeps its layout space.
                        activity.letterScroll.setVisibility(View.VISIBLE);
                    }
                    // 无数据，隐藏字母索引条
                    else
                    {
                        activity.letterScroll.setVisibility(View.INVISIBLE);
                    }
                }
                // 处于搜索模式
                else
                {
                    // In search mode the cursor and section indexer are left as they are and only
                    // the filter is reapplied.
                    activity.applySearchFilter();
                }

                // Nulling the field after dismiss lets later messages skip it and lets message 0
                // create a fresh dialog.
                if(null != activity.progressDialog)
                {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                break;
            }

            case 2:
            {
                if(null == activity.contactManager)
                {
                    return;
                }

                // 非搜索模式
                if(!activity.searching)
                {
                    activity.reloadCursor();

                    // Unlike message 1, this path never changes contactsLoaded.
                    String[] sections = null;
                    int[] position = null;
                    // sourceMode 1 is the SIM list, as in ContactListActivity. Any other value reads
                    // the phone contacts.
                    if(1 != activity.sourceMode)
                    {
                        sections = activity.contactManager.getNames();
                        position = activity.contactManager.getSectionCounts();
                    }
                    else
                    {
                        sections = activity.simManager.getSections();
                        position = activity.simManager.getSectionCounts();
                    }

                    if(null != sections && null != position)
                    {
                        activity.sectionIndexer = new CountedSectionIndexer(sections, position);
                    }

                    // 有数据,显示字母索引条
                    if(null != sections && sections.length > 0)
                    {
                        activity.letterScroll.setVisibility(View.VISIBLE);
                    }
                    // 无数据，隐藏字母索引条
                    else
                    {
                        activity.letterScroll.setVisibility(View.INVISIBLE);
                    }
                }
                // 搜索模式
                else
                {
                    activity.applySearchFilter();
                }

                if(null != activity.progressDialog)
                {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                break;
            }

            case 3:
            {
                if(null != activity.progressDialog)
                {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }

                // Incremented on every message 3, even when the context is null and no alert can
                // be shown.
                activity.loadState += 1;
                if(null != activity.context)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity.context);
                    builder.setTitle(2131362329);
                    builder.setCancelable(true);

                    builder.setMessage(2131362330);
                    // The positive button calls the activity's DialogInterface.OnClickListener;
                    // the negative one has no listener and only closes the dialog.
                    builder.setPositiveButton(2131362332, activity);
                    builder.setNegativeButton(2131361963, null);

                    builder.show();
                }
                break;
            }

            // 默认通用处理
            default:
            {
                if(null != activity.progressDialog)
                {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                break;
            }
        }
    }
}
