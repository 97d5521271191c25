/*
 * Renders message text into a TextView in one of three forms: plain text after smiley and emoji
 * substitution, an icon combined with caption lines, or, in display mode 1, a run of text pieces
 * and inline images. setContent normalizes line breaks and applies SmileyManager, plus
 * EmojiManager when the iphone_emoji preference is on. In mode 1 it then cuts the text around each
 * PatternHolder match that has encoded data. Each piece is recorded in the segments list so
 * refresh can rebuild the same content later. The editable buffer is shared by every setter, and
 * each setter clears it first.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evteria.walisms.ui.EmojiManager;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.SmileyManager;
import unnamed.PatternHolder;
import unnamed.ResourceConfig;

/**
 * A TextView that shows text mixed with inline images.
 * 
 */
public class QImageTextView extends TextView {
    /**
     * One recorded piece of mode-1 content: either plain text with no getter, or an img tag string
     * paired with the GifImageGetter that resolves it.
     */
    private static class Segment {
        public CharSequence text;
        public GifImageGetter imageGetter;
    }

    /**
     * Pieces from the last mode-1 setContent, kept in display order; refresh replays them, and
     * only setContent clears them.
     */
    private ArrayList<Segment> segments;
    /**
     * True only after setContent found at least one match with encoded data; the other setters
     * leave it unchanged.
     */
    private boolean imageFound = false;
    private Editable editable; // represent the content to be set
    private String rawText = null; // input text with normalized line breaks
    private CharSequence displayText; // text after smiley and emoji processing
    /**
     * Only the value 1 turns on the text-and-image splitting in setContent; any other value shows
     * the processed text as is.
     */
    private int displayMode = 0;
  
    private PreferenceStore settings;
    
    private Context context;

    public QImageTextView(Context context) {
        super(context);
        init(context);
    }

