package cn.com.evteria.weibo;

import android.content.Context;

import cn.com.evteria.walisms.R;

/**
 * Turns a Tencent Weibo API answer into the text shown to the user: ret 0 is success; any other
 * ret (-1 when there was no usable answer) is a failure, followed by the server's own message and
 * error code when it sent them.
 */
public class ErrorMessages {
	public static String getErrorText(Context context, int ret, int errcode, String msg) {
		if (ret == 0) {
			return context.getString(R.string.sina_share_success);
		}
		StringBuilder text = new StringBuilder(context.getString(R.string.sina_share_fail));
		if (msg != null && msg.length() > 0) {
			text.append(':').append(msg);
		}
		if (ret > 0) {
			text.append(" (").append(ret).append('/').append(errcode).append(')');
		}
		return text.toString();
	}
}
