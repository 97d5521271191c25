/*
 * Searches SMS conversations either by contact name or number (method 0) or by message text (any
 * other method), in one list that first holds every thread. Search text reaches runSearch or
 * onClick. They build a SQL selection in the shared whereClause and hand it to queryThreads or
 * searchMessageBodies. Both issue an asynchronous query under one token through
 * SearchQueryHandler, whose onQueryComplete swaps the cursor into resultAdapter. queryCount,
 * raised by each query, decides whether getNameFromCursor and onItemClick read thread or message
 * columns. SearchChangeObserver either asks uiHandler to react at once or sets refreshPending so
 * onResume reruns the search.
 */
package com.evteria.walisms.search;

import android.provider.Telephony;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.SmsConversationActivity;
import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.statistics.OpenAppReporter;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.common.ExtendedItemHolder;
import com.evteria.walisms.ui.common.SmsListAdapter;
import com.evteria.walisms.ui.common.ListDisplaySettings;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.ListViewExpand;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.PhoneNumber;
import unnamed.ProviderInfo;
import unnamed.ThemeManager;
import unnamed.DrawableCache;
import unnamed.ContactInfo2;
import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.NumberNormalizer;
import unnamed.SdkVersion;
import unnamed.ConversationQuery;
import unnamed.UnreadMessages;
import unnamed.MessageBodyFormatter;
import unnamed.StringUtil;

/**
 * Serves as the text watcher, click listener, item click listener and ListDisplaySettings for its
 * own views; the ListDisplaySettings getters give the adapter values cached by loadPreferences.
 */
