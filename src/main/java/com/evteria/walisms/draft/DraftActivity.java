/*
 * Lists SMS and MMS drafts from the telephony provider newest first, opens the composer on tap and
 * deletes a draft from the context menu. The first load happens on the first onResume. Later
 * draft-change callbacks from ThreadDraftCache are deferred while the composer is open, run at
 * once right after an in-app delete, or are otherwise debounced through the handler. Preference
 * changes seen on resume only redraw the adapter.
 */
package com.evteria.walisms.draft;

import android.provider.Telephony;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.com.evteria.walisms.ComposeMessageActivity;

import com.evteria.walisms.ui.common.SmsListBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AppUtils;
import unnamed.DrawableCache;
import unnamed.StringUtil;
import unnamed.ThemeManager;
import unnamed.ThreadDraftCache;
import unnamed.UnreadMessages;

public class DraftActivity extends SmsListBaseActivity implements ThreadDraftCache.DraftListener,Comparator<DraftItem> {
	private ContentResolver resolver;
	private ContentObserver observer;
	/**
	 * Set in onCreate so that the first onResume does the initial load.
	 */
	private boolean needsLoad;
	ArrayList<DraftItem> drafts;
	ArrayList<DraftItem> pendingDrafts;
	DraftAdapter draftAdapter;
	int styleValue;
	/**
	 * Holds the last context item; 25 means a delete just happened, and the next draft change
	 * resets it to -1 and reloads.
	 */
	int selectedMenuId;
	private DraftItem selectedDraft;
	/**
	 * Set whenever the composer is started and cleared in onResume, but only in the branch where
	 * draftAdapter exists.
	 */
	boolean composing;
	/**
	 * Records a draft change that arrived while composing; onResume reloads for it when no display
	 * setting changed.
	 */
	boolean pendingReload;
	Handler handler = new DraftHandler(this);

