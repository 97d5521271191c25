/*
 * A StringPair of name and value with no added behavior.
 */
package unnamed;

public class TextPair extends StringPair {
	public TextPair(String name, String value) {
		super(name, value);
	}
}
