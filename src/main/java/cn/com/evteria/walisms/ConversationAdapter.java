/*
 * Renders a conversation's SMS and MMS messages as chat-bubble rows built by hand from a message
 * cursor, and handles taps on those rows. getView builds each row once, with bindMessage filling
 * the content and a MessageTag, and caches it by list position in rowViews. notifyDataSetChanged
 * clears that cache, so every later getView rebuilds rows. Multi-select modes keep cursor or list
 * indices in selectedPositions, and several cursor rows can be grouped into one list row through
 * groupSize. Tapping a voice-link SMS runs playAudio, which plays a local AMR file or starts a
 * download. Playback state lives in audioPlaying, playingPosition and playingView, and each state
 * change sends the same handler message to the owning activity.
 */
package cn.com.evteria.walisms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.attachment.AttachmentList;
import cn.com.evteria.walisms.provider.MmsPartHelper;

import com.evteria.walisms.transaction.DownloadTracker;
import com.evteria.walisms.transaction.TransactionService;
import com.evteria.walisms.ui.TelephoneSpan;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QImageTextView;
import com.evteria.walisms.ui.mms.MmsActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppUtils;
import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.ContactUtils;
import unnamed.DateUtils;
import unnamed.FontManager;
import unnamed.HttpRequest2;
import unnamed.HttpUtils;
import unnamed.LookupResult;
import unnamed.MediaUtils;
import unnamed.ThemeManager;

/**
 * Also acts as its own listener for bubble clicks, the phone-number dialog, playback completion
 * and clicks on rewritten link spans, so all these callbacks share this instance's fields.
 */
final class ConversationAdapter extends CursorAdapter implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener, cn.com.evteria.audio.PlaybackListener, TelephoneSpan.TextClickListener {
	/**
	 * Per-message state that bindMessage builds and attaches to the message view as its tag;
	 * onClick and playAudio read it back, and playAudio may update expired.
	 */
	public final class MessageTag {
		public boolean expired;
		public boolean outgoing;
		public boolean pushNotification;
		public Cursor cursor;
		public int position;
		public boolean isMms;
		public boolean isWpm;
		public long messageId;
		public String contentLocation;
		public String url;
		public boolean retrievable;
		public String text;
		public AttachmentList attachments;
		public int attachmentType;
		public Uri uri;
		public boolean hasLinks;
		public String address;
		public String contactName;
		public boolean failed;
		public boolean locked;
	}

	/**
	 * Stored as the row view's tag. Its position is the list row index, not the cursor row, which
	 * is groupSize times that index.
	 */
	static final class ViewHolder {
		public boolean isMms;
		public TextView infoView;
		public boolean outgoing;
		public QImageTextView messageView;
		public ImageView selectView;
		public TextView timeView;
		public int position;
		public ImageView lockView;
	}

	/**
	 * A single bold style span, reused by buildMessageText for the sender prefix.
	 */
	private static final StyleSpan boldSpan;
	/**
	 * Loaded from a string resource on the first bind in group-with-names mode, then used with
	 * String.format on a contact name or an address.
	 */
	private static String senderFormat;
	final WeakReference<SmsConversationActivity> activityRef;
	/**
	 * -1 until a tel: link is tapped. The value 1 marks the phone-number dialog, whose item clicks
	 * and cancel are handled in onClick(DialogInterface, int) and onCancel.
	 */
	private int dialogType;
	private AlertDialog dialog;
	/**
	 * Number of cursor rows shown as one list row. getCount divides by it, and grouped selection
	 * indices are multiples of it. setShowContactNames forces it to 1.
	 */
	private int groupSize;
	private boolean autoLinks;
	/**
	 * The last URL handed to startAudioDownload. A repeat request for the same URL, compared
	 * ignoring case, starts no second download.
	 */
	String pendingUrl;
	/**
	 * Reused by prepareAudioFile to hold the audio directory followed by a millisecond timestamp
	 * and ".amr".
	 */
	StringBuilder audioPathBuilder;
	/**
	 * -1 until setTheme. The values 0 to 3 select styles in the apply methods; any other value
	 * leaves colors as they are, and applyBubbleStyle clears the background.
	 */
	private int theme;
	private boolean allSelected;
	private boolean audioPlaying;
	private Drawable selectedBackground;
	/**
	 * List position of the voice message being played, or -1 when none. notifyDataSetChanged and
	 * refreshPlayingView reset it to -1.
	 */
	private int playingPosition;
	private boolean groupEnabled;
	private boolean boldText;
	private final int minItemHeight;
	private final int minItemWidth;
	private FontManager fontManager;
	private int textSize;
	private int viewMode;
	/**
	 * With grouping on it holds cursor row indices (groupSize*position plus an offset); with
	 * grouping off it holds list positions.
	 */
	private ArrayList<Integer> selectedPositions;
	private boolean hideEmpty;
	private QImageTextView playingView;
	/**
	 * Row views keyed by list position. getView returns these in place of the recycled view, and
	 * clearCache empties the map so the next pass rebuilds rows.
	 */
	private HashMap<Integer, View> rowViews;
	private boolean showContactNames;
	private String pendingAddress;
	Context context;
	private Editable editableText;
	/**
	 * Reused to assemble the HTML for an outgoing message's time and status line.
	 */
	private StringBuilder htmlBuilder;
	private cn.com.evteria.audio.AmrPlayer audioPlayer;
	private String playingContact;
	/**
	 * Converts dp to pixels for the minimum bubble size, the 80dp side margin and the small top
	 * and bottom margins.
	 */
	private final float density;
	/**
	 * Above 4, the cursor is read at columns 19 and 20 for the content location and the lock flag,
	 * and rows get a lock icon.
	 */
	private int sdkLevel;
	File audioFile;
	private Drawable normalBackground;

	private String playingName;

	static {
		// Style value 1 is Typeface.BOLD.
		boldSpan = new StyleSpan(1);
	}