    public QImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        segments = new ArrayList<Segment>(10);
		this.settings = PreferenceStore.getInstance(context.getApplicationContext());
    }

    /**
     * Appends to the buffer and records the same text as a segment, so refresh can replay exactly
     * what was shown.
     */
    private void appendText(CharSequence txt) {
        editable.append(txt);
        Segment segment = new Segment();
        segment.text = txt;
        segments.add(segment);
    }

    /**
     * Builds an img tag from the matched string and lets Html.fromHtml resolve it through a fresh
     * GifImageGetter. The tag and its getter are stored together so refresh can resolve the image
     * again.
     */
    private void appendImage(byte data[], String tag) {
        GifImageGetter imageGetter = new GifImageGetter(context);
        StringBuilder builder = new StringBuilder(128);
        builder.append("<img src=");
        builder.append(tag);
        Spanned spanned = Html.fromHtml(builder.toString(), imageGetter, null);
        editable.append(spanned);
        Segment segment = new Segment();
        segment.text = builder.toString();
        segment.imageGetter = imageGetter;
        segments.add(segment);        
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    /**
     * Builds, in order: the optional text and a newline, the icon resId, then a newline and
     * originInfo with CRLF turned into LF. A download status line follows unless downloadState is
     * -1. The segments list is not touched, so a later refresh replaces this content with the last
     * setContent pieces.
     */
    public void setAttachmentText(CharSequence text, int resId,
            CharSequence originInfo, int downloadState) {
        if (editable == null) {
            editable = Editable.Factory.getInstance().newEditable("");
        } else {
            editable.clear();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int length = ssb.length();
        ssb.append("\uFFFC");  // NON-NLS: invisible span codepoint  
        ssb.setSpan(new ImageSpan(context, resId), length, ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (null != text && text.length() > 0) {
            editable.append(text);
            editable.append('\n');            
        }
        editable.append(ssb);
        if (null != originInfo && originInfo.length() > 0) {
            editable.append('\n');
            editable.append(originInfo.toString().replace("\r\n",
                    "\n"));
        }
        if (downloadState != -1) {
            ResourceConfig rconfig = ResourceConfig.getInstance(this.context.getApplicationContext());
            ssb = new SpannableStringBuilder();
            length = ssb.length();
            ssb.append("\uFFFC");  // NON-NLS: invisible span codepoint
            // State 129 shows the downloading label and icon; every other value except -1 falls to
            // the click-to-download label and icon.
            switch (downloadState) {
            case 129:
                ssb.setSpan(new ImageSpan(context, rconfig
                        .getDrawableId("mms_downloading")), length, ssb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.append(rconfig.getString("mms_message_downloading"));
                editable.append(ssb);
                break;
            default:
                ssb.setSpan(new ImageSpan(context, rconfig.getDrawableId("mms_click_to_download")),
                        length, ssb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.append(rconfig.getString("mms_click_download"));
                editable.append(ssb);
                break;
            }
        }
        setText(editable);
    }

    /**
     * With textFirst the caption sits above the icon, otherwise below it; an empty or null caption
     * leaves only the icon and adds no newline.
     */
    public void setImageWithText(CharSequence text, int resId, 
            boolean textFirst) {
        if (editable == null) {
            editable = Editable.Factory.getInstance().newEditable("");
        } else {
            editable.clear();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int length = ssb.length();
        ssb.append("\uFFFC");  // NON-NLS: invisible span codepoint  
        ssb.setSpan(new ImageSpan(context, resId), length, ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (textFirst) {
            if (null != text && text.length() > 0) {
                editable.append(text);
                editable.append('\n');
            }
            editable.append(ssb);
        } else {
            editable.append(ssb);
            if (null != text && text.length() > 0) {
                editable.append('\n');            
                editable.append(text);
            }
        }
        setText(editable);
    }
    
    /**
     * Same layout as setAttachmentText but with a Bitmap instead of a resource id and no download
     * line: text, image, then origin info.
     */
    public void setBitmapWithText(CharSequence text, Bitmap bitmap, CharSequence originInfo) {
        if (editable == null) {
            editable = Editable.Factory.getInstance().newEditable("");
        } else {
            editable.clear();
        }
        
        // add text
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (null != text && text.length() > 0) {
            editable.append(text);
            editable.append('\n');            
        }
        
        // add image
        int length = ssb.length();
        ssb.append("\uFFFC");  // NON-NLS: invisible span codepoint  
        ssb.setSpan(new ImageSpan(bitmap), length, ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.append(ssb);
        
        // add origin info
        if (null != originInfo && originInfo.length() > 0) {
            editable.append('\n');
            editable.append(originInfo.toString().replace("\r\n",
                    "\n"));
        }
        
        // complete all
        setText(editable);
    }
        
	/**
	 * A null input shows as an empty string. The text is processed and, outside mode 1, set
	 * directly; mode 1 also rebuilds segments and the shared buffer.
	 */
	public void setContent(String txt) {
		this.imageFound = false;
		if (txt == null) {
			this.rawText = "";
		} else {
			this.rawText = txt.replace("\r\n", "\n");
		}

		// Cleared before any early return, so a missing pattern or a mode other than 1 leaves
		// refresh with nothing to replay.
		segments.clear();

		SmileyManager sm = SmileyManager.getInstance(this.context);
		this.displayText = sm.applySmileys(this.rawText);
		if (this.settings.getBoolean("iphone_emoji", false)) {
			EmojiManager em = EmojiManager.getInstance(this.context
					.getApplicationContext());
			if (em != null) {
				this.displayText = em.applySmileys(this.displayText);
			}
		}
		
		if (1 != displayMode) {            
			setText(this.displayText);
		} else {
			if (editable == null)
				editable = Editable.Factory.getInstance().newEditable("");
			else
				editable.clear();
	
			int prevPos = 0;
			int length = displayText.length();
			PatternHolder holder = PatternHolder.getInstance(getContext());
	
			Pattern pattern = holder.getPattern();
	
			// With no pattern available, the processed text is shown without splitting, and
			// imageFound stays false.
			if (pattern == null) {
				setText(this.displayText);
				return;
			}
	
			Matcher m = pattern.matcher(this.rawText);
	
			// Matches whose tag has no encoded data are skipped and remain inside the surrounding
			// text piece. prevPos marks where the last handled match ended.
			while (m.find()) {
				int startPos = m.start();
				byte data[] = holder.getEncoded(m.group());
				if (data != null) {
					int endPos = m.end() - 1;
					String group = m.group();
					if (!imageFound)
						imageFound = true;
					// All three branches append the text between the previous match and this one
					// when it is non-empty, then the image. For "ab" + tag + "cd" with the tag at
					// 2..5, this appends "ab" and the image, and prevPos becomes 6.
					if (prevPos == 0) {
						if (startPos > 0) {
							appendText(displayText.subSequence(0, startPos));
							appendImage(data, group);
						} else {
							appendImage(data, group);
						}
					} else if (prevPos == startPos) {
						appendImage(data, group);
					} else {
						appendText(displayText.subSequence(prevPos, startPos));
						appendImage(data, group);
					}
					prevPos = endPos + 1;
				}
			}
	
			// Appends the tail after the last handled match, such as "cd" in that example; with no
			// handled match this is the whole text as one piece.
			if (prevPos < length) {
				appendText(displayText.subSequence(prevPos, length));
			}
	
			setText(editable);
			editable.clear();
		}
	}

    public boolean hasImages() {
        return imageFound;
    }

    /**
     * Rebuilds the view from the recorded segments, resolving each img piece again with its stored
     * getter. A plain text piece that starts with "<img src=" is treated as an image too.
     */
    public synchronized void refresh() {
        if (editable == null) {
            editable = Editable.Factory.getInstance().newEditable("");
        } else {
            editable.clear();
        }
        Spanned spanned = null;
        Segment segment = null;
        int count = segments.size();
        String text;
        for (int i = 0; i < count; i++) {
            segment = segments.get(i);
            text = segment.text.toString();
            if (text.startsWith("<img src=")) {
                spanned = Html.fromHtml(text, segment.imageGetter, null);
                editable.append(spanned);
            } else {
                editable.append(segment.text);
            }
        }
        setText(editable);
    }

    /**
     * Disable the context menu for this view
     */
    protected void onCreateContextMenu(ContextMenu menu) {

    }
}
