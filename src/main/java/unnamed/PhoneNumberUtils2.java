package unnamed;

/**
 * Number and keyword checks of the firewall.
 */
public class PhoneNumberUtils2 {

    /**
     * The user's keyword list is one string; keywords are separated by spaces, commas or
     * semicolons (ASCII or full width). Returns true when the body contains any keyword. A null
     * or empty list or body matches nothing.
     */
    public static boolean matchesPattern(String keywords, String body) {
        if (keywords == null || body == null) {
            return false;
        }
        String[] words = keywords.split("[\\s,;\uFF0C\uFF1B\u3001]+");
        for (String word : words) {
            if (word.length() > 0 && body.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