	/**
	 * The context must be a SmsConversationActivity, or the cast throws. The adapter starts with
	 * no cursor and no auto-requery. Minimum bubble sizes come from density; for example, density
	 * 1.5 gives 75 by 120 pixels.
	 */
	public ConversationAdapter(final Context context, final int textSize, final boolean boldText, final boolean autoLinks, final int viewMode) {
		super(context, null, false);
		this.hideEmpty = true;
		this.theme = -1;
		this.htmlBuilder = new StringBuilder(128);
		this.rowViews = new HashMap<Integer, View>();
		this.selectedPositions = new ArrayList<Integer>(20);
		this.allSelected = false;
		this.groupEnabled = false;
		this.groupSize = 1;
		this.dialogType = -1;
		this.audioPlaying = false;
		this.textSize = textSize;
		this.boldText = boldText;
		this.autoLinks = autoLinks;
		this.activityRef = new WeakReference<SmsConversationActivity>((SmsConversationActivity) context);
		this.fontManager = FontManager.getInstance(this.activityRef.get());
		this.context = this.activityRef.get();
		this.density = this.context.getResources().getDisplayMetrics().density;
		this.viewMode = viewMode;
		this.groupSize = this.activityRef.get().getGroupSize();
		this.minItemHeight = (int) (50.0f * this.density);
		this.minItemWidth = (int) (80.0f * this.density);
	}

	/**
	 * Returns the name followed by ": " and a newline, then the text, the date and a newline; only
	 * the name part is bold. Example: name "Ann", text "t", date "d" gives "Ann: \nt\nd\n" with
	 * the first five characters bold. A null name gives just "t\nd\n".
	 */
	private CharSequence buildMessageText(final String contactName, final String text, final MessageItem messageItem) {
		SpannableStringBuilder spannableStringBuilder;
		if (contactName != null) {
			spannableStringBuilder = new SpannableStringBuilder(contactName);
			spannableStringBuilder.append(": ");
			// Flag 17 is SPAN_INCLUSIVE_EXCLUSIVE, so the newline appended right after the span is
			// not bolded.
			spannableStringBuilder.setSpan((Object) ConversationAdapter.boldSpan, 0, spannableStringBuilder.length(), 17);
			spannableStringBuilder.append("\n");
		} else {
			spannableStringBuilder = new SpannableStringBuilder();
		}
		spannableStringBuilder.append((CharSequence) text);
		spannableStringBuilder.append("\n");
		spannableStringBuilder.append((CharSequence) messageItem.dateText);
		spannableStringBuilder.append("\n");
		return (CharSequence) spannableStringBuilder;
	}

	/**
	 * Themes 0 to 2 use one fixed color. Theme 3 takes "conversation_time" from the theme manager
	 * and falls back to the same fixed color when that returns 0. Other themes leave the view's
	 * color unchanged.
	 */
	private void applyTextColor(final TextView textView) {
		switch (this.theme) {
		case 0:
			textView.setTextColor(-5658456);
			break;
		case 1:
			textView.setTextColor(-5658456);
			break;
		case 2:
			textView.setTextColor(-5658456);
			break;
		case 3:
			int color;
			if ((color = ThemeManager.getInstance(this.context).getColor("conversation_time")) == 0) {
				color = -5658456;
			}
			textView.setTextColor(color);
			break;
		default:
			break;
		}
	}

	/**
	 * Chooses a bubble background and text color by theme and direction. For theme 3 it tries
	 * "bg_receive" or "bg_send" first and falls back to "bg_received" or "bg_sent" when the first
	 * lookup returns null.
	 */
	private void applyBubbleStyle(final TextView view, final boolean outgoing) {
		Drawable background = null;
		final Resources resources = this.context.getResources();
		switch (this.theme) {
		default:
			break;
		case 0:
			if (!outgoing) {
				background = resources.getDrawable(2130837574);
				view.setTextColor(resources.getColor(2131230726));
				break;
			}
			background = resources.getDrawable(2130837589);
			view.setTextColor(resources.getColor(2131230725));
			break;
		case 1:
			if (!outgoing) {
				background = resources.getDrawable(2130837575);
				view.setTextColor(resources.getColor(2131230753));
				break;
			}
			background = resources.getDrawable(2130837590);
			view.setTextColor(resources.getColor(2131230752));
			break;
		case 2:
			if (!outgoing) {
				background = resources.getDrawable(2130837573);
				view.setTextColor(resources.getColor(2131230783));
				break;
			}
			background = resources.getDrawable(2130837588);
			view.setTextColor(resources.getColor(2131230782));
			break;
		case 3:
			final ThemeManager themeManager = ThemeManager.getInstance(this.context);
			if (!outgoing) {
				if ((background = themeManager.getDrawable("bg_receive")) == null) {
					background = themeManager.getDrawable("bg_received");
				}
				view.setTextColor(themeManager.getColor("conversation_received"));
				break;
			}
			if ((background = themeManager.getDrawable("bg_send")) == null) {
				background = themeManager.getDrawable("bg_sent");
			}
			view.setTextColor(themeManager.getColor("conversation_sent"));
			break;
		}
		// Runs for every theme, so an unknown theme leaves the view with a null background.
		view.setBackgroundDrawable(background);
	}

	/**
	 * Guards against double taps: a call with the same URL as pendingUrl returns at once, and a
	 * different URL replaces pendingUrl and starts a new DownloadThread that is handed this
	 * adapter, the tag and the thread id.
	 */
	private void startAudioDownload(final MessageTag voiceTag, final String url, final long threadId) {
		if (this.pendingUrl == null) {
			this.pendingUrl = url;
		} else {
			if (this.pendingUrl.equalsIgnoreCase(url)) {
				return;
			}
			this.pendingUrl = url;
		}
		new DownloadThread(this, url, voiceTag, threadId).start();
	}

