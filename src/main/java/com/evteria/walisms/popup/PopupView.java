/*
 * One popup page that holds a single message's text, with its colour chosen from the inherited
 * baseSize value. bindMessage picks what the text view shows. With autoClose set, it renders the
 * message itself: an icon for MMS or audio, and smiley images plus optional emoji for plain text.
 * Without autoClose, an MMS shows the placeholder subtext with the MMS icon, and anything else
 * shows the placeholder text.
 */
package com.evteria.walisms.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.evteria.sms.pop.PopView;
import com.evteria.walisms.ui.EmojiManager;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.SmileyManager;

import unnamed.MessageInfo;
import unnamed.ThemeManager;

public class PopupView
    extends PopView
{
    public PopupView(Context context, int aHorizontalAlignment, int aFontSize, Typeface aTypeface, boolean isCircumfluent, PopView.OnPopClickListener onPopClickListener)
    {
        super(context, aHorizontalAlignment, aFontSize, aTypeface, isCircumfluent, onPopClickListener);

        // Calls the override below, which adds the text view through the base class and then
        // colours it.
        addTextView(aFontSize, aTypeface);
    }

    @Override
    protected void addTextView(int aFontSize, Typeface aTypeface)
    {
        super.addTextView(aFontSize, aTypeface);

        Resources resources = context.getResources();
        // Values 0 to 2 use fixed resource colours, and 3 takes the theme's incomming_message
        // colour. Any other value leaves the colour as the base class set it.
        switch (baseSize)
        {
        case 0: 
            textView.setTextColor(resources.getColor(2131230731));
            break;

        case 1: 
            textView.setTextColor(resources.getColor(2131230755));
            break;

        case 2: 
            textView.setTextColor(resources.getColor(2131230788));
            break;

        case 3:
            ThemeManager tm = ThemeManager.getInstance(context.getApplicationContext());
            int color = tm.getColor("incomming_message");
            textView.setTextColor(color);
            break;
        }
    }

    public void bindMessage(MessageInfo msginfo, String aPlaceholderText, String aPlaceholderSubtext)
    {
        if (msginfo == null)
            return;

        String body = msginfo.getBody();
        if (autoClose)
        {
            if (msginfo.isMms())
            {
                // A null MMS body becomes an empty string, so the icon is shown with no text.
                body = body == null ? "" : body;
                setTextWithIcon(body, 2130837760);
            }
            else if (msginfo.isAudio())
                setTextWithIcon(null, 2130837839);
            
            else if (body != null)
            {
                // An empty body is set as it is, skipping the smiley and emoji passes.
                if (body.length() > 0)
                {
                    SmileyManager smileyManager = SmileyManager.getInstance(context.getApplicationContext());
                    CharSequence aBody = smileyManager.applySmileys(body);
                    
                    PreferenceStore settings = PreferenceStore.getInstance(context.getApplicationContext());
                    // Emoji conversion runs on the output of the smiley pass, so both kinds of
                    // image can appear in one message.
                    if (settings.getBoolean("iphone_emoji", false))
                    {
                        EmojiManager emoji = EmojiManager.getInstance(context.getApplicationContext());
                        if (emoji != null)
                            aBody = emoji.applySmileys(aBody);
                    }
                    textView.setText(aBody);
                }
                else
                {
                    textView.setText(body);
                }
            }
            else
                textView.setText("");
        }
        else if (msginfo.isMms())
        {
            setTextWithIcon(aPlaceholderSubtext, 2130837760);
        }
        else if (aPlaceholderText != null)
        {
            textView.setText(aPlaceholderText);
        }
        else
        {
            textView.setText("");
        }
    }
}
