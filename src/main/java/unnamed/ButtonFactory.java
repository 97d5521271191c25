package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evteria.walisms.ui.components.ButtonTouchListener;

/**
 * Views the code-built screens share: the title bar text, dialog buttons, an input field, and a
 * plain confirm dialog.
 */
public class ButtonFactory {

	/**
	 * Single-line title text, 22 sp, vertically centred, with 10 dp left and 8 dp top/bottom
	 * padding. The screen sets its background and colour from its style.
	 */
	public static TextView createTitleView(Context context, float density) {
		TextView titleView = new TextView(context);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(22);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding((int) (10 * density), (int) (8 * density), (int) (10 * density),
				(int) (8 * density));
		return titleView;
	}

	/**
	 * A dialog button reporting clicks to the listener, with press feedback.
	 */
	public static Button createButton(Context context, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setSingleLine(true);
		button.setTextSize(18);
		button.setOnClickListener(listener);
		button.setOnTouchListener(new ButtonTouchListener());
		return button;
	}

	public static EditText createEditText(Context context) {
		EditText editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setTextSize(18);
		return editText;
	}

	/**
	 * Text colour of list rows for the style: the built-in colours for 0 to 2, the theme's
	 * "settings_item" for 3, black otherwise.
	 */
	public static int getTextColor(Context context, int style) {
		Resources resources = context.getResources();
		switch (style) {
		case 0:
			return resources.getColor(2131230738);
		case 1:
			return resources.getColor(2131230763);
		case 2:
			return resources.getColor(2131230795);
		case 3:
			return ThemeManager.getInstance(context).getColor("settings_item");
		default:
			return Color.BLACK;
		}
	}

	/**
	 * A cancelable dialog with a title, a message and OK/Cancel buttons. Only OK reports to the
	 * listener.
	 */
	public static AlertDialog showDialog(Activity activity, int titleId, int messageId,
			DialogInterface.OnClickListener listener, float density) {
		TextView messageView = new TextView(activity);
		messageView.setText(messageId);
		messageView.setTextSize(18);
		int padding = (int) (10 * density);
		messageView.setPadding(padding, padding, padding, padding);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);
		builder.setCancelable(true);
		builder.setView(messageView);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.show();
	}
}
