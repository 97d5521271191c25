package unnamed;

/**
 * Base64 of the OAuth signatures: commons-codec's codec, without line breaks.
 */
public class Base64Codec extends org.apache.commons.codec.binary.Base64 {
}
