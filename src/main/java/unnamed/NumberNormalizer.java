package unnamed;

public class NumberNormalizer {

    /**
     * Drops the separators people type into numbers: spaces, '(', ')' and '-'.
     * "(010) 8888-1234" gives "01088881234". Null stays null.
     */
    public static String normalize(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c != ' ' && c != '(' && c != ')' && c != '-') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a new array holding data XORed with the key bytes, the key repeating over the data.
     * Applying it twice with the same key gives the data back.
     */
    public static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }
}
