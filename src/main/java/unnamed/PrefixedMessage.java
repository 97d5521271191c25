package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A server answer made of a result code and a payload: the text starts with the code (decimal,
 * 0 for success), one separator character follows, and the rest is the payload, e.g.
 * "0|http://vm.../clip". An answer without a leading code gives code -1 and no payload.
 */
public class PrefixedMessage {
    private int code = -1;
    private String payload;

    public void parse(byte[] data) throws UnsupportedEncodingException {
        String text = new String(data, "UTF-8").trim();
        int end = 0;
        if (end < text.length() && text.charAt(end) == '-') {
            end++;
        }
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0 || (end == 1 && text.charAt(0) == '-')) {
            code = -1;
            payload = null;
            return;
        }
        code = Integer.parseInt(text.substring(0, end));
        payload = end + 1 < text.length() ? text.substring(end + 1).trim() : null;
    }

    public int getCode() {
        return code;
    }

    public String getPayload() {
        return payload;
    }
}