	/**
	 * Runs the SMS query for type 3 rows and the MMS query for msg_box 3 rows, both the provider's
	 * draft value, on the calling thread, then merges them by date.
	 */
	final void loadDrafts()
	{
		DraftItem mi;
		// The list is reused, so it is cleared to make a reload replace the entries rather than
		// append to them.
		drafts.clear();
        Cursor sq = themeContext.getContentResolver().query(Telephony.Sms.CONTENT_URI,DraftColumns.smsProjection, "type = 3", null, "date desc");
        if(sq!=null)
        {
        	while(sq.moveToNext())
        	{		
        		mi = new DraftItem();
        		// Column indices are positional and must match the order of
        		// DraftColumns.smsProjection.
        		mi.rowId = sq.getLong(0);
        		String address = sq.getString(1);
        		if(address != null)
        		{
        			// list-formatted address: keep only the first number
        			if(address.contains("[{ number="))
        			{
        				// For "[{ number=555, name=x }]" the first ", " is at index 13, so
        				// substring(10, 13) yields "555"; without ", " everything after the prefix
        				// is kept.
        				int begin = address.indexOf(", ");
        				if(begin < 0)
        				{
        					begin = address.length();
        				}
        				mi.address = address.substring("[{ number=".length(),begin);
        			}
        			else
        			{
        				// Multiple recipients separated by semicolons become space-separated, so
        				// "111;222" turns into "111 222".
        				mi.address = address.replace(";", " ");
        			}
        			
        		}else
        		{
        			// A null address stays null; onCreateContextMenu and onItemClick both check
        			// for null before using it.
        			mi.address = address;
        		}
        		mi.subject = sq.getString(2);
        		mi.date = sq.getLong(3);
        		// If reading the thread column throws, threadId keeps whatever value DraftItem
        		// gives it by default.
        		try
        		{
        			mi.threadId = sq.getLong(4);
        		}catch(Exception e){
        			
        		}
        		// encoded marks the SMS/MMS split that drives the branches in onCreateContextMenu,
        		// onItemClick and the delete.
        		mi.encoded = false;
        		drafts.add(mi);
                
        	}
        	sq.close();
        }	
        Cursor mms = themeContext.getContentResolver().query(Telephony.Mms.CONTENT_URI , DraftColumns.mmsProjection,"msg_box = 3" , null, "date desc");
        if(mms != null)
        {
        	while(mms.moveToNext())
        	{		
       		  // MMS rows read no address, so these drafts carry none.
       		  mi = new DraftItem();
 
       	      mi.rowId = mms.getLong(0);
       	      mi.subjectCharset = mms.getInt(1);
       	      mi.subject = mms.getString(2);
       	      mi.date = mms.getLong(3);
       	      mi.encoded = true;
       	      try
              {
              	mi.threadId = mms.getLong(4);
              }catch(Exception e){
              	
              }
              drafts.add(mi);
            }
        	
        	mms.close();
        }
        // Each query is sorted only on its own, so a merge is needed: SMS dates 300 and 100 with
        // an MMS date of 200 end up as 300, 200, 100.
        Collections.sort(drafts,this);
        // Posted only once the whole list has been built.
        handler.sendEmptyMessage(16);
	}
	private void registerObserver()
	{
		observer = new DraftObserver(this,new Handler());
		// With notifyForDescendants set to true, changes under child URIs of DRAFT_URI also reach
		// the observer.
		resolver.registerContentObserver(ThreadDraftCache.DRAFT_URI, true, observer);	
	}
	@Override
	public int compare(DraftItem m1,DraftItem m2)
	{		
		// Sorts descending by date; comparing rather than subtracting avoids squeezing a long
		// difference into an int.
		return m1.date < m2.date ? 1 : m1.date > m2.date ? -1 : 0;
	}
	@Override
	public void onDraftChanged(long threadId,boolean hasDraft)
	{
		if(composing)
		{
			pendingReload = true;
		}
		else if(25==selectedMenuId)
		{
			selectedMenuId = -1;
			loadDrafts();
		}
		else if(handler!=null)
		{
			// Each new change cancels the pending message and restarts the 2 s delay, so a burst
			// of changes yields one message 2 s after the last.
			if(handler.hasMessages(24577))
			{
				handler.removeMessages(24577);
			}
			handler.sendEmptyMessageDelayed(24577, 2000L);
		}
	}
    @Override
	protected void onStyleApplied(int selectedStyle)
	{
    	DrawableCache imageCache = DrawableCache.getInstance();
		// Styles 0 to 2 take cached drawables and style 3 takes a named theme drawable; any other
		// value leaves emptyDrawable as it was.
		switch (selectedStyle) {
		case 0:{
			emptyDrawable =imageCache.getDrawable(this, 2130837619);
			break;
		}
		
		case 1:{
			emptyDrawable = imageCache.getDrawable(this, 2130837620);
			break;
		}
		case 2:{
			emptyDrawable = imageCache.getDrawable(this, 2130837618);
			break;
		}
		case 3:{
			emptyDrawable = ThemeManager.getInstance(themeContext).getDrawable("button_new_message");
			break;
		}
		}
	}
    @Override
	protected void onThemeApplied()
	{
		// Uses the emptyDrawable that onStyleApplied last chose.
		bottomBar.setVisibility(View.GONE);
		headerButton.setBackgroundDrawable(emptyDrawable);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 133:{
			// Set before the composer opens, so draft saves made there only mark pendingReload.
			composing = true;
			Intent intent = new Intent(this,ComposeMessageActivity.class);
			intent.putExtra("cn.com.evteria.walisms.internal", true);
			startActivity(intent);
			break;
		}
		}

	}
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// Stored before the delete so that a draft-change callback caused by it sees 25 and
    	// reloads at once.
    	selectedMenuId = item.getItemId();
    	switch(selectedMenuId)
        {
		case 25:
		{
			UnreadMessages.delete(themeContext, selectedDraft.rowId, selectedDraft.encoded);

			long threadId = selectedDraft.threadId;
			// The cache is updated only for a positive thread id, which skips drafts whose thread
			// column could not be read.
			if(threadId > 0L)
			{
				ThreadDraftCache.getInstance().updateDraftState(threadId, false);
			}
		}
        }
        return super.onContextItemSelected(item);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resolver = getContentResolver();
		// The listener and the observer added here are both removed again in onDestroy.
		ThreadDraftCache.getInstance().addListener(this);
		registerObserver();
		
		initViews(false);
        setContentView(rootLayout);
        setPaddedContent(listView);
    	titleView.setText(2131362389);

		needsLoad = true;
		styleValue = prefs.getInt("style", 2);
		drafts = new ArrayList<DraftItem>(16);
	}
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            // Menus opened for anything other than an adapter item produce no menu at all.
            info =  (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e)
        {       
            return;
        }
        selectedDraft = (DraftItem)listView.getAdapter().getItem(info.position);
        String title = selectedDraft.address;
        // MMS titles show only numeric phone strings; SMS titles show any non-blank address; all
        // others get the fallback string.
        if(selectedDraft.encoded)
        {
        	if(title!=null && StringUtil.isPhoneNumeric(title))
            {
            	menu.setHeaderTitle(title);
            }else
            {
            	menu.setHeaderTitle(2131361944);
            }
        }else
        {
        	if(title!=null && title.trim().length() > 0)
            {
            	menu.setHeaderTitle(title);
            }else
            {
            	menu.setHeaderTitle(2131361944);
            }
        }   
        // Item id 25 is the delete case handled in onContextItemSelected.
        menu.add(0, 25, 0, 2131361898);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(observer != null)
		{
			resolver.unregisterContentObserver(observer);
		}
		if(draftAdapter != null)
		{
			draftAdapter.release();
			draftAdapter = null;
		}
		ThreadDraftCache.getInstance().removeListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		DraftItem draftItem = (DraftItem)listView.getAdapter().getItem(position);
		String address = draftItem.address;
		Intent intent = new Intent(this,ComposeMessageActivity.class);
		intent.putExtra("cn.com.evteria.walisms.internal", true);
		intent.putExtra("cn.com.evteria.walisms.Draft", true);
		if(draftItem.encoded)
		{
			// The MMS address is passed on only when it is non-blank and a valid phone number.
			if(address != null && address.trim().length() > 0 && StringUtil.isPhoneNumberValid(address))
			{
				intent.putExtra("address", address);
			}
			intent.putExtra("subject", draftItem.getDisplaySubject());
			Bundle mmsData = new Bundle();
			mmsData.putParcelable("msg_uri", Uri.parse("content://mms/" + id));
			intent.putExtras(mmsData);

		}
		else
		{
			intent.putExtra("address", address);
			intent.putExtra("cn.com.evteria.walisms.sms_body", draftItem.subject);
			intent.putExtra("cn.com.evteria.walisms.message_id",id);
		}
		intent.putExtra("cn.com.evteria.walisms..Thread_ID", draftItem.threadId);
		composing = true;
		startActivity(intent);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume loads unconditionally; later ones compare each stored preference
		// with the cached field and update it.
		if(needsLoad)
		{
			loadDrafts();
			needsLoad = false;
		}
		else if(draftAdapter != null)
		{
			boolean fontChanged;
			boolean groupChanged;
			boolean ismChanged;
			boolean styleChanged;
			boolean colorChanged;
			boolean locationChanged;
			boolean contactChanged;
			prefs.getInt("style",2);
			int style = AppUtils.resolveThemeStyle(getApplicationContext());
			// Returns whether the adapter's selected style changed.
			styleChanged = draftAdapter.setSelectedPosition(style);
			int size = prefs.getInt("font_size",16);
			if (size != fontSize) {
				fontSize = size;
				fontChanged = true;
			} else {
				fontChanged = false;
			}
			boolean use = prefs.getBoolean("font", false);
			if (useFont != use) {
				useFont = use;
				ismChanged = true;
			} else {
				ismChanged = false;
			}
			boolean flag = prefs.getBoolean("text_color", false);
			if (flag != useTextColor) {
				useTextColor = flag;
				colorChanged = true;
			} else {
				colorChanged = false;
			}
			boolean group = prefs.getBoolean("group_sms_diaplay", true);
			if(group != groupSms)
			{
				groupSms = group;
				groupChanged = true;
			}
			else
			{
				groupChanged = false;
			}
			boolean location = prefs.getBoolean("show_area", true);
			if (location != showArea) {
				showArea = location;
				locationChanged = true;
			} else {
				locationChanged = false;
			}
			boolean contact = prefs.getBoolean("contact_photo", false);
			if(contact != contactPhoto)
			{
				contactPhoto = contact;
				contactChanged = true;
			} else {
				contactChanged = false;
			}
			composing = false;
			// Any display change only redraws, and pendingReload then stays set until a later
			// resume with no changes.
			if(fontChanged || ismChanged || colorChanged || styleChanged || groupChanged || locationChanged
				|| contactChanged)
			{
				draftAdapter.notifyDataSetChanged();
			}else if(pendingReload)
			{
				pendingReload = false;
				loadDrafts();
			}
		}
		applyTheme();
		// Restores the saved scroll position when one exists.
		if(savedPosition >= 0 && listView != null)
		{
			listView.setSelection(savedPosition);
		}
	}
}
