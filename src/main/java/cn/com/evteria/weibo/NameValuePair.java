package cn.com.evteria.weibo;

/**
 * One request parameter of the Tencent Weibo API. Sorts by name, then by value, as the OAuth
 * signature base string needs.
 */
public class NameValuePair implements Comparable<NameValuePair> {
	private final String name;
	private final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(NameValuePair other) {
		int result = compare(name, other.name);
		return result != 0 ? result : compare(value, other.value);
	}

	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
