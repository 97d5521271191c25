package unnamed;

import android.content.Context;
import android.provider.ContactsContract;

/**
 * Texts the system keeps for contact data, e.g. the label of a phone number type.
 */
public class ResourceText {
	private ResourceText() {
	}

	/**
	 * The label of a phone type (Phone.TYPE_MOBILE gives "Mobile"). A custom or unknown type gives
	 * the system's generic label.
	 */
	public static String getLabel(Context context, int type) {
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, null)
				.toString();
	}
}