	/**
	 * Replaces each URLSpan with a TelephoneSpan so that taps reach onTextClicked rather than the
	 * default handler. Start and end are read from the original spannable, because the builder's
	 * copies have already been removed.
	 */
	private void linkifyUrls(final QImageTextView qImageTextView) {
		// Only Spannable text can carry URL spans; plain text is left alone.
		final CharSequence text = qImageTextView.getText();
		if (text instanceof Spannable) {
			final int length = text.length();
			final Spannable spannable = (Spannable) qImageTextView.getText();
			final URLSpan[] spans = spannable.<URLSpan>getSpans(0, length, URLSpan.class);
			if (spans != null && spans.length != 0) {
				final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
				for (final URLSpan urlSpan : spans) {
					spannableStringBuilder.removeSpan((Object) urlSpan);
				}
				for (int count = spans.length, i = 0; i < count; ++i) {
					final URLSpan urlSpan = spans[i];
					// Flag 34 is SPAN_EXCLUSIVE_INCLUSIVE, so each new span covers the same range
					// the URL span covered.
					spannableStringBuilder.setSpan(
							(Object) new TelephoneSpan(urlSpan.getURL(), this), spannable.getSpanStart(urlSpan),
							spannable.getSpanEnd(urlSpan), 34);
				}
				qImageTextView.setText(spannableStringBuilder);
			}
		}
	}

	/**
	 * Fills the message view and attaches a MessageTag to it. The tag records direction, cursor,
	 * position, sender and the data that onClick needs. In group mode with names shown, the sender
	 * address is read from cursor column 3 and resolved through ContactCache2.
	 */
	private void bindMessage(final QImageTextView qImageTextView, final Cursor cursor, final ViewHolder viewHolder, final int position, final MessageItem messageItem) {
		final MessageTag tag = new MessageTag();
		tag.position = position;
		tag.outgoing = viewHolder.outgoing;
		tag.pushNotification = false;
		tag.cursor = cursor;
		String contactName = null;
		String address = null;
		if (this.groupEnabled && this.showContactNames) {
			if (ConversationAdapter.senderFormat == null) {
				ConversationAdapter.senderFormat = this.context.getString(2131361858);
			}
			if ((address = cursor.getString(3)) != null) {
				final ContactInfo2 contactInfo = ContactCache2.getInstance(this.context.getApplicationContext()).getContact(address);
				if (contactInfo != null) {
					contactName = contactInfo.name;
				}
			}
		}
		tag.address = address;
		tag.contactName = contactName;
		if (viewHolder.isMms) {
			tag.isMms = true;
			tag.attachmentType = messageItem.attachmentType;
			tag.uri = messageItem.uri;
			tag.retrievable = messageItem.isRetrievable();
			tag.text = messageItem.getSubjectText();
			tag.attachments = messageItem.attachments;
			// Only type 130 gets the notification layout with a size, an optional subject and a
			// download state; every other MMS type shows its subject, thumbnail or first text.
			switch (messageItem.msgType) {
			case 130:
				// Size is rounded up to whole kilobytes: 0 bytes gives 0, 1 to 1024 bytes give 1,
				// and 1025 bytes give 2.
				String sizeText = String.valueOf(this.context.getString(2131362084))
						+ String.valueOf((messageItem.size + 1023) / 1024) + "KB";
				// The sender is shown only in group-with-names mode when an address exists. If no
				// contact name was found, the raw address is used instead.
				if (!this.groupEnabled || !this.showContactNames || address == null) {
					contactName = null;
				} else if (contactName == null || contactName.length() <= 0) {
					contactName = address;
				}
				tag.expired = messageItem.isExpired();
				tag.pushNotification = true;
				tag.url = messageItem.uri.toString();
				int downloadState = -1;
				// Expired notifications skip the DownloadTracker lookup, and their state stays -1.
				if (!tag.expired) {
					downloadState = DownloadTracker.getInstance(this.context.getApplicationContext()).getState(messageItem.uri);
				}
				final CharSequence messageText = this.buildMessageText(contactName, sizeText, messageItem);
				if (messageItem.subjectText != null && messageItem.subjectText.length() > 0) {
					qImageTextView.setAttachmentText(this.context.getResources().getString(2131362083, messageItem.subjectText), 2130837760,
							messageText, downloadState);
					break;
				}
				qImageTextView.setAttachmentText("", 2130837760, messageText, downloadState);
				break;
			default:
				final String subjectText = messageItem.getSubjectText();
				final Bitmap thumbnail = MessageItem.getThumbnail(messageItem.attachments);
				final String firstText = MessageItem.getFirstText(messageItem.attachments);
				// Four cases: subject with or without a thumbnail, and no subject with or without
				// a thumbnail. The boolean passed to setImageWithText is true only when a subject
				// exists.
				if (subjectText != null) {
					if (thumbnail == null) {
						qImageTextView.setImageWithText(subjectText, 2130837760, true);
						break;
					}
					qImageTextView.setBitmapWithText(subjectText, thumbnail, firstText);
					break;
				} else {
					if (thumbnail == null) {
						qImageTextView.setImageWithText(firstText, 2130837760, false);
						break;
					}
					qImageTextView.setBitmapWithText("", thumbnail, firstText);
					break;
				}
			}
			// The message id is read with getInt and widened to long.
			tag.messageId = cursor.getInt(1);
			if (this.sdkLevel > 4) {
				tag.contentLocation = cursor.getString(19);
				tag.locked = (1 == cursor.getInt(20));
			}
		} else {
			// SMS branch. Text, id and failure state come from the MessageItem, but the text
			// displayed comes from cursor column 4.
			tag.isMms = false;
			tag.text = messageItem.body;
			tag.messageId = messageItem.getMessageId();
			final boolean wpmType = MessageItem.isWpmType(messageItem.type);
			tag.isWpm = wpmType;
			final String string = cursor.getString(4);
			// State 2 on an outgoing message marks it failed; getView paints the same state red.
			if (viewHolder.outgoing && 2 == messageItem.getState()) {
				tag.failed = true;
			}
			if (wpmType) {
				qImageTextView.setContent(messageItem.body);
			} else {
				// hasLinks is true only when a non-empty voice URL is found in the body. Such
				// messages show a play icon and no body text, and tapping them calls playAudio.
				tag.url = AppUtils.extractVmUrl(string);
				tag.hasLinks = (tag.url != null && tag.url.length() > 0);
				boolean playing = false;
				// Only the row at playingPosition gets the playing icon, and only while audio is
				// playing.
				if (this.audioPlaying && this.playingPosition == position) {
					playing = true;
				}
				// Three cases: no sender prefix outside group-with-names mode; a formatted prefix
				// when an address exists; otherwise the same output as the first case.
				if (!this.groupEnabled || !this.showContactNames) {
					if (tag.hasLinks) {
						this.setTextWithIcon(qImageTextView, null, playing);
					} else {
						qImageTextView.setContent(string);
					}
				} else if (address != null) {
					String format;
					if (contactName != null && contactName.length() > 0) {
						format = String.format(ConversationAdapter.senderFormat, contactName);
					} else {
						format = String.format(ConversationAdapter.senderFormat, address);
					}
					if (tag.hasLinks) {
						this.setTextWithIcon(qImageTextView, format, playing);
					} else {
						qImageTextView.setContent(String.valueOf(format) + string);
					}
				} else if (tag.hasLinks) {
					this.setTextWithIcon(qImageTextView, null, playing);
				} else {
					qImageTextView.setContent(string);
				}
			}
		}
		qImageTextView.setTag((Object) tag);
	}