public class SearchActivity extends BaseActivity  implements TextWatcher, View.OnClickListener,
AdapterView.OnItemClickListener, ListDisplaySettings
{
	/**
	 * Set only for launches from outside the app; onDestroy then calls AppUtils.startSecureService.
	 */
	private boolean secureOpen;
	/**
	 * Set when a result is opened; while set, content changes only mark refreshPending, and
	 * onResume clears it when it runs the deferred refresh.
	 */
	private boolean itemClicked;
	/**
	 * Makes the first onResume load the full thread list instead of reloading preferences or
	 * rerunning a search.
	 */
	private boolean firstResume = true;
    /**
     * True from onCreate until the first query result arrives; only that result may start the
     * cursor prefetch.
     */
    private boolean initialQueryPending;
    /**
     * Set by SearchChangeObserver while itemClicked is true and consumed by the next onResume,
     * which then reruns the search.
     */
    private boolean refreshPending;
    /**
     * Read from the launch intent: 0 searches by contact name or number, any other value searches
     * message bodies; it also picks the input hint.
     */
    private int searchMethod;
    /**
     * Incremented by every thread or body query. A value of 1 means the list still shows the
     * initial thread list, so getNameFromCursor and onItemClick read thread columns even in
     * body-search mode.
     */
    private int queryCount;
    /**
     * Value of the style preference (default 2); selects the drawable set in applyTheme.
     */
    private int listStyle;
    private int fontSize;
    /**
     * Platform level from SdkVersion; above 4 contacts load at creation, at 4 or below the first
     * result cursor is prefetched instead, both only without recipient_address.
     */
    private int sdkLevel;
    
    /**
     * Decided once in onCreate from ProviderInfo; when true, threads are filtered on the
     * recipient_address text column, otherwise on ids in recipient_ids looked up through
     * recipientIdsByAddress.
     */
    private boolean useRecipientAddress;
    private boolean showArea;
    private boolean groupSmsDisplay;
    private boolean showContactPhoto;
    private boolean useCustomFont;
    private boolean useTextColor;
    private boolean iphoneEmoji;
    
	/**
	 * Last text taken from the input by the search button; kept so runSearch can repeat it after
	 * content changes.
	 */
	private String searchText;
	
	private EditText searchInput;
	private ImageButton searchButton;
	
	private LinearLayout topLayout;
	private LinearLayout inputRow;
	private ListViewExpand resultList;

	/**
	 * Set to null in onDestroy, after which queryThreads and searchMessageBodies issue no queries.
	 */
	private SearchQueryHandler queryHandler;
    /**
     * Receives message 0 after an empty or cleared result and 24576 on content changes; every
     * sender checks it for null, since onDestroy clears it.
     */
    private Handler uiHandler;
	private SmsListAdapter resultAdapter;
	PhoneNumber phoneNumberFormatter;
	private PreferenceStore preferenceStore;
	ContentResolver contentResolver;
    private SearchChangeObserver changeObserver;
	
	/**
	 * Single column read from the name-matched contacts in searchByName.
	 */
	private static final String[] NUMBERS_PROJECTION = new String[] { 
		"numbers" 
	};

	/**
	 * Used when useRecipientAddress is true; getNameFromCursor reads column 1 (recipient_address),
	 * and onItemClick reads column 2 for drafts and column 6 (message_count) for the thread count.
	 */
	private final String[] THREAD_PROJECTION = { 
		"_id", "recipient_address", "snippet", "date", "snippet_cs", "read", "message_count"
	};
	
	/**
	 * Body-search columns; onItemClick reads 1 address, 2 body, 3 date, 4 thread_id and 6 type by
	 * index, so the order must stay.
	 */
	private final String[] MESSAGE_PROJECTION = {
			"_id",
			"address",
			"body",
			"date",
			"thread_id",
			"read",
			"type"
	};
	
	/**
	 * Index read by onItemClick in body-search mode, where column 6 of MESSAGE_PROJECTION is type.
	 */
	private static int messageCountColumn = 6;	
    /**
     * Reusable buffer of the numbers found for a name search; cleared before and after each use.
     */
    private ArrayList<String> matchedNames;
    
    /**
     * Maps a normalized address to the id that appears in a thread's space-separated
     * recipient_ids; searchByName only reads it.
     */
    Map<String, Long> recipientIdsByAddress;
    /**
     * Shared builder for every selection; each search empties it before appending.
     */
    private StringBuilder whereClause;
	Context context;
    
    public SearchActivity()
    {
    	super();
    	matchedNames = new ArrayList<String>(16);
    	whereClause = new StringBuilder(128);
    	// Created before onCreate, so it exists from construction until onDestroy clears it.
    	uiHandler = new SearchUiHandler(this);
    }
    	
	@Override
	public boolean isUseFont()
	{
		return useCustomFont;
	}

	@Override
	public boolean isUseTextColor()
	{
		return useTextColor;
	}
	
	@Override
	public boolean isIphoneEmoji()
	{
		return iphoneEmoji;
	}
    
	@Override
	public void beforeTextChanged(CharSequence paramCharSequence,
			int paramInt1, int paramInt2, int paramInt3) {
	}

	@Override
	public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
			int paramInt2, int paramInt3) {
	}

	@Override
	public void afterTextChanged(Editable paramEditable) {
	}
    
	/**
	 * Copies display preferences into the fields read by the ListDisplaySettings getters; runs in
	 * onCreate and on each later onResume so changes made elsewhere apply. Defaults are style 2
	 * and font size 16, with area and group display on.
	 */
	private void loadPreferences()
	{
        listStyle =  preferenceStore.getInt("style", 2);
        showArea = preferenceStore.getBoolean("show_area", true);
        groupSmsDisplay = preferenceStore.getBoolean("group_sms_diaplay", true);
        showContactPhoto = preferenceStore.getBoolean("contact_photo", false);
        useCustomFont = preferenceStore.getBoolean("font", false);
        useTextColor = preferenceStore.getBoolean("text_color", false);
        fontSize = preferenceStore.getInt("font_size", 16);
        iphoneEmoji = preferenceStore.getBoolean("iphone_emoji", false);
	}
	
	/**
	 * Builds a thread selection for a name or a number and passes it to queryThreads. Non-numeric
	 * text is matched against contact names and each matched number is expanded; numeric text is
	 * matched directly. If nothing matches, the clause stays empty and queryThreads treats it as a
	 * blank search, which empties the list once the initial list has been shown. If the contact
	 * query returns null, no query is issued.
	 */
	private void searchByName(String searchName)
	{
       boolean isNumberQuery = StringUtil.isPhoneNumeric(searchName);
        String temp;
        long nameMatchId;
        
        matchedNames.clear();
        if (!isNumberQuery)
        {
    		// look up the numbers of contacts whose name matches
    		Cursor queryCursor = contentResolver.query(ProviderContracts.LogContactsColumns.CONTENT_URI, 
    				NUMBERS_PROJECTION, "name LIKE " + DatabaseUtils.sqlEscapeString("%" + searchName + "%"), null, null);
    		if (queryCursor != null)
            {
    			matchedNames.clear();
                while (queryCursor.moveToNext())
                    matchedNames.add(queryCursor.getString(0));
       
                queryCursor.close();
                // Emptied only after the contact cursor is read, so each name search starts from a
                // blank selection.
                whereClause.delete(0, whereClause.length());
               	
            	int namesCount;
            	String name;
            	int numbersToMatch;
            	
                // With one matched number 13800000000 this yields recipient_address like
                // '%13800000000%' or the same test for the form phoneNumberFormatter returns;
                // further numbers are joined with or.
                if (useRecipientAddress)
                {
                	for (namesCount = 0, numbersToMatch = matchedNames.size(); namesCount < numbersToMatch; namesCount++)
                	{
                		name = NumberNormalizer.normalize(matchedNames.get(namesCount));
                		whereClause.append("recipient_address like ");
                		whereClause.append(DatabaseUtils.sqlEscapeString("%" + name + "%"));
                		whereClause.append(" or recipient_address like ");
                		phoneNumberFormatter.setNumber(name);
                		whereClause.append(DatabaseUtils.sqlEscapeString("%" + phoneNumberFormatter.getNumber() + "%"));
                		
                		// The joiner goes only between entries, never after the last.
                		if (namesCount < (numbersToMatch - 1))
                			whereClause.append(" or ");
                	}
                }
                else
                {
                    // nameMatchId keeps the last id appended across iterations, and the
                    // alternate-form check below compares against it.
                    nameMatchId = -1L;
                    int processedCount = 0;
                    String nameMatchAddress;
                    for (namesCount = 0, numbersToMatch = matchedNames.size(); namesCount < numbersToMatch; namesCount++)
                    {
                    	name = NumberNormalizer.normalize(matchedNames.get(namesCount));
                        if (recipientIdsByAddress.containsKey(name))
                        {
                            // processedCount, not the loop index, decides the joiner, because
                            // numbers missing from recipientIdsByAddress add nothing.
                            if (processedCount > 0)
                                whereClause.append(" or ");
                            
                            nameMatchId = recipientIdsByAddress.get(name);
                            // The four tests match id 7 when recipient_ids is exactly 7 or holds
                            // it as a whole space-separated item in the middle (3 7 12), at the
                            // end (3 7) or at the start (7 12); a value like 17 matches none of
                            // them.
                            whereClause.append("recipient_ids=");
                            whereClause.append(nameMatchId);
                            whereClause.append(" or recipient_ids like '% ");
                            whereClause.append(nameMatchId);
                            whereClause.append(" %' or recipient_ids like '% ");
                            whereClause.append(nameMatchId);
                            whereClause.append("' or recipient_ids like '");
                            whereClause.append(nameMatchId);
                            whereClause.append(" %'");
                            processedCount++;
                        }
                        
                        // the same number may be stored in its alternate form
                        phoneNumberFormatter.setNumber(name);
                        nameMatchAddress = phoneNumberFormatter.getNumber();
                        // Unboxed numeric comparison; the alternate id is skipped when it equals
                        // the last id appended, so a number whose two forms share one id adds its
                        // tests once.
                        if (recipientIdsByAddress.containsKey(nameMatchAddress) && (recipientIdsByAddress.get(nameMatchAddress) != nameMatchId))
                        {
                            long alternateId = recipientIdsByAddress.get(nameMatchAddress);
                            if (processedCount > 0)
                                whereClause.append(" or ");
                            
                            whereClause.append("recipient_ids=");
                            whereClause.append(alternateId);
                            whereClause.append(" or recipient_ids like '% ");
                            whereClause.append(alternateId);
                            whereClause.append(" %' or recipient_ids like '% ");
                            whereClause.append(alternateId);
                            whereClause.append("' or recipient_ids like '");
                            whereClause.append(alternateId);
                            whereClause.append(" %'");
                            processedCount++;
                        }
                    }
                }
                
                matchedNames.clear();
                queryThreads(whereClause.toString());
            }
    	}
        else
        {
            whereClause.delete(0, whereClause.length());
            // Numeric text is normalized and matched as a substring of recipient_address in both
            // its normalized and alternate forms, as for a single matched contact number.
            if (useRecipientAddress)
            {
        		whereClause.append("recipient_address like ");
        		temp = NumberNormalizer.normalize(searchName);
        		whereClause.append(DatabaseUtils.sqlEscapeString("%" + temp + "%"));
        		whereClause.append(" or recipient_address like ");
        		phoneNumberFormatter.setNumber(temp);
        		whereClause.append(DatabaseUtils.sqlEscapeString("%" + phoneNumberFormatter.getNumber() + "%"));
        		queryThreads(whereClause.toString());
            }
            else
            {
            	// Without recipient_address, every known address containing the typed text adds
            	// its id tests; for example 138 matches the key 13800000000. The raw text is
            	// compared, not its normalized form.
            	int namesFound = 0; 
            	String contactName;
                for (Iterator<String> it = recipientIdsByAddress.keySet().iterator(); it.hasNext();)
                {
                	contactName = (String)it.next();
                	if (!contactName.contains(searchName))
                		continue;
                	
                    if (namesFound > 0)
                        whereClause.append(" or ");
                    
                    nameMatchId = recipientIdsByAddress.get(contactName);
                    whereClause.append("recipient_ids=");
                    whereClause.append(nameMatchId);
                    whereClause.append(" or recipient_ids like '% ");
                    whereClause.append(nameMatchId);
                    whereClause.append(" %' or recipient_ids like '% ");
                    whereClause.append(nameMatchId);
                    whereClause.append("' or recipient_ids like '");
                    whereClause.append(nameMatchId);
                    whereClause.append(" %'");
                    namesFound++;
                }

                matchedNames.clear();
                queryThreads(whereClause.toString());
            }
        }
    }
    
    /**
     * Repeats the current searchText with the chosen method; onResume calls it after a deferred
     * content change. Blank text goes to queryThreads(null), which after the initial list empties
     * the result list rather than reloading it.
     */
    final void runSearch()
    {
        if (searchText != null && searchText.trim().length() > 0)
        {
        	if (searchMethod == 0)
        		searchByName(searchText);
        	else
        		searchMessageBodies(searchText);
        }
        else
        {
        	queryThreads(null);  
        }
    }
           
	/**
	 * Starts a CursorAddressIndexThread with the result cursor; onQueryComplete calls it only for
	 * the first result, on level 4 or below, without recipient_address.
	 */
	private void startPrefetch(Cursor cursor)
	{
		new CursorAddressIndexThread(this, cursor).start();
	}
	
	@Override
	public void clearSelection()
	{
	}

	/**
	 * Queries single SMS rows whose body contains the text, newest first, under the same token as
	 * queryThreads. Null text does nothing, and runSearch and onClick only call it with non-blank
	 * text. Grouped-thread display is turned off because each row is one message.
	 */
	private void searchMessageBodies(String bodyText)
	{
		if (bodyText == null)
			return;
		
		whereClause.delete(0, whereClause.length());
		whereClause.append("body like ");
		whereClause.append(DatabaseUtils.sqlEscapeString("%" + bodyText + "%"));

		// Counting this query moves queryCount past 1, which switches getNameFromCursor and
		// onItemClick to message columns.
		queryCount++;

		int listBackgroundStyle = 
				PreferenceStore.getInstance(this).getInt("style", 2);
		if (resultAdapter != null)
		{
			resultAdapter.setAllowEmpty(true);
			resultAdapter.setDisplayMode(listBackgroundStyle);
			resultAdapter.setGroupedThreads(false);
		}
		
		if (queryHandler != null)
		{
			// cancelOperation attempts to drop a still pending query with token 123456, so a
			// slower earlier search is less likely to replace this result.
			queryHandler.cancelOperation(123456);
			queryHandler.startQuery(123456, null,
					Telephony.Sms.CONTENT_URI, MESSAGE_PROJECTION,
					whereClause.toString(), null,
					"date DESC");
		}
	}

	/**
	 * Builds the view tree in code: a vertical root holding topLayout, which contains inputRow
	 * with the weighted search field beside the search button, above resultList, which takes the
	 * remaining height. Margins are scaled by density, so at density 1.5 a margin of 10 becomes 15
	 * pixels. Drawables are set later by applyTheme.
	 */
	private void buildLayout()
	{
	    LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams;
		
		linearLayout.setOrientation(LinearLayout.VERTICAL);
	    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT, 
	            LinearLayout.LayoutParams.FILL_PARENT));
	    
	    topLayout = new LinearLayout(this);
	    topLayout.setOrientation(LinearLayout.VERTICAL);
	    layoutParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT);
	    linearLayout.addView(topLayout, layoutParams);

	    inputRow = new LinearLayout(this);
	    inputRow.setOrientation(LinearLayout.HORIZONTAL);
	    layoutParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);
	    topLayout.addView(inputRow, layoutParams);
	    
	    searchInput = new EditText(this);
	    layoutParams = new LinearLayout.LayoutParams(
	            0, 
	            LinearLayout.LayoutParams.WRAP_CONTENT, 
	            1.0f);
	    // Width 0 with weight 1 lets the field take whatever width the button leaves.
	    layoutParams.setMargins((int)(10.0f * density), (int)(2.0f * density), (int)(4.0f * density), (int)(2.0f * density));
	    layoutParams.gravity = Gravity.CENTER_VERTICAL;
	    searchInput.setSingleLine(true);
	    searchInput.addTextChangedListener(this);

	    if (searchMethod == 0)
	    	searchInput.setHint(2131362211);
	    else
	    	searchInput.setHint(2131362212);
	    inputRow.addView(searchInput, layoutParams);	    
	    
	    searchButton = new ImageButton(this);
	    searchButton.setOnClickListener(this);
	    searchButton.setOnTouchListener(new ButtonTouchListener());
	    // onClick switches on this id.
	    searchButton.setId(148);
	    layoutParams = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT);

	    layoutParams.rightMargin = (int)(10.0f * density);
	    layoutParams.gravity = Gravity.CENTER_VERTICAL;	    
	    inputRow.addView(searchButton, layoutParams);
        
	    resultList = new ListViewExpand(this);
	    resultList.setFocusable(true);
	    resultList.setClickable(true);
	    // A zero cache color hint keeps the list transparent while scrolling over the themed
	    // background.
	    resultList.setCacheColorHint(0);
	    resultList.setOnItemClickListener(this);
	    layoutParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	    		LinearLayout.LayoutParams.FILL_PARENT);
	    linearLayout.addView(resultList, layoutParams);
	    
	    setContentView(linearLayout);
	}
	
	@Override
	public Drawable getUncheckDrawable() {
		return null;
	}

	@Override
	public Drawable getCheckedDrawable() {
		return null;
	}

	@Override
	public int getFontSize() {
        return fontSize;
	}

	@Override
	public boolean isShowArea() {
        return showArea;
	}

	@Override
	public boolean isSelected(long id) {
		return false;
	}

    /**
     * Queries conversations with the given selection, newest first, using THREAD_PROJECTION or
     * ConversationQuery.PROJECTION depending on useRecipientAddress. A null or blank selection
     * lists every thread only on the first call, which onResume makes. Any later blank call
     * empties the adapter and sends message 0 to uiHandler.
     */
    private void queryThreads(String inputString)
	{
        // Incremented before the blank check, so the first call leaves queryCount at 1 and any
        // later call pushes it above 1.
        queryCount++;
        int listBackgroundStyle = 
				PreferenceStore.getInstance(this).getInt("style", 2);
		if (resultAdapter != null)
		{
			resultAdapter.setAllowEmpty(true);
			resultAdapter.setDisplayMode(listBackgroundStyle);
		}
		
		if (queryHandler != null)
        {
			queryHandler.cancelOperation(123456);
			if (inputString != null && inputString.trim().length() > 0)
			{
	            if(useRecipientAddress)
				{
	            	queryHandler.startQuery(123456, null,
	            			UnreadMessages.CONVERSATIONS_URI,
	            			THREAD_PROJECTION, inputString, null,
	            			"date DESC");
				}
	            else
	            {
	            	queryHandler.startQuery(123456, null,
	            			UnreadMessages.CONVERSATIONS_URI, ConversationQuery.PROJECTION, inputString,
	            			null, "date DESC");
	            }
			}
	        else
	        {
	        	// an empty search after the first query clears the list
	        	if (queryCount > 1)
	        	{
	        		resultAdapter.setAllowEmpty(false);
					resultAdapter.changeCursor(null);
					
	        		if (uiHandler != null)
	        			uiHandler.sendEmptyMessage(0);
	        	}
	            else if(useRecipientAddress)
				{
	            	queryHandler.startQuery(123456, null,
	            			UnreadMessages.CONVERSATIONS_URI,
	            			THREAD_PROJECTION, null, null,
	            			"date DESC");
				}
	            else
	            {
	            	queryHandler.startQuery(123456, null,
	            			UnreadMessages.CONVERSATIONS_URI, ConversationQuery.PROJECTION, null,
	            			null, "date DESC");
	            }
	        }
        }
	}

	@Override
	public Context getAppContext() 
	{
		return getApplicationContext();
	}

	@Override
	public boolean isGroupSms() 
	{
		return groupSmsDisplay;
	}

	/**
	 * Runs the provider queries through AsyncQueryHandler and delivers each result to
	 * onQueryComplete, using the WeakReference to skip results once the activity is gone or
	 * finishing.
	 */
	private final class SearchQueryHandler extends AsyncQueryHandler
    {
		private final WeakReference<SearchActivity> activityRef;
		
		public SearchQueryHandler(Context context)
		{
			super(context.getContentResolver());
			// The cast means only a SearchActivity may be passed.
			activityRef = new WeakReference<SearchActivity>((SearchActivity)context);
		}
		
    	@Override
    	protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    	{
    		SearchActivity singleRecipientActivity = activityRef.get();
    		
    		// A result arriving after finish is closed here, since no adapter will take it.
    		if (singleRecipientActivity == null || singleRecipientActivity.isFinishing())
    	    {
    	    	if (cursor != null)
    	    		cursor.close();
    	        return;
    	    }
    		
    		if (singleRecipientActivity.resultAdapter != null)
    		{
    			singleRecipientActivity.resultAdapter.setAllowEmpty(false);
    			// The adapter now holds the cursor; onDestroy closes whichever one it holds last.
    			singleRecipientActivity.resultAdapter.changeCursor(cursor);
        		if (singleRecipientActivity.resultList != null)
        			singleRecipientActivity.resultList.requestFocus();
    			
    			// Only the first result, the full thread list, may start the prefetch; on levels
    			// above 4 onCreate has already started the contact load.
    			if (initialQueryPending)
    			{
    	            if (cursor != null && !useRecipientAddress && sdkLevel <= 4)
    	            {
    	            	startPrefetch(cursor);
    	            }
    	            
    	            initialQueryPending = false;
    			}
    			
    			// An empty or null result sends message 0 to uiHandler; a non-empty one ends here.
    			if ((cursor != null && cursor.getCount() > 0) || uiHandler == null)
                    return;
    			
                uiHandler.sendEmptyMessage(0);
    		}
    	}
    }
    
    /**
     * Runs the search for the input text when the button with id 148 is clicked. Unlike runSearch,
     * blank text does nothing here, so the current list stays. searchText is kept for later
     * runSearch calls.
     */
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
        case 148:
        	
            searchText = searchInput.getEditableText().toString();
            if (searchText != null && searchText.trim().length() > 0)
            {
            	if (searchMethod == 0)
            		searchByName(searchText);
            	else
            		searchMessageBodies(searchText);
            }
            break;
            
        default:
        	break;
        }
    }
    
    /**
     * Order matters: useRecipientAddress and sdkLevel must be set before startContactLoad is
     * decided, searchMethod before buildLayout picks the hint, listStyle before the adapter is
     * created, and resultList before registerForContextMenu. No query starts here; the first runs
     * in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.clearAppReleaseListener(getApplicationContext());
        useRecipientAddress = ProviderInfo.getInstance().hasRecipientAddress();
       
        phoneNumberFormatter = new PhoneNumber();
        context = this;
        initialQueryPending = true;
        queryCount = 0;
        contentResolver = getContentResolver();
        sdkLevel = SdkVersion.getLevel();
        preferenceStore = PreferenceStore.getInstance(this);
        recipientIdsByAddress = new HashMap<String, Long>(128);
        if (!useRecipientAddress && sdkLevel > 4)
        	startContactLoad();
        
        loadPreferences();
        
        Intent startIntent = getIntent();
        // A missing extra means name search.
        searchMethod = startIntent.getIntExtra("cn.com.evteria.walisms.method", 0);
        boolean internalIntent = startIntent.getBooleanExtra("cn.com.evteria.walisms.internal", false);
        // open_secure is honored only for launches without the internal flag; SearchMethodActivity
        // sends it without that flag.
        if (!internalIntent)
        	secureOpen = startIntent.getBooleanExtra("cn.com.evteria.walisms.open_secure", false);
        
        buildLayout();
        registerForContextMenu(resultList);
        
        resultAdapter = new SmsListAdapter(this, listStyle, this, true, false);
        resultList.setAdapter(resultAdapter);
    	queryHandler = new SearchQueryHandler(this);
    	
        // Only launches without the internal flag are reported.
        if (!internalIntent)
        	OpenAppReporter.start4(getApplicationContext(), null);
        
        registerObserver();
    }
    
    /**
     * Clearing queryHandler and uiHandler makes later queries and sends do nothing. The adapter's
     * last cursor is closed before release, the secure service is started for secure launches, and
     * the observer is unregistered.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        queryHandler = null;
        uiHandler = null;
        
        if (resultAdapter != null)
        {
           Cursor cursor = resultAdapter.getCursor();
           if (cursor != null && !cursor.isClosed())
        	   cursor.close();
           resultAdapter.release();
        	resultAdapter = null;
        }
        
        if (secureOpen)
    		AppUtils.startSecureService(getApplicationContext());
        
        if (changeObserver != null)
        {
        	getContentResolver().unregisterContentObserver(changeObserver);
        	changeObserver = null;
        }
    }
    
    /**
     * Opens the tapped row. A row without a usable address opens its body as a draft. While the
     * initial thread list is shown, or in name mode, it opens the conversation with its thread id
     * and count. In body mode it opens SmsDetailActivity for received or sent messages and the
     * composer for any other type.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId)
    {
    	Cursor cursor = (Cursor) resultAdapter.getItem(position);
    	if (cursor == null || cursor.isClosed())
    		return;
    	itemClicked = true;

    	String phoneNumber = getNameFromCursor(cursor);
    	
        AreaLookup areaLookup = AreaLookup.getInstance(getApplicationContext());
        ContactInfo2 areaRecord = areaLookup.findAreaInfo(phoneNumber, false);
        if (phoneNumber == null || phoneNumber.trim().length() <= 0)
        {
            Intent composeIntent = new Intent(this, ComposeMessageActivity.class);
            composeIntent.putExtra("cn.com.evteria.walisms.Draft", true);
            composeIntent.putExtra("cn.com.evteria.walisms.internal", true);
            composeIntent.putExtra("cn.com.evteria.walisms.sms_body", cursor.getString(2));
            composeIntent.putExtra("cn.com.evteria.walisms.message_id", rowId);
            startActivity(composeIntent);
            return;
        }
        
        Intent messageIntent;
        // A queryCount of 1 means the rows are still threads from the initial list, even in body
        // mode.
        if (1 == queryCount || searchMethod == 0)
        {
            messageIntent = new Intent(this, SmsConversationActivity.class);
            messageIntent.putExtra("cn.com.evteria.walisms..Thread_ID", rowId);
            messageIntent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
            messageIntent.putExtra("cn.com.evteria.walisms.internal", true);
            // Column 6 is message_count under THREAD_PROJECTION.
            messageIntent.putExtra("cn.com.evteria.walisms.count", cursor.getInt(6));
            if (areaRecord != null)
            {
                if (areaRecord.personId > 0L)
                {
                    messageIntent.putExtra("cn.com.evteria.walisms.contact_name", areaRecord.name);
                    messageIntent.putExtra("cn.com.evteria.walisms.Person_ID", areaRecord.personId);
                }
                else if (phoneNumber.contains(" ") && areaRecord.name != null && !areaRecord.name.equalsIgnoreCase(phoneNumber))
                {
                    messageIntent.putExtra("cn.com.evteria.walisms.contact_name", areaRecord.name);
                }
         
                if (areaRecord.area != null)
                    messageIntent.putExtra("cn.com.evteria.walisms.area", areaRecord.area);
            } 
            
            startActivity(messageIntent);
        }
        else
        {
            String messageDraft = cursor.getString(2);
            // Column 6 of MESSAGE_PROJECTION is the type; in Telephony.Sms, 1 is inbox and 2 is
            // sent.
            int messageType = cursor.getInt(messageCountColumn);
            // types 1 and 2 open the message detail, anything else is a draft
            if (1 == messageType || 2 == messageType)
            {
            	// The row holder's state is forwarded as body_color; a row without a holder sends
            	// 0.
            	ExtendedItemHolder itemHolder = (ExtendedItemHolder)view.getTag();
            	int imageResId = 0;
            	if (itemHolder != null)
            		imageResId = itemHolder.state;
            	
                long smsDate = cursor.getLong(3);
                messageIntent = new Intent(this, SmsDetailActivity.class);
                messageIntent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
                messageIntent.putExtra("cn.com.evteria.walisms.message_id", rowId);
                messageIntent.putExtra("cn.com.evteria.walisms.sms_body", messageDraft);
                messageIntent.putExtra("cn.com.evteria.walisms.date", smsDate);
                messageIntent.putExtra("cn.com.evteria.walisms.body_color", imageResId);
                messageIntent.putExtra("cn.com.evteria.walisms..Thread_ID", cursor.getLong(4));
                if (areaRecord != null)
                {
                    if (areaRecord.personId > 0L)
                    {
                        messageIntent.putExtra("cn.com.evteria.walisms.contact_name", areaRecord.name);
                        messageIntent.putExtra("cn.com.evteria.walisms.Person_ID", areaRecord.personId);
                    }
                    if (areaRecord.area != null)
                        messageIntent.putExtra("cn.com.evteria.walisms.area", areaRecord.area);
                }

            }
            else
            {
                messageIntent = new Intent(this, ComposeMessageActivity.class);
                // Drafts reopen in the composer with their thread id, address and body.
                messageIntent.putExtra("cn.com.evteria.walisms..Thread_ID", cursor.getLong(4));
                messageIntent.putExtra("cn.com.evteria.walisms.Draft", true);
                messageIntent.putExtra("cn.com.evteria.walisms.internal", true);
                messageIntent.putExtra("address", phoneNumber);
                messageIntent.putExtra("cn.com.evteria.walisms.sms_body", messageDraft);
                messageIntent.putExtra("cn.com.evteria.walisms.message_id", rowId);
            }
            
            startActivity(messageIntent);
        }
        
    }

    /**
     * The first resume loads the full thread list, leaving queryCount at 1. Later resumes reload
     * preferences, then either rerun the search if content changed while an item was open or just
     * redraw the rows so new settings apply. Theme drawables are reapplied every time, after the
     * preferences, so a style change shows.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (firstResume)
        {
            firstResume = false;
            queryThreads(null);
        }
        else
        {
            loadPreferences();
            if (refreshPending)
            {
            	refreshPending = false;
            	itemClicked = false;
            	runSearch();
            }
            else if (resultAdapter != null)
            {
            	resultAdapter.notifyDataSetChanged();
            }
        }
        applyTheme();
    }

	/**
	 * Sets the input row drawables, then the top background and list background, divider, selector
	 * and tail image for the current listStyle; any listStyle outside 0 to 3 leaves the list
	 * drawables as they were.
	 */
	private void applyTheme()
    {
    	DrawableCache cache = DrawableCache.getInstance();
    	inputRow.setBackgroundDrawable(cache.getDrawable(this, 2130837586));
    	searchInput.setBackgroundDrawable(cache.getDrawable(this, 2130837789));
    	searchButton.setBackgroundDrawable(cache.getDrawable(this, 2130837788));
    	// styles 0-2 are built in, 3 takes its drawables from the installed theme
    	switch (listStyle)
    	{
    	case 0:
    		topLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837599));
    		resultList.setBackgroundDrawable(cache.getDrawable(this, 2130837565));
    		resultList.setDivider(cache.getDrawable(this, 2130837708));
    		resultList.setSelector(cache.getDrawable(this, 2130837562));
    		resultList.setBackgroundImage(cache.getDrawable(this, 2130837568));
    		
    		break;
    		
    	case 1:
    		topLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837600));
    		resultList.setBackgroundDrawable(cache.getDrawable(this, 2130837566));
    		resultList.setDivider(cache.getDrawable(this, 2130837709));
    		resultList.setSelector(cache.getDrawable(this, 2130837563));
    		resultList.setBackgroundImage(cache.getDrawable(this, 2130837569));
    		break;
    		
    	case 2:
    		topLayout.setBackgroundDrawable(cache.getDrawable(this, 2130837598));
    		resultList.setBackgroundDrawable(cache.getDrawable(this, 2130837564));
    		resultList.setDivider(cache.getDrawable(this, 2130837707));
    		resultList.setSelector(cache.getDrawable(this, 2130837561));
    		resultList.setBackgroundImage(cache.getDrawable(this, 2130837567));
    		break;
   
    	case 3:
    		ThemeManager themeManager = ThemeManager.getInstance(this);
    		topLayout.setBackgroundDrawable(themeManager.getDrawable("bg_top"));
    		resultList.setBackgroundDrawable(themeManager.getDrawable("bg_main"));
    		resultList.setDivider(themeManager.getDrawable("list_divider"));
    		resultList.setSelector(themeManager.getDrawable("bg_listitem_selector"));
    		resultList.setBackgroundImage(themeManager.getTailDrawable("bg_main_tail"));
    		break;

    	default:
    		break;
    	}
    }
	
	/**
	 * Starts a CanonicalAddressLoadThread for this activity; onCreate calls it only without
	 * recipient_address on levels above 4.
	 */
	private void startContactLoad()
	{			
		new CanonicalAddressLoadThread(this).start();
	}
    
    /**
     * Observes the conversations URI and its descendants; the Handler is created on the thread
     * running onCreate, so onChange runs there, alongside the other reads of itemClicked.
     */
    private void registerObserver()
    {
        changeObserver = new SearchChangeObserver(new Handler());
        getContentResolver().registerContentObserver(UnreadMessages.CONVERSATIONS_URI, true, changeObserver);
    }
    
    private final class SearchChangeObserver extends ContentObserver 
    {   
    	public SearchChangeObserver(final Handler handler)
    	{
    		super(handler);
    	}

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            // while an opened item is shown, refresh on the next resume instead
            if (itemClicked)
                refreshPending = true;
            else if (uiHandler != null)
                uiHandler.sendEmptyMessage(24576);
        }
    
    }
    
    /**
     * Returns the address shown for a row, always from column 1. Body results after the initial
     * list return it as is; recipient_address rows turn ; separators into spaces, so 123;456
     * becomes 123 456; other thread rows pass it through MessageBodyFormatter.
     */
    @Override
    public String getNameFromCursor(Cursor cursor)
    {
    	String phoneNumber;
    	if(searchMethod != 0 && 1 != queryCount)
        {
            phoneNumber = cursor.getString(1);
        }
        else if(useRecipientAddress)
        {
            phoneNumber = cursor.getString(1);
            if(phoneNumber.indexOf(';') != -1)
                phoneNumber = phoneNumber.replace(';', ' ');
                
        } 
        else
        {
        	phoneNumber = cursor.getString(1);
        	phoneNumber = MessageBodyFormatter.format(this, phoneNumber, true);
        }
        
        return phoneNumber;
    } 

	@Override
	public boolean isContactPhoto() 
	{
		return showContactPhoto;
	}
}
