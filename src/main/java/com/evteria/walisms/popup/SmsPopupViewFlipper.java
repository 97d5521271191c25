/*
 * Keeps a list of messages alongside one PopupView child per message, with child ids matching list
 * positions and childWidth holding the page count. Font style, size and an optional typeface are
 * read from preferences once and applied to every page. Pages are added singly or in bulk and
 * removed by index, after which ids are renumbered and the current index is kept in range.
 */
package com.evteria.walisms.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.evteria.sms.pop.PopView;
import com.evteria.sms.pop.PopupViewFlipper;
import com.evteria.walisms.ui.PreferenceStore;

import java.util.ArrayList;

import unnamed.FontManager;
import unnamed.MessageInfo;

public class SmsPopupViewFlipper extends PopupViewFlipper
{
    private ArrayList<MessageInfo> messages; // Message array
    
    private Typeface typeface;   // Typeface instance
    private int fontSize;      // Text font size
    private int fontStyle;     // Text font style
    
    private String placeholderText;
    private String placeholderSubtext;

    public SmsPopupViewFlipper(Context aContext, MessageInfo aInitialMessage,
            boolean isCircumfluent, PopView.OnPopClickListener aPopClickListener)
    {
        super(aContext, isCircumfluent, aPopClickListener);
        addMessage(aInitialMessage, false);
    }

    public MessageInfo indexOfCurrent()
    {
        return messages.get(currentId);
    }

    @Override
    protected void initFlipper(Context context)
    {
        super.initFlipper(context);

        messages = new ArrayList<MessageInfo>(8);

        Resources resources = this.context.getResources();
        placeholderText = resources.getString(2131361933);
        placeholderSubtext = resources.getString(2131361934);

        PreferenceStore settings = PreferenceStore.getInstance(context.getApplicationContext());
        // Style defaults to 2 and size to 16 when the preferences are unset, and the typeface
        // stays null unless the font preference is on.
        this.fontStyle = settings.getInt("style", 2); 
        this.fontSize = settings.getInt("font_size", 16);
        if (settings.getBoolean("font", false)) {
            FontManager fontManager = FontManager.getInstance(this.context.getApplicationContext());
            this.typeface = fontManager.getTypeface();
        }
    }

   public void addMessage(MessageInfo msg, boolean isCurrent)
    {
        // The new message's id is the page count before it is added, which is its position in the
        // list. For example, with 3 pages it gets id 3.
        int pos = this.childWidth;

        messages.add(msg);
        this.childWidth = messages.size();
        PopupView child = new PopupView(this.context, this.fontStyle, this.fontSize,
                this.typeface, this.circular, this.popListener);
        child.bindMessage(msg, this.placeholderText, this.placeholderSubtext);
        child.setId(pos);

        addView(child);
        if (isCurrent) {
        	layoutId = -1;
        	requestLayout();
        }
        notifyPageChanged(false);
    }

    public void addMessages(ArrayList<MessageInfo> messageInfos)
    {
        if (messageInfos != null)
        {
            // Ids continue from the current count, so 2 new messages added after 3 existing ones
            // get ids 3 and 4.
            int childId = this.childWidth;
            
            for (MessageInfo msg : messageInfos)
            {
            	PopupView child = new PopupView(this.context, this.fontStyle, this.fontSize,
                        this.typeface, this.circular, this.popListener);
            	child.bindMessage(msg, this.placeholderText, this.placeholderSubtext);
            	child.setId(childId);
                addView(child);
                childId++;
            }
            // All views are added before the list is extended. A null element is still added as a
            // page, but bindMessage returns without setting its text.
            messages.addAll(messageInfos);
            this.childWidth = messages.size();
            notifyPageChanged(false);
        }
    }

    public boolean indexOfId(int id)
    {
        // Returns true without removing anything when id is out of range or only one page remains.
        // Returns false after a removal that leaves pages.
        if (id >= this.childWidth || id < 0)
            return true;

        if (this.childWidth > 1)
            removeViewAt(id);
        else
            return true;

        this.messages.remove(id); 
        this.childWidth = messages.size();
        if (this.childWidth > 0) {
        	layoutId = -1;
        	// Removing the last page moves the current index back by one. For example, with 3
        	// pages and current 2, removing page 2 leaves 2 pages and current 1.
        	if (this.currentId >= this.childWidth)
        		this.currentId--;
            int childCount = getChildCount();
            // Renumbered so that ids again match list positions after the removal shifted later
            // pages down.
            for (int i = 0; i < childCount; i++)
                getChildAt(i).setId(i);
            requestLayout();
        } else {
            return true;
        }
        notifyPageChanged(true);
        invalidate();
        return false;
    }
    
    public boolean snapToPage()
    {
        return indexOfId(this.currentId);
    }
}