	/**
	 * Builds an optional prefix line followed by one object-replacement character that carries the
	 * play or playing icon as an ImageSpan. An empty prefix counts as null, so no blank line
	 * appears above the icon.
	 */
	private void setTextWithIcon(final QImageTextView qImageTextView, String string, final boolean playing) {
		if (this.editableText == null) {
			this.editableText = Editable.Factory.getInstance().newEditable("");
		} else {
			this.editableText.clear();
		}
		if (string == null || string.length() <= 0) {
			string = null;
		}
		if (string != null) {
			this.editableText.append((CharSequence) string);
			this.editableText.append('\n');
		}
		final int iconRes = playing ? 2130837841 : 2130837840;
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// The builder is new, so length is 0 and the span covers only the replacement character.
		final int length = spannableStringBuilder.length();
		spannableStringBuilder.append("\ufffc");
		// Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text added later does not grow the image span.
		spannableStringBuilder.setSpan((Object) new ImageSpan(this.context, iconRes), length, spannableStringBuilder.length(), 33);
		this.editableText.append((CharSequence) spannableStringBuilder);
		qImageTextView.setText((CharSequence) this.editableText);
	}

	/**
	 * Makes up to two GET attempts and stops at the first non-null result. If both attempts return
	 * null, the method returns null.
	 */
	LookupResult fetchResource(final String uri) {
		int attempts = 0;
		LookupResult download = null;
		while (download == null && attempts < 2) {
			final HttpRequest2 request = HttpRequest2.create(uri, HttpRequest2.HttpMethod.GET, null, null);
			download = HttpUtils.download(this.context, request);
			++attempts;
		}
		return download;
	}

	/**
	 * Styles the date header by theme; other themes return with no change. For theme 3 it calls
	 * loadThemePackage with the package name stored in preferences before reading
	 * "conversation_date" and "bg_date".
	 */
	private void applyDateStyle(final TextView view) {
		final Resources resources = this.context.getResources();
		switch (this.theme) {
		default:
			return;
		case 0:
			view.setBackgroundResource(2130837549);
			view.setTextColor(resources.getColor(2131230728));
			return;
		case 1:
			view.setBackgroundResource(2130837550);
			view.setTextColor(resources.getColor(2131230754));
			return;
		case 2:
			view.setBackgroundResource(2130837548);
			view.setTextColor(resources.getColor(2131230785));
			return;
		case 3:
			final String themePackage = PreferenceStore.getInstance(this.context).getString("theme_package_name");
			final ThemeManager themeManager = ThemeManager.getInstance(this.context);
			themeManager.loadThemePackage(themePackage);
			view.setTextColor(themeManager.getColor("conversation_date"));
			view.setBackgroundDrawable(themeManager.getDrawable("bg_date"));
		}
	}

	/**
	 * Opens the link with a VIEW intent and sets the browser application-id extra to this package
	 * name. Flag 524288 is FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
	 */
	private void openUrl(final String s) {
		final Uri data = Uri.parse(s);
		final Intent intent = new Intent("android.intent.action.VIEW", data);
		intent.putExtra("com.android.browser.application_id", this.context.getPackageName());
		intent.setFlags(524288);
		this.context.startActivity(intent);
	}

	/**
	 * Expects audioFile to be set. It marks playback as started and notifies the activity, which
	 * onPlaybackFinished and stopPlayback later reverse.
	 */
	final void startPlaying() {
		this.audioPlayer = new cn.com.evteria.audio.AmrPlayer(this.context, this.audioFile, this);
		this.audioPlayer.start();
		this.audioPlaying = true;
		this.activityRef.get().sendHandlerMessage(24610);
	}

	/**
	 * Only builds a path in audioPathBuilder: the external audio directory when storage is
	 * mounted, or else an "audio" folder under the app files directory. It creates the directory
	 * if missing and then appends the timestamp, so a time of 12345 gives ".../audio/12345.amr".
	 * It neither creates the file nor sets audioFile.
	 */
	final void prepareAudioFile() {
		if (this.audioPathBuilder == null) {
			this.audioPathBuilder = new StringBuilder(128);
		} else {
			this.audioPathBuilder.delete(0, this.audioPathBuilder.length());
		}
		if (Environment.getExternalStorageState().equals("mounted")) {
			this.audioPathBuilder.append("/sdcard/walisms/audio/");
		} else {
			this.audioPathBuilder.append(this.context.getFilesDir().getAbsolutePath());
			this.audioPathBuilder.append("/audio/");
		}
		final File file = new File(this.audioPathBuilder.toString());
		if (!file.exists()) {
			file.mkdirs();
		}
		this.audioPathBuilder.append(System.currentTimeMillis());
		this.audioPathBuilder.append(".amr");
	}

	@Override
	public void onPlaybackFinished() {
		// Does nothing if playback was already stopped through stopPlayback or clearCache, so the
		// activity is not notified twice.
		if (this.audioPlaying) {
			this.audioFile = null;
			this.audioPlaying = false;
			this.activityRef.get().sendHandlerMessage(24610);
		}
	}

	public void setSdkLevel(final int sdkLevel) {
		this.sdkLevel = sdkLevel;
	}

	/**
	 * getView builds and binds rows itself and never calls the CursorAdapter row methods, so this
	 * and newView stay empty.
	 */
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
	}

	// Each row stands for a group of groupSize cursor rows.
	@Override
	public int getCount() {
		// Integer division drops a short final group; for example, 7 cursor rows with groupSize 3
		// give 2 list rows.
		return super.getCount() / this.groupSize;
	}

	/**
	 * Returns null for a position whose row has not been built yet, or was dropped by clearCache.
	 */
	public View getCachedView(final int position) {
		if (this.rowViews != null) {
			return this.rowViews.get(position);
		}
		return null;
	}

	/**
	 * Ignores the recycled view. A cached row only gets its text size and typeface, or in
	 * multi-select its selection background, refreshed. Otherwise a full row is built with a date
	 * header, an info line, the bubble, an optional checkbox and a lock icon, and then cached.
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup viewGroup) {
		boolean multiSelect = false;
		final Cursor cursor = this.getCursor();
		// View modes 2 and 5 are the multi-select modes; they add a checkbox and turn off links,
		// focus, clicks and context menus on the bubble.
		if (2 == this.viewMode || 5 == this.viewMode) {
			multiSelect = true;
		}
		if (this.rowViews.containsKey(position)) {
			view = this.rowViews.get(position);
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			final QImageTextView messageView = viewHolder.messageView;
			if (!multiSelect) {
				messageView.setTextSize(this.textSize);
				final Typeface typeface = this.fontManager.getTypeface();
				if (this.boldText && typeface != null) {
					messageView.setTypeface(typeface, 1);
				} else {
					messageView.setTypeface(null, 0);
				}
			} else if (this.selectedPositions.contains(this.groupEnabled ? this.groupSize * position : position)) {
				viewHolder.selectView.setBackgroundDrawable(this.selectedBackground);
			} else {
				viewHolder.selectView.setBackgroundDrawable(this.normalBackground);
			}
		} else {
			// The cursor is moved to the first row of the group. On failure the activity's loading
			// state is stopped before the exception is thrown.
			if (!cursor.moveToPosition(this.groupSize * position)) {
				if (this.activityRef.get().isActive()) {
					this.activityRef.get().stopLoading();
				}
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			final ViewHolder viewHolder2 = new ViewHolder();
			viewHolder2.position = position;
			final RelativeLayout relativeLayout = new RelativeLayout(this.context);
			relativeLayout.setLayoutParams((ViewGroup.LayoutParams) new AbsListView.LayoutParams(-1, -2));
			// The row id is the message id from cursor column 1.
			relativeLayout.setId(cursor.getInt(1));
			if (MessageItem.isMmsType(cursor.getString(0))) {
				viewHolder2.isMms = true;
			} else {
				viewHolder2.isMms = false;
			}
			final MessageItem messageItem = new MessageItem((Context) this.activityRef.get(), cursor.getString(0), cursor);
			final LinearLayout linearLayout = new LinearLayout(this.context);
			linearLayout.setOrientation(1);
			final QImageTextView messageView2 = new QImageTextView(this.context);
			messageView2.setId(64768);
			// Messages that are not resendable are shown as incoming and placed on the left;
			// resendable ones are shown as outgoing and placed on the right.
			if (!messageItem.isResendable()) {
				linearLayout.setPadding(10, 2, 0, 2);
				viewHolder2.outgoing = false;
			} else {
				linearLayout.setPadding(0, 2, 10, 2);
				viewHolder2.outgoing = true;
			}
			if (multiSelect) {
				final ImageView selectView = new ImageView(this.context);
				selectView.setId(65024);
				if (this.selectedPositions.contains(this.groupEnabled ? this.groupSize * position : position)) {
					selectView.setBackgroundDrawable(this.selectedBackground);
				} else {
					selectView.setBackgroundDrawable(this.normalBackground);
				}
				viewHolder2.selectView = selectView;
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
				// Rules 15 and 11 center the checkbox vertically and align it to the parent's
				// right edge.
				layoutParams.addRule(15, 1);
				layoutParams.addRule(11, 1);
				if (!viewHolder2.outgoing) {
					layoutParams.rightMargin = 8;
				} else {
					layoutParams.setMargins(1, 0, 10, 0);
				}
				relativeLayout.addView((View) viewHolder2.selectView, (ViewGroup.LayoutParams) layoutParams);
			}
			long date;
			// MMS dates in column 11 are seconds and are scaled to milliseconds; the SMS date in
			// column 5 is used as it is.
			if (viewHolder2.isMms) {
				date = 1000L * cursor.getLong(11);
			} else {
				date = cursor.getLong(5);
			}
			// A date header is shown only at positions listed by the activity; elsewhere the time
			// view is GONE but still anchors the layout.
			final boolean showDate = this.activityRef.get().getDateHeaderPositions().contains(position);
			final TextView timeView = new TextView(this.context);
			timeView.setId(65280);
			timeView.setTextSize(14.0f);
			timeView.setSingleLine();
			final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
			// Rules 6 and 14 align the header to the top and center it horizontally; the message
			// block is later placed below it with rule 3 on id 65280.
			layoutParams2.addRule(6, 1);
			layoutParams2.addRule(14, 1);
			if (showDate) {
				timeView.setText((CharSequence) DateUtils.formatChineseDate(date));
				layoutParams2.topMargin = (int) (2.0f * this.density);
				layoutParams2.bottomMargin = 2;
				timeView.setVisibility(View.VISIBLE);
			} else {
				timeView.setVisibility(View.GONE);
			}
			viewHolder2.timeView = timeView;
			relativeLayout.addView(viewHolder2.timeView, (ViewGroup.LayoutParams) layoutParams2);
			final TextView infoView = new TextView(this.context);
			infoView.setTextSize(14.0f);
			infoView.setSingleLine();
			this.applyTextColor(infoView);
			final String formatHourMinute = DateUtils.formatHourMinute(date);
			// Incoming rows show only the hour and minute. Outgoing rows add the status in red for
			// state 2 and gray otherwise. A status of zero or one character is dropped.
			if (!viewHolder2.outgoing) {
				infoView.setText((CharSequence) formatHourMinute);
			} else {
				final String statusText = messageItem.getStatusText();
				final int state = messageItem.getState();
				if (statusText != null && statusText.length() > 1) {
					this.htmlBuilder.delete(0, this.htmlBuilder.length());
					this.htmlBuilder.append(formatHourMinute);
					this.htmlBuilder.append(" ");
					if (2 == state) {
						this.htmlBuilder.append("<font color='#FF0000'>");
					} else {
						this.htmlBuilder.append("<font color='#808080'>");
					}
					this.htmlBuilder.append(statusText);
					this.htmlBuilder.append("</font>");
					infoView.setText((CharSequence) Html.fromHtml(this.htmlBuilder.toString()));
				} else {
					infoView.setText((CharSequence) formatHourMinute);
				}
			}
			viewHolder2.infoView = infoView;
			final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
			if (!viewHolder2.outgoing) {
				layoutParams3.gravity = 3;
			} else {
				layoutParams3.gravity = 5;
			}
			linearLayout.addView(viewHolder2.infoView, (ViewGroup.LayoutParams) layoutParams3);
			if (!multiSelect) {
				// Mask 15 is Linkify.ALL, which covers web, email, phone and map links; it is set
				// only outside multi-select.
				messageView2.setAutoLinkMask(15);
				messageView2.setFocusable(true);
			}
			messageView2.setTextSize(this.textSize);
			final Typeface typeface2 = this.fontManager.getTypeface();
			if (this.boldText && typeface2 != null) {
				messageView2.setTypeface(typeface2, 1);
			}
			if (this.autoLinks && !multiSelect) {
				messageView2.setDisplayMode(1);
			} else {
				messageView2.setDisplayMode(0);
			}
			// Styling runs before bindMessage so the bound content is drawn on the themed bubble.
			// linkifyUrls runs after bindMessage so it sees the URL spans in the text just set.
			this.applyDateStyle(viewHolder2.timeView);
			this.applyBubbleStyle(messageView2, viewHolder2.outgoing);
			this.bindMessage(messageView2, cursor, viewHolder2, position, messageItem);
			if (!multiSelect) {
				messageView2.setOnCreateContextMenuListener(this.activityRef.get());
				messageView2.setOnClickListener(this);
			}
			messageView2.setMinHeight(this.minItemHeight);
			messageView2.setMinWidth(this.minItemWidth);
			this.linkifyUrls(messageView2);
			viewHolder2.messageView = messageView2;
			final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
			if (!viewHolder2.outgoing) {
				layoutParams4.gravity = 3;
				// The 80dp margin on the opposite side keeps bubbles from spanning the full width.
				layoutParams4.rightMargin = (int) (80.0f * this.density);
			} else {
				layoutParams4.gravity = 5;
				layoutParams4.leftMargin = (int) (80.0f * this.density);
			}
			final LinearLayout linearLayout2 = new LinearLayout(this.context);
			linearLayout2.setOrientation(0);
			linearLayout.addView((View) linearLayout2, (ViewGroup.LayoutParams) layoutParams4);
			// Zero width with weight 1 lets the bubble take the space left beside the lock icon.
			final LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, -2, 1.0f);
			layoutParams5.gravity = 19;
			linearLayout2.addView((View) viewHolder2.messageView, (ViewGroup.LayoutParams) layoutParams5);
			// The lock icon exists only above SDK level 4 and is hidden when cursor column 20 is
			// 0.
			if (this.sdkLevel > 4) {
				final ImageView lockView = new ImageView(this.context);
				final int locked = cursor.getInt(20);
				lockView.setBackgroundResource(2130837674);
				if (locked == 0) {
					lockView.setVisibility(View.GONE);
				}
				final LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -2);
				layoutParams6.gravity = 85;
				layoutParams6.bottomMargin = (int) (5.0f * this.density);
				viewHolder2.lockView = lockView;
				linearLayout2.addView((View) viewHolder2.lockView, (ViewGroup.LayoutParams) layoutParams6);
			}
			final RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(-2, -2);
			// Incoming blocks sit at the left. Outgoing blocks in multi-select sit left of the
			// checkbox (id 65024), and otherwise at the right edge.
			if (!viewHolder2.outgoing) {
				layoutParams7.addRule(9, 1);
			} else if (multiSelect) {
				layoutParams7.addRule(0, 65024);
			} else {
				layoutParams7.addRule(11, 1);
			}
			layoutParams7.addRule(3, 65280);
			relativeLayout.addView((View) linearLayout, (ViewGroup.LayoutParams) layoutParams7);
			relativeLayout.setTag((Object) viewHolder2);
			// Once cached, later getView calls for this position take the first branch and skip
			// the cursor.
			this.rowViews.put(position, relativeLayout);
			if (this.activityRef.get().isActive()) {
				this.activityRef.get().stopLoading();
			}
			view = relativeLayout;
		}
		return view;
	}

	public void setHideEmpty(final boolean hideEmpty) {
		this.hideEmpty = hideEmpty;
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
		return null;
	}

	public boolean isHideEmpty() {
		return this.hideEmpty;
	}

	/**
	 * Returns true only when the theme changes. Cached rows keep their old styling until
	 * notifyDataSetChanged clears them.
	 */
	public boolean setTheme(final int theme) {
		boolean changed = false;
		if (this.theme != theme) {
			this.theme = theme;
			changed = true;
		}
		return changed;
	}

	/**
	 * Stops and drops the player without notifying the activity, unlike stopPlayback.
	 */
	public void clearCache() {
		if (this.rowViews.size() > 0) {
			this.rowViews.clear();
		}
		this.audioPlaying = false;
		if (this.audioPlayer != null) {
			this.audioPlayer.stop();
			this.audioPlayer = null;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Resets the playing position and empties the row cache before the list redraws, so every
		// data change rebuilds all rows.
		this.playingPosition = -1;
		this.clearCache();
		super.notifyDataSetChanged();
	}

	public void setShowContactNames(final boolean showContactNames) {
		// Showing contact names forces one cursor row per list row; otherwise groupSize comes back
		// from the activity. Nothing is redrawn here.
		if (this.showContactNames = showContactNames) {
			this.groupSize = 1;
		} else {
			this.groupSize = this.activityRef.get().getGroupSize();
		}
	}

	/**
	 * The two backgrounds are always replaced. Only a real mode change clears allSelected and
	 * rebuilds the rows; with the same mode, cached rows keep the drawables they were given.
	 */
	public void updateMode(final int viewMode, final Drawable selectedBackground, final Drawable normalBackground) {
		this.selectedBackground = selectedBackground;
		this.normalBackground = normalBackground;
		if (this.viewMode != viewMode) {
			this.viewMode = viewMode;
			this.allSelected = false;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Adds or removes a whole group: with groupSize 2 and position 3 it toggles 6 and 7. It then
	 * reports size/groupSize to the activity and sets allSelected when that equals getCount. A row
	 * without a checkbox is ignored.
	 */
	public void toggleSelection(final ViewHolder viewHolder) {
		final int position = viewHolder.position;
		final ImageView selectView = viewHolder.selectView;
		if (selectView != null) {
			if (this.selectedPositions.contains(this.groupEnabled ? this.groupSize * position : position)) {
				if (this.groupEnabled) {
					for (int i = 0; i < this.groupSize; ++i) {
						this.selectedPositions.remove(Integer.valueOf(this.groupSize * position + i));
					}
				} else {
					this.selectedPositions.remove(Integer.valueOf(position));
				}
				selectView.setBackgroundDrawable(this.normalBackground);
			} else {
				if (this.groupEnabled) {
					for (int j = 0; j < this.groupSize; ++j) {
						this.selectedPositions.add(this.groupSize * position + j);
					}
				} else {
					this.selectedPositions.add(position);
				}
				selectView.setBackgroundDrawable(this.selectedBackground);
			}
			if (this.activityRef != null && this.activityRef.get() != null && this.selectedPositions != null) {
				final int size = this.selectedPositions.size();
				final SmsConversationActivity smsConversationActivity = this.activityRef.get();
				smsConversationActivity.updateBottomBarTitle(size / this.groupSize);
				smsConversationActivity.onAdapterCountChanged(size / this.groupSize);
				if (size / this.groupSize == this.getCount()) {
					this.allSelected = true;
				} else {
					this.allSelected = false;
				}
			}
		}
	}

	public void setAllSelected(final boolean allSelected) {
		if (this.allSelected != allSelected) {
			if ((this.allSelected = allSelected)) {
				// Adds each cursor index groupSize*i+j for every list row and skips indices
				// already present, so the list holds no duplicates.
				for (int count = this.getCount(), i = 0; i < count; ++i) {
					for (int base = this.groupSize * i, j = 0; j < this.groupSize; ++j) {
						if (!this.selectedPositions.contains(base + j)) {
							this.selectedPositions.add(base + j);
						}
					}
				}
			} else {
				this.selectedPositions.clear();
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the live list, so callers see later changes and their own changes affect selection.
	 */
	public final ArrayList<Integer> getSelectedPositions() {
		return this.selectedPositions;
	}

	public void setGroupEnabled(final boolean groupEnabled) {
		this.groupEnabled = groupEnabled;
	}

	public void clearSelection() {
		if (this.selectedPositions != null) {
			this.selectedPositions.clear();
		}
	}

	public void stopPlayback() {
		// A no-op when nothing is playing, which also keeps audioPlayer from being used after
		// clearCache set it to null.
		if (this.audioPlaying) {
			this.audioPlayer.stop();
			this.audioFile = null;
			this.audioPlaying = false;
			this.activityRef.get().sendHandlerMessage(24610);
		}
	}

	public void setTextSize(final int textSize) {
		this.textSize = textSize;
	}

	@Override
	public boolean isEmpty() {
		// While hideEmpty is true (the default) this is false, so the list never reports itself
		// empty.
		return !this.hideEmpty && super.isEmpty();
	}

	/**
	 * Tapping the message that is playing stops it, notifies the activity and returns. Tapping
	 * another message stops the current one, redraws its icon, then goes on to play the new one.
	 * Playback starts from an existing local file; otherwise the user sees an error or a download
	 * starts.
	 */
	public void playAudio(final QImageTextView playingView, final MessageTag voiceTag) {
		if (this.audioPlaying) {
			this.audioPlayer.stop();
			this.audioPlaying = false;
			if (this.playingPosition == voiceTag.position) {
				this.activityRef.get().sendHandlerMessage(24610);
				return;
			}
			this.refreshPlayingView();
		}
		this.playingView = playingView;
		this.playingName = voiceTag.address;
		this.playingContact = voiceTag.contactName;
		// audioPlaying is always false here after the stop above. The tag's cursor must still be
		// open.
		if (!this.audioPlaying && voiceTag.cursor != null && !voiceTag.cursor.isClosed()) {
			final long threadId = this.activityRef.get().getThreadId();
			// Part rows give the local file path in column 1 and an expired flag in column 2.
			// playingPosition is set before any branch, so the icon can follow later state
			// changes.
			final Cursor parts = MmsPartHelper.queryPartsByMessage(this.context, threadId, voiceTag.messageId);
			this.playingPosition = voiceTag.position;
			if (parts != null && parts.getCount() > 0) {
				parts.moveToFirst();
				final String path = parts.getString(1);
				if (path != null && path.length() > 0) {
					if ((this.audioFile = new File(path)).exists()) {
						this.startPlaying();
					} else {
						this.audioFile = null;
						final String externalStorageState = Environment.getExternalStorageState();
						// A missing file under the external audio directory while storage state is
						// "shared" (mounted by a USB host) gets an explanatory dialog instead of a
						// download.
						if (path.startsWith("/sdcard/walisms/audio/") && "shared".equalsIgnoreCase(externalStorageState)) {
							final AlertDialog.Builder builder = new AlertDialog.Builder((Context) this.context);
							builder.setTitle(2131361810);
							builder.setCancelable(true);
							builder.setMessage(2131362111);
							builder.setPositiveButton(2131361962, (DialogInterface.OnClickListener) null);
							builder.show();
						} else if (voiceTag.expired) {
							Toast.makeText(this.context, 2131362109, Toast.LENGTH_LONG).show();
						} else {
							this.startAudioDownload(voiceTag, voiceTag.url, threadId);
						}
					}
				} else {
					// With no stored path, the part row's flag decides: 1 means expired and shows
					// a toast; any other value downloads.
					if (1 == parts.getInt(2)) {
						voiceTag.expired = true;
					} else {
						voiceTag.expired = false;
					}
					if (voiceTag.expired) {
						Toast.makeText(this.context, 2131362109, Toast.LENGTH_LONG).show();
					} else {
						this.startAudioDownload(voiceTag, voiceTag.url, threadId);
					}
				}
			} else if (voiceTag.expired) {
				Toast.makeText(this.context, 2131362109, Toast.LENGTH_LONG).show();
			} else {
				this.startAudioDownload(voiceTag, voiceTag.url, threadId);
			}
			// The parts cursor is closed whichever branch ran.
			if (parts != null) {
				parts.close();
			}
		}
	}

	@Override
	public void onTextClicked(final String s) {
		// Link taps are ignored in multi-select modes. A tel: link opens a dialog titled with the
		// formatted number, using one of two item lists depending on single recipient; any other
		// link goes to openUrl.
		if (2 != this.viewMode && 5 != this.viewMode && s != null) {
			if (s.startsWith("tel:")) {
				this.dialogType = 1;
				this.pendingAddress = PhoneNumberUtils.formatNumber(s.substring(TelephoneSpan.TEL_PREFIX_LENGTH));
				final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				builder.setTitle((CharSequence) this.pendingAddress);
				builder.setCancelable(true);
				builder.setOnCancelListener((DialogInterface.OnCancelListener) this);
				if (this.activityRef.get().isSingleRecipient()) {
					builder.setItems(2131165202, (DialogInterface.OnClickListener) this);
				} else {
					builder.setItems(2131165203, (DialogInterface.OnClickListener) this);
				}
				this.dialog = builder.show();
			} else {
				this.openUrl(s);
			}
		}
	}

	/**
	 * Redraws the play icon on the last playing view with the same prefix rules as bindMessage.
	 * Once playback is off it forgets the view and position, so later calls do nothing.
	 */
	public void refreshPlayingView() {
		if (this.playingView != null && -1 != this.playingPosition) {
			if (!this.groupEnabled || !this.showContactNames) {
				this.setTextWithIcon(this.playingView, null, this.audioPlaying);
			} else if (this.playingName != null) {
				String format;
				if (this.playingContact != null && this.playingContact.length() > 0) {
					format = String.format(ConversationAdapter.senderFormat, this.playingContact);
				} else {
					format = String.format(ConversationAdapter.senderFormat, this.playingName);
				}
				this.setTextWithIcon(this.playingView, format, this.audioPlaying);
			} else {
				this.setTextWithIcon(this.playingView, null, this.audioPlaying);
			}
			if (!this.audioPlaying) {
				this.playingView = null;
				this.playingPosition = -1;
			}
		}
	}

	public void setBoldText(final boolean boldText) {
		this.boldText = boldText;
	}

	@Override
	public void onCancel(final DialogInterface dialogInterface) {
		// Cancelling clears the dialog and, for the phone dialog, the pending number.
		this.dialog = null;
		if (1 == this.dialogType) {
			this.pendingAddress = null;
		}
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
		this.dialog = null;
		if (1 == this.dialogType) {
			// Items: 0 dials, 1 opens a compose screen for the number, 2 inserts a contact, 3 adds
			// or edits a contact for a single recipient, and 4 copies the number.
			switch (which) {
			case 0:
				this.activityRef.get().dialNumber(this.pendingAddress);
				break;
			case 1: {
				final Intent intent = new Intent(this.context, ComposeMessageActivity.class);
				intent.putExtra("address", this.pendingAddress);
				this.context.startActivity(intent);
				break;
			}
			case 2:
				ContactUtils.insertContact(this.context, this.pendingAddress);
				break;
			case 3:
				if (this.activityRef.get().isSingleRecipient()) {
					ContactUtils.addOrEditContact(this.context, this.pendingAddress);
					break;
				}
				// Without the extra item, index 3 is the copy entry.
			case 4:
				((ClipboardManager) this.context.getSystemService("clipboard")).setText(this.pendingAddress);
				break;
			default:
				break;
			}
			// Cleared after any item, so every choice uses the number only once.
			this.pendingAddress = null;
		}
	}

	@Override
	public void onClick(final View view) {
		// Views without a MessageTag, such as ones not yet bound, are ignored.
		final MessageTag tag = (MessageTag) view.getTag();
		if (tag == null) {
			return;
		}
		if (tag.isMms) {
			if (!tag.pushNotification) {
				// Attachment types 2 and 3 go straight to MediaUtils.playMedia; other types open
				// MmsActivity with the id, the content location and the lock flag.
				switch (tag.attachmentType) {
				case 2:
				case 3:
					MediaUtils.playMedia(this.context, tag.uri, tag.attachments, null);
					break;
				default:
					final Intent intent = new Intent(this.context, MmsActivity.class);
					intent.putExtra("cn.com.evteria.walisms.ui.MmsActivity", tag.messageId);
					intent.putExtra("cn.com.evteria.walisms.ui.content_location", tag.contentLocation);
					boolean mms_locked = false;
					// tag.locked is only read from the cursor above SDK level 4, so on lower
					// levels false is sent.
					if (this.sdkLevel > 4 && tag.cursor != null) {
						mms_locked = tag.locked;
					}
					intent.putExtra("cn.com.evteria.walisms.ui.mms_locked", mms_locked);
					this.context.startActivity(intent);
					break;
				}
			} else if (!tag.expired) {
				final Intent intent2 = new Intent((Context) this.context, TransactionService.class);
				intent2.putExtra("uri", tag.url);
				intent2.putExtra("type", 1);
				this.context.startService(intent2);
			}
		} else if (tag.hasLinks) {
			this.playAudio((QImageTextView) view, tag);
		}
	}

	public void setAutoLinks(final boolean autoLinks) {
		this.autoLinks = autoLinks;
	}

	/**
	 * Non-null only from showing the phone-number dialog until an item is clicked or the dialog is
	 * cancelled.
	 */
	public AlertDialog getDialog() {
		return this.dialog;
	}
}
